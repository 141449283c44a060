// Stand-in for Kotlin's IntRange (shrunk to d4.b_2); only unreachable library leftovers use it.
package d4;

public final class b_2 {
    public static b_2 i;

    public b_2(int first, int last, int step) {
    }
}
