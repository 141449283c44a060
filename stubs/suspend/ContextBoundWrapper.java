// Stand-in for Kotlin's continuation wrapper that runs a suspend lambda in a given context; only unreachable library leftovers use it.
package suspend;

public final class ContextBoundWrapper extends continuations.ContinuationBase {
    public ContextBoundWrapper(coroutine.Resumable completion, t3.g context) {
    }

    @Override
    public coroutine.Resumable create(Object value, coroutine.Resumable completion) {
        throw new UnsupportedOperationException();
    }

    @Override
    public t3.g getContext() {
        throw new UnsupportedOperationException();
    }
}
