// Stand-in for kotlinx.coroutines' AbstractCoroutine; only unreachable library leftovers use it.
package core;

public abstract class BaseCoroutine implements coroutine.Resumable {
    public t3.g context;
}
