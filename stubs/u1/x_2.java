// Stand-in for Play services' connection info (shrunk to u1.x_2); only unreachable library leftovers use it.
package u1;

public abstract class x_2 {
    public d_2 i;
}
