// Stand-in for Flutter's MethodCall, which the shrinker merged with the owner of three coroutine state machines: a method name and its arguments.
package io.flutter.plugin.common;

import java.util.Map;

import org.json.JSONObject;

/**
 * A method call: its name and its arguments. The merged coroutine owner's {@link #d} step is
 * unsupported, since a method call runs no coroutine.
 */
public class MethodCall {
    /** The method name. */
    public final String method;
    /** The arguments, possibly null. */
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The argument under {@code key}: null when there are no arguments, the entry of a Map or
     * JSONObject otherwise. Any other kind of arguments throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        Object args = this.arguments;
        if (args == null) {
            return null;
        }
        if (args instanceof Map) {
            return (T) ((Map) args).get(key);
        }
        if (args instanceof JSONObject) {
            return (T) ((JSONObject) args).opt(key);
        }
        throw new ClassCastException("Method call arguments of type " + args.getClass().getName()
                + " hold no keyed values");
    }

    /** The merged coroutine owner's state-machine step; only unreachable continuations call it. */
    public Object d(Object result, coroutine.Resumable continuation) {
        throw new UnsupportedOperationException("A method call runs no coroutine");
    }
}
