/*
 * Runs a foreground media service that copies the playback state held in static fields into a
 * MediaSession and a media-style notification, and passes notification button presses on to the
 * controller callback. Each start command merges the intent's extras into that static state. It
 * then manages a partial wake lock, an optional Wi-Fi lock and an optional zero-volume looping
 * AudioTrack, and calls refreshSession(true). refreshSession creates the session on first use,
 * rebuilds metadata only when a state key changes, and then posts the notification through
 * postNotification. A stop action or onDestroy releases the track, the locks and the session.
 */
package com.calvato.hifi_forum.audio;

import app.support.StartupHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import compat.Api29;

import com.calvato.hifi_forum.MainActivity;

import compat.AudioApi;

import app.audio.SessionCallback;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class HiFiPlaybackService extends Service {
    private static final String ACTION_STOP = "com.calvato.hifi_forum.audio.STOP";
    private static final String ACTION_PREVIOUS = "com.calvato.hifi_forum.audio.PREVIOUS";
    private static final String ACTION_TOGGLE = "com.calvato.hifi_forum.audio.TOGGLE";
    private static final String ACTION_NEXT = "com.calvato.hifi_forum.audio.NEXT";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_PLAYING = "playing";
    private static final String EXTRA_SILENT = "silent";
    private static final String EXTRA_WIFI = "wifi";
    private static final String EXTRA_ARTIST = "artist";
    public static final String COMPAT_TAG = "pfila.hifi";
    /**
     * Only the fallback startForeground calls use this id; on Q and later the Api29 helper
     * receives just the notification.
     */
    private static final int NOTIFICATION_ID = 48;
    /**
     * Each notification button gets its own request code and action, so the three service
     * PendingIntents stay separate and FLAG_UPDATE_CURRENT on one never overwrites another.
     */
    private static final int REQUEST_PREVIOUS = 1;
    private static final int REQUEST_TOGGLE = 2;
    private static final int REQUEST_NEXT = 3;

    /**
     * Set in onCreate, and cleared in onDestroy only while it still points at that same object.
     */
    public static volatile HiFiPlaybackService instance;
    /**
     * Receives "previous", "toggle" or "next" from the matching notification actions; while null,
     * those presses change nothing but the refresh that follows.
     */
    public static volatile Function1 controller;
    public static volatile boolean running;
    /**
     * These statics outlive any one service object and serve as the defaults whenever an intent is
     * null or lacks an extra; volatile makes writes from other threads visible here.
     */
    public static volatile String title = "PFILA";
    public static volatile String text = "正在播放";
    public static volatile String artist = "";
    public static volatile boolean playing = true;
    public static volatile boolean silentMode = false;
    public static volatile boolean keepWifi = true;
    public static volatile long positionMs = 0L;
    public static volatile long durationMs = 0L;
    public static volatile long startedAtMs = 0L;
    public static volatile long pendingSeekMs = -1L;
    public static volatile long lastSeekMs = -1L;
    public static volatile long bufferedMs = 0L;
    public static volatile Bitmap artwork = null;
    public static volatile int queueIndex = 0;
    public static volatile boolean repeatEnabled = false;

    public WifiManager.WifiLock wifiLock;
    public PowerManager.WakeLock wakeLock;
    public AudioTrack audioTrack;
    public MediaSession mediaSession;
    /**
     * No real key can equal the empty string because each key contains "|", so the first refresh
     * always counts as a change.
     */
    public String lastState = "";

    /**
     * Returns null, so the service cannot be bound; all control arrives as start intents read in
     * onStartCommand.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // areEqual handles a null action, which occurs when the system restarts a sticky service
        // with a null intent.
        if (Intrinsics.areEqual(action, ACTION_STOP)) {
            running = false;
            releaseAudioTrack();
            try { stopForeground(Service.STOP_FOREGROUND_REMOVE); } catch (Exception ignored) { }
            stopSelf();
            // NOT_STICKY keeps the system from recreating the service after an explicit stop.
            return Service.START_NOT_STICKY;
        }

        running = true;
        if (action != null) {
            switch (action) {
                case ACTION_PREVIOUS:
                    Function1 previous = controller;
                    if (previous != null) previous.invoke("previous");
                    break;
                case ACTION_TOGGLE:
                    Function1 toggle = controller;
                    if (toggle != null) toggle.invoke("toggle");
                    break;
                case ACTION_NEXT:
                    Function1 next = controller;
                    if (next != null) next.invoke("next");
                    break;
                default:
                    break;
            }
        }

        String nextTitle = intent == null ? title : defaultIfBlank(intent.getStringExtra(EXTRA_TITLE), title);
        String nextText = intent == null ? text : defaultIfBlank(intent.getStringExtra(EXTRA_TEXT), text);
        // hasExtra is checked first because getBooleanExtra would otherwise replace the stored
        // value with its default whenever the extra is missing.
        boolean nextPlaying = intent == null || !intent.hasExtra(EXTRA_PLAYING) ? playing : intent.getBooleanExtra(EXTRA_PLAYING, true);
        boolean nextSilent = intent == null || !intent.hasExtra(EXTRA_SILENT) ? silentMode : intent.getBooleanExtra(EXTRA_SILENT, false);
        boolean nextWifi = intent == null || !intent.hasExtra(EXTRA_WIFI) ? keepWifi : intent.getBooleanExtra(EXTRA_WIFI, true);

        title = nextTitle;
        text = nextText;
        if (intent != null) {
            // Unlike title and text, artist has no blank check: an empty string clears it, and
            // only a missing extra keeps the old value.
            String nextArtist = intent.getStringExtra(EXTRA_ARTIST);
            if (nextArtist != null) artist = nextArtist;
        }
        playing = nextPlaying;
        silentMode = nextSilent;
        keepWifi = nextWifi;

        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock == null || !wakeLock.isHeld()) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pfila:hifi-service");
            lock.setReferenceCounted(false);
            // The timeout is 12 × 60 × 60 × 1000 = 43,200,000 ms. Because the lock is not
            // reference counted, repeated acquires never stack up.
            lock.acquire(12 * 60 * 60 * 1000L);
            this.wakeLock = lock;
        } else if (this.wakeLock != null) {
            this.wakeLock.acquire(12 * 60 * 60 * 1000L);
        }

        if (nextWifi) {
            WifiManager.WifiLock wifiLock = this.wifiLock;
            if (wifiLock == null || !wifiLock.isHeld()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                WifiManager.WifiLock lock = wifiManager.createWifiLock(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "pfila:hifi-wifi"
                );
                lock.setReferenceCounted(false);
                lock.acquire();
                this.wifiLock = lock;
            }
        } else {
            try {
                // Releases only a lock that is still held and ignores failures; clearing the field
                // means the next start with wifi on builds a fresh lock.
                if (wifiLock != null && wifiLock.isHeld() && this.wifiLock != null) this.wifiLock.release();
            } catch (Exception ignored) { }
            wifiLock = null;
        }

        if (nextSilent) {
            // A track that is already playing is kept, so repeated silent-mode starts do not
            // rebuild it.
            if (audioTrack == null || audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                releaseAudioTrack();
                try {
                    // Loop a silent buffer at zero volume to keep audio output running.
                    int sampleRate = 8000;
                    int bytes = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // Raises the buffer to at least 8000 bytes. At 16-bit mono that is 4000
                    // frames, or half a second at 8000 Hz.
                    if (bytes < sampleRate) bytes = sampleRate;
                    byte[] empty = new byte[bytes];
                    AudioTrack track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                        .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                        .setBufferSizeInBytes(bytes)
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .build();
                    int written = track.write(empty, 0, bytes);
                    // Loop points are counted in frames, so bytes written / 2 gives the end frame;
                    // for example, 8000 bytes loops frames 0 to 4000, and -1 repeats forever. Too
                    // small a write is left unlooped.
                    if (written > 4) track.setLoopPoints(0, written / 2, -1);
                    // The buffer is all zeros and the volume is zero, so the track keeps audio
                    // output active without making sound.
                    track.setVolume(0f);
                    track.play();
                    audioTrack = track;
                } catch (Exception e) {
                    // A failure in building or starting the track releases any partial track and
                    // leaves audioTrack null.
                    releaseAudioTrack();
                }
            }
        } else {
            releaseAudioTrack();
        }
        refreshSession(true);
        // STICKY lets the system recreate the service with a null intent, which then falls back on
        // the stored static state.
        return Service.START_STICKY;
    }

    @Override public void onDestroy() {
        // The check stops a late onDestroy from clearing a newer service that has already replaced
        // instance.
        if (instance == this) instance = null;
        running = false;
        MediaSession session = mediaSession;
        if (session != null) session.setActive(false);
        if (mediaSession != null) mediaSession.release();
        mediaSession = null;
        releaseAudioTrack();
        try { if (wakeLock != null && wakeLock.isHeld() && wakeLock != null) wakeLock.release(); } catch (Exception ignored) { }
        wakeLock = null;
        try { if (wifiLock != null && wifiLock.isHeld() && wifiLock != null) wifiLock.release(); } catch (Exception ignored) { }
        wifiLock = null;
        super.onDestroy();
    }

    /**
     * Each step is null-checked and any exception is swallowed, so audioTrack always ends up null
     * and the method is safe to call repeatedly.
     */
    public final void releaseAudioTrack() {
        try {
            if (audioTrack != null) audioTrack.pause();
            if (audioTrack != null) audioTrack.flush();
            if (audioTrack != null) audioTrack.release();
        } catch (Exception ignored) { }
        audioTrack = null;
    }

    private static String defaultIfBlank(String value, String fallback) {
        // Null, empty and whitespace-only values all fall back; for example, "  " yields the
        // fallback, while " a " is kept.
        return value == null || StringsKt.isBlank(value) ? fallback : value;
    }

    /**
     * With force set, the notification is reposted even when the state key is unchanged; without
     * it, a refresh only updates the playback position and state.
     */
    public final void refreshSession(boolean force) {
        MediaSession session = mediaSession;
        if (session == null) {
            session = new MediaSession(this, COMPAT_TAG);
            session.setCallback(new SessionCallback());
            session.setActive(true);
            mediaSession = session;
        }

        // Title, text, artist, duration, playing and queue index form this key; new artwork comes
        // with a new queue index.
        String nextState = title + "|" + text + "|" + artist + "|" + durationMs + "|" + playing + "|" + queueIndex;
        // For example, "Song|Now|Band|180000|true|3" against a stored key that differs only in
        // queue index counts as a change.
        boolean stateChanged = !nextState.equals(lastState);
        if (stateChanged) {
            String currentTitle = title;
            String currentText = text;
            String currentArtist = artist;
            // The artist field shows artist when it is non-blank and text otherwise; the
            // notification uses the same rule.
            String displayText = StringsKt.isBlank(currentArtist) ? currentText : currentArtist;
            MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, currentTitle)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, displayText)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, Math.max(0L, durationMs));
            Bitmap bitmap = artwork;
            if (bitmap != null && !bitmap.isRecycled()) {
                metadata.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmap);
                metadata.putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap);
            }
            session.setMetadata(metadata.build());
        }
        boolean isPlaying = playing;
        int state = isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        // Playback state is set on every call, even when the key is unchanged, so that position
        // updates reach the session; speed 0 marks the paused state.
        session.setPlaybackState(new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO)
            .setState(state, Math.max(0L, positionMs), isPlaying ? 1f : 0f, SystemClock.elapsedRealtime())
            .build());
        session.setActive(true);

        // lastState advances only here, so an unforced call with no change leaves both the key and
        // the notification as they were.
        if (!force && !stateChanged) return;
        lastState = nextState;
        postNotification(session);
    }

    private void postNotification(MediaSession session) {
        String currentTitle = title;
        String currentText = text;
        boolean currentPlaying = playing;
        // Notification channels exist only on O and later; the channel is set up through AudioApi
        // and registered before any builder uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            StartupHelper.init();
            NotificationChannel channel = AudioApi.newChannel();
            AudioApi.setupChannel(channel);
            AudioApi.adjustChannel(channel);
            AudioApi.finalizeChannel(channel);
            manager.createNotificationChannel(channel);
        }
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent previousPending = action(ACTION_PREVIOUS, REQUEST_PREVIOUS);
        PendingIntent togglePending = action(ACTION_TOGGLE, REQUEST_TOGGLE);
        PendingIntent nextPending = action(ACTION_NEXT, REQUEST_NEXT);
        // The middle button shows pause while playing and play while paused; it sends the same
        // toggle action either way.
        int toggleIcon = currentPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        String toggleText = currentPlaying ? "暂停" : "播放";
        Notification.Builder notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? AudioApi.newBuilder(this)
            : new Notification.Builder(this);
        String currentArtist = artist;
        notification.setContentTitle(currentTitle)
            .setContentText(StringsKt.isBlank(currentArtist) ? currentText : currentArtist)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setContentIntent(openPending);
        Bitmap bitmap = artwork;
        if (bitmap != null) notification.setLargeIcon(bitmap);
        // The compact view indices 0, 1 and 2 refer to these three actions in the order they are
        // added.
        notification.addAction(android.R.drawable.ic_media_previous, "上一首", previousPending)
            .addAction(toggleIcon, toggleText, togglePending)
            .addAction(android.R.drawable.ic_media_next, "下一首", nextPending)
            .setStyle(new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));
        Notification built = notification.build();
        // Any exception from the Q-and-later helper falls back to the plain startForeground with
        // the same notification.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Api29.startPlaybackForeground(this, built);
            } else {
                startForeground(NOTIFICATION_ID, built);
            }
        } catch (Exception e) {
            startForeground(NOTIFICATION_ID, built);
        }
    }

    /**
     * Builds a PendingIntent that restarts this service with the given action, which
     * onStartCommand then routes to the controller.
     */
    private PendingIntent action(String action, int request) {
        Intent intent = new Intent(this, HiFiPlaybackService.class).setAction(action);
        return PendingIntent.getService(this, request, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
