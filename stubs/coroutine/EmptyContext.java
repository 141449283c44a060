// Stand-in for Kotlin's EmptyCoroutineContext; only unreachable library leftovers use it.
package coroutine;

public abstract class EmptyContext implements t3.g {
    public static EmptyContext INSTANCE;
}
