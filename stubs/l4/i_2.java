// Stand-in for a kotlinx.coroutines type (shrunk to l4.i_2), named only as a field type of a continuation; only unreachable library leftovers use it.
package l4;

public interface i_2 {
}
