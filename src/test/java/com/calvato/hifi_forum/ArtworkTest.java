/*
 * Robolectric tests that drive the player channel through DartSide. The first group checks
 * embeddedCover for an MP3 ID3v2.3 APIC frame, a FLAC PICTURE block, an ID3 tag behind a DSF
 * pointer, a folder.jpg beside a WAV file, and no cover at all. These audio files are built byte
 * by byte in a temporary folder. The second group checks that "artwork" requests reach the media
 * session, whose setMetadata calls are recorded by a shadow. Pictures come from local files or
 * from a local HttpServer, which can hold its response on a latch. settle waits for the executor
 * so that the assertions see the finished work.
 */
package com.calvato.hifi_forum;

import static com.calvato.hifi_forum.DartSide.ascii;
import static com.calvato.hifi_forum.DartSide.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;

import com.calvato.hifi_forum.audio.HiFiPlaybackService;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

/** The embedded cover for Dart and the notification artwork, through the player channel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArtworkTest.RecordingSession.class)
public class ArtworkTest {
    /**
     * Every audio file and picture is written under this folder, which JUnit removes after each
     * test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Robolectric's session keeps no metadata; this one records what HiFiPlaybackService gives it. */
    @Implements(MediaSession.class)
    public static class RecordingSession extends ShadowMediaSession {
        /**
         * Static and shared by every test, so reset clears it before each one.
         */
        static final List<MediaMetadata> given = new ArrayList<>();

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            given.add(metadata);
        }
    }

    private HttpServer server;

    @Before
    public void reset() {
        RecordingSession.given.clear();
    }

    @After
    public void stopServer() {
        // Only tests that call serve create a server.
        if (server != null) {
            server.stop(0);
        }
    }

    // ---- embedded cover ----

    @Test
    public void mp3CoverFromId3v23Apic() throws Exception {
        byte[] png = png(4, 3);
        byte[] tag = id3v23Apic(png);
        File mp3 = DartSide.write(new File(tmp.newFolder(), "a.mp3"), cat(tag, new byte[64]));
        DartSide dart = new DartSide();
        String path = cover(dart, mp3);
        // The cover is copied into embedded-covers in the cache directory, keeping a .png
        // extension.
        assertTrue("cover path: " + path, path.startsWith(new File(dart.activity.getCacheDir(), "embedded-covers").getAbsolutePath()) && path.endsWith(".png"));
        assertArrayEquals(png, Files.readAllBytes(new File(path).toPath()));
        // The same audio file gives the same cached path a second time.
        assertEquals("a second request gives the cached file", path, cover(dart, mp3));
    }

    @Test
    public void flacCoverFromPictureBlock() throws Exception {
        byte[] png = png(5, 2);
        byte[] mime = ascii("image/png");
        // FLAC PICTURE block body: type 3, MIME length and text, description length 0, width 5,
        // height 2, depth 24, colour count 0, then the data length and the data.
        byte[] picture = cat(be(3), be(mime.length), mime, be(0), be(5), be(2), be(24), be(0), be(png.length), png);
        // 0x86 in the top byte sets the last-block bit and block type 6 (PICTURE); the low 24 bits
        // hold the length. The first header, 34, marks a STREAMINFO block that is not the last.
        byte[] flac = cat(ascii("fLaC"), be(34), new byte[34], be(0x86000000 | picture.length), picture, new byte[16]);
        assertArrayEquals(png, coverBytes(new DartSide(), DartSide.write(new File(tmp.newFolder(), "a.flac"), flac)));
    }

    @Test
    public void dsfCoverFromId3AtLittleEndianPointer() throws Exception {
        byte[] png = png(6, 6);
        byte[] tag = id3v23Apic(png);
        byte[] body = new byte[64];
        long pointer = 28 + body.length;
        // The little-endian DSD chunk records its own size of 28, the total file size, and the
        // offset of the ID3 tag: 28 + 64 = 92.
        byte[] header = DartSide.le(28).put(ascii("DSD ")).putLong(28).putLong(pointer + tag.length).putLong(pointer).array();
        assertArrayEquals(png, coverBytes(new DartSide(), DartSide.write(new File(tmp.newFolder(), "a.dsf"), cat(header, body, tag))));
    }

    @Test
    public void wavCoverFromFolderJpgBeside() throws Exception {
        File dir = tmp.newFolder();
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // An 8x8 JPEG; the assertions below show it is handed back with its bytes unchanged and a
        // .jpg extension.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        DartSide.write(new File(dir, "folder.jpg"), jpg.toByteArray());
        String path = cover(new DartSide(), wav(dir));
        assertTrue("cover path: " + path, path.endsWith(".jpg"));
        assertArrayEquals(jpg.toByteArray(), Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void noCoverGivesEmptyString() throws Exception {
        DartSide dart = new DartSide();
        // Both a WAV file with no art beside it and a file that does not exist give an empty
        // string.
        assertEquals("", cover(dart, wav(tmp.newFolder())));
        assertEquals("", cover(dart, new File(tmp.getRoot(), "missing.mp3")));
    }

    // ---- notification artwork ----

    @Test
    public void localPngReachesSessionMetadata() throws Exception {
        DartSide dart = new DartSide();
        dart.showNotification();
        File png = DartSide.write(new File(tmp.newFolder(), "big.png"), png(3000, 2000));
        artwork(dart, png.getAbsolutePath());
        // The 3000x2000 picture arrives as 375x250, one eighth on each side, while the 30x20
        // picture in the next test keeps its full size.
        assertArt(375, 250);
    }

    @Test
    public void httpPictureReachesSessionMetadata() throws Exception {
        byte[] png = png(30, 20);
        serve("/a.png", png, null);
        DartSide dart = new DartSide();
        dart.showNotification();
        artwork(dart, url("/a.png"));
        assertArt(30, 20);
    }

    @Test
    public void supersededRequestDoesNotReplaceNewerPicture() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The old picture's response is held on the latch until the newer request has been queued.
        serve("/old.png", png(40, 10), release);
        DartSide dart = new DartSide();
        dart.showNotification();
        dart.call(MainActivity.CHANNEL_PLAYER, "artwork", Map.of("url", url("/old.png")));
        File newer = DartSide.write(new File(tmp.newFolder(), "new.png"), png(20, 10));
        dart.call(MainActivity.CHANNEL_PLAYER, "artwork", Map.of("url", newer.getAbsolutePath()));
        // First request took generation 1 and the second took 2. Releasing the latch lets the old
        // download finish while its generation is already stale, so it must not be shown.
        release.countDown();
        settle(dart);
        assertArt(20, 10);
        for (MediaMetadata m : RecordingSession.given) {
            Bitmap art = m.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            assertTrue("the older picture was shown", art == null || art.getWidth() != 40);
        }
    }

    @Test
    public void missingFileLeavesArtworkUnset() throws Exception {
        DartSide dart = new DartSide();
        dart.showNotification();
        int shown = RecordingSession.given.size();
        artwork(dart, new File(tmp.getRoot(), "gone.png").getAbsolutePath());
        // A missing file leaves no artwork, but the session metadata is still pushed again,
        // without album art.
        assertNull(HiFiPlaybackService.artwork);
        assertTrue("the session was refreshed", RecordingSession.given.size() > shown);
        assertNull(last().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
    }

    // ---- helpers ----

    private static String cover(DartSide dart, File audio) {
        DartSide.Reply reply = dart.call(MainActivity.CHANNEL_PLAYER, "embeddedCover", Map.of("path", audio.getAbsolutePath()));
        // Fails if the reply never arrives, for example because the executor job did not post it.
        assertTrue("no reply", reply.done);
        return (String) reply.value;
    }

    private static byte[] coverBytes(DartSide dart, File audio) throws IOException {
        String path = cover(dart, audio);
        assertTrue("no cover found", !path.isEmpty());
        return Files.readAllBytes(new File(path).toPath());
    }

    private static void artwork(DartSide dart, String url) throws Exception {
        dart.call(MainActivity.CHANNEL_PLAYER, "artwork", Map.of("url", url));
        settle(dart);
    }

    /** Waits for the single-threaded player executor to drain, then runs what it posted. */
    private static void settle(DartSide dart) throws Exception {
        // The executor is single-threaded, so this empty task finishes only after every job queued
        // before it; the wait gives up after 20 s.
        dart.activity.controller.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        DartSide.until(() -> true, 0);
    }

    private static MediaMetadata last() {
        return RecordingSession.given.get(RecordingSession.given.size() - 1);
    }

    private static void assertArt(int width, int height) {
        Bitmap art = last().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        assertTrue("no album art in the session metadata", art != null);
        assertEquals(width + "x" + height, art.getWidth() + "x" + art.getHeight());
    }

    private void serve(String path, byte[] body, CountDownLatch wait) throws IOException {
        server = DartSide.serve(path, exchange -> {
            try {
                if (wait != null) {
                    // Waits at most 20 s; if interrupted, it still sends the response.
                    wait.await(20, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private String url(String path) {
        return DartSide.url(server, path);
    }

    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY), "png", out);
        return out.toByteArray();
    }

    /** An ID3v2.3 tag holding one APIC frame (Latin-1, image/png, front cover, no description). */
    private static byte[] id3v23Apic(byte[] png) {
        // APIC body: encoding 0 (Latin-1), the MIME type ending in a zero byte, picture type 3, an
        // empty description ending in zero, then the image data.
        byte[] apic = cat(bytes(0), ascii("image/png\0"), bytes(3, 0), png);
        // An ID3v2.3 frame header holds the frame ID, a plain big-endian size, and two zero flag
        // bytes.
        byte[] frame = cat(ascii("APIC"), be(apic.length), bytes(0, 0), apic);
        // The tag header is "ID3", version 3.0, flags 0, then a synchsafe size of every frame
        // after it.
        return cat(ascii("ID3"), bytes(3, 0, 0), synchsafe(frame.length), frame);
    }

    /** dir/a.wav: 8 kHz 16-bit mono, 10 silent frames, no cover. */
    private static File wav(File dir) throws IOException {
        return DartSide.wav(new File(dir, "a.wav"), 8000, 1, new byte[20]);
    }

    private static byte[] be(int v) {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    /**
     * Seven bits per byte with the top bit clear, so 200 gives the bytes 0, 0, 1, 72 (1 × 128 +
     * 72).
     */
    private static byte[] synchsafe(int v) {
        return bytes(v >> 21 & 0x7F, v >> 14 & 0x7F, v >> 7 & 0x7F, v & 0x7F);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
