/*
 * Saves the state of a suspended call on owner together with one held value; m stores the resumed
 * value, sets label's sign bit and re-enters owner.g.
 */
package app.coroutine;

import app.coroutine.k_2;

public final class StateTransitionContinuation extends v3.c_2 {
    public final k_2 owner;
    public Object value;
    public Object result;
    public int label;

    public StateTransitionContinuation(k_2 state, coroutine.Resumable completion) {
        super(completion);
        this.owner = state;
    }

    @Override
    public final Object m(Object value) {
        this.result = value;
        this.label |= Integer.MIN_VALUE;
        return this.owner.g(null, this);
    }
}
