// Stand-in for the key of Kotlin's ContinuationInterceptor; only unreachable library leftovers use it.
package coroutine;

public abstract class InterceptorKey {
    public static Object KEY;
}
