// Stand-in for Kotlin's FilesKt (shrunk to y3.k_2): file name parts and reading.
package y3;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class k_2 {
    private k_2() {
    }

    /** The extension: the name after its last dot, "" if none. */
    public static String d(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The name without its extension. */
    public static String e(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** All bytes of the file. */
    public static byte[] f(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
