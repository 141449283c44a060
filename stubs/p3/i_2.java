// Stand-in for Kotlin's SynchronizedLazyImpl (shrunk to p3.i_2): a value computed once, under a lock.
package p3;

import app.function.Producer;

/** The caller sets {@link #f} to the initializer and {@link #g_2} to {@link g#a}. */
public final class i_2 {
    /** The initializer; cleared once the value is computed. */
    public Producer f;
    /** The value, or {@link g#a} while not yet computed. */
    public Object g_2;

    public i_2() {
    }

    /** The value, computing it on the first call. */
    public Object a() {
        synchronized (this) {
            if (g_2 == g.a) {
                g_2 = f.get();
                f = null;
            }
            return g_2;
        }
    }
}
