// Stand-in for Kotlin's unintercepted coroutine wrapper of a suspend lambda (empty context); only unreachable library leftovers use it.
package suspend;

public final class UninterceptedLambda implements coroutine.Resumable {
    public UninterceptedLambda(functions.TwoArgFunction block, coroutine.Resumable completion, Object receiver) {
    }

    @Override
    public t3.g getContext() {
        throw new UnsupportedOperationException();
    }
}
