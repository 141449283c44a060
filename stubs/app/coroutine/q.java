// Stand-in for kotlinx.coroutines flow helper functions (merged as app.coroutine.q); only unreachable library leftovers use it.
package app.coroutine;

public abstract class q {
    public static Object a(Object p1, Object p2, Object p3, coroutine.Resumable continuation) {
        throw new UnsupportedOperationException();
    }

    public static Object b(Object p1, Object p2, boolean p3, coroutine.Resumable continuation) {
        throw new UnsupportedOperationException();
    }

    public static Object c(Object p1, coroutine.Resumable continuation) {
        throw new UnsupportedOperationException();
    }
}
