/*
 * Tests PlaybackCaptureService as driven through the capture channel, for both capturing other
 * apps' playback and following the playing track's file. setUp attaches an IMediaProjection proxy
 * to the consent binder and replaces AudioManager's static audio service with a proxy whose
 * registerAudioPolicy answer comes from `policy`. It also gives every AudioRecord read numbered
 * bytes until `chunks` reads are used up. Each test calls start or follow, which makes the channel
 * call, answers consent when it is asked and runs the started service, then waits on dart.events
 * and checks them with of, after and assertPcm. tearDown stops every service and joins its threads
 * before restoring the audio service.
 */
package com.calvato.hifi_forum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.IAudioService;
import android.media.MediaFormat;
import android.media.MediaMetadata;
import android.media.audiopolicy.AudioMix;
import android.media.audiopolicy.AudioMixingRule;
import android.media.audiopolicy.AudioPolicyConfig;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;

import com.calvato.hifi_forum.audio.PlaybackCaptureService;
import com.calvato.hifi_forum.audio.PlaybackNotifierService;

import app.audio.FollowPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Capture and follow: the capture channel, PlaybackCaptureService and its events. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureTest.ListenerSessions.class)
public class CaptureTest {
    /** Robolectric lists sessions for anyone; the platform only for an enabled notification listener. */
    @Implements(MediaSessionManager.class)
    public static class ListenerSessions extends ShadowMediaSessionManager {
        /**
         * Unless listener access is granted for that component, this throws SecurityException;
         * allowListener grants it for PlaybackNotifierService, and
         * followWithoutNotificationAccessReportsIt relies on the throw.
         */
        @Implementation
        protected List<MediaController> getActiveSessions(ComponentName listener) {
            if (!RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                    .isNotificationListenerAccessGranted(listener)) {
                throw new SecurityException("Missing permission to control media.");
            }
            return super.getActiveSessions(listener);
        }
    }

    /** MediaStore audio, searched by title. */
    public static final class Media extends ContentProvider {
        /**
         * Rows added by track and list; query streams over a copy-on-write snapshot, so rows added
         * during a query don't disturb it.
         */
        final List<Map<String, Object>> rows = new CopyOnWriteArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores uri, selection and order and matches only args[0] against each row's title, so
         * the service's query must put the title first in its arguments.
         */
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            // Each matching row yields its values in the order of the requested columns, with null
            // for any column it lacks.
            rows.stream().filter(r -> r.get("title").equals(args[0])).forEach(r -> c.addRow(Arrays.stream(cols).map(r::get).toArray()));
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The title and text passed with start and follow; followWithoutTitleShowsTheServiceDefaults
     * passes null instead.
     */
    private static final Map<String, Object> ARGS = Map.of("title", "t", "text", "x");
    private Application app;
    private DartSide dart;
    private Media media;
    /** The system's side of a granted projection: its stop callback, and whether it was stopped. */
    private volatile IMediaProjectionCallback projection;
    private volatile boolean projectionStopped;
    /**
     * Sent as EXTRA_MEDIA_PROJECTION in a granted consent result, so the service's projection
     * calls land in the proxy below.
     */
    private final Binder consent = new Binder();
    /** The audio service's answer to a capture mix: a registration id, null (refused), or it throws. */
    private volatile Function<AudioMix, String> policy = m -> "policy";
    /**
     * One counter for every read of every record in a test, so byte values keep rising across
     * records.
     */
    private final AtomicInteger reads = new AtomicInteger();
    /**
     * Integer.MAX_VALUE means reads never run out.
     */
    private volatile int chunks = Integer.MAX_VALUE;
    /**
     * The real audio service: the proxy forwards every call except registerAudioPolicy to it, and
     * tearDown puts it back.
     */
    private Object savedAudio;
    private final List<PlaybackCaptureService> services = new ArrayList<>();
    /**
     * What onStartCommand returned for the last service passed to run.
     */
    private int lastStart;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With the interface attached under its descriptor, asInterface on consent returns the
        // proxy directly, with no transaction.
        consent.attachInterface((IInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "start": projection = (IMediaProjectionCallback) a[0]; return null;
                        case "stop": projectionStopped = true; return null;
                        case "asBinder": return consent;
                        // Any other boolean query answers true and any int query 0, so the
                        // projection raises no objection.
                        default: return m.getReturnType() == boolean.class ? true : m.getReturnType() == int.class ? 0 : null;
                    }
                }), "android.media.projection.IMediaProjection");
        // getService creates the service if needed, so the field set below replaces a real
        // instance.
        savedAudio = ReflectionHelpers.callStaticMethod(AudioManager.class, "getService");
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IAudioService.class}, (p, m, a) -> {
                    if (m.getName().equals("registerAudioPolicy")) {
                        // The answer depends only on the config's first mix, which the tests
                        // inspect for format and rules.
                        return policy.apply(((AudioPolicyConfig) a[0]).getMixes().get(0));
                    }
                    try {
                        return m.invoke(savedAudio, a);
                    } catch (InvocationTargetException e) {
                        // Unwrapping keeps the real service's exception type for the caller.
                        throw e.getCause();
                    }
                }));
        // Read n gives 50 ms of bytes n, until `chunks` reads are done; then reads fail.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // The 20 ms sleep paces the capture loop, and every read fills the whole requested
            // range, so each pcm event holds exactly one read.
            @Override public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                int n = reads.incrementAndGet();
                // With chunks = 2, read 3 returns ERROR_INVALID_OPERATION and the capture thread
                // ends.
                if (n > chunks) {
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupt also ends reading, so stopping capture is not held up by the
                    // sleep.
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
                Arrays.fill(b, off, off + len, (byte) n);
                return len;
            }
        });
        // Registered under the authority "media", so the service's MediaStore queries reach Media.
        media = Robolectric.setupContentProvider(Media.class, "media");
        // A new DartSide for each test, so dart.events starts empty.
        dart = new DartSide();
    }

    @After
    public void tearDown() throws InterruptedException {
        // No thread of this test may send into the next one.
        for (PlaybackCaptureService s : services) {
            // Taken before stopCapture so it can be joined whatever stopCapture does to the field.
            Thread capture = s.captureThread;
            s.stopCapture();
            for (Thread t : new Thread[]{capture, s.followThread}) {
                if (t != null) {
                    // Waits at most 3 s per thread; a null thread was never started.
                    t.join(3000);
                }
            }
        }
        ShadowAudioRecord.clearSource();
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", savedAudio);
    }

    // ---- the jobs ----

    @Test
    public void grantedCaptureSendsFormatOfFirstFormatThatRecordsThenPcm() throws Exception {
        // Stereo mixes are refused, so the service has to move on to the first format that
        // registers, here 48000 Hz mono.
        policy = m -> m.getFormat().getChannelCount() == 2 ? refuse() : "policy";
        chunks = 2;
        PlaybackCaptureService s = start(ARGS, Activity.RESULT_OK, true);
        assertEquals(Service.START_STICKY, lastStart);
        assertTrue(DartSide.until(() -> of("pcm").size() == 2, 5000));
        s.captureThread.join(2000);
        assertFalse(s.captureThread.isAlive()); // the failed read ended it, with no event
        assertEquals(List.of(Map.of("type", "format", "sampleRate", 48000, "channels", 1, "source", "playback")), of("format"));
        // 4800 bytes of 1 and then 4800 bytes of 2 match reads 1 and 2 only if each read is 4800
        // bytes, i.e. 50 ms at 48000 Hz mono 16-bit.
        assertPcm(filled(2 * 4800, 1, 4800), 0, of("pcm"), 48000, 1);
        assertEquals(Set.of("type", "data", "sampleRate", "channels"), of("pcm").get(1).keySet());
        // One format and two pcm events: the failed third read adds no error event.
        assertEquals(3, dart.events.size());
    }

    @Test
    public void deniedConsentReportsAndStops() {
        // Cancelled, with no projection in the result.
        PlaybackCaptureService s = start(ARGS, Activity.RESULT_CANCELED, false);
        assertEquals(Service.START_NOT_STICKY, lastStart);
        assertTrue(DartSide.until(() -> !dart.events.isEmpty(), 3000));
        assertEquals(Map.of("type", "error", "message", "未获得系统内录授权"), dart.events.get(0));
        // The service both stopped itself and left the foreground.
        assertTrue(shadowOf(s).isStoppedBySelf() && shadowOf(s).isForegroundStopped());
    }

    @Test
    public void audioPolicyRefusalSavesFlagAndFollows() {
        policy = m -> null; // the platform then throws "could not register audio policy"
        allowListener();
        start(ARGS, Activity.RESULT_OK, true);
        assertEquals(Service.START_NOT_STICKY, lastStart);
        // A null answer makes the service store this flag; a thrown refusal does not (see
        // followReportsWhatKeepsItFromAFile).
        assertTrue(app.getSharedPreferences(PlaybackCaptureService.PREFS, 0).getBoolean("playback_capture_unsupported", false));
        assertTrue(projectionStopped);
        // Following finds no session; after a refusal that is "not_found".
        assertTrue(DartSide.until(() -> !dart.events.isEmpty(), 5000));
        assertEquals(Map.of("type", "error", "reason", "not_found", "message", "not_found"), dart.events.get(0));
        // The next start follows at once, without asking for consent.
        dart.call(MainActivity.CHANNEL_CAPTURE, "start", ARGS);
        assertNull(shadowOf(dart.activity).getNextStartedActivityForResult());
        assertEquals("com.calvato.hifi_forum.FOLLOW_PLAYBACK", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void followWithoutNotificationAccessReportsIt() {
        // allowListener is not called, so ListenerSessions throws on the session lookup.
        PlaybackCaptureService s = follow(ARGS);
        assertTrue(DartSide.until(() -> shadowOf(s).isStoppedBySelf(), 3000));
        assertEquals(Map.of("type", "error", "reason", "notification_access", "message", "notification_access"), dart.events.get(0));
    }

    @Test
    public void followDecodesThePlayingTracksFile() throws Exception {
        allowListener();
        // Of the files with its title, the one of the session's artist and duration.
        track("Song A", "Other", 500, 8000, 1, 500);
        // Same title and artist, but a stored duration of 90000 against the session's 500.
        track("Song A", "Artist", 90000, 8000, 1, 500);
        // Only this row matches title, artist "Artist" and duration 500; track gives each file
        // different bytes, so the PCM check proves which file was decoded.
        byte[] a = track("Song A", "Artist", 500, 8000, 1, 500);
        session("Song A");
        follow(ARGS);
        assertTrue(DartSide.until(() -> of("pcm").size() >= 2, 5000));
        assertEquals(Map.of("type", "status", "message", "Song A"), dart.events.get(0));
        // The PCM from byte 0 matches because the session is at 0 ms.
        assertPcm(a, 0, of("pcm"), 8000, 1);
    }

    @Test
    public void trackChangeSwitchesTheFile() throws Exception {
        allowListener();
        track("Song A", "Artist", 500, 8000, 1, 500);
        byte[] b = track("Song B", "Artist", 500, 11025, 2, 500);
        MediaController c = session("Song A");
        follow(ARGS);
        assertTrue(DartSide.until(() -> of("pcm").size() >= 2, 5000));
        // Metadata now names Song B, with no change to the session itself.
        shadowOf(c).setMetadata(meta("Song B"));
        assertTrue(DartSide.until(() -> after("Song B").size() >= 2, 5000));
        // Song B's PCM is stereo at 11025 Hz from its first byte.
        assertPcm(b, 0, after("Song B"), 11025, 2);
    }

    @Test
    public void stopEndsCaptureAndFollowAndRemovesNotification() throws Exception {
        PlaybackCaptureService s = start(ARGS, Activity.RESULT_OK, true);
        Thread capture = s.captureThread;
        allowListener();
        track("Song A", "Artist", 500, 8000, 1, 500);
        session("Song A");
        // The follow intent goes to the same service s with startId 2, so capture and follow run
        // together.
        dart.call(MainActivity.CHANNEL_CAPTURE, "follow", ARGS);
        s.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(DartSide.until(() -> !after("Song A").isEmpty(), 5000));
        Thread follow = s.followThread;
        FollowPlayer player = s.follower;
        dart.call(MainActivity.CHANNEL_CAPTURE, "stop", null);
        // The stop intent also reaches s and must return START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, s.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3));
        capture.join(3000);
        follow.join(3000);
        // Both threads ended and the player is no longer playing.
        assertFalse(capture.isAlive() || follow.isAlive() || player.playing);
        assertTrue(s.audioRecord == null && projectionStopped && shadowOf(s).isStoppedBySelf());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void projectionStoppedBySystemSendsEnded() throws Exception {
        PlaybackCaptureService s = start(ARGS, Activity.RESULT_OK, true);
        Thread capture = s.captureThread;
        // Acts as the system ending the projection, on the test thread.
        projection.onStop();
        assertTrue(DartSide.until(() -> !of("ended").isEmpty(), 3000));
        assertEquals(Map.of("type", "ended", "reason", "projection_stopped"), of("ended").get(0));
        capture.join(3000);
        assertTrue(!capture.isAlive() && s.audioRecord == null && shadowOf(s).isStoppedBySelf());
    }

    // ---- the rules they rest on ----

    @Test
    public void captureTakesMediaGameAndUnknownPlaybackOfTheGivenUid() {
        Set<String> rules = new TreeSet<>();
        // Records each criterion as a usage or a uid; the set drops duplicates if the service
        // registers more than one mix.
        policy = m -> {
            for (AudioMixingRule.AudioMixMatchCriterion c : m.getRule().getCriteria()) {
                rules.add(c.getAudioAttributes() != null ? "usage " + c.getAudioAttributes().getUsage() : "uid " + c.getIntProp());
            }
            return "policy";
        };
        start(Map.of("title", "t", "text", "x", "uid", 10123), Activity.RESULT_OK, true);
        // The usages are AudioAttributes' USAGE_UNKNOWN, USAGE_MEDIA and USAGE_GAME. The TreeSet
        // sorts the strings, so "uid" comes before "usage".
        assertEquals("[uid 10123, usage 0, usage 1, usage 14]", rules.toString());
    }

    @Test
    public void followWithoutTitleShowsTheServiceDefaults() {
        // null arguments give no title or text, so the notification shows the service's own
        // strings.
        Notification n = shadowOf(follow(null)).getLastForegroundNotification();
        assertEquals("正在分析播放中的歌曲", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("只取音频，不保存录音", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void followReportsWhatKeepsItFromAFile() {
        allowListener();
        // Capture failing otherwise saves no flag, and following reports the capture's error.
        policy = m -> refuse();
        start(ARGS, Activity.RESULT_OK, true);
        assertFalse(app.getSharedPreferences(PlaybackCaptureService.PREFS, 0).contains("playback_capture_unsupported"));
        assertTrue(DartSide.until(() -> !dart.events.isEmpty(), 5000));
        // The error carries the exception's message and has no "reason" key.
        assertEquals(Map.of("type", "error", "message", "format not supported"), dart.events.get(0));
        // A playing track whose file may not be read: "storage".
        session("Song A");
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        follow(ARGS);
        assertTrue(DartSide.until(() -> dart.events.size() == 2, 3000));
        // The second event is the follow error.
        assertEquals("storage", dart.events.get(1).get("reason"));
    }

    @Test
    public void followKeepsPaceWithTheOtherPlayer() throws Exception {
        allowListener();
        // 3000 ms at 8000 Hz mono is 48000 bytes, 16 bytes per ms.
        byte[] a = track("Song A", "Artist", 500, 8000, 1, 3000);
        MediaController c = session("Song A");
        // The other player is at 2000 ms, so following starts there.
        shadowOf(c).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 2000, 1f).build());
        follow(ARGS);
        // It starts where the other player is and runs up to 100 ms ahead: blocks at 2000, 2050, 2100 ms.
        assertTrue(DartSide.until(() -> of("pcm").size() >= 3, 5000));
        // Used only to let 300 ms pass; with the clock held still, no fourth block may appear.
        DartSide.until(() -> false, 300);
        assertEquals(3, of("pcm").size());
        // The other player moves on 500 ms: ten more blocks.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        assertTrue(DartSide.until(() -> of("pcm").size() >= 13, 5000));
        DartSide.until(() -> false, 300);
        assertEquals(13, of("pcm").size());
        // Offset 2000 * 16 = 32000 bytes: all 13 blocks follow on from 2000 ms with no gap.
        assertPcm(a, 2000 * 16, of("pcm"), 8000, 1);
    }

    @Test
    public void followDecodesACompressedTrackThroughThePlatformDecoder() throws Exception {
        allowListener();
        // 800 coded bytes, all 4.
        byte[] coded = filled(800, 4, 800);
        String path = new File(app.getCacheDir(), "c.mp3").getPath();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mpeg", 8000, 1), coded);
        // The decoder adds 1 to each input byte, so the decoded PCM is 800 bytes of 5.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(800, 800, (in, out) -> {
            while (in.hasRemaining()) {
                out.put((byte) (in.get() + 1));
            }
        }));
        // The file holds the coded bytes, and its path is the one the extractor serves the MPEG
        // track for.
        list("Song C", "Artist", 500, DartSide.write(new File(path), coded));
        session("Song C");
        follow(ARGS);
        assertTrue(DartSide.until(() -> !after("Song C").isEmpty(), 5000));
        // Only the first block is compared, as the decoder produced exactly 800 bytes.
        assertPcm(filled(800, 5, 800), 0, after("Song C").subList(0, 1), 8000, 1);
    }

    // ---- helpers ----

    /** "start" on the channel, consent answered (with the projection if granted), the service run. */
    private PlaybackCaptureService start(Map<String, Object> args, int resultCode, boolean granted) {
        // The call must ask for consent: asked is read from the activity's next started-for-result
        // intent.
        dart.call(MainActivity.CHANNEL_CAPTURE, "start", args);
        ShadowActivity.IntentForResult asked = shadowOf(dart.activity).getNextStartedActivityForResult();
        shadowOf(dart.activity).receiveResult(asked.intent, resultCode,
                granted ? new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, consent) : null);
        // Runs the service intent that answering consent started.
        return run(shadowOf(app).getNextStartedService());
    }

    private PlaybackCaptureService follow(Map<String, Object> args) {
        dart.call(MainActivity.CHANNEL_CAPTURE, "follow", args);
        return run(shadowOf(app).getNextStartedService());
    }

    /**
     * Builds and creates the service but starts it by calling onStartCommand directly, with
     * startId 1; tracking it lets tearDown stop its threads.
     */
    private PlaybackCaptureService run(Intent intent) {
        PlaybackCaptureService s = Robolectric.buildService(PlaybackCaptureService.class, intent).create().get();
        services.add(s);
        lastStart = s.onStartCommand(intent, 0, 1);
        return s;
    }

    private void allowListener() {
        // ListenerSessions checks exactly this component.
        shadowOf(app.getSystemService(NotificationManager.class))
                .setNotificationListenerAccessGranted(new ComponentName(app, PlaybackNotifierService.class), true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
    }

    private static MediaMetadata meta(String title) {
        // Artist "Artist" and duration 500 match what most tests store, so the title alone picks
        // the file.
        return new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Artist").putLong(MediaMetadata.METADATA_KEY_DURATION, 500).build();
    }

    /** Another app's session, playing title at 0 ms. */
    private MediaController session(String title) {
        // A real session token wrapped by a controller whose playback state and metadata the
        // shadow sets.
        MediaController c = new MediaController(app, new MediaSession(app, "other").getSessionToken());
        shadowOf(c).setPackageName("com.other.player");
        shadowOf(c).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        shadowOf(c).setMetadata(meta(title));
        ((ShadowMediaSessionManager) Shadow.extract(app.getSystemService(MediaSessionManager.class))).addController(c);
        return c;
    }

    /** A 16-bit WAV of ms milliseconds, in MediaStore with title, artist and duration storeMs; returns its PCM. */
    private byte[] track(String title, String artist, long storeMs, int rate, int channels, int ms) throws IOException {
        // For example 8000 Hz mono for 500 ms gives 8000 * 1 * 2 * 500 / 1000 = 8000 bytes.
        byte[] data = new byte[rate * channels * 2 * ms / 1000];
        for (int i = 0; i < data.length; i++) {
            // The multiplier comes from the number of rows already listed (3, then 5, then 7), so
            // tracks in one test differ byte for byte.
            data[i] = (byte) (i * (media.rows.size() * 2 + 3));
        }
        // Files are named by row count, so each track gets its own file.
        list(title, artist, storeMs, DartSide.wav(new File(app.getCacheDir(), media.rows.size() + ".wav"), rate, channels, data));
        return data;
    }

    /** The events' PCM, joined, is data's from byte offset on, in the given format. */
    private static void assertPcm(byte[] data, int offset, List<Map> events, int rate, int channels) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (Map e : events) {
            // Each event must carry the expected rate and channel count.
            assertEquals(rate, e.get("sampleRate"));
            assertEquals(channels, e.get("channels"));
            joined.writeBytes((byte[]) e.get("data"));
        }
        byte[] got = joined.toByteArray();
        // Without this, an empty result would match any data.
        assertTrue(got.length > 0);
        // copyOfRange pads with zero bytes past the end of data, so PCM longer than the remainder
        // fails unless it is zeros.
        assertArrayEquals(Arrays.copyOfRange(data, offset, offset + got.length), got);
    }

    private List<Map> of(String type) {
        // Events of one type, in arrival order.
        return dart.events.stream().filter(e -> type.equals(e.get("type"))).collect(Collectors.toList());
    }

    /** Lists the file in MediaStore. */
    private void list(String title, String artist, long storeMs, File f) {
        // Map.of rejects null values, so every field must be given.
        media.rows.add(Map.of("title", title, "_data", f.getPath(), "artist", artist, "duration", storeMs));
    }

    /**
     * Declared to return String so it fits in a policy lambda or a ternary.
     */
    private static String refuse() {
        throw new IllegalArgumentException("format not supported");
    }

    /** n bytes: the first block of `block` bytes holds v, the next v + 1, and so on. */
    private static byte[] filled(int n, int v, int block) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (v + i / block);
        }
        return b;
    }

    /** The pcm events after the status event with this title. */
    private List<Map> after(String title) {
        // Finds the first status event equal to this map; Map equality compares entries, whatever
        // map class the event is.
        int i = dart.events.indexOf(Map.of("type", "status", "message", title));
        // No such status gives an empty list, which keeps the until loops waiting.
        return i < 0 ? List.of() : dart.events.subList(i, dart.events.size()).stream()
                .filter(e -> "pcm".equals(e.get("type"))).collect(Collectors.toList());
    }
}
