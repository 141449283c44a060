// Stand-in for androidx Insets (shrunk to s.b_2): four inset sizes in pixels.
package s;

public final class b_2 {
    /** Left. */
    public final int a;
    /** Top. */
    public final int b;
    /** Right. */
    public final int c;
    /** Bottom. */
    public final int d;

    public b_2(int left, int top, int right, int bottom) {
        this.a = left;
        this.b = top;
        this.c = right;
        this.d = bottom;
    }
}
