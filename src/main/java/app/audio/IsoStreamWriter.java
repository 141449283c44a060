/*
 * Sends PCM audio to a USB endpoint as batches of isochronous packets, through native UsbIso calls
 * on the connection's file descriptor. Bytes are staged with append. writePending, or writeSilence
 * for zero samples, packs whole-frame packets into packetBuffer and records their sizes. The
 * returned count goes to submitWrite, which sends the batch and, on feedback devices, may retune
 * pace from the reported rate. close is one-shot: it cancels transfers, releases the interfaces
 * and connection, and stops submitWrite from retrying.
 */
package app.audio;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;
import android.util.Log;

import com.calvato.hifi_forum.audio.UsbIso;
import app.support.CommonUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import kotlin.collections.ArraysKt;
import kotlin.Pair;

public final class IsoStreamWriter {

    public final boolean hasFeedback;

    public final String label;

    public final UsbDeviceConnection connection;

    public final UsbInterface controlInterface;

    public final UsbInterface streamInterface;

    public final int endpoint;

    public final int feedbackEndpoint;

    public int sampleRate;

    public final UsbTransferCheck sink;

    public final int channelCount;

    public final int slotSize;

    public final int bytesPerSample;

    public final int serviceInterval;

    public final int maxPacketBytes;

    public final int fileDescriptor;

    public final Object lock;

    /**
     * Staging area for queued PCM. Bytes from readPos up to writePos are pending, and append may
     * swap in a larger array.
     */
    public byte[] buffer;

    public int readPos;

    public int writePos;

    /**
     * Volatile so a submitWrite retry loop sees a close made from another thread.
     */
    public volatile boolean closed;

    /**
     * One batch of packets laid end to end. After filling, its position is the batch's total byte
     * count, which submitWrite sends.
     */
    public final ByteBuffer packetBuffer = ByteBuffer.allocateDirect(65536).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * Byte length of each packet in the batch, in order. The 32 slots cover the largest possible
     * maxPackets.
     */
    public final int[] packetSizes = new int[32];

    /**
     * Frames per packet: sampleRate times serviceInterval divided by one million. For example,
     * 48000 Hz at 125 gives 6.0, and 44100 Hz at 1000 gives 44.1. An accepted feedback reading
     * replaces it.
     */
    public double pace;

    /**
     * Fraction of a frame owed to later packets. Each packet takes the integer part of pace plus
     * this carry, and the rest stays here.
     */
    public double packetCarry;

    public boolean rateLocked;

    public boolean feedbackLocked;

    public int lastFeedbackRaw;

    public final int frameSize;

    public final int maxPackets;

    public IsoStreamWriter(String label, UsbDeviceConnection connection, UsbInterface controlInterface,
            UsbInterface streamInterface, int endpoint, int feedbackEndpoint, boolean hasFeedback, int sampleRate,
            UsbTransferCheck sink, int channelCount, int slotSize, int bytesPerSample, int serviceInterval,
            int maxPacketBytes) {
        this.label = label;
        this.connection = connection;
        this.controlInterface = controlInterface;
        this.streamInterface = streamInterface;
        this.endpoint = endpoint;
        this.feedbackEndpoint = feedbackEndpoint;
        this.hasFeedback = hasFeedback;
        this.sampleRate = sampleRate;
        this.sink = sink;
        this.channelCount = channelCount;
        this.slotSize = slotSize;
        this.bytesPerSample = bytesPerSample;
        this.serviceInterval = serviceInterval;
        this.maxPacketBytes = maxPacketBytes;
        fileDescriptor = connection.getFileDescriptor();
        lock = new Object();
        pace = (double) this.sampleRate * serviceInterval / 1E06;
        buffer = new byte[262144];
        int frameBytes = channelCount * bytesPerSample;
        // Floored at 1 so the maxPacketBytes division in packet sizing cannot divide by zero.
        frameSize = frameBytes < 1 ? 1 : frameBytes;
        int interval = serviceInterval < 125 ? 125 : serviceInterval;
        // A batch spans about 1 ms of packets with feedback and 4 ms without. Interval 125 gives 8
        // or 32 packets, interval 1000 gives 1 or 4, and longer intervals clamp to those minimums.
        maxPackets = hasFeedback ? CommonUtils.coerceIntInRange(1000 / interval, 1, 8) : CommonUtils.coerceIntInRange(4000 / interval, 4, 32);
        rateLocked = !hasFeedback;
    }

    // Compacts or grows the staging buffer so that the new bytes fit behind the pending ones.
    public final void append(byte[] src, int offset, int length) {

        if(length <= 0) {
            return;
        }

        int avail = writePos - readPos;
        int bufferSize = buffer.length;
        // This path runs only when tail space is short. Example: 262144 bytes, readPos 200000,
        // writePos 260000 and 10000 new bytes. Only 2144 bytes remain at the end but 202144 are
        // free overall, so the 60000 pending bytes move to the front instead of the buffer
        // growing.
        if(bufferSize - writePos < length) {
            if(bufferSize - avail >= length) {
                ArraysKt.copyInto(buffer, buffer, 0, readPos, writePos);
                readPos = 0;
                writePos = avail;
            } else {
                byte[] grown = new byte[Math.max(bufferSize * 2, avail + length)];
                ArraysKt.copyInto(buffer, grown, 0, readPos, writePos);
                buffer = grown;
                readPos = 0;
                writePos = avail;
            }
        }

        ArraysKt.copyInto(src, buffer, writePos, offset, offset + length);
        writePos += length;
    }

    public final void close() {

        // The closed flag is tested and set under lock, so only the first call runs the teardown.
        // Each later step swallows its own exception so the rest still run.
        synchronized(lock) {
            if(closed) {
                return;
            }
            closed = true;
            readPos = 0;
            writePos = 0;
        }

        UsbIso.cancel(fileDescriptor);

        try {
            connection.releaseInterface(streamInterface);
        } catch(Exception ignored) {
        }

        UsbInterface cif = controlInterface;
        if(cif != null) {
            try {
                connection.releaseInterface(cif);
            } catch(Exception ignored2) {
            }
        }

        try {
            connection.close();
        } catch(Exception ignored3) {
        }
    }

    public final int writeSilence() {

        ByteBuffer packet = packetBuffer;
        ((Buffer) packet).clear();

        int count = 0;
        // At pace 44.1 with zero carry, packets take 44 frames and leave 0.1, then 0.2, and so on.
        // Around the tenth packet the sum reaches 45, so that packet takes 45 and the average
        // matches the rate.
        while(count < maxPackets && count < packetSizes.length) {
            double carry = packetCarry;
            int len = (int)(packetCarry = pace + carry);
            // A non-positive pace yields no packets, and the carry is put back unchanged.
            if(len <= 0) {
                packetCarry = carry;
                return count;
            }

            int maxFrames = maxPacketBytes / frameSize;
            if(maxFrames < 1) {
                maxFrames = 1;
            }
            // Packets are capped at maxPacketBytes worth of frames. Only the capped count is
            // subtracted, so the excess remains in packetCarry.
            if(len > maxFrames) {
                len = maxFrames;
            }

            int byteLen = frameSize * len;
            // When the 64 KiB batch buffer cannot hold another packet, the batch ends and the
            // carry is restored, so no frames are skipped.
            if(packet.remaining() < byteLen) {
                packetCarry = carry;
                return count;
            }

            for(int i = 0; i < byteLen; ++i) {
                packet.put((byte) 0);
            }

            packetSizes[count] = byteLen;
            packetCarry -= len;
            ++count;
        }

        return count;
    }

    public final int writePending() {

        ByteBuffer packet = packetBuffer;
        ((Buffer) packet).clear();

        int count = 0;
        while(count < maxPackets && count < packetSizes.length) {
            double carry = packetCarry;
            int len = (int)(packetCarry = pace + carry);
            if(len <= 0) {
                packetCarry = carry;
                break;
            }

            int maxFrames = maxPacketBytes / frameSize;
            if(maxFrames < 1) {
                maxFrames = 1;
            }
            if(len > maxFrames) {
                len = maxFrames;
            }

            int byteLen = frameSize * len;
            // Only whole packets are sent. If fewer pending bytes remain than the next packet
            // needs, the batch ends and those bytes and the carry wait for the next call.
            if(writePos - readPos < byteLen || packet.remaining() < byteLen) {
                packetCarry = carry;
                break;
            }

            packet.put(buffer, readPos, byteLen);
            packetSizes[count] = byteLen;
            readPos += byteLen;
            packetCarry -= len;
            ++count;
        }

        // Once the buffer is drained past its midpoint, both indices restart at zero. Later
        // appends then find space at the end without compacting.
        if(readPos == writePos && readPos > buffer.length / 2) {
            readPos = 0;
            writePos = 0;
        }

        return count;
    }

    public final boolean submitWrite(int packetCount) {

        ByteBuffer packet = packetBuffer;
        int length = packet.position();
        // The position is the total bytes put by writePending or writeSilence. An empty batch or a
        // zero count sends nothing and reports failure.
        if(length <= 0 || packetCount <= 0) {
            return false;
        }

        ((Buffer) packet).position(0);

        int[] sizes = packetSizes;
        // The native write takes one size per packet, so the 32-slot array is cut to packetCount
        // entries.
        if(packetCount != sizes.length) {
            sizes = Arrays.copyOf(sizes, packetCount);
        }
        boolean submitted = false;
        int retries = 0;
        // Retries run back to back with no delay. The two listed codes allow 40 retries, 41
        // attempts in all, and any other negative code fails at once. A close ends the loop,
        // returning false.
        while(!closed) {
            int written = UsbIso.write(fileDescriptor, endpoint, packet, length, sizes);

            if(written >= 0) {
                submitted = true;
                break;
            }

            // Transient errors are retried a limited number of times.
            if(written == -11 || written == -4) {
                int retryCount = retries + 1;
                if(retries < 40) {
                    retries = retryCount;
                    continue;
                }
            }

            Log.w("UsbExclusive", "iso write failed " + written + "" + endpoint + " bytes=" + length + " every=" + serviceInterval + "");
            return false;
        }

        if(!submitted) {
            return false;
        }

        SystemClock.elapsedRealtime();
        if(!hasFeedback || feedbackEndpoint < 0) {
            return true;
        }

        // Feedback is read only after a successful write and only when a feedback endpoint exists.
        // A zero reading leaves pace unchanged.
        int raw = UsbIso.feedbackRaw(fileDescriptor, feedbackEndpoint);
        if(raw == 0) {
            return true;
        }

        // The feedback value is read as micro-frame, frame and full-speed format; the reading closest to the nominal rate wins.
        long unsignedRaw = ((long) raw) & 4294967295L;
        // Example at 48000 Hz: raw 393216 gives 6.0. The micro reading is 48000, frame is 6000,
        // and full is 393216 / 16384 × 1000 = 24000, so micro wins.
        double late = unsignedRaw / 65536.0;
        Pair[] candidates = new Pair[3];
        candidates[0] = new Pair(Double.valueOf(8000.0 * late), "micro");
        candidates[1] = new Pair(Double.valueOf(late * 1000.0), "frame");
        candidates[2] = new Pair(Double.valueOf((((long) raw) & 16777215L) / 16384.0 * 1000.0), "full");

        Pair best = candidates[0];
        double bestDiff = Math.abs(((Number) best.getFirst()).doubleValue() - sampleRate);
        for(int idx = 1; idx <= 2; ++idx) {
            Pair item = candidates[idx];
            double d = Math.abs(((Number) item.getFirst()).doubleValue() - sampleRate);
            // The strict comparison keeps the earlier candidate on ties: micro beats frame, and
            // frame beats full.
            if(Double.compare(bestDiff, d) > 0) {
                best = item;
                bestDiff = d;
            }
        }

        Object rate = best.getFirst();
        Object via = best.getSecond();
        double effRate = ((Number) rate).doubleValue();
        double nominal = sampleRate;
        // Readings outside ±3% of nominal are dropped, which at 48000 Hz means outside 46560 to
        // 49440. Pace keeps its old value, and a repeated raw value is logged only once.
        if(effRate < 0.97 * nominal || effRate > nominal * 1.03) {
            if(lastFeedbackRaw != raw) {
                lastFeedbackRaw = raw;
                Log.w("UsbExclusive", "feedback ignore raw=" + unsignedRaw + "" + effRate + " via=" + via + " rate=" + sampleRate);
            }
            return true;
        }

        double candPace = serviceInterval * effRate / 1E06;
        // Logs only for the first accepted reading or a pace change above 0.1%. Pace itself is
        // updated on every accepted reading, for example to 6.0 at 125 and 48000 Hz.
        if(!feedbackLocked || Math.abs(candPace - pace) > pace * 0.001) {
            feedbackLocked = true;
            Log.i("UsbExclusive", "feedback lock raw=" + unsignedRaw + "" + effRate + " via=" + via + " pace=" + candPace + " rate=" + sampleRate);
        }

        pace = candPace;
        rateLocked = true;
        return true;
    }
}
