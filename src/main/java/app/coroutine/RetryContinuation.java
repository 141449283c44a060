/*
 * Saves the state of a suspended call to the static q.c; m stores the resumed value in value,
 * marks label and calls q.c with itself.
 */
package app.coroutine;

import a1.a_2;
import b4.o_2;
import app.coroutine.q;

public final class RetryContinuation extends v3.c_2 {
    public o_2 target;
    public a_2 source;
    public int label;
    public Object value;

    public RetryContinuation(coroutine.Resumable completion) {
        super(completion);
    }

    @Override
    public final Object m(Object value) {
        this.value = value;
        this.label |= Integer.MIN_VALUE;
        return q.c(null, this);
    }
}
