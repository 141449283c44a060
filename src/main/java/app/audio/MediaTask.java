/*
 * Runnable whose behaviour is picked by kind, with a generation number that lets stale work drop
 * its result. Kind 0 pumps PCM blocks from a FeedState queue into an AudioPlayer. Kind 1 loads
 * cover-art bytes from an HTTP(S) URL, a local image file or an audio file's embedded picture, and
 * decodes a downsampled bitmap. It then posts a kind 2 task to the controller's handler, which
 * publishes the bitmap to the playback service. Any other kind hands its payload to a Holder's
 * callback.
 */
package app.audio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Process;

import com.calvato.hifi_forum.audio.HiFiPlaybackService;

import dispatch.Callback;
import dispatch.Holder;
import feed.FeedState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

public final class MediaTask implements Runnable {
    /**
     * Selects the branch in run: 0 is the PCM pump, 1 loads artwork, 2 publishes artwork, and
     * anything else delivers to a callback.
     */
    public final int kind;
    /**
     * Generation captured at creation; each branch compares it with its owner's current value so
     * that work from a superseded session or request does nothing.
     */
    public final int generation;
    public final Object owner;
    public final Object payload;

    /**
     * Kind 1 task: run loads the artwork at url and posts a kind 2 task carrying the same
     * generation.
     */
    public MediaTask(PlaybackController owner, String url, int gen) {
        this.kind = 1;
        this.owner = owner;
        this.payload = url;
        this.generation = gen;
    }

    /**
     * Kind 2 task, built by the kind 1 branch; bm is null whenever loading or decoding failed.
     */
    public MediaTask(int gen, PlaybackController owner, Bitmap bm) {
        this.kind = 2;
        this.generation = gen;
        this.owner = owner;
        this.payload = bm;
    }

    /**
     * General form; run casts owner and value by kind: an AudioPlayer and a FeedState for kind 0,
     * and a Holder and an arbitrary value for kinds above 2.
     */
    public MediaTask(Object owner, int gen, Object value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.generation = gen;
        this.payload = value;
    }

    @Override
    public final void run() {
        int payloadKind = this.kind;
        if (payloadKind == 0) {
            AudioPlayer player = (AudioPlayer) this.owner;
            int gen = this.generation;
            FeedState state = (FeedState) this.payload;
            // Urgent-audio priority schedules PCM delivery ahead of ordinary work.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                // The pump ends when the player stops, when its session id no longer equals gen,
                // on an empty block, or on interruption. The 40 ms poll timeout lets these checks
                // rerun while the queue is idle.
                while (player.running && player.sessionId.get() == gen) {
                    ByteBlock block = (ByteBlock) ((ArrayBlockingQueue) state.queue).poll(40L, TimeUnit.MILLISECONDS);
                    if (block == null) {
                        continue;
                    } else if (block.bytes.length == 0) {
                        return;
                    } else if (block.flags == ((AtomicInteger) state.generationCounter).get()) {
                        byte[] bArr = block.bytes;
                        player.writePcm(bArr, bArr.length, gen);
                        // Rechecked after writePcm, so the block's timestamp value is added to
                        // framesConsumed only if neither the feed generation nor the session
                        // changed during the write.
                        if (block.flags == ((AtomicInteger) state.generationCounter).get() && player.sessionId.get() == gen) {
                            player.framesConsumed.addAndGet(block.timestamp);
                        }
                    }
                }
            } catch (InterruptedException interruptedException) {
            }
        } else if (payloadKind == 1) {
            PlaybackController owner = (PlaybackController) this.owner;
            String mediaUri = (String) this.payload;
            int gen = this.generation;
            byte[] bytes = null;
            if (!StringsKt.startsWith(mediaUri, "http://", false) && !StringsKt.startsWith(mediaUri, "https://", false)) {
                String candidate = mediaUri.toLowerCase(Locale.ROOT);
                // Local paths with these image extensions are read as raw file bytes; any other
                // local file is opened as audio, and its embedded picture is used.
                if (candidate.endsWith(".jpg") || candidate.endsWith(".jpeg") || candidate.endsWith(".png") || candidate.endsWith(".webp")) {
                    File file = null;
                    try {
                        File local = new File(mediaUri);
                        if (local.isFile()) {
                            long length = local.length();
                            // Only files of 1 to 2,000,000 bytes are read. An empty or larger file
                            // leaves bytes null, and read errors are swallowed with the same
                            // result.
                            if (1 <= length && length < 2000001) {
                                file = local;
                            }
                        }
                        if (file != null) {
                            bytes = FilesKt.readBytes(file);
                        }
                    } catch (Exception exception) {
                    }
                } else {
                    if (!StringsKt.startsWith(mediaUri, "http", false) && new File(mediaUri).isFile()) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            try {
                                retriever.setDataSource(mediaUri);
                                bytes = retriever.getEmbeddedPicture();
                            } finally {
                                try {
                                    // release runs even when setDataSource throws, and any failure
                                    // from release itself is ignored.
                                    retriever.release();
                                } catch (Exception exception2) {
                                }
                            }
                        } catch (Exception exception3) {
                        }
                    }
                }
            } else {
                URLConnection openConnection;
                try {
                    URL url = new URL(mediaUri);
                    openConnection = url.openConnection();
                } catch (IOException e) {
                    // Unlike the errors that come later, a malformed URL or a failure to open the
                    // connection escapes run as the original checked exception.
                    throw sneakyThrow(e);
                }
                HttpURLConnection http = (HttpURLConnection) openConnection;
                http.setConnectTimeout(8000);
                http.setReadTimeout(8000);
                http.setInstanceFollowRedirects(true);
                http.setRequestProperty("User-Agent", "PFILA");
                try {
                    try {
                        int status = http.getResponseCode();
                        // Only 2xx responses are read; any other status leaves bytes null.
                        if (200 <= status && status < 300) {
                            InputStream stream = http.getInputStream();
                            try {
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                byte[] tmp = new byte[16384];
                                int total = 0;
                                while (true) {
                                    int read = stream.read(tmp);
                                    if (read < 0) {
                                        bytes = buffer.toByteArray();
                                        break;
                                    }
                                    total += read;
                                    // Once more than 2,000,000 bytes have arrived, the loop stops
                                    // without setting bytes, so an oversized image yields no
                                    // artwork at all rather than a truncated one.
                                    if (total > 2000000) {
                                        break;
                                    } else {
                                        buffer.write(tmp, 0, read);
                                    }
                                }
                            } catch (Throwable readError) {
                                // Closes the stream, attaching any close failure to readError,
                                // then rethrows; the outer catch swallows the error and leaves
                                // bytes null.
                                CloseableKt.closeFinally(stream, readError);
                                throw readError;
                            }
                            stream.close();
                        }
                    } catch (Exception exception4) {
                    }
                } finally {
                    // The connection is disconnected on every path, including exceptions.
                    http.disconnect();
                }
            }
            Bitmap decoded = null;
            if (bytes != null) {
                if (!(bytes.length == 0)) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The first pass decodes only the dimensions, which size the sample factor
                    // without allocating any pixels.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                    if (opts.outWidth > 0 && opts.outHeight > 0) {
                        int factor = 1;
                        // Doubles the factor until both sides are at most 512 px. For example,
                        // 3000x2000 tests 3000, 1500 and 750 and stops at factor 8, which gives
                        // 375x250.
                        while ((opts.outWidth / factor) > 512 || (opts.outHeight / factor) > 512) {
                            factor *= 2;
                        }
                        BitmapFactory.Options opts2 = new BitmapFactory.Options();
                        opts2.inSampleSize = factor;
                        decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts2);
                    }
                }
            }
            // The bitmap, which may be null, goes to the controller's handler as a kind 2 task
            // carrying this task's generation.
            owner.handler.post(new MediaTask(gen, owner, decoded));
        } else if (payloadKind == 2) {
            int gen = this.generation;
            PlaybackController owner2 = (PlaybackController) this.owner;
            Bitmap img = (Bitmap) this.payload;
            // The artwork is applied only while gen still equals the controller's flags value, so
            // results for an older request are dropped.
            if (gen == owner2.flags) {
                boolean wasRunning = HiFiPlaybackService.running;
                HiFiPlaybackService.artwork = img;
                // queueIndex is incremented for each applied artwork; then the live service
                // instance, if there is one, refreshes its session.
                HiFiPlaybackService.queueIndex++;
                HiFiPlaybackService session = HiFiPlaybackService.instance;
                if (session != null) {
                    session.refreshSession(true);
                }
            }
        } else {
            // Any other kind forwards the generation and payload to the holder's callback.
            Holder holder = (Holder) this.owner;
            int gen = this.generation;
            Object value = this.payload;
            ((Callback) holder.callback).deliver(gen, value);
        }
    }

    // rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The return type lets callers write throw sneakyThrow(e), which satisfies the compiler's
        // flow analysis even though this method never returns.
        throw (T) thrown;
    }
}
