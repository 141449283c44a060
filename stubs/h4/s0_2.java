// Stand-in for a kotlinx.coroutines type (shrunk to h4.s0_2), named only as a field type of a continuation; only unreachable library leftovers use it.
package h4;

public interface s0_2 {
}
