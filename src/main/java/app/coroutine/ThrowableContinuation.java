/*
 * Saves a suspended call to the static q.a along with an error; m stores the resumed value, marks
 * label and re-enters q.a.
 */
package app.coroutine;

import app.coroutine.q;

public final class ThrowableContinuation extends v3.c_2 {
    public Throwable error;
    public int label;
    public Object result;

    @Override
    public final Object m(Object value) {
        this.result = value;
        this.label |= Integer.MIN_VALUE;
        return q.a(null, null, null, this);
    }

    public ThrowableContinuation(coroutine.Resumable completion) {
        super(completion);
    }
}
