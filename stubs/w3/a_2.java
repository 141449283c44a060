// Stand-in for Kotlin's holder of the reflected addSuppressed method (shrunk to w3.a_2); only unreachable library leftovers use it.
package w3;

import java.lang.reflect.Method;

public abstract class a_2 {
    public static Method a;
}
