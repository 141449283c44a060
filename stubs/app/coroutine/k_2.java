// Stand-in for a library class (shrunk to app.coroutine.k_2) that owns a coroutine state machine; only unreachable library leftovers use it.
package app.coroutine;

public abstract class k_2 {
    public abstract Object g(Object value, coroutine.Resumable continuation);
}
