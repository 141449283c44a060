package app.audio;

import android.media.session.MediaSession;
import android.util.Log;

import com.calvato.hifi_forum.audio.HiFiPlaybackService;

public final class SessionCallback extends MediaSession.Callback {

    @Override
    public final void onPause() {
        MediaCommandHandler handler = HiFiPlaybackService.controller;
        if(handler != null) {
            handler.handleCommand("toggle");
        }
    }

    @Override
    public final void onPlay() {
        MediaCommandHandler handler = HiFiPlaybackService.controller;
        if(handler != null) {
            handler.handleCommand("toggle");
        }
    }

    @Override
    public final void onSeekTo(long position) {
        Log.i("", "" + position);
        MediaCommandHandler handler = HiFiPlaybackService.controller;
        if(handler != null) {
            handler.handleCommand("seek:" + position);
        }
    }

    @Override
    public final void onSkipToNext() {
        MediaCommandHandler handler = HiFiPlaybackService.controller;
        if(handler != null) {
            handler.handleCommand("next");
        }
    }

    @Override
    public final void onSkipToPrevious() {
        MediaCommandHandler handler = HiFiPlaybackService.controller;
        if(handler != null) {
            handler.handleCommand("previous");
        }
    }
}
