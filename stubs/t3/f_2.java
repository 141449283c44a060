// Stand-in for Kotlin's CoroutineContext.Key (shrunk to t3.f_2); only unreachable library leftovers use it.
package t3;

public interface f_2 {
}
