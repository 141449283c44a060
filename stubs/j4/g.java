// Stand-in for a kotlinx.coroutines type (shrunk to j4.g), named only as a field type of a continuation; only unreachable library leftovers use it.
package j4;

public interface g {
}
