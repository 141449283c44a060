// Stand-in for Kotlin's CoroutineContext.Element (shrunk to t3.e_2); only unreachable library leftovers use it.
package t3;

public interface e_2 extends g {
    f_2 getKey();
}
