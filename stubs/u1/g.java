// Stand-in for Play services' MethodInvocation (shrunk to u1.g); only unreachable library leftovers use it.
package u1;

public final class g {
    public g(int a, int b, int c, long d, long e, String f, String g, int h, int i) {
    }
}
