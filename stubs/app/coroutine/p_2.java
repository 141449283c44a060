// Stand-in for a library class (shrunk to app.coroutine.p_2) that owns a coroutine state machine; only unreachable library leftovers use it.
package app.coroutine;

public abstract class p_2 {
    public abstract Object d(Object value, coroutine.Resumable continuation);
}
