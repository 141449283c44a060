// Stand-in for Kotlin's CoroutineContext (shrunk to t3.g); only unreachable library leftovers use it.
package t3;

public interface g {
    Object p(Object initial, functions.TwoArgFunction operation);

    Object get(Object key);
}
