/*
 * Drives the player channel through DartSide on files written to a temporary folder and checks
 * what reached Robolectric's AudioTrack, along with the player's snapshot, notification service
 * and focus handling. A few tests call the readers and the HTTP cache directly. A listener on the
 * shadow AudioTrack runs on the writing thread: it appends each buffer to received, counts it in
 * writes and, while gated, blocks on the gate semaphore. The test can therefore hold playback
 * after a given write and release it permit by permit. setUp installs that listener and a
 * frame-aligned minimum buffer before launching, and tearDown opens the gate before stopping the
 * player so no write is left waiting.
 */
package com.calvato.hifi_forum;

import static com.calvato.hifi_forum.DartSide.ascii;
import static com.calvato.hifi_forum.DartSide.le;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.os.Looper;

import com.calvato.hifi_forum.audio.HiFiPlaybackService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import app.audio.AudioPlayer;
import app.audio.CachingHttpMediaDataSource;
import app.audio.ConcatMediaDataSource;
import app.audio.DsdReader;
import app.audio.MultiSupplier;
import app.audio.PcmAudioReader;
import app.audio.RandomAccessReader;
import app.audio.SessionCallback;
import app.support.CommonUtils;
import app.util.SqlResultHandler;

/** The player channel as MainActivity joins it, on files the test writes. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String PLAYER = MainActivity.CHANNEL_PLAYER;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every byte written to any AudioTrack in this test, in order; the writing thread appends
     * under this object's lock and bytes() copies under the same lock.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Counts write calls, not bytes; once writes reaches n, the n-th buffer is already in received
     * and its writer is inside the listener.
     */
    private final AtomicInteger writes = new AtomicInteger();
    /** While gated, each AudioTrack write waits for a permit, so the test sees playback step by step. */
    private final Semaphore gate = new Semaphore(0);
    /**
     * Volatile because the audio thread reads it on each write while the test thread flips it.
     */
    private volatile boolean gated;
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> {
        synchronized (received) {
            received.write(bytes, 0, bytes.length);
        }
        writes.incrementAndGet();
        try {
            // The 5 s limit bounds the wait; if no permit comes the write goes on anyway, and the
            // result is ignored.
            if (gated) gate.tryAcquire(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    };
    private DartSide dart;

    @Before
    public void setUp() {
        ShadowAudioTrack.addAudioDataListener(listener);
        // a device's minimum buffer is whole frames (6 bytes for 24-bit stereo); the shadow's 1024 isn't
        ShadowAudioTrack.setMinBufferSize(6144);
        // Launching after the listener is installed means no write made during the test can go
        // unseen.
        dart = new DartSide();
    }

    @After
    public void tearDown() {
        // Clears gated and hands out plenty of permits first, so a writer parked in tryAcquire
        // returns at once instead of after its 5 s timeout; it then stops playback and puts the
        // shadow's defaults back.
        gated = false;
        gate.release(1000);
        dart.activity.controller.getPlayer().stopCurrent();
        ShadowAudioTrack.removeAudioDataListener(listener);
        ShadowAudioTrack.setMinBufferSize(1024);
    }

    @Test
    public void wavPlaysWithRisingPositionAndTicker() throws Exception {
        // 4000 stereo 16-bit frames at 8000 Hz are 16000 bytes and 500 ms, the durationMs checked
        // below.
        byte[] data = pcm16(4000);
        gated = true;
        assertNull(play(DartSide.wav(tmp.newFile("a.wav"), 8000, 2, data), 0).code);
        DartSide.startService();
        // The first write is still held in the listener, so its frames don't count yet and the
        // position is 0.
        assertTrue(DartSide.until(() -> writes.get() == 1, 5000));
        assertSnapshot(true, false, 0L);
        assertEquals(500L, snapshot().get("durationMs"));
        gate.release();
        assertTrue(DartSide.until(() -> writes.get() == 2, 5000));
        // The first write has now returned and accounts for 128 ms, which is 1024 frames or 4096
        // bytes at 8000 Hz.
        assertSnapshot(true, false, 128L);
        // the position ticker carries the snapshot to the notification service
        dart.call(PLAYER, "startTicker", null);
        assertEquals(128L, HiFiPlaybackService.positionMs);
        assertEquals(500L, HiFiPlaybackService.durationMs);
        gated = false;
        // Ungates and frees any writer already waiting; playback then runs to the end, every byte
        // arrives in order and the position settles on the 500 ms duration.
        gate.release(10);
        assertTrue(DartSide.until(() -> !(Boolean) snapshot().get("playing"), 5000));
        assertArrayEquals(data, bytes());
        assertSnapshot(false, false, 500L);
    }

    @Test
    public void pauseHoldsOutputAndGivesPaused() throws Exception {
        gated = true;
        play(DartSide.wav(tmp.newFile("a.wav"), 8000, 2, pcm16(4000)), 0);
        assertTrue(DartSide.until(() -> writes.get() == 1, 5000));
        // Pause arrives while the first write is held; after the gate opens, no second write may
        // follow.
        assertNull(dart.call(PLAYER, "pause", null).code);
        gated = false;
        gate.release(10);
        // A condition that never holds makes this a 300 ms wait that keeps the main looper
        // running.
        DartSide.until(() -> false, 300);
        assertEquals(1, writes.get());
        // The held write counts once it returns, so the paused position is 128 ms rather than 0.
        assertSnapshot(false, true, 128L);
    }

    @Test
    public void startAtOffsetStartsAtThatFrame() throws Exception {
        byte[] data = pcm16(4000);
        assertNull(play(DartSide.wav(tmp.newFile("a.wav"), 8000, 2, data), 250).code);
        assertTrue(DartSide.until(() -> !(Boolean) snapshot().get("playing"), 5000));
        // 250 ms at 8000 Hz is frame 2000, 4 bytes a frame
        assertArrayEquals(Arrays.copyOfRange(data, 8000, data.length), bytes());
        // At the end the position is the full 500 ms, not the 250 ms of data actually played.
        assertSnapshot(false, false, 500L);
    }

    @Test
    public void aiffComesOutLittleEndian() throws Exception {
        byte[] data = pcm16(1500);
        // AIFF stores samples big-endian, so the file gets the swapped bytes and the track must
        // get the original ones back.
        byte[] be = swap16(data);
        ByteBuffer b = ByteBuffer.allocate(54 + be.length);
        // COMM is 18 bytes: 2 channels, 1500 frames, 16 bits and the rate as an 80-bit extended
        // float. Exponent 0x400B means 2^12, and 8000 shifted left 51 puts its top bit at bit 63,
        // giving 8000. SSND then holds offset 0 and block size 0 before the data.
        b.put(ascii("FORM")).putInt(46 + be.length).put(ascii("AIFFCOMM")).putInt(18).putShort((short) 2).putInt(1500)
                .putShort((short) 16).putShort((short) 0x400B).putLong(8000L << 51)
                .put(ascii("SSND")).putInt(8 + be.length).putInt(0).putInt(0).put(be);
        assertNull(play(DartSide.write(tmp.newFile("a.aiff"), b.array()), 0).code);
        assertTrue(DartSide.until(() -> !(Boolean) snapshot().get("playing"), 5000));
        assertArrayEquals(data, bytes());
    }

    /** Core rules of the PCM reader: 8-bit AIFF is signed; a WAV steps over an empty chunk and reads 64-bit floats. */
    @Test
    public void aiff8BitIsSignedAndWavReadsDoublesPastAnEmptyChunk() throws Exception {
        ByteBuffer a = ByteBuffer.allocate(56);
        // Mono 8-bit, two frames: 64 and -64 read as signed bytes over 128 give 0.5 and -0.5.
        a.put(ascii("FORM")).putInt(48).put(ascii("AIFFCOMM")).putInt(18).putShort((short) 1).putInt(2)
                .putShort((short) 8).putShort((short) 0x400B).putLong(8000L << 51)
                .put(ascii("SSND")).putInt(10).putInt(0).putInt(0).put((byte) 64).put((byte) -64);
        assertArrayEquals(new float[] {0.5f, -0.5f}, floats(a.array(), "a.aiff", 2), 0f);
        ByteBuffer w = le(68);
        // A zero-length junk chunk comes before fmt; format 3 is IEEE float, here mono at 8000 Hz
        // with 64-bit samples, so the 16-byte data chunk holds two doubles that come out as 32-bit
        // floats.
        w.put(ascii("RIFF")).putInt(60).put(ascii("WAVEjunk")).putInt(0).put(ascii("fmt ")).putInt(16).putShort((short) 3)
                .putShort((short) 1).putInt(8000).putInt(64000).putShort((short) 8).putShort((short) 64)
                .put(ascii("data")).putInt(16).putDouble(0.25).putDouble(-0.75);
        assertArrayEquals(new float[] {0.25f, -0.75f}, floats(w.array(), "a.wav", 2), 0f);
    }

    @Test
    public void multichannel24BitPlaysTopBitsOfChannelsOneAndTwo() throws Exception {
        // 6 channels of 24-bit samples open a 16-bit stereo track of channels 1 and 2
        int frames = 1200;
        ByteBuffer pcm = le(frames * 18);
        ByteBuffer expected = le(frames * 4);
        for (int i = 0; i < frames * 6; i++) {
            // Samples step by 2221 from -8000000 and stay within the 24-bit range. The expected
            // output keeps the top 16 bits of channels 0 and 1 of each frame; the first sample,
            // -8000000, gives -31250.
            int sample = i * 2221 - 8000000;
            pcm.put((byte) sample).put((byte) (sample >> 8)).put((byte) (sample >> 16));
            if (i % 6 < 2) expected.putShort((short) (sample >> 8));
        }
        ByteBuffer b = le(44 + pcm.capacity());
        // Six channels at 48000 Hz give 18-byte frames and a byte rate of 48000 × 18.
        b.put(ascii("RIFF")).putInt(36 + pcm.capacity()).put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1)
                .putShort((short) 6).putInt(48000).putInt(48000 * 18).putShort((short) 18).putShort((short) 24)
                .put(ascii("data")).putInt(pcm.capacity()).put(pcm.array());
        assertNull(play(DartSide.write(tmp.newFile("a.wav"), b.array()), 0).code);
        assertTrue(DartSide.until(() -> !(Boolean) snapshot().get("playing"), 5000));
        assertArrayEquals(expected.array(), bytes());
    }

    @Test
    public void dsfPlaysAsDoP() throws Exception {
        // DSD64 stereo, 256-byte blocks per channel: 2048 bits a channel give 128 DoP frames
        ByteBuffer b = le(92 + 512);
        // A DSD chunk of 28 bytes with the total size, then an fmt chunk of 52 bytes. It holds
        // version 1, format 0, channel type 2, 2 channels, 2822400 Hz, 1 bit, 2048 samples a
        // channel and a 256-byte block size. Then comes the data chunk header.
        b.put(ascii("DSD ")).putLong(28).putLong(92 + 512).putLong(0)
                .put(ascii("fmt ")).putLong(52).putInt(1).putInt(0).putInt(2).putInt(2).putInt(2822400).putInt(1)
                .putLong(2048).putInt(256).putInt(0).put(ascii("data")).putLong(12 + 512);
        // Left block bytes run 0 to 255 and the right block 255 down to 0, so each output frame
        // can be traced back to its source bytes.
        for (int i = 0; i < 512; i++) b.put((byte) (i < 256 ? i : 767 - i));
        assertNull(play(DartSide.write(tmp.newFile("a.dsf"), b.array()), 0).code);
        assertTrue(DartSide.until(() -> !(Boolean) snapshot().get("playing"), 5000));
        byte[] out = bytes();
        // Each DoP frame packs 16 DSD bits a channel into 24-bit stereo, 6 bytes, so 2048 bits
        // give 128 frames.
        assertEquals(128 * 6, out.length);
        for (int p = 0; p < 128; p++) {
            byte marker = (byte) (p % 2 == 0 ? 0x05 : 0xFA);
            // Per channel the earlier DSD byte goes in the middle byte and the later one in the
            // low byte, with the marker on top, alternating 0x05 and 0xFA; frame 1, for example,
            // is 3, 2, 0xFA, 252, 253, 0xFA.
            byte[] frame = {(byte) (2 * p + 1), (byte) (2 * p), marker, (byte) (254 - 2 * p), (byte) (255 - 2 * p), marker};
            assertArrayEquals("frame " + p, frame, Arrays.copyOfRange(out, p * 6, p * 6 + 6));
        }
    }

    @Test
    public void truncatedFileIsAnErrorReply() throws Exception {
        File f = DartSide.wav(tmp.newFile("a.wav"), 8000, 2, pcm16(100));
        // Keeps only the first 30 bytes, cutting the 44-byte header short; play must answer with
        // error code "play" and leave the player idle at 0.
        byte[] head = Arrays.copyOf(java.nio.file.Files.readAllBytes(f.toPath()), 30);
        DartSide.Reply reply = play(DartSide.write(tmp.newFile("cut.wav"), head), 0);
        assertEquals("play", reply.code);
        assertSnapshot(false, false, 0L);
    }

    @Test
    public void notificationShowsTrackAndNextReachesDart() throws Exception {
        HiFiPlaybackService service = dart.showNotification();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("T", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The third notification action carries the NEXT intent; handing it to onStartCommand as
        // the system would must send "transport:next" to the Dart handler that DartSide records.
        Intent next = shadowOf(n.actions[2].actionIntent).getSavedIntent();
        assertEquals("com.calvato.hifi_forum.audio.NEXT", next.getAction());
        service.onStartCommand(next, 0, 2);
        assertTrue(DartSide.until(() -> dart.transport.contains("transport:next"), 3000));
    }

    @Test
    public void seekFiltersLaggingPositionReports() {
        new SessionCallback().onSeekTo(60000L);
        // Idling a second lets the seek reach Dart as "transport:seek:60000" and sets the reported
        // position to the target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(dart.transport.contains("transport:seek:60000"));
        assertEquals(60000L, HiFiPlaybackService.positionMs);
        // A report 2000 ms behind the target is dropped as lag, while one 1400 ms behind is taken.
        SqlResultHandler.updatePlaybackPosition(58000L, 0L, true);
        assertEquals(60000L, HiFiPlaybackService.positionMs);
        SqlResultHandler.updatePlaybackPosition(58600L, 0L, true);
        assertEquals(58600L, HiFiPlaybackService.positionMs);
        // after 2 s the filter lets go
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SqlResultHandler.updatePlaybackPosition(1000L, 0L, true);
        // Three seconds after the seek any position is taken and the pending seek is reset to -1.
        assertEquals(1000L, HiFiPlaybackService.positionMs);
        assertEquals(-1L, HiFiPlaybackService.pendingSeekMs);
    }

    @Test
    public void idleAfterPauseStopsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        HiFiPlaybackService service = dart.showNotification();
        dart.call(PLAYER, "pause", null);
        // Clears earlier starts so the next started service can only be the idle stop.
        shadowOf(app).clearStartedServices();
        // Nothing is started 1 ms before 20 s of pause; at exactly 20 s the STOP intent is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19999));
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.calvato.hifi_forum.audio.STOP", stop.getAction());
        // Handling STOP returns START_NOT_STICKY, clears running, leaves the foreground and stops
        // the service itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(stop, 0, 2));
        assertFalse(HiFiPlaybackService.running);
        assertTrue(shadowOf(service).isStoppedBySelf() && shadowOf(service).isForegroundStopped());
    }

    @Test
    public void focusLossPausesUnlessExclusiveOrDucking() throws Exception {
        gated = true;
        play(DartSide.wav(tmp.newFile("a.wav"), 8000, 2, pcm16(4000)), 0);
        // Playback is held after its first write so the player is mid-track when focus changes.
        assertTrue(DartSide.until(() -> writes.get() == 1, 5000));
        AudioPlayer player = dart.activity.controller.getPlayer();
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(dart.activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // The listener the player registered with AudioManager is its own focusListener, so
        // calling it directly does what the system would.
        assertSame(player.focusListener, focus);
        // A duckable transient loss keeps playback going.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(player.playing && !player.paused);
        UsbExclusiveTest.Dac dac = new UsbExclusiveTest.Dac(UsbExclusiveTest.uac1(), 44100);
        // With an exclusive USB stream open on UsbExclusiveTest's Dac at 44100 Hz, even a full
        // loss is ignored.
        player.usbStream = CommonUtils.openExclusiveOnConnection(dac, dac.device, 44100, 2, 2, false);
        player.exclusiveActive = true;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(player.playing && !player.paused);
        player.exclusiveActive = false;
        player.usbStream = null;
        // Only without exclusive output does a full loss pause.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(!player.playing && player.paused);
    }

    /** Core rules: FLAC start at an offset (seek table, prefix, joined source); DFF first read. */
    @Test
    public void flacOffsetAndDffFirstRead() throws Exception {
        // STREAMINFO is 34 bytes; bytes 10 to 17 pack rate, channels, bits and the 36-bit total
        // sample count, so 441000 samples at 44100 Hz make the 10000 ms duration below.
        byte[] info = new byte[34];
        // 44100 Hz, 2 channels, 16 bits, 441000 samples
        info[10] = 0x0A; info[11] = (byte) 0xC4; info[12] = 0x42; info[13] = (byte) 0xF0; info[14] = 0x00;
        info[15] = 0x06; info[16] = (byte) 0xBA; info[17] = (byte) 0xA8;
        ByteBuffer b = ByteBuffer.allocate(82 + 6000);
        // A SEEKTABLE header (last-block flag, type 3, 36 bytes) with two 18-byte points: sample 0
        // at offset 0 and sample 88200 at offset 5000, each 4096 samples long; offsets count from
        // the first frame at byte 82.
        b.put(ascii("fLaC")).putInt(34).put(info).putInt(0x83000000 | 36)
                .putLong(0).putLong(0).putShort((short) 4096).putLong(88200).putLong(5000).putShort((short) 4096);
        for (int i = 0; i < 6000; i++) b.put((byte) (i * 7));
        File f = DartSide.write(tmp.newFile("a.flac"), b.array());
        AudioPlayer player = new AudioPlayer(RuntimeEnvironment.getApplication());
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        long startMs = player.openFlacAt(new MediaExtractor(), new RandomAccessReader(raf), raf.length(), new MultiSupplier(0, raf), 2500L, null);
        // the seek point at sample 88200 (2000 ms) is the last one before 2500 ms
        assertEquals(2000L, startMs);
        assertEquals(10000L, player.durationMs);
        ConcatMediaDataSource src = (ConcatMediaDataSource) player.dataSource;
        // The joined source is a 42-byte prefix (marker, block header and STREAMINFO) followed by
        // the file from the chosen frame on: 42 + 1000 bytes.
        assertEquals(42 + 6000 - 5000, src.getSize());
        byte[] head = new byte[50];
        assertEquals(50, src.readAt(0, head, 0, 50));
        byte[] cleared = info.clone();
        // The prefix drops the seek table, marks STREAMINFO as the last block (0x80000022) and
        // zeroes the 36-bit total sample count, keeping the high nibble of byte 13 for the bit
        // depth; the 8 bytes after it are the audio at offset 5000.
        cleared[13] = (byte) 0xF0; cleared[14] = cleared[15] = cleared[16] = cleared[17] = 0;
        ByteBuffer want = ByteBuffer.allocate(50).put(ascii("fLaC")).putInt(0x80000022).put(cleared).put(b.array(), 82 + 5000, 8);
        assertArrayEquals(want.array(), head);
        player.closeSource();

        ByteBuffer d = ByteBuffer.allocate(16 + 12 + 34 + 12 + 128);
        // FRM8 form "DSD " with a PROP chunk holding FS at 2822400 Hz and CHNL with 2 channels,
        // then 128 data bytes, 1 to 128, interleaved byte by byte, left then right.
        d.put(ascii("FRM8")).putLong(d.capacity() - 12).put(ascii("DSD PROP")).putLong(34).put(ascii("SND FS  "))
                .putLong(4).putInt(2822400).put(ascii("CHNL")).putLong(2).putShort((short) 2).put(ascii("DSD ")).putLong(128);
        for (int i = 1; i <= 128; i++) d.put((byte) i);
        DsdReader dff = new DsdReader(DartSide.write(tmp.newFile("a.dff"), d.array()), true);
        dff.open();
        byte[] frame = new byte[6];
        assertEquals(6, dff.read(frame));
        // Left takes bytes 1 and 3, right 2 and 4; the earlier byte sits in the middle, the later
        // one low and the 0x05 marker on top, as in the DSF test.
        assertArrayEquals(new byte[] {3, 1, 5, 4, 2, 5}, frame);
        // DoP carries 16 DSD bits per frame, so 2822400 / 16 = 176400 Hz.
        assertEquals(176400, dff.getOutputSampleRate());
        dff.close();
    }

    /** Core rule: a seek near the end of an HTTP stream is served by a ranged fetch while the download lags. */
    @Test
    public void httpCacheFetchesTheEndByRange() throws Exception {
        byte[] body = new byte[300000];
        // 300000 bytes of a varying pattern, so any byte read from the wrong offset shows.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31 >> 4);
        CountDownLatch stall = new CountDownLatch(1);
        HttpServer server = DartSide.serve("/a.mp3", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = 0;
            int to = body.length - 1;
            if (range != null) {
                // substring(6) drops "bytes="; an open range such as "299000-" runs to the last
                // byte.
                String[] r = range.substring(6).split("-");
                from = Integer.parseInt(r[0]);
                if (r.length > 1) to = Integer.parseInt(r[1]);
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            // The length sent is always the full range, even while the plain download holds back
            // everything past 64K.
            ex.sendResponseHeaders(range != null ? 206 : 200, to + 1 - from);
            // the plain download stops at 64K until the test lets it go on
            int split = range != null ? from : 65536;
            // Write errors, such as the client closing the connection, are ignored so the handler
            // thread simply ends.
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, split - from);
                out.flush();
                if (range == null) stall.await(30, TimeUnit.SECONDS);
                out.write(body, split, to + 1 - split);
            } catch (Exception ignored) {
            }
        });
        AudioPlayer player = new AudioPlayer(RuntimeEnvironment.getApplication());
        player.running = true;
        CachingHttpMediaDataSource web = new CachingHttpMediaDataSource(new File(tmp.getRoot(), "stream"),
                DartSide.url(server, "/a.mp3"), new MultiSupplier(1, player));
        try {
            assertEquals(300000L, web.getSize());
            Thread seek = new Thread(() -> {
                try {
                    // Runs on its own thread and is joined with a limit, so a seek that waited for
                    // the stalled download fails the test rather than hanging it.
                    web.prepareAt(299000);
                } catch (Exception ignored) {
                }
            });
            seek.start();
            seek.join(5000);
            assertFalse(seek.isAlive());
            byte[] b = new byte[1000];
            assertEquals(1000, web.readAt(299000, b, 0, 1000));
            assertArrayEquals(Arrays.copyOfRange(body, 299000, 300000), b);
            // bufferedEnd still below the end shows the bytes came from the ranged fetch, not from
            // the plain download.
            assertTrue(web.bufferedEnd < 300000);
            // Releasing the download lets it finish; the length file then appears holding the
            // total as decimal text.
            stall.countDown();
            File len = new File(tmp.getRoot(), "stream.len");
            assertTrue(DartSide.until(() -> len.length() > 0, 5000));
            assertEquals("300000", new String(java.nio.file.Files.readAllBytes(len.toPath()), "UTF-8"));
        } finally {
            // Counted down again so the server thread does not wait its full 30 s when an
            // assertion fails early.
            stall.countDown();
            web.close();
            server.stop(0);
        }
    }

    private DartSide.Reply play(File f, long offsetMs) {
        // offsetMs is where playback starts; the reply is returned so tests can check its error
        // code.
        Map<String, Object> args = new HashMap<>();
        args.put("path", f.getPath());
        args.put("title", f.getName());
        args.put("offsetMs", offsetMs);
        return dart.call(PLAYER, "play", args);
    }

    /** Opens the file with the PCM reader and reads count float samples. */
    private float[] floats(byte[] file, String name, int count) throws Exception {
        PcmAudioReader reader = new PcmAudioReader(DartSide.write(tmp.newFile(name), file));
        reader.open();
        // The reader gives 32-bit floats here, 4 bytes a sample, and must fill the buffer in one
        // read.
        byte[] out = new byte[count * 4];
        assertEquals(out.length, reader.read(out));
        reader.close();
        float[] samples = new float[count];
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(samples);
        return samples;
    }

    private Map snapshot() {
        return (Map) dart.call(PLAYER, "snapshot", null).value;
    }

    private void assertSnapshot(boolean playing, boolean paused, long positionMs) {
        Map s = snapshot();
        assertEquals(playing, s.get("playing"));
        assertEquals(paused, s.get("paused"));
        // The long is boxed to Long, so the reply must carry positionMs as a Long; an Integer of
        // the same value would not be equal.
        assertEquals(positionMs, s.get("positionMs"));
    }

    private byte[] bytes() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** 16-bit stereo little-endian PCM whose samples differ frame to frame. */
    private static byte[] pcm16(int frames) {
        ByteBuffer b = le(frames * 4);
        // Left is 3i + 1 and right is -i, so frame 2 is (7, -2), and a dropped, repeated or
        // shifted frame changes the bytes.
        for (int i = 0; i < frames; i++) b.putShort((short) (i * 3 + 1)).putShort((short) -i);
        return b.array();
    }

    private static byte[] swap16(byte[] data) {
        byte[] out = new byte[data.length];
        // Swaps each byte pair, turning 16-bit little-endian samples big-endian; the data length
        // must be even.
        for (int i = 0; i < data.length; i += 2) {
            out[i] = data[i + 1];
            out[i + 1] = data[i];
        }
        return out;
    }
}
