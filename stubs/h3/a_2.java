// Stand-in for a library class (shrunk to h3.a_2) that owns a coroutine state machine; only unreachable library leftovers use it.
package h3;

public abstract class a_2 {
    public abstract Object d(Object value, coroutine.Resumable continuation);
}
