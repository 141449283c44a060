// Stand-in for Kotlin's Unit (shrunk to p3.h_2): the single "no value" result.
package p3;

public final class h_2 {
    public static final h_2 a = new h_2();

    private h_2() {
    }
}
