package app.audio;

/** Result of NowPlayingFinder.find: Found, NoActiveSession, ListenerDisabled or OtherPlayerActive. */
public interface NowPlayingResult {
}
