/*
 * Scans device audio off the caller's thread, then posts either the resulting map or the caught
 * exception to the controller's handler, which hands it to the Flutter call's result callback.
 */
package app.audio;

import java.util.Map;
import java.util.Objects;

import io.flutter.plugin.common.MethodChannel;

public final class LibraryScanTask implements Runnable {
    public final PlaybackController controller;
    public final boolean includeHidden;
    public final MethodChannel.Result callback;
   public LibraryScanTask(PlaybackController controller, boolean includeHidden, MethodChannel.Result callback) {
      this.controller = controller;
      this.includeHidden = includeHidden;
      this.callback = callback;
   }

   @Override
   public final void run() {
      try {
         // A null application context throws here and is reported through the catch below.
         Map result = (new TrackScanner(Objects.requireNonNull(this.controller.activity.getApplicationContext()))).scanAudio(includeHidden);
         this.controller.handler.post(new ResultDispatcher(callback, result,1));
      } catch (Exception e) {
          // Any Exception from the scan goes to the callback as well.
          this.controller.handler.post(new ErrorReport(callback, e,2));
      }
   }
}
