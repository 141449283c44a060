package app.audio;

import android.media.AudioRecord;

import com.calvato.hifi_forum.audio.PlaybackCaptureService;

import java.util.Arrays;

/** R8-merged Runnable; only kind 2 (the capture reader) is built. */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final PlaybackCaptureService service;
    public final AudioRecord record;

    public ActionRunnable(int kind, PlaybackCaptureService service, AudioRecord record) {
        this.kind = kind;
        this.service = service;
        this.record = record;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2: {
                PlaybackCaptureService s = this.service;
                int sampleRate = s.sampleRate;
                int channels = s.channels;
                // 50 ms of 16-bit PCM per event.
                byte[] buffer = new byte[sampleRate * channels * 2 / 20];
                while (s.capturing && !Thread.currentThread().isInterrupted()) {
                    int n = this.record.read(buffer, 0, buffer.length);
                    // stopCapture releases the record from another thread; the read then fails.
                    if (n < 0) {
                        return;
                    }
                    if (n > 0) {
                        // 16-bit little-endian interleaved samples, as in follow mode (FollowDecodeTask).
                        FollowDecodeTask.sendPcm(Arrays.copyOf(buffer, n), sampleRate, channels);
                    }
                }
                return;
            }
            default:
                return;
        }
    }
}
