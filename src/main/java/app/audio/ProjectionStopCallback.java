/*
 * Handles the media projection stopping. Unless the service is already stopping, it sends an
 * "ended" event with reason "projection_stopped", then stops capture and the service itself.
 */
package app.audio;

import android.media.projection.MediaProjection;

import com.calvato.hifi_forum.audio.PlaybackCaptureService;
import kotlin.collections.MapsKt;
import kotlin.Pair;

public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final PlaybackCaptureService service;

    public ProjectionStopCallback(PlaybackCaptureService service) {
        this.service = service;
    }

    @Override
    public final void onStop() {
        // When the service is already stopping, no ended event is sent and stopCapture is not
        // called again from here.
        if (this.service.stopping) {
            return;
        }
        boolean enabled = EventSink.enabled;
        Pair type = new Pair("type", "ended");
        Pair reason = new Pair("reason", "projection_stopped");
        EventSink.send(MapsKt.mapOf(type, reason));
        this.service.stopCapture();
        this.service.stopSelf();
    }
}
