/*
 * Forwards to PlaybackCaptureService.stopIfIdle with the stored owner and arg when classId is 2,
 * and does nothing for any other id.
 */
package app.audio;

import com.calvato.hifi_forum.audio.PlaybackCaptureService;

/** R8-merged lambda; only class id 2 (PlaybackCaptureService.stopIfIdle) is built. */
public final class IdleStopRunnable implements Runnable {
    public final Object owner;
    public final int arg;
    public final int classId;

    public IdleStopRunnable(Object owner, int arg, int classId) {
        this.owner = owner;
        this.arg = arg;
        this.classId = classId;
    }

    @Override
    public final void run() {
        switch (this.classId) {
            case 2:
                // owner must be a PlaybackCaptureService, or the cast throws.
                PlaybackCaptureService.stopIfIdle((PlaybackCaptureService) this.owner, this.arg);
                return;
            default:
                return;
        }
    }
}
