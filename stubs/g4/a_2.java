// Stand-in for Kotlin's Charsets (shrunk to g4.a_2): standard charsets.
package g4;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class a_2 {
    private a_2() {
    }

    /** UTF-8. */
    public static Charset a = StandardCharsets.UTF_8;
    /** US-ASCII. */
    public static Charset b = StandardCharsets.US_ASCII;
    /** ISO-8859-1. */
    public static Charset c = StandardCharsets.ISO_8859_1;
}
