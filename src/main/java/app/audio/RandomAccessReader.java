/*
 * Adapts a RandomAccessFile to the reader that takes position, buffer, offset and length and
 * returns the byte count or -1.
 */
package app.audio;

import app.function.QuadFunction;

import java.io.IOException;
import java.io.RandomAccessFile;

// reads from a shared RandomAccessFile; seek and read happen under the file's lock
public final class RandomAccessReader implements QuadFunction {
    public final RandomAccessFile file;

    public RandomAccessReader(RandomAccessFile file) {
        this.file = file;
    }

    @Override
    public Integer apply(Long position, Object buffer, Integer offset, Integer length) throws IOException {
        byte[] bytes = (byte[]) buffer;
        int read;
        // Seek and read stay in one block so another thread's seek cannot move the pointer between
        // them.
        synchronized (this.file) {
            this.file.seek(position.longValue());
            read = this.file.read(bytes, offset, length);
        }
        return read;
    }
}
