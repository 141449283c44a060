/*
 * Decodes a local audio file to 16-bit PCM on the follow player's thread and streams it as pcm
 * events, paced by the other player's position. run tries PcmAudioReader first and falls back to
 * MediaExtractor with MediaCodec. Before each chunk, both loops call awaitTurn, which polls the
 * PlaybackTracker, blocks until the other player is within LEAD_MS, and returns a seek target when
 * the gap exceeds SEEK_GAP_MS. An interrupt from FollowPlayer.stop ends either loop through
 * InterruptedException. player.status and player.playing report how the task ended.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import kotlin.collections.MapsKt;
import kotlin.Pair;

/**
 * Follow mode: decodes the track's local file to 16-bit PCM and sends it as the same "pcm" events
 * as capture, kept in step with the other player's position. 16-bit WAV/AIFF is read directly;
 * anything else goes through MediaExtractor and MediaCodec.
 */
public final class FollowDecodeTask implements Runnable {
    /** PCM is sent up to this far ahead of the other player. */
    public static final long LEAD_MS = 100L;
    /** A larger gap to the other player means it has sought; decoding seeks after it. */
    public static final long SEEK_GAP_MS = 1000L;

    public final FollowPlayer player;
    public final Uri uri;
    public final PlaybackTracker tracker;

    public FollowDecodeTask(FollowPlayer player, Uri uri, PlaybackTracker tracker) {
        this.player = player;
        this.uri = uri;
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        try {
            // A uri with no path makes new File throw, and that ends the task with status "error".
            File file = new File(this.uri.getPath());
            PcmAudioReader reader = null;
            try {
                reader = new PcmAudioReader(file);
                reader.open();
            } catch (Exception e) {
                // Not a WAV/AIFF the reader can open.
                if (reader != null) {
                    reader.close();
                }
                reader = null;
            }
            // A reader that opened but holds a different sample encoding is closed, and the file
            // goes to the decoder path instead.
            if (reader != null && reader.getEncoding() == AudioFormat.ENCODING_PCM_16BIT) {
                try {
                    playPcm(reader);
                } finally {
                    reader.close();
                }
            } else {
                if (reader != null) {
                    reader.close();
                }
                playDecoded(file.getPath());
            }
            // Reached only when the chosen loop returned at end of stream. An interrupt skips this
            // line and leaves status as it was.
            this.player.status = "ended";
        } catch (InterruptedException e) {
            // Stopped by FollowPlayer.stop.
        } catch (Exception e) {
            this.player.status = "error";
        } finally {
            this.player.playing = false;
        }
    }

    /**
     * Waits until the other player is within LEAD_MS of sentMs. Returns its position when it is
     * more than SEEK_GAP_MS away (the caller seeks there), else -1.
     */
    public long awaitTurn(long sentMs) throws InterruptedException {
        while (true) {
            if (Thread.interrupted()) {
                // Thread.interrupted clears the flag, and the thrown exception carries the stop up
                // to run.
                throw new InterruptedException();
            }
            long target = this.tracker.position();
            if (target >= 0) {
                // Example: with target 5000 and sentMs 3500 the gap is 1500 > 1000, so 5000 is
                // returned for a seek. With sentMs 5080 it returns -1 because 5080 <= 5100. With
                // sentMs 5200 it sleeps 20 ms and checks again.
                if (Math.abs(target - sentMs) > SEEK_GAP_MS) {
                    return target;
                }
                if (sentMs <= target + LEAD_MS) {
                    return -1L;
                }
                Thread.sleep(20L);
            } else {
                // No playing session with this identity yet; each check is a MediaStore lookup.
                Thread.sleep(200L);
            }
        }
    }

    public static void sendPcm(byte[] data, int sampleRate, int channels) {
        EventSink.send(MapsKt.mapOf(
            new Pair("type", "pcm"),
            new Pair("data", data),
            new Pair("sampleRate", sampleRate),
            new Pair("channels", channels)));
    }

    public void playPcm(PcmAudioReader reader) throws IOException, InterruptedException {
        int sampleRate = reader.getSampleRate();
        int channels = reader.getChannels();
        int frameSize = reader.getFrameSize();
        // 50 ms per event, as in capture.
        byte[] buffer = new byte[Math.max(1, sampleRate / 20) * frameSize];
        long startMs = 0L;
        long frames = 0L;
        while (true) {
            // Sent position is the seek start plus the frames read since then. Example: 22050
            // frames at 44100 Hz after a seek to 3000 gives 3500 ms.
            long seekTo = awaitTurn(startMs + frames * 1000L / sampleRate);
            if (seekTo >= 0) {
                reader.seek(seekTo);
                startMs = seekTo;
                frames = 0L;
                continue;
            }
            int n = reader.read(buffer);
            if (n <= 0) {
                return;
            }
            // A copy is sent because buffer is reused by the next read, while the event is
            // delivered later on the main thread.
            byte[] data = new byte[n];
            System.arraycopy(buffer, 0, data, 0, n);
            sendPcm(data, sampleRate, channels);
            frames += n / frameSize;
        }
    }

    public void playDecoded(String path) throws IOException, InterruptedException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(path);
            MediaFormat format = AudioPlayer.selectAudioTrack(extractor);
            if (format == null) {
                throw new IOException("no audio track: " + path);
            }
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            long sentMs = 0L;
            while (true) {
                long seekTo = awaitTurn(sentMs);
                if (seekTo >= 0) {
                    // The ms target is converted to µs, and the extractor moves to the nearest
                    // sync sample. flush drops the decoder's queued buffers so no pre-seek audio
                    // is sent.
                    extractor.seekTo(seekTo * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    codec.flush();
                    inputDone = false;
                    // sentMs holds the seek target until the first decoded buffer reports its real
                    // time.
                    sentMs = seekTo;
                    continue;
                }
                if (!inputDone) {
                    inputDone = AudioPlayer.queueInput(extractor, codec);
                }
                // The 10 ms wait keeps awaitTurn polled regularly. Other negative codes, such as
                // try-again-later, fall through to the next loop.
                int out = codec.dequeueOutputBuffer(info, 10000L);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = codec.getOutputFormat();
                    sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (out >= 0) {
                    if (info.size > 0) {
                        // Decoders put out 16-bit PCM unless another encoding is asked for.
                        ByteBuffer output = codec.getOutputBuffer(out);
                        byte[] data = new byte[info.size];
                        output.position(info.offset);
                        output.get(data);
                        sendPcm(data, sampleRate, channels);
                        // End time of this buffer in ms. Example: presentation 2000000 µs plus
                        // 8192 stereo bytes, which is 2048 frames, adds 46 ms at 44100 Hz, giving
                        // 2046.
                        sentMs = info.presentationTimeUs / 1000L + info.size / (2L * channels) * 1000L / sampleRate;
                    }
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
        } finally {
            if (codec != null) {
                try {
                    // stop can throw when the codec never reached the running state. The error is
                    // ignored so that both releases still run.
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
            }
            extractor.release();
        }
    }
}
