/*
 * Bridges a WebView cookie operation back to the PlaybackController: when the operation finishes,
 * the follow-up work is queued on the controller's handler rather than run in the callback itself.
 */
package app.audio;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

// once the cookie operation completes, continues on the owner's handler
public final class CookieCallback implements ValueCallback {
    public final PlaybackController owner;
    public final CookieManager cookieManager;
    /**
     * Stored as Object although the constructor takes a List and a Map; both are passed on
     * untouched to the runnable.
     */
    public final Object pendingCookies;
    public final Object pendingResults;
    public final CountDownLatch doneLatch;

    public CookieCallback(PlaybackController playbackController, CookieManager cookieManager, List pendingCookies,
                          Map pendingResults, CountDownLatch doneLatch) {
        this.owner = playbackController;
        this.cookieManager = cookieManager;
        this.pendingCookies = pendingCookies;
        this.pendingResults = pendingResults;
        this.doneLatch = doneLatch;
    }

    @Override
    public void onReceiveValue(Object o) {
        PlaybackController playbackController = this.owner;
        // The received value is ignored; a kind-0 CookieRunnable gets the cookie manager,
        // controller, pending cookies, pending results and latch.
        playbackController.handler.post(new CookieRunnable(this.cookieManager, playbackController, this.pendingCookies, this.pendingResults, this.doneLatch, 0));
    }
}
