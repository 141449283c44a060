/*
 * Follows whatever track the device reports as now playing, handing each one to a FollowDecodeTask
 * on a FollowPlayer until following is turned off or the service's generation moves on. It asks
 * the service for a first target, then sends a status event and refreshes the notification with
 * the track title. While the track plays it polls the now-playing source every 600 ms, and a new
 * identity stops the player and loops back to the new track. When a track finishes without error
 * it checks up to eight times, 700 ms apart, for the next track. When the loop ends, it stops the
 * player, clears the service's follower if that is still this player, and, if the generation is
 * unchanged, turns following off and posts an IdleStopRunnable to the main handler.
 */
package app.audio;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.calvato.hifi_forum.audio.PlaybackCaptureService;

import java.util.Objects;
import kotlin.collections.MapsKt;
import kotlin.Pair;

public final class CaptureMonitorTask implements Runnable {

   public final PlaybackCaptureService service;
   /**
    * This is the service generation when the task was created. The task quits as soon as the
    * service's generation differs, so a newer task takes over from this one.
    */
   public final int generation;
   public final boolean following;
   public final String target;

   public CaptureMonitorTask(PlaybackCaptureService service, int generation,boolean following, String target) {
      this.service = service;
      this.generation = generation;
      this.following = following;
      this.target = target;
   }

   @Override
   public final void run() {
      final PlaybackCaptureService playBackService = this.service;
      int generation = this.generation;
      boolean following = this.following;
      String target = this.target;
      int flags = PlaybackCaptureService.NO_FLAGS;
      FollowPlayer player = new FollowPlayer(Objects.requireNonNull(playBackService.getApplicationContext()));
      // The check comes before the player is published, so a task that is already stale does not
      // replace a newer task's follower.
      if(generation != playBackService.generation){
         return;
      }
      // The player is published on the service. The finally block clears it only while it is still
      // this player, so a newer task's player is not cleared.
      playBackService.follower = player;
      Found found = null;
      try {
         follow:
         while(playBackService.following && generation == playBackService.generation) {
            if(found == null){
               // A null target ends following at once and goes straight to cleanup.
               found = playBackService.awaitFollowTarget(generation, target, following);
               if(found == null) {
                  break;
               }
            }
            boolean enabled = EventSink.enabled;
            EventSink.send(MapsKt.mapOf(new Pair("type", "status"), new Pair("message", found.title)));
            // The notification is posted under id 47, the same id the foreground start uses, so
            // each track title replaces the earlier notification.
            Object notificationService = playBackService.getSystemService(Context.NOTIFICATION_SERVICE);
            ((NotificationManager) notificationService).notify(47, playBackService.buildNotification(playBackService.notificationTitle, found.title));
            Uri uri = found.uri;
            // The tracker is built for this track's identity and passed to the decode task.
            PlaybackTracker tracker = new PlaybackTracker(Objects.requireNonNull(playBackService.getApplicationContext()), found.identity);
            player.start("pfila-file-follow", new FollowDecodeTask(player, uri, tracker));
            while (true) {
               Found next = null;
               // while the player runs, poll the now-playing source for a track change
               if(playBackService.following && generation == playBackService.generation && player.playing){
                  boolean stillFollowing;
                  try {
                     // An interrupt during this sleep leaves the whole follow loop and goes to the
                     // finally block.
                     Thread.sleep(600L);
                     stillFollowing = playBackService.following;
                  } catch (InterruptedException e) {
                     break follow;
                  }
                  if(stillFollowing) {
                     NowPlayingResult current = NowPlayingFinder.find(playBackService.getApplicationContext());
                     // If there is no Found result or the identity is the same, polling continues.
                     // Because continue restarts the inner loop, next is reset to null each time.
                     if(!(current instanceof Found) || ((Found) current).identity.equals(found.identity)){
                        continue;
                     }
                     next = (Found) current;
                     // The running track is stopped here so the outer loop can start the new one.
                     player.stop();
                  }
               }
               if(playBackService.following && generation == playBackService.generation) {
                  if (next != null) {
                     found = next;
                     continue follow;
                  }
                  // If the player ended in "error", following ends. Any other finish looks for a
                  // successor.
                  if (!player.status.equals("error")) {
                     // the track ended: wait a little for the next one to start
                     String identity = found.identity;
                     found = null;
                     for (int attempt = 0; attempt < 8 && playBackService.following && generation == playBackService.generation; attempt++) {
                        NowPlayingResult current = NowPlayingFinder.find(playBackService.getApplicationContext());
                        if (current instanceof Found) {
                           Found candidate = (Found) current;
                           long position = NowPlayingFinder.currentPlaybackPosition(candidate.session);
                           // The candidate is taken if it is a different track, or the same
                           // identity restarted near its start. For example, a replay of the same
                           // song at 800 ms is taken, but the old track still at 90000 ms is not.
                           if (!candidate.identity.equals(identity) || position < 1500L) {
                              found = candidate;
                              break;
                           }
                        }
                        boolean stillFollowing;
                        try {
                           Thread.sleep(700L);
                           stillFollowing = playBackService.following;
                        } catch (InterruptedException e) {
                           // An interrupt ends the retry loop, and found stays null.
                           stillFollowing = false;
                        }
                        if (!stillFollowing) {
                           break;
                        }
                     }
                     if (found != null) {
                        continue follow;
                     }
                  }
               }
               // This point is reached when following was turned off, the generation changed, the
               // player errored, or no successor appeared within the retries.
               break follow;
            }
         }
      } finally {
         player.stop();
         if(playBackService.follower==player){
            playBackService.follower = null;
         }
         // Only the task whose generation is still current resets following and schedules the
         // stop, so a task that has been superseded leaves the newer task's state alone.
         if(generation==playBackService.generation){
            playBackService.following = false;
            playBackService.mainHandler.post(new IdleStopRunnable(playBackService, generation, 2));
         }
      }
   }
}
