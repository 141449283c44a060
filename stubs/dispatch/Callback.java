// Stand-in for an unidentified library callback; only unreachable library leftovers use it.
package dispatch;

public interface Callback {
    void deliver(int generation, Object value);
}
