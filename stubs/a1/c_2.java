// Stand-in for Flutter's MethodCall (shrunk to a1.c_2, which R8 merged with a coroutine owner): a method name and its arguments.
package a1;

import java.util.Map;

import org.json.JSONObject;

/**
 * A method call: its name and its arguments. R8 merged this class with the owner of three
 * coroutine state machines, hence the abstract {@link #d}; concrete calls are built as
 * {@link io.flutter.plugin.common.MethodCall}.
 */
public abstract class c_2 {
    /** The method name (a String). */
    public final Object g_2;
    /** The arguments, possibly null. */
    public final Object h;

    public c_2(String method, Object arguments) {
        this.g_2 = method;
        this.h = arguments;
    }

    /**
     * The argument under {@code key}: null when there are no arguments, the entry of a Map or
     * JSONObject otherwise. Any other kind of arguments throws ClassCastException.
     */
    public Object y(String key) {
        Object args = this.h;
        if (args == null) {
            return null;
        }
        if (args instanceof Map) {
            return ((Map) args).get(key);
        }
        if (args instanceof JSONObject) {
            return ((JSONObject) args).opt(key);
        }
        throw new ClassCastException("Method call arguments of type " + args.getClass().getName()
                + " hold no keyed values");
    }

    /** The merged coroutine owner's state-machine step; only unreachable continuations call it. */
    public abstract Object d(Object result, coroutine.Resumable continuation);
}
