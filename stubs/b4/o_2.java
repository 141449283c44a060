// Stand-in for a Kotlin type (shrunk to b4.o_2), named only as a field type of a continuation; only unreachable library leftovers use it.
package b4;

public interface o_2 {
}
