package app.audio;

import android.content.Context;
import android.media.session.MediaController;

/**
 * Gives the position of the other player's track with the given identity, so follow-mode decoding
 * keeps pace with it.
 */
public final class PlaybackTracker {
    public final Context context;
    public final String identity;
    /** The other player's session, kept once a lookup has matched the identity. */
    public volatile MediaController session;

    public PlaybackTracker(Context context, String identity) {
        this.context = context;
        this.identity = identity;
    }

    /** The other player's position in ms, or -1 while no playing session has this identity. */
    public long position() {
        MediaController current = this.session;
        if (current == null) {
            NowPlayingResult result = NowPlayingFinder.find(this.context);
            if (!(result instanceof Found) || !((Found) result).identity.equals(this.identity)) {
                return -1L;
            }
            current = ((Found) result).session;
            this.session = current;
        }
        return NowPlayingFinder.currentPlaybackPosition(current);
    }
}
