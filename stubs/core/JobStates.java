// Stand-in for kotlinx.coroutines' job-state markers and unboxing helper; only unreachable library leftovers use it.
package core;

public abstract class JobStates {
    public static Object PENDING_CHILDREN;

    public static Object unbox(Object state) {
        throw new UnsupportedOperationException();
    }
}
