// Stand-in for Kotlin's Lazy; only unreachable library leftovers use it.
package lang;

public interface LazyValue {
    Object getValue();
}
