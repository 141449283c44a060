// Stand-in for Play services' Preconditions; only unreachable library leftovers use it.
package common;

public abstract class Checks {
    public static Object checkNotNull(Object reference, Object message) {
        throw new UnsupportedOperationException();
    }
}
