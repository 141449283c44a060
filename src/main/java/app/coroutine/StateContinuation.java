/*
 * Saves the state of a suspended call on owner, keeping step, state and an index across
 * suspension; m stores the resumed value, sets label's sign bit and re-enters owner.d.
 */
package app.coroutine;

import app.coroutine.e_2;
import l4.i_2;
import io.flutter.plugin.common.MethodCall;

public final class StateContinuation extends v3.c_2 {
    public final MethodCall owner;
    public e_2 step;
    public i_2 state;
    public int index;
    public int label;
    public Object result;

    public StateContinuation(MethodCall event, coroutine.Resumable completion) {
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
