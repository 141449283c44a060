package app.audio;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.calvato.hifi_forum.audio.PlaybackNotifierService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the track another app is playing and the local file it plays from. The active sessions
 * are listed through the notification listener, and the playing title is looked up in MediaStore.
 */
public final class NowPlayingFinder {

    /** Never null: Found, NoActiveSession, ListenerDisabled or OtherPlayerActive. */
    public static NowPlayingResult find(Context context) {
        MediaSessionManager manager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        List<MediaController> sessions;
        try {
            sessions = manager.getActiveSessions(new ComponentName(context, PlaybackNotifierService.class));
        } catch (SecurityException e) {
            // Thrown while notification access is not granted.
            return ListenerDisabled.INSTANCE;
        }
        MediaController controller = null;
        for (MediaController session : sessions) {
            PlaybackState state = session.getPlaybackState();
            if (state != null && state.getState() == PlaybackState.STATE_PLAYING) {
                controller = session;
                break;
            }
        }
        if (controller == null) {
            return NoActiveSession.INSTANCE;
        }
        MediaMetadata metadata = controller.getMetadata();
        String title = metadata != null ? metadata.getString(MediaMetadata.METADATA_KEY_TITLE) : null;
        if (title == null || title.isEmpty()) {
            return NoActiveSession.INSTANCE;
        }
        String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
        if (artist == null) {
            artist = "";
        }
        long durationMs = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
        // Without media permission MediaStore hides other apps' files, so the lookup can't match.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_AUDIO
            : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            return OtherPlayerActive.INSTANCE;
        }
        List<Candidate> candidates = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION},
            MediaStore.Audio.Media.TITLE + " = ?",
            new String[]{title},
            null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path == null) {
                        continue;
                    }
                    String fileArtist = cursor.getString(1);
                    candidates.add(new Candidate(Uri.fromFile(new File(path)), fileArtist != null ? fileArtist : "", cursor.getLong(2)));
                }
            } finally {
                cursor.close();
            }
        }
        // Best match: same artist scores 2, a duration within 2 s scores 1; the first wins a tie.
        Candidate best = null;
        int bestScore = -1;
        for (Candidate candidate : candidates) {
            int score = (candidate.artist.equalsIgnoreCase(artist) ? 2 : 0)
                + (Math.abs(candidate.durationMs - durationMs) <= 2000L ? 1 : 0);
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        if (best == null) {
            return NoActiveSession.INSTANCE;
        }
        if (!new File(best.uri.getPath()).canRead()) {
            return OtherPlayerActive.INSTANCE;
        }
        // Stable per track: the same player, title, artist and duration give the same identity.
        String identity = controller.getPackageName() + "\n" + title + "\n" + artist + "\n" + durationMs;
        return new Found(best.uri, title, identity, controller);
    }

    /** The session's position in ms, extrapolated from its last update while playing. */
    public static long currentPlaybackPosition(MediaController controller) {
        PlaybackState state = controller.getPlaybackState();
        if (state == null) {
            return 0L;
        }
        long position = state.getPosition();
        if (state.getState() == PlaybackState.STATE_PLAYING) {
            long elapsed = SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime();
            position += (long) (elapsed * state.getPlaybackSpeed());
        }
        return Math.max(0L, position);
    }
}
