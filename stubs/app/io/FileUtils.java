// Stand-in for the body of Kotlin's FilesKt.writeText: writes text to a stream.
package app.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class FileUtils {
    private FileUtils() {
    }

    /** Writes all bytes of {@code text} in {@code charset}. */
    public static void writeString(OutputStream out, String text, Charset charset) throws IOException {
        out.write(text.getBytes(charset));
    }
}
