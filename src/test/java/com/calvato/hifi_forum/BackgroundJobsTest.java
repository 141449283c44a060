/*
 * Robolectric tests of the player channel's background jobs, each run through a new DartSide. The
 * resetCookies and clearSiteData tests use a CookieManager that records its calls, together with
 * WebView storage folders created under the app's data directory. The scan tests query a stub
 * MediaStore audio provider, which returns set rows or throws a set failure. The sweep tests
 * shadow AudioTrack, to collect what was played, and AudioRecord, to feed a counting source or to
 * refuse to open. Replies are checked for their value, or for their error code and message.
 */
package com.calvato.hifi_forum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.util.ReflectionHelpers;

/** The player channel's background jobs: cookie reset, site data, library scan, sweep. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * A host with three labels, so the reset has three Domain forms to cover: a.b.example.com,
     * b.example.com and example.com.
     */
    private static final String SITE = "https://a.b.example.com/";

    /** Robolectric's cookie store ignores Domain and drops already-expired cookies, so the calls are recorded too. */
    public static final class RecordingCookies extends RoboCookieManager {
        /**
         * Synchronized so that setCookie calls from the job's threads and reads by the test thread
         * do not interleave.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void setCookie(String url, String value) {
            calls.add(url + " " + value);
            super.setCookie(url, value);
        }
    }

    /**
     * Builds a map from alternating keys and values; null values are allowed, and an odd count
     * throws.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static File mkdirs(File root, String path) {
        File dir = new File(root, path);
        assertTrue(dir.mkdirs() || dir.isDirectory());
        try {
            // The log file keeps the folder non-empty, so only a recursive delete can remove it.
            assertTrue(new File(dir, "000001.log").createNewFile());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return dir;
    }

    private static RecordingCookies recordCookies() {
        RecordingCookies cookies = new RecordingCookies();
        // Replaces the instance that the shadow returns, so that the code under test reaches the
        // recorder through CookieManager.getInstance.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", cookies);
        assertTrue(CookieManager.getInstance() == cookies);
        return cookies;
    }

    @Test
    public void resetExpiresEveryDomainFormAppliesCookiesAndRepliesTrue() {
        DartSide dart = new DartSide();
        RecordingCookies cookies = recordCookies();
        cookies.setCookie(SITE, "sid=1");
        // The Local Storage folder whose removal is asserted at the end of the test.
        File storage = mkdirs(dart.activity.getApplicationContext().getDataDir(), "app_webview/Default/Local Storage/leveldb");

        long start = System.currentTimeMillis();
        DartSide.Reply reply = dart.call(MainActivity.CHANNEL_PLAYER, "resetCookies", args("urls", Arrays.asList(SITE),
                "list", Arrays.asList("https://example.com"), "map", args(SITE, "x=1; y=2")));

        assertEquals(Boolean.TRUE, reply.value);
        // The job waits on a latch for the cookie work; replying within 5 s shows the latch was
        // released rather than left to time out.
        assertTrue("waited for the latch's timeout", System.currentTimeMillis() - start < 5000);
        // The old sid cookie is expired both ways, with an epoch Expires and Max-Age=0, on the
        // root path.
        String expire = SITE + " sid=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Max-Age=0; Path=/";
        for (String domain : new String[]{".a.b.example.com", ".b.example.com", ".example.com"}) {
            assertTrue(domain, cookies.calls.contains(expire + "; Domain=" + domain));
            // Each cookie from the map entry is also set once for each Domain form; y=2 is checked
            // here, and x=1 is checked below.
            assertTrue(domain, cookies.calls.contains(SITE + " y=2; Path=/; Domain=" + domain));
        }
        // Spaces are removed because the store's separator spacing is not what is being tested;
        // sid is gone and both new cookies remain.
        assertEquals("x=1;y=2", cookies.getCookie(SITE).replace(" ", ""));
        // The whole Local Storage folder is removed, not just its leveldb child.
        assertFalse(storage.getParentFile().exists());
    }

    @Test
    public void resetThatFailsOnTheMainThreadStillRepliesAtOnce() {
        DartSide dart = new DartSide();
        recordCookies();
        long start = System.currentTimeMillis();
        // Robolectric's store URL-decodes the address and throws on a bad escape.
        DartSide.Reply reply = dart.call(MainActivity.CHANNEL_PLAYER, "resetCookies",
                args("urls", Arrays.asList(SITE + "%zz"), "list", null, "map", args()));
        assertEquals(Boolean.TRUE, reply.value);
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void clearSiteDataRemovesTheSitesStorageAndKeepsOthers() {
        DartSide dart = new DartSide();
        File data = dart.activity.getApplicationContext().getDataDir();
        File local = mkdirs(data, "app_webview/Default/Local Storage/leveldb").getParentFile();
        File site = mkdirs(data, "app_webview/Default/IndexedDB/https_example.com_0.indexeddb.leveldb");
        File other = mkdirs(data, "app_webview/Default/IndexedDB/https_other.org_0.indexeddb.leveldb");

        DartSide.Reply reply = dart.call(MainActivity.CHANNEL_PLAYER, "clearSiteData", args("urls", Arrays.asList("https://example.com")));

        assertTrue(reply.done);
        assertNull(reply.code);
        // Local Storage is removed wholesale, the example.com IndexedDB folder is removed, and the
        // other.org folder keeps its file.
        assertFalse(local.exists());
        assertFalse(site.exists());
        assertTrue(new File(other, "000001.log").exists());
    }

    /** MediaStore's audio table: the rows it is given, or a failure. */
    public static final class Media extends ContentProvider {
        /**
         * Volatile because the test thread sets these fields while the scan job reads them on the
         * executor.
         */
        volatile Object[][] rows = new Object[0][];
        volatile RuntimeException failure;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (failure != null) {
                throw failure;
            }
            // The column order must match the row arrays built by wav().
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    private static Object[] wav(String path) {
        // Each row supplies title, artist, album, a duration of 1500 ms and a size of 44144 bytes.
        return new Object[]{path, "Take", "Band", "Live", 1500L, 44144L};
    }

    private static List<String> names(DartSide.Reply reply) {
        List<String> names = new ArrayList<>();
        for (Object track : (List) ((Map) reply.value).get("tracks")) {
            names.add((String) ((Map) track).get("name"));
        }
        return names;
    }

    @Test
    public void scanReturnsTheWavInMediaStore() {
        DartSide dart = new DartSide();
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        media.rows = new Object[][]{wav("/storage/emulated/0/Music/take.wav")};

        DartSide.Reply reply = dart.call(MainActivity.CHANNEL_PLAYER, "scan", args("includeHidden", false));

        // name is the last segment of the path, while the other fields are copied from the row.
        Map<String, Object> expected = new HashMap<>(args("path", "/storage/emulated/0/Music/take.wav", "name", "take.wav",
                "title", "Take", "artist", "Band", "album", "Live", "durationMs", 1500L, "size", 44144L));
        assertEquals(Collections.singletonMap("tracks", Arrays.asList(expected)), reply.value);
    }

    @Test
    public void scanShowsHiddenFoldersOnlyWhenAskedAndOrdersByName() {
        DartSide dart = new DartSide();
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        media.rows = new Object[][]{wav("/m/c.wav"), wav("/m/.hidden/A.wav"), wav("/m/B.wav")};

        // The row under /.hidden/ is left out unless includeHidden is true; the names come back
        // sorted as B.wav, then c.wav.
        assertEquals(Arrays.asList("B.wav", "c.wav"), names(dart.call(MainActivity.CHANNEL_PLAYER, "scan", args("includeHidden", false))));
        assertEquals(Arrays.asList("A.wav", "B.wav", "c.wav"), names(dart.call(MainActivity.CHANNEL_PLAYER, "scan", args("includeHidden", true))));
    }

    @Test
    public void scanThatThrowsRepliesScan() {
        DartSide dart = new DartSide();
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        media.failure = new SecurityException("no audio permission");

        DartSide.Reply reply = dart.call(MainActivity.CHANNEL_PLAYER, "scan", args("includeHidden", false));

        assertEquals("scan", reply.code);
        assertEquals("no audio permission", reply.message);
    }

    @Test
    public void sweepPlaysTheClipAndReturnsTheRecordingWithItsTail() {
        DartSide dart = new DartSide();
        AtomicInteger next = new AtomicInteger();
        // The source fills reads from a running counter, so any dropped or repeated read would
        // break the 0, 1, 2, ... sequence checked below.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    buf[offset + i] = (byte) next.getAndIncrement();
                }
                return size;
            }
        });
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects every byte written to any AudioTrack, so the clip can be compared byte for
        // byte.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> played.write(bytes, 0, bytes.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        byte[] clip = new byte[16384];
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) (i * 7);
        }
        try {
            Map result = (Map) dart.call(MainActivity.CHANNEL_PLAYER, "sweep", args("pcm", clip, "sampleRate", 8000, "channels", 2)).value;

            assertArrayEquals(clip, played.toByteArray());
            assertEquals(8000, result.get("sampleRate"));
            assertEquals(2, result.get("channels"));
            // two 8192-byte reads while playing, then 400 ms of 16-bit stereo at 8 kHz
            byte[] recorded = new byte[16384 + 12800];
            // 0.4 s × 8000 Hz × 2 channels × 2 bytes = 12800; after 16384 bytes this gives 29184
            // bytes of counter values, each wrapped by the cast.
            for (int i = 0; i < recorded.length; i++) {
                recorded[i] = (byte) i;
            }
            assertArrayEquals(recorded, (byte[]) result.get("pcm"));
        } finally {
            // The listener and the source are static shadow state, so they are removed even when
            // an assertion fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
            ShadowAudioRecord.clearSource();
        }
    }

    /** A device whose microphone never initialises. */
    @Implements(AudioRecord.class)
    public static class NoMicrophone {
        /**
         * Static, so the test resets it before making the call.
         */
        static final AtomicInteger opened = new AtomicInteger();

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // A positive minimum buffer size lets construction go on to native_setup.
            return 4096;
        }

        @Implementation
        protected int native_setup(Object self, Object attributes, int[] rate, int channelMask, int indexMask, int format,
                                   int bufferSize, int[] session, Parcel source, long nativeRecord, int maxHistoryMs, int halFlags) {
            opened.incrementAndGet();
            // Returning ERROR leaves the AudioRecord uninitialised.
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = NoMicrophone.class)
    public void sweepWithNoMicrophoneRepliesSweep() {
        DartSide dart = new DartSide();
        NoMicrophone.opened.set(0);

        // Asks for a 48 kHz stereo sweep on a device whose microphone never opens.
        DartSide.Reply reply = dart.call(MainActivity.CHANNEL_PLAYER, "sweep", args("pcm", new byte[4096], "sampleRate", 48000, "channels", 2));

        assertEquals("sweep", reply.code);
        assertEquals("\u65e0\u6cd5\u6253\u5f00\u9ea6\u514b\u98ce", reply.message);
        // Exactly two setup calls show that the job tries one other channel layout and then
        // replies with an error instead of trying again.
        assertEquals("stereo, then mono", 2, NoMicrophone.opened.get());
    }
}
