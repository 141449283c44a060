// Stand-in for Kotlin's Ref.IntRef (shrunk to b4.n_2): a mutable int box.
package b4;

public final class n_2 {
    public int f;

    public n_2() {
    }
}
