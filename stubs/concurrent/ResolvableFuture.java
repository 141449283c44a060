// Stand-in for a part of androidx.concurrent's resolvable future (ResolvableFuture); only unreachable library leftovers use it.
package concurrent;

public interface ResolvableFuture {
}
