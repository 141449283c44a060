// Stand-in for Play services' ConnectionResult (shrunk to r1.a_2); only unreachable library leftovers use it.
package r1;

public abstract class a_2 {
    public int g;
}
