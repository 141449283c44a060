// Stand-in for Play services' RootTelemetryConfigManager (shrunk to u1.h_2); only unreachable library leftovers use it.
package u1;

public abstract class h_2 {
    public Object a;

    public static h_2 b() {
        throw new UnsupportedOperationException();
    }
}
