// Stand-in for kotlinx.coroutines' exception that wraps a failure thrown while dispatching; only unreachable library leftovers use it.
package core;

public abstract class DispatchFailure extends Exception {
    public Throwable exception;
}
