/*
 * Tests the exclusive USB output path under Robolectric in two ways. Some tests go through
 * DartSide's player channel with exclusive set and read results from the AudioPlayer's fields and
 * the UsbExclusive log. For the permission round trip they use a shadowed UsbManager and a
 * broadcast to UsbPermissionReceiver. Others hand a Dac straight to
 * CommonUtils.openExclusiveOnConnection: a UsbDeviceConnection built from hand-written UAC1 or
 * UAC2 descriptors with a small clock model. Those tests compare the recorded claims and control
 * transfers as exact strings. tearDown stops the player of whichever DartSide a test made.
 */
package com.calvato.hifi_forum;

import static com.calvato.hifi_forum.DartSide.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.audio.AudioPlayer;
import app.audio.IsoStreamWriter;
import app.support.CommonUtils;
import com.calvato.hifi_forum.audio.UsbPermissionReceiver;
import com.calvato.hifi_forum.audio.UsbIso;

/** USB permission round trip, exclusive start and the DAC's descriptors and clock. */
@RunWith(RobolectricTestRunner.class)
public class UsbExclusiveTest {
    /**
     * Set only by the tests that start the activity; the Dac-only tests leave it null, so tearDown
     * skips them.
     */
    private DartSide dart;

    @After
    public void tearDown() {
        if (dart != null) {
            dart.activity.controller.getPlayer().stopCurrent();
        }
    }

    @Test
    public void exclusivePlayWithoutDacPlaysThroughAudioTrack() throws Exception {
        // The rest of this test depends on the native library not being loaded in the test JVM.
        assertFalse(UsbIso.LOADED);
        dart = new DartSide();
        AudioPlayer player = dart.activity.controller.getPlayer();
        DartSide.Reply reply = dart.call(MainActivity.CHANNEL_PLAYER, "play", playArgs(wav()));
        assertTrue(reply.done && reply.code == null && !reply.notImplemented);
        // The file holds 1600 bytes of 16-bit mono, so 800 consumed frames means the whole track
        // went through.
        assertTrue(DartSide.until(() -> player.track != null && player.framesConsumed.get() == 800, 10000));
        assertEquals(8000, player.track.getSampleRate());
        // No native library: the exclusive open gives null and the track plays through AudioTrack.
        assertNull(player.usbStream);
        assertFalse(player.exclusiveActive);
        assertNull(CommonUtils.pendingUsbCallback);
        // One session and one exclusive start: falling back to AudioTrack made no second attempt.
        assertEquals(1, player.sessionId.get());
        assertEquals(1, exclusiveTries());
    }

    @Test
    public void failedExclusiveStartReachesDartAsTransportError() {
        dart = new DartSide();
        // Nothing writes none.wav, so opening it fails.
        String missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.wav").getPath();
        DartSide.Reply reply = dart.call(MainActivity.CHANNEL_PLAYER, "play", playArgs(missing));
        // The play call itself still replies without error; the failure arrives later as a
        // transport event.
        assertTrue(reply.done && reply.code == null);
        assertTrue(DartSide.until(() -> !dart.transport.isEmpty(), 10000));
        // The message must name the file; passing it as the first argument makes JUnit print the
        // actual text on a mismatch.
        assertTrue(dart.transport.get(0), dart.transport.get(0).matches("transport:error:.*none\\.wav.*"));
        // The failed start leaves the player stopped.
        assertFalse(dart.activity.controller.getPlayer().running);
    }

    @Test
    public void permissionAnswerStartsTheTrackOnce() throws Exception {
        dart = new DartSide();
        Context ctx = dart.activity;
        // Audio control interface 0 and streaming interface 1 with alts 0 and 1, added without
        // permission, so play has to ask first.
        UsbDevice device = device(iface(0, 0, 1), iface(1, 0, 2), iface(1, 1, 2));
        UsbManager usb = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        AudioPlayer player = dart.activity.controller.getPlayer();

        DartSide.Reply reply = dart.call(MainActivity.CHANNEL_PLAYER, "play", playArgs(wav()));
        assertTrue(reply.done && reply.code == null);
        // The request went out: the callback waits for the answer and nothing plays yet.
        assertNotNull(CommonUtils.pendingUsbCallback);
        assertEquals(0, player.sessionId.get());
        assertNull(player.track);
        assertEquals(0, exclusiveTries());

        // Permission is granted before the answer is broadcast, so the receiver finds the device
        // usable.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        Intent answer = new Intent(ctx, UsbPermissionReceiver.class)
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        ctx.sendBroadcast(answer);
        assertTrue(DartSide.until(() -> player.track != null, 10000));
        assertNull(CommonUtils.pendingUsbCallback);

        // The same answer again; idling the main looper makes it be handled before the counts
        // below, which must still show one session and one exclusive start.
        ctx.sendBroadcast(answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, player.sessionId.get());
        assertEquals(1, exclusiveTries());
    }

    /** Exclusive starts the player made: each tries the DAC with a bus reset, then once more without. */
    static long exclusiveTries() {
        // Counts UsbExclusive log lines that begin with "retry exclusive".
        return ShadowLog.getLogsForTag("UsbExclusive").stream().filter(l -> l.msg.startsWith("retry exclusive")).count();
    }

    @Test
    public void uac1SendsTheRateToTheEndpointAndReturnsAWriter() {
        // The Dac's single clock offers 44100 and 48000; the call asks for 44100 Hz, 2 channels of
        // 2-byte samples.
        Dac dac = new Dac(uac1(), 44100, 48000);
        IsoStreamWriter w = CommonUtils.openExclusiveOnConnection(dac, dac.device, 44100, 2, 2, false);
        assertNotNull(w);
        // Alt 2 (3-byte subslot) wins over alt 1 (4 bytes): the smallest subslot that holds 2 bytes.
        assertEquals("[0/0, 1/0, 1/2]", dac.claims.toString());
        // A class request to endpoint 1 (type 0x22) is SET_CUR (1) on the sampling-frequency
        // control (0x0100), with the rate as three little-endian bytes: 0x00AC44 = 44100.
        assertEquals(List.of("22 01 0100 0001 44ac00 3"), dac.transfers);
        assertEquals(2, w.channelCount);
        assertEquals(3, w.bytesPerSample);
        // 2 channels times the 3-byte subslot.
        assertEquals(6, w.frameSize);
        assertEquals(0x01, w.endpoint);
        assertEquals(44100, w.sampleRate);
        // Full speed gives one packet per 1000 us frame, and the UAC1 descriptors have no feedback
        // endpoint.
        assertEquals(1000, w.serviceInterval);
        assertEquals(-1, w.feedbackEndpoint);
        // The writer keeps using the connection, so it must stay open.
        assertFalse(dac.closed);
    }

    @Test
    public void uac2WalksClockSourceAndSelectorAndChecksTheRateReadBack() {
        // Clock 0x29 (family1) offers 44100 and 88200, clock 0x2A (family2) 48000 and 96000; the
        // selector starts at pin 1.
        Dac dac = new Dac(uac2(), 44100, 88200);
        dac.family2 = new int[] {48000, 96000};
        // Asks for 96000 Hz with 3-byte source samples.
        IsoStreamWriter w = CommonUtils.openExclusiveOnConnection(dac, dac.device, 96000, 2, 3, false);
        assertNotNull(w);
        // Clock 0x29 refuses 96000 and reads back 44100; 0x2A takes it, then the selector points at pin 2.
        assertEquals(List.of(
                "21 01 0100 2900 00770100 4", "a1 01 0100 2900 44ac0000 4",
                "21 01 0100 2a00 00770100 4", "a1 01 0100 2a00 00770100 4",
                "21 01 0100 2800 02 1",
                "21 01 0100 2a00 00770100 4", "a1 01 0100 2a00 00770100 4"), dac.transfers.subList(0, 7));
        // Only the first seven transfers are pinned above. Type 0x21 writes to the entity in the
        // index's high byte and 0xA1 reads it back; 00770100 is 96000 and 44ac0000 is 44100,
        // little-endian.
        assertEquals(14, dac.transfers.size());
        // Clock 0x2A now holds 96000 and the selector points at it.
        assertEquals(96000, dac.rate[1]);
        assertEquals(2, dac.pin);
        assertEquals(2, w.channelCount);
        // The format descriptor's 4-byte subslot, so 3-byte source samples travel in 4 bytes.
        assertEquals(4, w.bytesPerSample);
        // The 4-byte feedback packet marks high speed: 125 us packets of 12 frames.
        assertEquals(0x81, w.feedbackEndpoint);
        assertEquals(125, w.serviceInterval);
        // 96000 Hz times 125 us gives 12 frames per packet.
        assertEquals(12.0, w.pace, 0.0);
        assertEquals(8, w.maxPackets);
        // The writer's clock re-check.
        assertEquals(Boolean.TRUE, w.sink.invoke(44100));
        // 44100 exists only on clock 0x29, so the re-check moves the selector back to pin 1;
        // 192000 is on neither clock and fails.
        assertEquals(1, dac.pin);
        assertEquals(Boolean.FALSE, w.sink.invoke(192000));
    }

    @Test
    public void playerWritesPcmToTheDacInItsSubslotWidth() {
        Dac dac = new Dac(uac1(), 44100, 48000);
        IsoStreamWriter w = CommonUtils.openExclusiveOnConnection(dac, dac.device, 44100, 2, 2, false);
        // A fresh player; the fields below put it straight into exclusive mode on the writer
        // opened above.
        AudioPlayer player = new AudioPlayer(RuntimeEnvironment.getApplication());
        player.usbStream = w;
        player.exclusiveActive = true;
        player.running = true;
        player.encoding = 2;
        // 400 bytes are 100 stereo 16-bit frames with byte values 1, 2, 3 and so on, wrapping at
        // 256.
        byte[] pcm = new byte[400];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i + 1);
        }
        player.writePcm(pcm, pcm.length, player.sessionId.get());
        // 16-bit samples widened to the 3-byte subslot, low byte zero; two 44-frame packets
        // staged (the library is absent, so their submit fails and the write returns).
        byte[] head = new byte[12];
        w.packetBuffer.get(0, head);
        assertEquals("[0, 1, 2, 0, 3, 4, 0, 5, 6, 0, 7, 8]", Arrays.toString(head));
        // 44100 Hz over 1 ms frames gives 44 frames per packet, so 2 × 44 × 6 = 528 bytes were
        // taken; 100 frames × 6 = 600 bytes were staged.
        assertEquals(2 * 44 * 6, w.readPos);
        assertEquals(600, w.writePos);
    }

    @Test
    public void aRateTheDacRefusesGivesNull() {
        Dac dac = new Dac(uac1(), 44100, 48000);
        // 96000 is not among the UAC1 format descriptors' rates, so the open gives up before any
        // claim or transfer and closes the connection.
        assertNull(CommonUtils.openExclusiveOnConnection(dac, dac.device, 96000, 2, 2, false));
        assertTrue(dac.claims.isEmpty());
        assertTrue(dac.transfers.isEmpty());
        assertTrue(dac.closed);
    }

    // ---- the device ----

    /** A DAC behind a connection: raw descriptors, claims, and a clock model answering control transfers. */
    static final class Dac extends UsbDeviceConnection {
        /**
         * The full descriptor set, handed back as is by getRawDescriptors.
         */
        final byte[] raw;
        final UsbDevice device;
        /**
         * One entry per control transfer: type, request, value, index, the data in hex as it
         * stands after the answer, and length.
         */
        final List<String> transfers = new ArrayList<>();
        final List<String> claims = new ArrayList<>();
        /** Rates of UAC1 (one clock) or of UAC2 clocks 0x29 and 0x2A (family2). */
        final int[] family1;
        int[] family2 = new int[0];
        /**
         * Current rate of clock 0x29 (index 0) and 0x2A (index 1); UAC1 endpoint requests leave it
         * alone.
         */
        final int[] rate = {44100, 48000};
        /**
         * Selector position, counted in the order of the selector descriptor's inputs 0x29 and
         * 0x2A.
         */
        int pin = 1;
        boolean closed;

        /**
         * Every Dac gets control interface 0 and streaming interface 1 with alts 0 to 2, whichever
         * descriptors it serves.
         */
        Dac(byte[] raw, int... rates) {
            this(raw, device(iface(0, 0, 1), iface(1, 0, 2), iface(1, 1, 2), iface(1, 2, 2)), rates);
        }

        private Dac(byte[] raw, UsbDevice device, int[] rates) {
            super(device);
            this.raw = raw;
            this.device = device;
            this.family1 = rates;
        }

        @Override public byte[] getRawDescriptors() { return raw; }
        /**
         * A fixed number; no device node is opened.
         */
        @Override public int getFileDescriptor() { return 42; }
        @Override public void close() { closed = true; }
        @Override public boolean releaseInterface(UsbInterface i) { return true; }

        @Override public boolean claimInterface(UsbInterface i, boolean force) {
            claims.add(i.getId() + "/" + i.getAlternateSetting());
            return true;
        }

        @Override public boolean setInterface(UsbInterface i) {
            claims.add(i.getId() + "/" + i.getAlternateSetting());
            return true;
        }

        @Override
        public int controlTransfer(int type, int request, int value, int index, byte[] buf, int length, int timeout) {
            // As Android does before any transfer.
            if (buf == null ? length != 0 : length < 0 || length > buf.length) {
                throw new IllegalArgumentException("Buffer start or length out of bounds.");
            }
            // The entity ID sits in the index's high byte, so 0x2900 gives 0x29; UAC1's endpoint
            // index 0x0001 gives 0.
            int rc = answer(type, request, value, index >> 8, buf, length);
            // Formatted after answer, so a read shows the bytes the model wrote back.
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < length; i++) {
                hex.append(String.format("%02x", buf[i]));
            }
            transfers.add(String.format("%02x %02x %04x %04x %s %d", type, request, value, index, hex, length));
            return rc;
        }

        private int answer(int type, int request, int value, int entity, byte[] buf, int length) {
            // Only request 1 on control selector 0x0100 is answered; anything else fails with -1.
            if (request != 1 || value != 0x100) {
                return -1;
            }
            int clock = entity == 0x29 ? 0 : entity == 0x2A ? 1 : -1;
            ByteBuffer b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
            // A UAC1 endpoint write: the 3-byte rate is accepted if family1 has it, and rate is
            // not touched.
            if (type == 0x22 && length == 3) {
                int want = (buf[0] & 255) | (buf[1] & 255) << 8 | (buf[2] & 255) << 16;
                return has(family1, want) ? 3 : -1;
            }
            if (type == 0x21 && entity == 0x28 && length == 1) {
                pin = buf[0];
                return 1;
            }
            // A refused rate leaves rate unchanged, so the read-back exposes the refusal: 0x29
            // reads 44100 after 96000 is refused.
            if (type == 0x21 && clock >= 0 && length == 4) {
                if (!has(clock == 0 ? family1 : family2, b.getInt(0))) {
                    return -1;
                }
                rate[clock] = b.getInt(0);
                return 4;
            }
            if (type == 0xA1 && clock >= 0 && length == 4) {
                b.putInt(0, rate[clock]);
                return 4;
            }
            return -1;
        }

        private static boolean has(int[] rates, int r) {
            for (int x : rates) {
                if (x == r) {
                    return true;
                }
            }
            return false;
        }
    }

    static UsbInterface iface(int id, int alt, int subclass) {
        // Class 1 is audio; subclass 1 (control) gets protocol 0 and any other subclass gets 0x20.
        return new UsbInterface(id, alt, null, 1, subclass, subclass == 1 ? 0 : 0x20);
    }

    static UsbDevice device(UsbInterface... interfaces) {
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(interfaces);
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Maker", "DAC", "1.0",
                new UsbConfiguration[] {config}, "1", true, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String pkg) { return "1"; }
                });
    }

    /** UAC1, full speed: AC interface 0; AS interface 1 alt 1 = 32 bits in 4 bytes, alt 2 = 24 in 3; both 44.1/48 kHz, adaptive. */
    static byte[] uac1() {
        // Descriptor types: 2 configuration, 4 interface, 0x24 class interface, 5 endpoint, 0x25
        // class endpoint. Endpoint 1 is isochronous adaptive (0x09) with 384 bytes for alt 1 and
        // 288 for alt 2: 48 frames at 48 kHz times 8 or 6 bytes.
        return bytes(
                9, 2, 0, 0, 2, 1, 0, 0x80, 50,
                9, 4, 0, 0, 0, 1, 1, 0, 0,
                9, 0x24, 1, 0, 1, 30, 0, 1, 1,
                9, 4, 1, 0, 0, 1, 2, 0, 0,
                9, 4, 1, 1, 1, 1, 2, 0, 0,
                7, 0x24, 1, 1, 1, 1, 0,
                14, 0x24, 2, 1, 2, 4, 32, 2, 0x44, 0xAC, 0, 0x80, 0xBB, 0,
                9, 5, 0x01, 0x09, 0x80, 0x01, 1, 0, 0,
                7, 0x25, 1, 1, 0, 0, 0,
                9, 4, 1, 2, 1, 1, 2, 0, 0,
                7, 0x24, 1, 1, 1, 1, 0,
                14, 0x24, 2, 1, 2, 3, 24, 2, 0x44, 0xAC, 0, 0x80, 0xBB, 0,
                9, 5, 0x01, 0x09, 0x20, 0x01, 1, 0, 0,
                7, 0x25, 1, 1, 0, 0, 0);
    }

    /** UAC2, clock sources 0x29 and 0x2A behind selector 0x28 (the terminal's clock); AS alt 1: stereo, 24 bits in 4, async with feedback. */
    static byte[] uac2() {
        // Clock sources use subtype 0x0A and the selector 0x0B with inputs 0x29 and 0x2A; the
        // 17-byte input terminal takes its clock from 0x28. Endpoint 0x01 is isochronous async
        // (0x05), and 0x81 is a 4-byte feedback endpoint (0x11).
        return bytes(
                9, 4, 0, 0, 0, 1, 1, 0x20, 0,
                9, 0x24, 1, 0, 2, 8, 60, 0, 0,
                8, 0x24, 0x0A, 0x29, 3, 7, 0, 0,
                8, 0x24, 0x0A, 0x2A, 3, 7, 0, 0,
                9, 0x24, 0x0B, 0x28, 2, 0x29, 0x2A, 3, 0,
                17, 0x24, 2, 1, 1, 1, 0, 0x28, 2, 3, 0, 0, 0, 0, 0, 0, 0,
                9, 4, 1, 0, 0, 1, 2, 0x20, 0,
                9, 4, 1, 1, 2, 1, 2, 0x20, 0,
                16, 0x24, 1, 1, 0, 1, 1, 0, 0, 0, 2, 3, 0, 0, 0, 0,
                6, 0x24, 2, 1, 4, 24,
                7, 5, 0x01, 0x05, 0x00, 0x02, 1,
                8, 0x25, 1, 0, 0, 0, 0, 0,
                7, 5, 0x81, 0x11, 4, 0, 4);
    }

    /** 0.1 s of 8 kHz 16-bit mono. */
    static String wav() throws Exception {
        // 800 samples: the low byte counts i/2 and wraps, the high byte is always 0x10.
        byte[] pcm = new byte[1600];
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i] = (byte) (i / 2);
            pcm[i + 1] = 0x10;
        }
        return DartSide.wav(new File(RuntimeEnvironment.getApplication().getCacheDir(), "t8.wav"), 8000, 1, pcm).getPath();
    }

    /**
     * exclusive TRUE sends play down the exclusive USB path; the other values are fixed.
     */
    static Map<String, Object> playArgs(String path) {
        Map<String, Object> args = new HashMap<>();
        args.put("path", path);
        args.put("title", "T");
        args.put("mode", 0);
        args.put("exclusive", Boolean.TRUE);
        args.put("offsetMs", 0);
        return args;
    }
}
