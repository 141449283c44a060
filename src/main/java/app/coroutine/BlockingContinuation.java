/*
 * Saves the state of a suspended call on delegate and re-enters delegate.d with itself when
 * resumed.
 */
package app.coroutine;

import h3.a_2;
import l4.i_2;

public final class BlockingContinuation extends v3.c_2 {
    public i_2 state;
    public final a_2 delegate;
    public int label;
    public Object result;

    public BlockingContinuation(a_2 flow, coroutine.Resumable completion) {
        super(completion);
        this.delegate = flow;
    }

    @Override
    public final Object m(Object value) {
        this.result = value;
        // Setting the sign bit keeps the low bits, so label 2 becomes -2147483646, and repeating
        // the OR changes nothing.
        this.label |= Integer.MIN_VALUE;
        return this.delegate.d(null, this);
    }
}
