// Stand-in for a merged Kotlin lambda class (shrunk to h4.q) used as a Function2; only unreachable library leftovers use it.
package h4;

public final class q implements functions.TwoArgFunction {
    public q(int kind) {
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        throw new UnsupportedOperationException();
    }
}
