// Stand-in for Kotlin's COROUTINE_SUSPENDED marker holder; only unreachable library leftovers use it.
package suspend;

public abstract class SuspendState {
    public static Object COROUTINE_SUSPENDED;
}
