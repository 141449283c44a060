// Stand-in for a kotlinx.coroutines type (shrunk to j4.p_2), named only as a field type of a continuation; only unreachable library leftovers use it.
package j4;

public interface p_2 {
}
