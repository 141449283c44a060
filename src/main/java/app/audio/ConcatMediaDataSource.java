/*
 * Presents a byte array followed by a range read from another source as one MediaDataSource of
 * fixed size. Each read copies whatever falls inside the array first, then hands the rest, shifted
 * into the reader's own positions, to the four-argument reader function. The closer function runs
 * when the source is closed.
 */
package app.audio;

import android.media.MediaDataSource;

import app.function.QuadFunction;

import java.io.IOException;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;

// serves an in-memory prefix followed by the bytes the reader returns, as one seekable source
public final class ConcatMediaDataSource extends MediaDataSource {
    public final long offset;
    public final byte[] data;
    public final long dataStart;
    public final QuadFunction reader;
    public final Function0 closer;
    public final long size;

    public ConcatMediaDataSource(long offset, byte[] data, long dataStart, long dataEnd, QuadFunction reader, Function0 closer) {
        this.offset = offset;
        this.data = data;
        this.dataStart = dataStart;
        this.reader = reader;
        this.closer = closer;
        long length = data.length;
        // The tail spans dataEnd minus dataStart and is clamped to zero, so an inverted range
        // leaves only the prefix; e.g. a 1000-byte array with dataStart 5000 and dataEnd 9000
        // gives size 5000.
        long tailLength = dataEnd - dataStart;
        if (tailLength < 0) {
            tailLength = 0;
        }
        this.size = length + tailLength;
    }

    @Override
    public void close() {
        this.closer.invoke();
    }

    @Override
    public long getSize() {
        return this.size;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int length) throws IOException {
        if (length <= 0) return 0;
        if (position >= this.size) return -1;
        int toRead = (int) Math.min(length, this.size - position);
        int read = 0;
        long pos = position;
        int off = offset;
        int remaining = toRead;

        // first copy from memory data buffer
        if (pos < this.data.length) {
            int available = (int) (this.data.length - pos);
            int fromData = Math.min(remaining, available);
            ArraysKt.copyInto(this.data, buffer, off, (int) pos, (int) pos + fromData);
            read += fromData;
            off += fromData;
            remaining -= fromData;
            pos += fromData;
        }

        // then read the rest through the reader
        if (remaining > 0) {
            // A position past the array maps into reader coordinates; with the example above, a
            // read at position 800 of 500 bytes copies 200 from the array and asks the reader for
            // 300 at 5000.
            long diskOffset = this.dataStart + (pos - this.data.length);
            int n = ((Integer) this.reader.apply(diskOffset, buffer, off, remaining)).intValue();
            // If the reader signals end of data, the prefix bytes already copied are still
            // returned; -1 only when nothing was copied.
            if (n < 0) {
                return read > 0 ? read : -1;
            }
            read += n;
        }

        // A read that yields zero bytes overall is reported as end of data.
        return read == 0 ? -1 : read;
    }
}
