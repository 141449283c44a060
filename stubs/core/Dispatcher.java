// Stand-in for kotlinx.coroutines' CoroutineDispatcher; only unreachable library leftovers use it.
package core;

public abstract class Dispatcher {
}
