/*
 * Keeps the saved locals of a suspended call on owner; on resume m records the value and marks
 * label before re-entering owner.d.
 */
package app.coroutine;

import h4.s0_2;
import app.coroutine.e_2;
import app.coroutine.p_2;
import app.coroutine.r_2;

public final class ChainContinuation extends v3.c_2 {
    public r_2 node;
    public s0_2 scope;
    public Object first;
    public Object second;
    public final p_2 owner;
    public e_2 step;
    public int label;
    public Object result;

    public ChainContinuation(p_2 orientation, coroutine.Resumable completion) {
        super(completion);
        this.owner = orientation;
    }

    @Override
    public final Object m(Object value) {
        this.result = value;
        this.label |= Integer.MIN_VALUE;
        this.owner.d(null, this);
        // The result of owner.d is dropped, so callers of m always see COROUTINE_SUSPENDED.
        return suspend.SuspendState.COROUTINE_SUSPENDED;
    }
}
