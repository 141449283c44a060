// Stand-in for an unidentified library holder of a callback; only unreachable library leftovers use it.
package dispatch;

public abstract class Holder {
    public Object callback;
}
