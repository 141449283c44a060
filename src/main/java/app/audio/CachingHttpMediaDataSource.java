package app.audio;

import android.media.MediaDataSource;
import android.os.SystemClock;

import app.io.FileUtils;
import app.support.CommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import kotlin.text.Charsets;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

/**
 * Streams an http resource into a local cache file and serves it as a MediaDataSource.
 * A background thread downloads sequentially; reads far ahead of it trigger ranged requests.
 * For every 64K block the cache tracks how many bytes are filled from the block start.
 */
public final class CachingHttpMediaDataSource extends MediaDataSource {

    public final File file;
    public final String url;

    /** returns true once the download should stop */
    public final MultiSupplier cancelCheck;

    /** monitor for synchronized(lock) { wait / notifyAll } */
    public final Object lock = new Object();

    /** disk cache */
    public final int blockSize = 64 * 1024;
    public final RandomAccessFile cacheFile;
    /**
     * Empty until the total length is known, so isRangeFilled reports nothing cached before then.
     */
    public int[] blockMap;              // one entry per block: bytes filled from the block start

    /** -1 until the response tells the total length */
    public volatile long totalLength = -1;
    /** -1 until prepareAt is called */
    public volatile long readPosition = -1;
    /** end of the contiguous data written by the download from the start */
    public volatile long bufferedEnd = 0;
    /** true while a ranged block fetch is running */
    public volatile boolean fetching = false;
    public volatile IOException error = null;
    public volatile boolean closed = false;

    public volatile HttpURLConnection rangeConnection;
    public volatile HttpURLConnection fetchConnection; // sequential, owned by fetchThread

    public final Thread fetchThread;

    public CachingHttpMediaDataSource(File file, String url, MultiSupplier cancelCheck) throws FileNotFoundException {
        this.file = file;
        this.url = url;
        this.cancelCheck = cancelCheck;

        this.cacheFile = new RandomAccessFile(file, "rw");
        this.blockMap = new int[0];
        // The download starts in the constructor. A failure is stored in error, unless the source
        // was closed, and is rethrown by readAt, getSize and awaitLength.
        this.fetchThread = new Thread(() -> {
            try {
                long start = 0;
                downloadFrom(start);
            } catch (Exception e) {
                if (!closed) error = e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }, "pfila-fetch");
        fetchThread.setDaemon(true);
        fetchThread.start();
    }

    /**
     * true once 128K at the requested position are cached, or the whole file is,
     * or at least 1.5M from the start.
     */
    public boolean isReadyToPlay() {
        long pos = readPosition;
        if (pos >= 0 && isBuffered(pos, 128 * 1024)) return true;
        long tl = totalLength;
        // 768 * 2 * 1024 = 1,572,864 bytes. The first test means the whole file is cached.
        return (1 <= tl && tl <= bufferedEnd) || bufferedEnd >= 768 * 2 * 1024L;
    }

    public void cancel() {
        closed = true;
        // Waking the waiters lets readAt, prepareAt and awaitLength see closed without sitting out
        // their timeouts. Disconnecting unblocks reads in progress.
        synchronized (lock) { lock.notifyAll(); }
        HttpURLConnection rc = fetchConnection;
        if (rc != null) rc.disconnect();
        HttpURLConnection rrc = rangeConnection;
        if (rrc != null) rrc.disconnect();
    }

    @Override
    public void close() {
        cancel();
        // The join is bounded, so the cache file is closed even if the thread is still running.
        try { fetchThread.join(800); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        try { cacheFile.close(); } catch (Exception ignored) {}
    }

    /** opens a connection to the url, with an optional byte range */
    public HttpURLConnection openRangeConnection(Long from, Long to2) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(12000);
        c.setReadTimeout(12000);
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 12; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
        c.setRequestProperty("Accept", "*/*");
        String host = c.getURL().getHost();
        if (host == null) host = "";
        if (StringsKt.endsWith(host, "163.com", false) || StringsKt.endsWith(host, "126.net", false)) {
            c.setRequestProperty("Referer", "https://music.163.com/");
        } else if (StringsKt.endsWith(host, "qq.com", false)) {
            c.setRequestProperty("Referer", "https://y.qq.com/");
        }
        if (from != null) {
            // Open-ended "bytes=from-" or inclusive "bytes=from-to". For example, 65536-131071
            // asks for exactly 64K.
            c.setRequestProperty("Range", to2 == null
                    ? "bytes=" + from + "-"
                    : "bytes=" + from + "-" + to2);
        }
        return c;
    }

    public boolean isBuffered(long pos, long len) {
        long tl = totalLength;
        // Once the whole file is cached, any range counts as buffered.
        if (1 <= tl && tl <= bufferedEnd) return true;
        if (len <= 0) return false;
        return isRangeFilled(pos, (int) len);
    }

    @Override
    public long getSize() throws IOException {
        awaitLength(12000);
        long tl = totalLength;
        if (tl <= 0) {
            IOException e = error;
            // Waits up to 12s for the length, then throws the stored download error, or a generic
            // one.
            throw e == null ? new IOException("音频长度未知") : e;
        }
        return tl;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (size <= 0) return 0;
        awaitLength(12000);
        long tl = totalLength;
        if (closed || (Boolean) cancelCheck.invoke()) return -1;
        if (position >= tl) return -1;

        // The request is clamped to the end of the file.
        int want = (int) Math.min(size, tl - position);
        long deadline = SystemClock.elapsedRealtime() + 20000;

        while (!closed && !(Boolean) cancelCheck.invoke() && !isRangeFilled(position, want)) {
            IOException e = error;
            if (e != null) throw e;
            // the position is well past the sequential download: fetch its block directly
            long fetchFrom = bufferedEnd;
            // Fetch directly only when the position is more than 64K past the download and either
            // prepareAt was called or 768K are in. It then fetches 1,572,864 bytes, otherwise
            // 524,288. The fetch runs on the reader's thread.
            if (position > fetchFrom + 64 * 1024 && (readPosition >= 0 || bufferedEnd >= 768 * 1024L)) {
                fetchBlockAt(position, readPosition >= 0 ? 256 * 6 * 1024 : 128 * 4 * 1024);
            }
            // give up after 20s without the requested range
            if (SystemClock.elapsedRealtime() > deadline) {
                throw new IOException("缓冲超时");
            }
            synchronized (lock) {
                // Rechecked under the lock so a notify that came before the wait is not missed.
                // The wait is bounded anyway.
                if (!isRangeFilled(position, want) && !closed && error == null) {
                    // readAt declares only IOException, so the interrupt is rethrown unchecked.
                    try { lock.wait(150); } catch (InterruptedException ie) { throw sneakyThrow(ie); }
                }
            }
        }
        // Reached when the loop ended through close or cancel.
        if (!isRangeFilled(position, want)) return -1;

        int read;
        // seek and read stay under the lock so copyToCache cannot move the file pointer in
        // between.
        synchronized (lock) {
            cacheFile.seek(position);
            read = cacheFile.read(buffer, offset, want);
        }
        return read;
    }

    /** fetches the block containing pos with a one-off range request, at most maxLen bytes */
    public void fetchBlockAt(long pos, int maxLen) throws IOException {
        // While one ranged fetch runs, further calls return without fetching.
        if (fetching) return;
        long tl = totalLength;
        if (tl <= 0 || closed) return;
        // Aligned to the block start. For example, pos 200000 gives start 196608, and maxLen
        // 524288 gives end 720895, clamped to tl - 1.
        long start = (pos / blockSize) * blockSize;
        long end = Math.min(tl - 1, maxLen + start - 1);
        if (end < start) return;
        // Checked and set under the lock, so two threads can't both start a fetch.
        synchronized (lock) {
            if (fetching) return;
            fetching = true;
        }
        HttpURLConnection c = openRangeConnection(start, end);
        rangeConnection = c;
        try {
            // Only a 206 is copied. Any other response, or an exception, is dropped, and finally
            // still clears the state and wakes the waiters.
            if (c.getResponseCode() == 206) {
                InputStream in = c.getInputStream();
                copyToCache(in, start, end - start + 1);
            }
        } catch (Exception e) {
            return;
        } finally {
            rangeConnection = null;
            c.disconnect();
            fetching = false;
            synchronized (lock) { lock.notifyAll(); }
        }
    }

    /** remembers pos as the read position and waits up to 6s until 256K from there (at most to the end) are cached */
    public void prepareAt(long pos) throws IOException, InterruptedException {
        // Set before waiting for the length so readAt already sees it.
        readPosition = pos < 0 ? 0 : pos;
        try { awaitLength(4000); } catch (Exception ignored) { return; }
        long tl = totalLength;
        if (tl <= 0) return;
        // Clamped into [0, tl - 1].
        long p = CommonUtils.coerceLongInRange(pos, 0, Math.max(0, tl - 1));
        readPosition = p;
        // Within 256K of the end, the rest of the file is what there is to wait for.
        long want = Math.min(256 * 1024L, tl - p);
        long deadline = SystemClock.elapsedRealtime() + 6000;
        while (!closed && !(Boolean) cancelCheck.invoke()
                && SystemClock.elapsedRealtime() < deadline && !isBuffered(p, want)) {
            fetchBlockAt(p, 256 * 6 * 1024);
            synchronized (lock) {
                if (!isBuffered(p, want) && !closed) {
                    lock.wait(120);
                }
            }
        }
    }

    /** each block only counts up to the bytes filled contiguously from its start */
    public boolean isRangeFilled(long pos, int len) {
        if (blockMap.length == 0 || len <= 0) return false;
        long p = pos;
        int left = len;
        while (left > 0) {
            int b = (int) (p / blockSize);
            if (b >= blockMap.length) return false;
            int bPos = (int) (p % blockSize);
            int filled = blockMap[b];
            // Each block counts only up to its contiguous fill. With blockMap[b] = 1000, a read at
            // bPos 500 takes 500 bytes here and then needs the next block filled from 0.
            if (filled <= bPos) return false; // not filled up to bPos yet
            int step = Math.min(left, filled - bPos);
            p += step;
            left -= step;
        }
        return true;
    }

    /** sequential download from a given position into the cache */
    public void downloadFrom(long start) throws IOException {
        // A start of 0 sends no Range header.
        Long rangeFrom = start > 0 ? Long.valueOf(start) : null;
        HttpURLConnection c = openRangeConnection(rangeFrom, null);
        fetchConnection = c;
        try {
            int code = c.getResponseCode();
            if (code == 200 && start > 0) {
                // the server ignored the Range header: skip the bytes before start
                InputStream in = c.getInputStream();
                long skip = start;
                byte[] tmp = new byte[32 * 1024];
                while (skip > 0) {
                    int n = in.read(tmp, 0, (int) Math.min(tmp.length, skip));
                    if (n < 0) throw new IOException("音频中断");
                    skip -= n;
                }
            } else if (code != 200 && code != 206) {
                throw new IOException("http " + code);
            }
            // For example, "bytes 0-99/12345" gives a total of 12345.
            String cr = c.getHeaderField("Content-Range");
            long tl = -1;
            if (cr != null) {
                int slash = cr.lastIndexOf('/');
                if (slash >= 0) {
                    Long n2 = StringsKt.toLongOrNull(cr.substring(slash + 1));
                    if (n2 != null && n2 > 0) tl = n2;
                }
            }
            if (tl <= 0) {
                long n = c.getContentLengthLong();
                // Content-Length is taken as the total only when it covers the whole file, that is
                // a 200, or a 206 from 0.
                tl = (code == 200 && n > 0) || (code == 206 && n > 0 && start == 0) ? n : totalLength;
            }
            synchronized (lock) {
                // Only the first positive length is kept. For example, 200000 bytes give 4 blocks.
                if (totalLength <= 0 && tl > 0) {
                    totalLength = tl;
                    blockMap = new int[(int) ((tl + blockSize - 1) / blockSize)];
                    lock.notifyAll();
                }
            }
            InputStream in = c.getInputStream();
            copyToCache(in, start, Long.MAX_VALUE);
        } finally {
            fetchConnection = null;
            c.disconnect();
        }
    }

    public void awaitLength(long timeoutMs) throws IOException {
        long deadline = SystemClock.elapsedRealtime() + timeoutMs;
        synchronized (lock) {
            // Returns on length, error, close or timeout. Only a stored error throws, so callers
            // must check totalLength themselves.
            while (totalLength <= 0 && error == null && !closed && SystemClock.elapsedRealtime() < deadline) {
                try { lock.wait(150); } catch (InterruptedException e) { throw sneakyThrow(e); }
            }
        }
        IOException e = error;
        if (e != null) throw e;
    }

    /**
     * copies up to `remaining` bytes from `in` into cacheFile at `start` and updates the block map.
     * once the whole file is cached, its length is written to a ".len" file next to it.
     */
    public void copyToCache(InputStream in, long start, long remaining) throws IOException {
        byte[] buf = new byte[32 * 1024];
        long pos = start;
        while (remaining > 0 && !closed && !(Boolean) cancelCheck.invoke()) {
            int want = (int) Math.min(buf.length, remaining);
            int n = in.read(buf, 0, want);
            if (n < 0) break;
            synchronized (lock) {
                // Checked under the lock so no write happens after cancel has set closed.
                if (closed) return;
                cacheFile.seek(pos);
                cacheFile.write(buf, 0, n);
                int filled = 0;
                long p = pos;
                while (filled < n && blockMap.length > 0) {
                    if (p / blockSize >= blockMap.length) break;
                    int b = (int) (p / blockSize);
                    int bPos = (int) (p % blockSize);
                    int chunk = Math.min(n - filled, blockSize - bPos);
                    int have = blockMap[b];
                    // The count grows only when the chunk starts at or before the filled edge and
                    // reaches past it. With have = 1000, a chunk at 800 of 500 bytes gives 1300,
                    // while a chunk at 2000 leaves 1000.
                    if (have >= bPos && have < bPos + chunk) blockMap[b] = bPos + chunk;
                    p += chunk;
                    filled += chunk;
                }
                pos += n;
                // Advances only for copies that started at or before bufferedEnd, so a ranged
                // fetch beyond the download does not move it.
                if (pos > bufferedEnd && start <= bufferedEnd) bufferedEnd = pos;
                lock.notifyAll();
            }
            remaining -= n;

            long tl = totalLength;
            // Once the contiguous data reaches the total length, the length is written beside the
            // file and copying stops.
            if (tl <= 0 || bufferedEnd < tl) continue;
            File parent = file.getParentFile();
            if (parent == null) break;
            File lengthFile = new File(parent, file.getName() + ".len");
            String text = String.valueOf(tl);
            Charset charset = Charsets.UTF_8;
            FileOutputStream out = new FileOutputStream(lengthFile);
            try {
                FileUtils.writeString(out, text, charset);
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    CloseableKt.closeFinally(out, e);
                }
            }
            out.close();
            return;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
