// Stand-in for Play services' per-API client entry of GoogleApiManager (shrunk to t1.m_2); only unreachable library leftovers use it.
package t1;

public abstract class m_2 {
    public s1.c_2 c;
    public int m;
}
