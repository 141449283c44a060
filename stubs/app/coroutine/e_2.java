// Stand-in for kotlinx.coroutines' FlowCollector (merged as app.coroutine.e_2); only unreachable library leftovers use it.
package app.coroutine;

public interface e_2 {
    Object g(Object value, coroutine.Resumable continuation);
}
