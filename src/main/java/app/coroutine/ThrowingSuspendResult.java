/*
 * Implements e_2 so that g ignores both arguments and rethrows the stored error, whether or not it
 * is checked.
 */
package app.coroutine;

import app.coroutine.e_2;

public final class ThrowingSuspendResult implements e_2 {
    public final Throwable error;

    public ThrowingSuspendResult(Throwable cause) {
        this.error = cause;
    }

    @Override
    public final Object g(Object value, coroutine.Resumable continuation) {
        // If error is null, the throw raises NullPointerException instead.
        throw ThrowingSuspendResult.<RuntimeException>sneakyThrow(this.error);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
