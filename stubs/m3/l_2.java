// Stand-in for a library class (shrunk to m3.l_2) that owns a coroutine state machine; only unreachable library leftovers use it.
package m3;

public abstract class l_2 {
    public abstract Object g(Object value, coroutine.Resumable continuation);
}
