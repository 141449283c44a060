package app.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import app.function.QuadFunction;
import app.support.CommonUtils;

import feed.FeedState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.Pair;

/**
 * The playback engine. start opens the source on the calling thread and throws on failure; a
 * decoder thread then fills a FeedState queue, and an output thread (MediaTask kind 0) writes it
 * to an AudioTrack or, in exclusive mode, to a USB iso stream. One session at a time: every start
 * first stops the previous one and bumps sessionId.
 */
public final class AudioPlayer {
    public final Context ctx;
    /** true from start until the session stops, ends or fails; also the HTTP cancel check */
    public volatile boolean running;
    public volatile boolean playing;
    public volatile boolean paused;
    public final AtomicInteger sessionId = new AtomicInteger();
    /** frames handed to the output since the start of the track; the basis of positionMs */
    public final AtomicLong framesConsumed = new AtomicLong();
    public volatile boolean exclusiveActive;
    public volatile IsoStreamWriter usbStream;
    public volatile AudioTrack track;
    /** output is paused on this monitor while the AudioTrack is paused */
    public final Object pauseLock = new Object();

    // The open source: a reader, or an extractor and codec over a path or a data source.
    public AudioSource source;
    public MediaExtractor extractor;
    public MediaCodec codec;
    public MediaDataSource dataSource;
    public CachingHttpMediaDataSource httpSource;
    public RandomAccessFile flacFile;

    public FeedState feedState;
    public Thread decoderThread;
    public Thread outputThread;
    public AudioFocusListener focusListener;
    public AudioFocusRequest focusRequest;

    /** frames per second, channels and AudioFormat encoding of the source PCM */
    public int sampleRate;
    public int channels;
    public int encoding;
    /** true when blocks are converted to 16-bit stereo for the AudioTrack */
    public boolean downmix;
    public volatile long durationMs;

    public AudioPlayer(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Stops the current session, then plays path from offsetMs. title and mode are not used by
     * the engine. Failures to open the source or the output are thrown (IOException,
     * AudioFormatException, or a RuntimeException, for the platform decoder with the text of
     * CommonUtils.wrapException) and leave nothing playing.
     */
    public synchronized void start(String path, String title, int mode, boolean exclusive, long offsetMs) {
        stopCurrent();
        int gen = this.sessionId.get();
        this.framesConsumed.set(0L);
        this.durationMs = 0L;
        // Set before opening: the HTTP cache checks it to keep downloading.
        this.running = true;
        long startMs;
        try {
            startMs = openSource(path, offsetMs);
            openOutput(exclusive);
        } catch (Exception e) {
            this.running = false;
            closeOutput();
            closeSource();
            throw sneakyThrow(e);
        }
        requestFocus();

        FeedState feed = new FeedState(16);
        this.feedState = feed;
        this.framesConsumed.set(startMs * this.sampleRate / 1000L);
        this.paused = false;
        this.playing = true;
        AudioSource reader = this.source;
        MediaExtractor ex = this.extractor;
        MediaCodec mc = this.codec;
        Thread decoder = new Thread(() -> decode(gen, feed, reader, ex, mc), "audio-decode");
        MediaTask task = new MediaTask(this, gen, feed, 0);
        Thread output = new Thread(() -> {
            task.run();
            finishSession(gen);
        }, "audio-output");
        this.decoderThread = decoder;
        this.outputThread = output;
        decoder.start();
        output.start();
    }

    /** Pauses output and keeps the track and source open; the position stops where it is. */
    public void pause() {
        if (!this.running) {
            return;
        }
        synchronized (this.pauseLock) {
            this.paused = true;
            this.playing = false;
        }
        AudioTrack t = this.track;
        if (t != null) {
            try {
                t.pause();
            } catch (Exception ignored) {
            }
        }
    }

    public Map snapshot() {
        HashMap state = new HashMap();
        int rate = this.sampleRate;
        state.put("playing", Boolean.valueOf(this.playing));
        state.put("paused", Boolean.valueOf(this.paused));
        state.put("positionMs", Long.valueOf(rate > 0 ? this.framesConsumed.get() * 1000L / rate : 0L));
        state.put("durationMs", Long.valueOf(this.durationMs));
        return state;
    }

    /**
     * Writes one block of the session gen, blocking. While paused it holds the block: the
     * AudioTrack path waits, the USB path sends silence so the iso stream keeps running.
     */
    public void writePcm(byte[] data, int length, int gen) {
        if (gen != this.sessionId.get()) {
            return;
        }
        IsoStreamWriter usb = this.usbStream;
        if (this.exclusiveActive && usb != null) {
            // IsoStreamWriter's slotSize is the source width and bytesPerSample the DAC's subslot.
            byte[] bytes = toSubslot(data, length, usb.slotSize, usb.bytesPerSample, this.encoding == AudioFormat.ENCODING_PCM_FLOAT);
            synchronized (usb.lock) {
                if (usb.closed) {
                    return;
                }
                usb.append(bytes, 0, bytes.length);
                while (!usb.closed && this.running && gen == this.sessionId.get()) {
                    if (this.paused) {
                        if (!usb.submitWrite(usb.writeSilence())) {
                            return;
                        }
                        continue;
                    }
                    int packets = usb.writePending();
                    if (packets <= 0 || !usb.submitWrite(packets)) {
                        return;
                    }
                }
            }
            return;
        }
        synchronized (this.pauseLock) {
            while (this.paused && this.running && gen == this.sessionId.get()) {
                try {
                    this.pauseLock.wait(100L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        AudioTrack t = this.track;
        if (t == null) {
            return;
        }
        // The ByteBuffer write takes every encoding; the byte[] one refuses float.
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, length);
        while (buffer.hasRemaining() && gen == this.sessionId.get()) {
            int written = t.write(buffer, buffer.remaining(), AudioTrack.WRITE_BLOCKING);
            if (written <= 0) {
                return;
            }
        }
    }

    /** Ends the running session: threads stop, output and source are released, focus is given up. */
    public synchronized void stopCurrent() {
        this.running = false;
        this.playing = false;
        this.sessionId.incrementAndGet();
        synchronized (this.pauseLock) {
            this.paused = false;
            this.pauseLock.notifyAll();
        }
        FeedState feed = this.feedState;
        if (feed != null) {
            feed.generationCounter.incrementAndGet();
            feed.queue.clear();
        }
        // Unblocks a decoder waiting on the download and a writer blocked on the track.
        CachingHttpMediaDataSource web = this.httpSource;
        if (web != null) {
            web.cancel();
        }
        AudioTrack t = this.track;
        if (t != null) {
            try {
                t.pause();
                t.flush();
            } catch (Exception ignored) {
            }
        }
        join(this.decoderThread);
        join(this.outputThread);
        this.decoderThread = null;
        this.outputThread = null;
        this.feedState = null;
        closeOutput();
        closeSource();
        abandonFocus();
    }

    /** Opens the source and fills sampleRate, channels, encoding and durationMs; returns the start in ms. */
    public long openSource(String path, long offsetMs) throws Exception {
        boolean http = path.startsWith("http://") || path.startsWith("https://");
        String ext = extension(path, http);
        if (!http) {
            File file = new File(path);
            AudioSource reader = null;
            if (ext.equals("wav") || ext.equals("rf64") || ext.equals("aif") || ext.equals("aiff") || ext.equals("aifc")) {
                reader = new PcmAudioReader(file);
            } else if (ext.equals("dsf")) {
                reader = new DsdReader(file, false);
            } else if (ext.equals("dff")) {
                reader = new DsdReader(file, true);
            }
            if (reader != null) {
                this.source = reader;
                reader.open();
                reader.seek(offsetMs);
                // DoP runs at rate/16 in 24-bit frames, as the reader reports.
                this.sampleRate = reader.getOutputSampleRate();
                this.channels = reader.getChannels();
                this.encoding = reader.getEncoding();
                this.durationMs = reader.getDuration();
                return Math.max(0L, offsetMs);
            }
        }
        try {
            return openDecoder(path, http, ext, offsetMs);
        } catch (Exception e) {
            throw CommonUtils.wrapException(path, e);
        }
    }

    public long openDecoder(String path, boolean http, String ext, long offsetMs) throws Exception {
        MediaExtractor ex = new MediaExtractor();
        this.extractor = ex;
        long startMs = -1L;
        boolean flacAt = offsetMs > 0 && ext.equals("flac");
        if (http) {
            CachingHttpMediaDataSource web = new CachingHttpMediaDataSource(new File(this.ctx.getCacheDir(), "playback-stream"), path, new MultiSupplier(1, this));
            this.httpSource = web;
            if (flacAt) {
                QuadFunction reader = new ReadAtAdapter(4, web, CachingHttpMediaDataSource.class, "readAt", "readAt(J[BII)I", 0);
                startMs = openFlacAt(ex, reader, web.getSize(), () -> {
                    web.close();
                    return null;
                }, offsetMs, web);
            }
            if (startMs < 0) {
                ex.setDataSource(web);
            }
        } else {
            if (flacAt) {
                RandomAccessFile raf = new RandomAccessFile(path, "r");
                this.flacFile = raf;
                startMs = openFlacAt(ex, new RandomAccessReader(raf), raf.length(), new MultiSupplier(0, raf), offsetMs, null);
            }
            if (startMs < 0) {
                ex.setDataSource(path);
            }
        }

        MediaFormat format = selectAudioTrack(ex);
        if (format == null) {
            throw new AudioFormatException();
        }
        if (this.durationMs <= 0 && format.containsKey(MediaFormat.KEY_DURATION)) {
            this.durationMs = format.getLong(MediaFormat.KEY_DURATION) / 1000L;
        }
        if (startMs < 0) {
            startMs = 0L;
            if (offsetMs > 0) {
                CachingHttpMediaDataSource web = this.httpSource;
                if (web != null && this.durationMs > 0) {
                    // Lets the cache fetch around the estimated byte position before the seek.
                    web.prepareAt(web.getSize() * offsetMs / this.durationMs);
                }
                ex.seekTo(offsetMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                long sampleUs = ex.getSampleTime();
                startMs = sampleUs >= 0 ? sampleUs / 1000L : offsetMs;
            }
        }

        MediaCodec mc = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        this.codec = mc;
        mc.configure(format, null, null, 0);
        MediaFormat out = mc.getOutputFormat();
        this.sampleRate = out.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? out.getInteger(MediaFormat.KEY_SAMPLE_RATE) : format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        this.channels = out.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? out.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        this.encoding = out.containsKey(MediaFormat.KEY_PCM_ENCODING) ? out.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
        mc.start();
        return startMs;
    }

    /**
     * Starts a FLAC stream at offsetMs: a STREAMINFO-only header followed by the file from the
     * frame PositionState picks. Returns the start in ms, or -1 when the metadata can't be read
     * (the caller then seeks through the extractor).
     */
    public long openFlacAt(MediaExtractor ex, QuadFunction reader, long length, Function0 closer, long offsetMs, CachingHttpMediaDataSource web) throws Exception {
        byte[] marker = readRange(reader, 0L, 4);
        if (!Arrays.equals(marker, CoverArtExtractor.FLAC_MAGIC)) {
            return -1L;
        }
        byte[] streamInfo = null;
        ArrayList seekPoints = new ArrayList();
        long pos = 4L;
        boolean last = false;
        while (!last) {
            byte[] header = readRange(reader, pos, 4);
            if (header == null) {
                return -1L;
            }
            last = (header[0] & 0x80) != 0;
            int type = header[0] & 0x7F;
            int size = ((header[1] & 255) << 16) | ((header[2] & 255) << 8) | (header[3] & 255);
            pos += 4;
            if (type == 0) {
                streamInfo = readRange(reader, pos, size);
            } else if (type == 3) {
                byte[] table = readRange(reader, pos, size);
                if (table == null) {
                    return -1L;
                }
                // 18-byte points: sample number, offset from the first frame, frame samples.
                for (int i = 0; i + 18 <= table.length; i += 18) {
                    long sample = readLong(table, i);
                    // all ones marks a placeholder point
                    if (sample != -1L) {
                        seekPoints.add(new Pair(Long.valueOf(sample), Long.valueOf(readLong(table, i + 8))));
                    }
                }
            }
            pos += size;
        }
        if (streamInfo == null || streamInfo.length < 18) {
            return -1L;
        }
        int rate = ((streamInfo[10] & 255) << 12) | ((streamInfo[11] & 255) << 4) | ((streamInfo[12] & 255) >> 4);
        long totalSamples = ((long) (streamInfo[13] & 15) << 32) | ((long) (streamInfo[14] & 255) << 24)
                | ((streamInfo[15] & 255) << 16) | ((streamInfo[16] & 255) << 8) | (streamInfo[17] & 255);
        PositionState state = new PositionState(rate, totalSamples, pos, streamInfo, seekPoints);
        Pair at = state.computePosition(offsetMs, length);
        long bytePos = ((Number) at.getFirst()).longValue();
        long startMs = ((Number) at.getSecond()).longValue();
        if (web != null) {
            web.prepareAt(bytePos);
        }
        ConcatMediaDataSource concat = new ConcatMediaDataSource(bytePos, state.buildFlacHeader(), bytePos, length, reader, closer);
        this.dataSource = concat;
        ex.setDataSource(concat);
        // The header has no total, so the duration comes from the file's STREAMINFO.
        if (rate > 0 && totalSamples > 0) {
            this.durationMs = totalSamples * 1000L / rate;
        }
        return startMs;
    }

    /** Opens the USB stream in exclusive mode, else an AudioTrack. */
    public void openOutput(boolean exclusive) {
        if (exclusive) {
            IsoStreamWriter usb = CommonUtils.openExclusiveWithRetry(this.ctx, this.sampleRate, this.channels, CommonUtils.mapSpeedCode(this.encoding), true);
            if (usb != null) {
                this.usbStream = usb;
                this.exclusiveActive = true;
                this.downmix = false;
                return;
            }
        }
        this.downmix = !CommonUtils.isHighSpeedMode(this.encoding, this.channels);
        int trackEncoding = this.downmix ? AudioFormat.ENCODING_PCM_16BIT : this.encoding;
        int mask = !this.downmix && this.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minSize = AudioTrack.getMinBufferSize(this.sampleRate, mask, trackEncoding);
        AudioFormat format = new AudioFormat.Builder().setEncoding(trackEncoding).setSampleRate(this.sampleRate).setChannelMask(mask).build();
        AudioTrack t = new AudioTrack(attributes(), format, minSize * 4, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        this.track = t;
        t.play();
    }

    /** The decoder thread: source PCM into the queue, then an empty block at the end. */
    public void decode(int gen, FeedState feed, AudioSource reader, MediaExtractor ex, MediaCodec mc) {
        try {
            if (reader != null) {
                int frameSize = Math.max(1, reader.getFrameSize());
                byte[] buffer = new byte[frameSize * Math.max(1024, this.sampleRate / 20)];
                while (this.running && this.sessionId.get() == gen) {
                    int n = reader.read(buffer);
                    if (n <= 0) {
                        break;
                    }
                    if (!put(gen, feed, convert(Arrays.copyOf(buffer, n)), n / frameSize)) {
                        return;
                    }
                }
            } else {
                int frameBytes = Math.max(1, this.channels * (CommonUtils.mapBitsToFormat(this.encoding) / 8));
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                boolean inputDone = false;
                while (this.running && this.sessionId.get() == gen) {
                    if (!inputDone) {
                        inputDone = queueInput(ex, mc);
                    }
                    int out = mc.dequeueOutputBuffer(info, 10000L);
                    if (out >= 0) {
                        byte[] pcm = null;
                        if (info.size > 0) {
                            ByteBuffer buffer = mc.getOutputBuffer(out);
                            buffer.position(info.offset);
                            buffer.limit(info.offset + info.size);
                            pcm = new byte[info.size];
                            buffer.get(pcm);
                        }
                        mc.releaseOutputBuffer(out, false);
                        if (pcm != null && !put(gen, feed, convert(pcm), pcm.length / frameBytes)) {
                            return;
                        }
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;
                        }
                    } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The output stays as opened at start.
                        MediaFormat f = mc.getOutputFormat();
                        Log.i("AudioPlayer", "decoder output format " + f);
                    }
                }
            }
            put(gen, feed, new byte[0], 0L);
        } catch (Exception e) {
            if (this.sessionId.get() == gen) {
                this.running = false;
                this.playing = false;
                Log.w("AudioPlayer", "decoder stopped", e);
            }
        }
    }

    /** Queues a block of the current generation; false once the session is over. */
    public boolean put(int gen, FeedState feed, byte[] bytes, long frames) throws InterruptedException {
        ByteBlock block = new ByteBlock(bytes, feed.generationCounter.get(), frames);
        while (this.running && this.sessionId.get() == gen) {
            if (feed.queue.offer(block, 40L, TimeUnit.MILLISECONDS)) {
                return true;
            }
        }
        return false;
    }

    /** Source PCM the AudioTrack can't take directly becomes 16-bit stereo of channels 1 and 2. */
    public byte[] convert(byte[] pcm) {
        if (!this.downmix) {
            return pcm;
        }
        int size = CommonUtils.mapBitsToFormat(this.encoding) / 8;
        if (this.encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED || this.encoding == AudioFormat.ENCODING_PCM_32BIT) {
            // integer samples keep their top 16 bits
            pcm = toSubslot(pcm, pcm.length, size, 2, false);
            size = 2;
        }
        return CommonUtils.convertToInterleavedBytes(this.channels, ByteBuffer.wrap(pcm), size);
    }

    /** Called when the output loop returns: the end of the stream, or a decoder failure. */
    public void finishSession(int gen) {
        if (this.sessionId.get() != gen) {
            return;
        }
        this.running = false;
        this.playing = false;
        AudioTrack t = this.track;
        if (t != null) {
            try {
                // plays out what was written
                t.stop();
            } catch (Exception ignored) {
            }
        }
    }

    public void closeOutput() {
        AudioTrack t = this.track;
        this.track = null;
        if (t != null) {
            try {
                t.release();
            } catch (Exception ignored) {
            }
        }
        IsoStreamWriter usb = this.usbStream;
        this.exclusiveActive = false;
        this.usbStream = null;
        if (usb != null) {
            usb.close();
        }
    }

    /** Selects the first audio track of ex and returns its format, or null when there is none. */
    public static MediaFormat selectAudioTrack(MediaExtractor ex) {
        for (int i = 0; i < ex.getTrackCount(); i++) {
            MediaFormat f = ex.getTrackFormat(i);
            String mime = f.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                ex.selectTrack(i);
                return f;
            }
        }
        return null;
    }

    /** Hands mc the next sample of ex if an input buffer is free; true once the end of stream is queued. */
    public static boolean queueInput(MediaExtractor ex, MediaCodec mc) {
        int in = mc.dequeueInputBuffer(10000L);
        if (in < 0) {
            return false;
        }
        int size = ex.readSampleData(mc.getInputBuffer(in), 0);
        if (size < 0) {
            mc.queueInputBuffer(in, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return true;
        }
        mc.queueInputBuffer(in, 0, size, ex.getSampleTime(), 0);
        ex.advance();
        return false;
    }

    public void closeSource() {
        MediaCodec mc = this.codec;
        this.codec = null;
        if (mc != null) {
            try {
                mc.stop();
            } catch (Exception ignored) {
            }
            try {
                mc.release();
            } catch (Exception ignored) {
            }
        }
        MediaExtractor ex = this.extractor;
        this.extractor = null;
        if (ex != null) {
            try {
                ex.release();
            } catch (Exception ignored) {
            }
        }
        MediaDataSource data = this.dataSource;
        this.dataSource = null;
        if (data != null) {
            try {
                data.close();
            } catch (Exception ignored) {
            }
        }
        CachingHttpMediaDataSource web = this.httpSource;
        this.httpSource = null;
        if (web != null) {
            web.close();
        }
        RandomAccessFile raf = this.flacFile;
        this.flacFile = null;
        if (raf != null) {
            try {
                raf.close();
            } catch (Exception ignored) {
            }
        }
        AudioSource reader = this.source;
        this.source = null;
        if (reader != null) {
            reader.close();
        }
    }

    public void requestFocus() {
        AudioManager am = (AudioManager) this.ctx.getSystemService(Context.AUDIO_SERVICE);
        AudioFocusListener listener = new AudioFocusListener(this);
        this.focusListener = listener;
        AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes())
                .setOnAudioFocusChangeListener(listener)
                .build();
        this.focusRequest = request;
        am.requestAudioFocus(request);
    }

    public void abandonFocus() {
        AudioFocusListener listener = this.focusListener;
        if (listener == null) {
            return;
        }
        AudioManager am = (AudioManager) this.ctx.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocusRequest(this.focusRequest);
        this.focusListener = null;
        this.focusRequest = null;
    }

    public static AudioAttributes attributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Lower-case extension of the last path segment; for URLs the query is dropped first. */
    public static String extension(String path, boolean http) {
        String name = path;
        if (http) {
            int query = name.indexOf('?');
            if (query >= 0) {
                name = name.substring(0, query);
            }
        }
        return FilesKt.getExtension(new File(name)).toLowerCase(Locale.ROOT);
    }

    /** Reads length bytes at position, or null if the source ends first. */
    public static byte[] readRange(QuadFunction reader, long position, int length) throws IOException {
        byte[] bytes = new byte[length];
        int done = 0;
        while (done < length) {
            int n = reader.apply(Long.valueOf(position + done), bytes, Integer.valueOf(done), Integer.valueOf(length - done)).intValue();
            if (n <= 0) {
                return null;
            }
            done += n;
        }
        return bytes;
    }

    public static long readLong(byte[] bytes, int offset) {
        long value = 0L;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (bytes[offset + i] & 255);
        }
        return value;
    }

    /**
     * Widens little-endian samples of width from to the DAC's subslot width to, the extra low
     * bytes zero, or narrows them to their top to bytes. Float samples become 32-bit integers first.
     */
    public static byte[] toSubslot(byte[] data, int length, int from, int to, boolean isFloat) {
        if (!isFloat && from == to) {
            return length == data.length ? data : Arrays.copyOf(data, length);
        }
        int samples = length / from;
        byte[] out = new byte[samples * to];
        for (int i = 0; i < samples; i++) {
            int p = i * from;
            int o = i * to;
            if (isFloat) {
                float f = Float.intBitsToFloat((data[p] & 255) | ((data[p + 1] & 255) << 8) | ((data[p + 2] & 255) << 16) | (data[p + 3] << 24));
                int v = f >= 1.0f ? Integer.MAX_VALUE : (f <= -1.0f ? Integer.MIN_VALUE : (int) (f * 2147483648.0));
                for (int b = 0; b < to; b++) {
                    out[o + b] = (byte) (v >> (8 * (4 - to + b)));
                }
            } else {
                System.arraycopy(data, p + Math.max(0, from - to), out, o + Math.max(0, to - from), Math.min(from, to));
            }
        }
        return out;
    }

    public static void join(Thread thread) {
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        try {
            thread.join(1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
