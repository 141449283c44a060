// Stand-in for Kotlin's Function2; only unreachable library leftovers use it.
package functions;

public interface TwoArgFunction {
    Object invoke(Object p1, Object p2);
}
