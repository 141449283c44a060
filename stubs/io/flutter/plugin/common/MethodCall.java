// Stand-in for Flutter's MethodCall: the concrete call the in-process messenger builds.
package io.flutter.plugin.common;

/**
 * A method call as built by the in-process messenger. It owns no coroutine state machine, so the
 * merged {@link #d} step is unsupported.
 */
public class MethodCall extends a1.c_2 {
    public MethodCall(String method, Object arguments) {
        super(method, arguments);
    }

    @Override
    public Object d(Object result, coroutine.Resumable continuation) {
        throw new UnsupportedOperationException("A method call runs no coroutine");
    }

}
