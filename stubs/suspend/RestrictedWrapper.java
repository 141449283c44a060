// Stand-in for Kotlin's continuation wrapper that runs a suspend lambda in an empty context; only unreachable library leftovers use it.
package suspend;

public final class RestrictedWrapper extends continuations.ContinuationBase {
    public RestrictedWrapper(coroutine.Resumable completion) {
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
