/*
 * On the handler thread, applies a cookie map to the CookieManager, clears site data for a list,
 * flushes, and then counts down a latch so the thread waiting on it can resume. Any kind other
 * than 0 does nothing and leaves the latch untouched.
 */
package app.audio;

import android.webkit.CookieManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

// R8-merged Runnable; only kind 0 is built (CookieCallback).
public final class CookieRunnable implements Runnable {
    public final CookieManager cookieManager;
    public final PlaybackController controller;
    public final Object list;
    public final Object map;
    public final CountDownLatch latch;
    public final int kind;

    public CookieRunnable(CookieManager cookieManager, PlaybackController controller, Object list, Object map,
                          CountDownLatch latch, int kind) {
        this.cookieManager = cookieManager;
        this.controller = controller;
        this.list = list;
        this.map = map;
        this.latch = latch;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Runs on the handler after removeAllCookies. The latch releases CookieSyncTask's
                // waiter on every path.
                try {
                    // The casts assume map holds a Map and list holds a List. A wrong type throws
                    // ClassCastException, which still propagates after the finally has counted
                    // down.
                    PlaybackController.applyCookies(this.cookieManager, (Map) this.map);
                    this.controller.clearSiteData((List) this.list);
                    this.cookieManager.flush();
                } finally {
                    this.latch.countDown();
                }
                return;
            default:
                return;
        }
    }
}
