// Stand-in for Play services' telemetry message payload (shrunk to t1.s_2); only unreachable library leftovers use it.
package t1;

public final class s_2 {
    public s_2(u1.g invocation, int a, long b, int c) {
    }
}
