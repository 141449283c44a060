// Stand-in for a kotlinx.coroutines type (merged as app.coroutine.r_2), named only as a field type of a continuation; only unreachable library leftovers use it.
package app.coroutine;

public interface r_2 {
}
