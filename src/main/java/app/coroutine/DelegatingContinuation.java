/*
 * Saves the state of a suspended call on delegate; m stores the resumed value, sets label's sign
 * bit and re-enters delegate.a, returning what it returns.
 */
package app.coroutine;

import j4.p_2;
import app.coroutine.c_2;

public final class DelegatingContinuation extends v3.c_2 {
    public final c_2 delegate;
    public p_2 state;
    public int label;
    public Object result;

    public DelegatingContinuation(c_2 action, v3.c_2 completion) {
        super(completion);
        this.delegate = action;
    }

    @Override
    public final Object m(Object value) {
        this.result = value;
        this.label |= Integer.MIN_VALUE;
        return this.delegate.a(null, this);
    }
}
