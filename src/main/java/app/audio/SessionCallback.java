/*
 * Turns media session transport callbacks into string commands passed to the static controller
 * function on HiFiPlaybackService. When that field is null, each callback does nothing.
 */
package app.audio;

import android.media.session.MediaSession;
import android.util.Log;

import com.calvato.hifi_forum.audio.HiFiPlaybackService;
import kotlin.jvm.functions.Function1;

public final class SessionCallback extends MediaSession.Callback {

    /**
     * Pause and play send the same toggle command, so the command itself does not say which state
     * is wanted.
     */
    @Override
    public final void onPause() {
        Function1 handler = HiFiPlaybackService.controller;
        if(handler != null) {
            handler.invoke("toggle");
        }
    }

    @Override
    public final void onPlay() {
        Function1 handler = HiFiPlaybackService.controller;
        if(handler != null) {
            handler.invoke("toggle");
        }
    }

    /**
     * The position, in milliseconds per the MediaSession contract, is appended as decimal text:
     * 1.5 minutes becomes seek:90000.
     */
    @Override
    public final void onSeekTo(long position) {
        Log.i("", "" + position);
        Function1 handler = HiFiPlaybackService.controller;
        if(handler != null) {
            handler.invoke("seek:" + position);
        }
    }

    @Override
    public final void onSkipToNext() {
        Function1 handler = HiFiPlaybackService.controller;
        if(handler != null) {
            handler.invoke("next");
        }
    }

    @Override
    public final void onSkipToPrevious() {
        Function1 handler = HiFiPlaybackService.controller;
        if(handler != null) {
            handler.invoke("previous");
        }
    }
}
