// Stand-in for androidx RecyclerView's styleable attribute array; only unreachable library leftovers use it.
package res;

public abstract class Styleables {
    public static int[] RECYCLER_VIEW;
}
