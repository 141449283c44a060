package app.audio;

import android.media.projection.MediaProjection;

import com.calvato.hifi_forum.audio.PlaybackCaptureService;

public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final PlaybackCaptureService service;

    public ProjectionStopCallback(PlaybackCaptureService service) {
        this.service = service;
    }

    @Override
    public final void onStop() {
        // While the service is already stopping, nothing is posted or stopped again. Otherwise the
        // ended event is posted before capture stops.
        if (this.service.stopping) {
            return;
        }
        boolean enabled = EventSink.enabled;
        p3.b_2 type = new p3.b_2("type", "ended");
        p3.b_2 reason = new p3.b_2("reason", "projection_stopped");
        EventSink.send(q3.o_2.d0(type, reason));
        this.service.stopCapture();
        this.service.stopSelf();
    }
}
