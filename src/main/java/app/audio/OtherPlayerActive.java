package app.audio;

/**
 * The playing track's file can't be read for want of media permission (reported as "storage").
 */
public final class OtherPlayerActive implements NowPlayingResult {
    public static final OtherPlayerActive INSTANCE = new OtherPlayerActive();
}
