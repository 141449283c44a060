package app.audio;

/** Notification access is not granted, so the active sessions can't be listed. */
public final class ListenerDisabled implements NowPlayingResult {
    public static final ListenerDisabled INSTANCE = new ListenerDisabled();
}
