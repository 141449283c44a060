// Stand-in for Kotlin's Function1 (shrunk to a4.l_2): a function of one argument.
package a4;

public interface l_2 {
    Object f(Object p);
}
