package app.audio;

/** Nothing is playing, or no local file matches the playing track. */
public final class NoActiveSession implements NowPlayingResult {
    public static final NoActiveSession INSTANCE = new NoActiveSession();
}
