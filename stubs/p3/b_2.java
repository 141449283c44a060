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

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof b_2)) {
            return false;
        }
        b_2 pair = (b_2) other;
        return java.util.Objects.equals(f, pair.f) && java.util.Objects.equals(g, pair.g);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(f) * 31 + java.util.Objects.hashCode(g);
    }

}
