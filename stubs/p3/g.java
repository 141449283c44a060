// Stand-in for Kotlin's UNINITIALIZED_VALUE (shrunk to p3.g): the marker of a lazy value not yet computed.
package p3;

public final class g {
    private g() {
    }

    /** A unique sentinel. */
    public static final Object a = new Object();
}
