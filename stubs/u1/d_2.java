// Stand-in for Play services' ConnectionTelemetryConfiguration (shrunk to u1.d_2); only unreachable library leftovers use it.
package u1;

public abstract class d_2 {
    public boolean g;
    public boolean h;
    public int[] i;
    public int j;
    public int[] k;
}
