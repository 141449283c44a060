// Stand-in for androidx.webkit's feature-availability holder (shrunk to x0.i_2); only unreachable library leftovers use it.
package x0;

public abstract class i_2 {
    public static b_2 a;
}
