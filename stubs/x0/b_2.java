// Stand-in for an androidx.webkit feature entry (shrunk to x0.b_2); only unreachable library leftovers use it.
package x0;

public abstract class b_2 extends c_2 {
}
