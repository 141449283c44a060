// Stand-in for Kotlin's FunctionReferenceImpl (shrunk to b4.g): a bound function reference.
package b4;

/** A reference to a function bound to a receiver; subclasses call it on {@link #g_2}. */
public abstract class g {
    /** The bound receiver. */
    protected final Object g_2;

    public g(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        this.g_2 = receiver;
    }
}
