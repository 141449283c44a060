package app.audio;

import android.media.session.MediaSession;
import android.util.Log;

import com.calvato.hifi_forum.audio.HiFiPlaybackService;

public final class SessionCallback extends MediaSession.Callback {

    @Override
    public final void onPause() {
        a4.l_2 handler = HiFiPlaybackService.controller;
        if(handler != null) {
            handler.f("toggle");
        }
    }

    @Override
    public final void onPlay() {
        a4.l_2 handler = HiFiPlaybackService.controller;
        if(handler != null) {
            handler.f("toggle");
        }
    }

    @Override
    public final void onSeekTo(long position) {
        Log.i("", "" + position);
        a4.l_2 handler = HiFiPlaybackService.controller;
        if(handler != null) {
            handler.f("seek:" + position);
        }
    }

    @Override
    public final void onSkipToNext() {
        a4.l_2 handler = HiFiPlaybackService.controller;
        if(handler != null) {
            handler.f("next");
        }
    }

    @Override
    public final void onSkipToPrevious() {
        a4.l_2 handler = HiFiPlaybackService.controller;
        if(handler != null) {
            handler.f("previous");
        }
    }
}
