/*
 * One operation taking a step and a completion, returning an untyped result.
 */
package app.coroutine;

import app.coroutine.e_2;

public interface SuspendAction {
    Object perform(e_2 step, coroutine.Resumable completion);
}
