// Stand-in for Play services' RootTelemetryConfiguration (shrunk to u1.i_2); only unreachable library leftovers use it.
package u1;

public abstract class i_2 {
    public int f;
    public boolean g;
    public boolean h;
    public int i;
    public int j;
}
