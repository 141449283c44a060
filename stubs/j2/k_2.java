// Stand-in for Play services' Task (shrunk to j2.k_2); only unreachable library leftovers use it.
package j2;

public abstract class k_2 {
    public boolean d;
    public Object a;
    public Exception f;

    public abstract boolean b();
}
