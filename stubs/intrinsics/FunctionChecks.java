// Stand-in for Kotlin's TypeIntrinsics arity check; only unreachable library leftovers use it.
package intrinsics;

public abstract class FunctionChecks {
    public static Object checkArity(int arity, Object function) {
        throw new UnsupportedOperationException();
    }
}
