// Stand-in for Kotlin's CloseableKt (shrunk to y3.b_2): closing after a failure.
package y3;

import java.io.Closeable;
import java.io.IOException;

public final class b_2 {
    private b_2() {
    }

    /**
     * Closes {@code c} (nothing when null). When {@code cause} is set, a close failure is added to
     * it as suppressed; otherwise the close failure is thrown.
     */
    public static void a(Closeable c, Throwable cause) throws IOException {
        if (c == null) {
            return;
        }
        if (cause == null) {
            c.close();
            return;
        }
        try {
            c.close();
        } catch (Throwable closeFailure) {
            if (closeFailure != cause) {
                cause.addSuppressed(closeFailure);
            }
        }
    }
}
