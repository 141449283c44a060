// Stand-in for kotlinx.coroutines' ScopeCoroutine; only unreachable library leftovers use it.
package scheduling;

public abstract class ScopedCoroutine extends core.BaseCoroutine {
    public abstract Object tryComplete(Object state);

    public abstract void onUndispatchedCompletion();
}
