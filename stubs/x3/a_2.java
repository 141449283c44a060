// Stand-in for Kotlin's holder of the detected Java version (shrunk to x3.a_2); only unreachable library leftovers use it.
package x3;

public abstract class a_2 {
    public static Integer a;
}
