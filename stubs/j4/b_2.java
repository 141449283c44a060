// Stand-in for a kotlinx.coroutines type (shrunk to j4.b_2), named only as a field type of a continuation; only unreachable library leftovers use it.
package j4;

public interface b_2 {
}
