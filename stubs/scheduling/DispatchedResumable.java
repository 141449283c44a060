// Stand-in for kotlinx.coroutines' DispatchedContinuation; only unreachable library leftovers use it.
package scheduling;

public final class DispatchedResumable implements coroutine.Resumable {
    public DispatchedResumable(core.Dispatcher dispatcher, v3.c_2 continuation) {
    }

    @Override
    public t3.g getContext() {
        throw new UnsupportedOperationException();
    }
}
