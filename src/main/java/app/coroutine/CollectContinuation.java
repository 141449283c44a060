/*
 * Saves a suspended call on owner with its count and held value; m stores the resumed value, marks
 * label and re-enters owner.g with itself.
 */
package app.coroutine;

import m3.l_2;

public final class CollectContinuation extends v3.c_2 {
    public final l_2 owner;
    public int count;
    public int label;
    public Object value;
    public Object result;

    public CollectContinuation(l_2 stage, coroutine.Resumable completion) {
        super(completion);
        this.owner = stage;
    }

    @Override
    public final Object m(Object value) {
        this.result = value;
        this.label |= Integer.MIN_VALUE;
        return this.owner.g(null, this);
    }
}
