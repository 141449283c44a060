/*
 * Saves the state of a suspended call to the static q.b; m stores the resumed value in value
 * rather than result, marks label and re-enters q.b with null arguments and false.
 */
package app.coroutine;

import j4.b_2;
import j4.g;
import app.coroutine.e_2;
import app.coroutine.q;

public final class FlowCollectionContinuation extends v3.c_2 {
    public e_2 step;
    public b_2 buffer;
    public g channel;
    public Object value;
    public boolean closed;
    public int label;

    @Override
    public final Object m(Object value) {
        this.value = value;
        this.label |= Integer.MIN_VALUE;
        return q.b(null, null, false, this);
    }

    public FlowCollectionContinuation(coroutine.Resumable completion) {
        super(completion);
    }
}
