/*
 * Saves the state of a suspended call on the MethodCall held in owner; m stores the resumed value,
 * sets label's sign bit and returns owner.d called with itself.
 */
package app.coroutine;

import m3.l_2;
import io.flutter.plugin.common.MethodCall;

public final class FetchContinuation extends v3.c_2 {
    public final MethodCall owner;
    public l_2 stage;
    public int label;
    public Object result;

    public FetchContinuation(MethodCall event, coroutine.Resumable completion) {
        super(completion);
        this.owner = event;
    }

    @Override
    public final Object m(Object value) {
        this.result = value;
        this.label |= Integer.MIN_VALUE;
        return this.owner.d(null, this);
    }
}
