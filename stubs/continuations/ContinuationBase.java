// Stand-in for Kotlin's BaseContinuationImpl; only unreachable library leftovers use it.
package continuations;

public abstract class ContinuationBase implements coroutine.Resumable {
    public abstract coroutine.Resumable create(Object value, coroutine.Resumable completion);
}
