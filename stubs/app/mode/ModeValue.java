// Stand-in for an unidentified library value built from a mode number; only unreachable library leftovers use it.
package app.mode;

public final class ModeValue {
    public ModeValue(int mode) {
    }
}
