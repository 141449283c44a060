// Stand-in for Kotlin's ContinuationImpl (shrunk to v3.c_2); only unreachable library leftovers use it.
package v3;

public abstract class c_2 implements coroutine.Resumable {
    public coroutine.Resumable intercepted;

    public c_2(coroutine.Resumable completion) {
    }

    protected abstract Object m(Object result);

    @Override
    public t3.g getContext() {
        throw new UnsupportedOperationException();
    }
}
