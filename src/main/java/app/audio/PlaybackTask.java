/*
 * Runnable whose kind picks one of three jobs on a PlaybackController. Kind 0 cancels the pending
 * stopRunnable and sends a STOP action intent to HiFiPlaybackService unless the controller is
 * silent. Kind 1, while the service is running, saves the player's position through
 * SqlResultHandler and reposts pauseRunnable after one second; otherwise it clears the paused
 * flag. Any other kind applies the pending seek held in lastTrackId, resets the retry state and
 * tells the player channel to seek.
 */
package app.audio;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.calvato.hifi_forum.audio.HiFiPlaybackService;

import java.util.Map;

import io.flutter.plugin.common.MethodChannel;
import app.util.SqlResultHandler;
import kotlin.jvm.internal.Intrinsics;

public final class PlaybackTask implements Runnable {

   public final PlaybackController service;
   /**
    * 0 means stop, 1 means position save, and any other value means apply the pending seek.
    */
   public final int kind;
   public PlaybackTask(PlaybackController service,int kind) {
         this.kind = kind;
         this.service = service;
      }

   @Override
   public final void run() {
      long total = 0L;
      Object duration;
      long position;
      boolean playing;
      boolean paused;
      Map state;
      switch(this.kind) {
      case 0:
         PlaybackController controller = this.service;
         if(!controller.silent) {
            // stopRunnable is removed so a delayed stop already queued does not also fire after
            // this explicit stop.
            controller.handler.removeCallbacks(controller.stopRunnable);

            try {
               Context ctx = controller.activity.getApplicationContext();
               Intent intent = new Intent(ctx, HiFiPlaybackService.class);
               intent.setAction("com.calvato.hifi_forum.audio.STOP");
               ctx.startService(intent);
            } catch (Exception ignored) {
            }
         }

         return;
      case 1:
         controller = this.service;
         if(!HiFiPlaybackService.running) {
            // No repost happens on this branch, so when the service is not running the chain of
            // delayed pauseRunnable posts ends here.
            controller.paused = false;
         } else {
            if(!controller.silent) {
               AudioPlayer holder = controller.getPlayer();
               state = holder.snapshot();
               playing = Intrinsics.areEqual(state.get("playing"), Boolean.TRUE);
               paused = Intrinsics.areEqual(state.get("paused"), Boolean.TRUE);
               // A position is saved only while playing or paused. A missing or non-numeric
               // positionMs counts as 0, and a missing durationMs leaves total at 0.
               if(playing || paused) {
                  duration = state.get("positionMs");
                  if (duration instanceof Number) {
                     Number n1 = (Number) duration;
                     position = n1.longValue();
                  } else {
                     position = 0L;
                  }

                  duration = state.get("durationMs");
                  if (duration instanceof Number) {
                     Number n2 = (Number) duration;
                     total = n2.longValue();
                  }

                  SqlResultHandler.updatePlaybackPosition(position, total, playing);
               }
            }

            // This repost happens whenever the service is running, whether or not the controller
            // is silent.
            controller.handler.postDelayed(controller.pauseRunnable, 1000L);
         }
         return;
      default:
         controller = this.service;
         position = controller.lastTrackId;
         // A negative lastTrackId means no seek is pending. It is reset to -1 at once, so each
         // pending seek is applied only once.
         if(position >= 0L) {
            long stopTime = controller.lastStopTime;
            controller.lastTrackId = -1L;
            controller.retries = 0;
            HiFiPlaybackService.repeatEnabled = false;
            AudioPlayer holder = controller.getPlayer();
            state = holder.snapshot();
            playing = Intrinsics.areEqual(state.get("playing"), Boolean.TRUE);
            duration = state.get("durationMs");
            if(duration instanceof Number) {
               Number n3 = (Number)duration;
               total = n3.longValue();
            }

            // The seek target, the earlier stop time and the current elapsed-realtime clock are
            // recorded in HiFiPlaybackService's static fields before the channel call.
            HiFiPlaybackService.pendingSeekMs = position;
            HiFiPlaybackService.lastSeekMs = stopTime;
            HiFiPlaybackService.bufferedMs = SystemClock.elapsedRealtime();
            SqlResultHandler.updatePlaybackPosition(position, total, playing);

            try {
               MethodChannel channel = controller.playerChannel;
               if(channel != null) {
                  // The message is "seek:" plus the position. For example, a lastTrackId of 42000
                  // sends "seek:42000". A null channel or a call that throws is skipped.
                  channel.invokeMethod("transport", "seek:" + position, null);
               }
            } catch (Exception ignored) {
            }
         }

         return;
      }
   }

}
