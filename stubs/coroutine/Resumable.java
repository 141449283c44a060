// Stand-in for Kotlin's Continuation; only unreachable library leftovers use it.
package coroutine;

public interface Resumable {
    t3.g getContext();
}
