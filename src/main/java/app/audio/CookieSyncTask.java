/*
 * Runnable with two roles chosen by its constructor, and both roles share the same cookieSet, list
 * and map. Mode 0 posts a mode 1 copy of itself to the controller's handler, waits on a latch,
 * then posts a ConstantResultDispatcher to answer the MethodChannel result. Mode 1 reads the
 * WebView cookies for each URL and adds their names to the set. It then calls
 * PlaybackController.clearCookies and starts removeAllCookies with a CookieCallback that is given
 * the latch.
 */
package app.audio;

import android.webkit.CookieManager;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.flutter.plugin.common.MethodChannel;
import kotlin.text.StringsKt;

public final class CookieSyncTask implements Runnable {
    /**
     * Mode 1 comes from the latch constructor and does the cookie work. Mode 0 comes from the
     * constructor that takes a channel result and waits.
     */
    public final int mode;

    public final PlaybackController service;
    /**
     * This holds the CountDownLatch in mode 1 and the MethodChannel.Result in mode 0, and run
     * casts it according to mode.
     */
    public final Object resultHolder;
    public final Object urls;
    public final Object map;
    public final LinkedHashSet cookieSet;
    public final Object list;

    public CookieSyncTask(List urls, LinkedHashSet cookieSet, PlaybackController service, CountDownLatch latch, List list, Map map) {
        mode = 1;
        this.urls = urls;
        this.cookieSet = cookieSet;
        this.service = service;
        this.resultHolder = latch;
        this.list = list;
        this.map = map;
    }

    public CookieSyncTask(PlaybackController service, List urls, LinkedHashSet cookieSet, List list, Map map, MethodChannel.Result result) {
        mode = 0;
        this.service = service;
        this.urls = urls;
        this.cookieSet = cookieSet;
        this.list = list;
        this.map = map;
        this.resultHolder = result;
    }

   @Override
   public final void run() {
      if(this.mode==0) {
         MethodChannel.Result wrappedTask = (MethodChannel.Result)this.resultHolder;
         final PlaybackController service = this.service;
         final List urls = (List)this.urls;
         final LinkedHashSet cookieSet = this.cookieSet;
         final List list = (List)this.list;
         final Map map = (Map)this.map;

         // the cookie work runs on the handler's thread; wait for it at most 8 seconds
         CountDownLatch countDownLatch = new CountDownLatch(1);
         service.handler.post(new CookieSyncTask(urls, cookieSet, service, countDownLatch, list, map));

         try {
            // Whether the latch is released, the wait times out, or the thread is interrupted,
            // execution goes on to post the reply, so the channel caller is answered even if
            // cookie clearing never finishes.
            countDownLatch.await(8L, TimeUnit.SECONDS);
         } catch (InterruptedException e) {
         }

         // The reply is sent through the handler, not from this thread.
         service.handler.post(new ConstantResultDispatcher(wrappedTask, 0));
      } else {
         PlaybackController service = this.service;
         final List urls = (List)this.urls;
         final LinkedHashSet cookieSet = this.cookieSet;
         final List list = (List)this.list;
         final Map map = (Map)this.map;
         final CountDownLatch countDown = (CountDownLatch)this.resultHolder;

         try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            Iterator iterator = urls.iterator();
            while(iterator.hasNext()) {
               String cookie = cookieManager.getCookie((String) iterator.next());
               // URLs with no cookies are skipped.
               if (cookie == null) {
                  continue;
               }
               // collect the cookie names of every "name=value" pair
               for (String part : (List<String>) StringsKt.split(cookie, new char[]{';'}, false, 0)) {
                  // substringBefore falls back to the whole part, so a part with no '=' is taken
                  // whole as a name. For example, " sid=abc" gives "sid". Names that are empty
                  // after trimming are dropped.
                  String name = StringsKt.trim(StringsKt.substringBefore(part, '=', part)).toString();
                  if (name.length() > 0) {
                     cookieSet.add(name);
                  }
               }
            }
            PlaybackController.clearCookies(cookieManager, urls, cookieSet);
            // On this path the latch is passed to CookieCallback rather than counted down here,
            // and the return skips the catch.
            cookieManager.removeAllCookies(new CookieCallback(service, cookieManager, list, map, countDown));
            return;
         } catch (Exception e) {
            // Any failure releases the waiting mode 0 task at once instead of making it wait for
            // the timeout.
            countDown.countDown();
         }
      }
   }
}
