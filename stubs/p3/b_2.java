// Stand-in for Kotlin's Pair (shrunk to p3.b_2): a pair of values.
package p3;

public final class b_2 {
    /** The first value. */
    public final Object f;
    /** The second value. */
    public final Object g;

    public b_2(Object first, Object second) {
        this.f = first;
        this.g = second;
    }
}
