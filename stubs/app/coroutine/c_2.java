// Stand-in for a library class (shrunk to app.coroutine.c_2) that owns a coroutine state machine; only unreachable library leftovers use it.
package app.coroutine;

public abstract class c_2 {
    public abstract Object a(Object value, coroutine.Resumable continuation);
}
