// Stand-in for Kotlin's Intrinsics (shrunk to b4.h_2): null-safe equality.
package b4;

public final class h_2 {
    private h_2() {
    }

    /** True when both are null or {@code first.equals(second)}. */
    public static boolean a(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
