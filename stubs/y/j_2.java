// Stand-in for androidx ViewCompat (shrunk to y.j_2): only a static read left over from its class initialisation.
package y;

public final class j_2 {
    private j_2() {
    }

    /** Class-initialisation residue; read and ignored. */
    public static int a;
}
