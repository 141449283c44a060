// Stand-in for a library type (shrunk to a1.a_2), named only as a field type of a continuation; only unreachable library leftovers use it.
package a1;

public interface a_2 {
}
