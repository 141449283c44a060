// Stand-in for Kotlin's Function0: a function of no argument.
package app.function;

public interface Producer {
    Object get();
}
