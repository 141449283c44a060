// Stand-in for Kotlin's unintercepted coroutine wrapper of a suspend lambda (with a context); only unreachable library leftovers use it.
package suspend;

public final class UninterceptedContextLambda implements coroutine.Resumable {
    public UninterceptedContextLambda(coroutine.Resumable completion, t3.g context, functions.TwoArgFunction block, Object receiver) {
    }

    @Override
    public t3.g getContext() {
        throw new UnsupportedOperationException();
    }
}
