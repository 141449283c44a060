// Stand-in for kotlinx.coroutines' CompletedExceptionally; only unreachable library leftovers use it.
package core;

public final class CompletedWithError {
    public final Throwable cause;

    public CompletedWithError(Throwable cause, boolean handled) {
        this.cause = cause;
    }
}
