package app.audio;

import java.util.Map;
import java.util.Objects;

import io.flutter.plugin.common.MethodChannel;

public final class CookieFetchTask implements Runnable {
    public final PlaybackController service;
    public final boolean includeHidden;
    public final MethodChannel.Result callback;
   public CookieFetchTask(PlaybackController service, boolean includeHidden, MethodChannel.Result callback) {
      this.service = service;
      this.includeHidden = includeHidden;
      this.callback = callback;
   }

   /**
    * Scans on the calling thread, then posts either the map or the exception to the handler. Only
    * Exceptions are caught, not Errors.
    */
   @Override
   public final void run() {
      try {
         Map result = (new TrackScanner(Objects.requireNonNull(this.service.activity.getApplicationContext()))).scanAudio(includeHidden);
         this.service.handler.post(new ResultDispatcher(callback, result,1));
      } catch (Exception e) {
          this.service.handler.post(new ErrorReport(callback, e,2));
      }
   }
}
