// Stand-in for Kotlin's ArraysKt (shrunk to q3.c_2): array helpers.
package q3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public final class c_2 {
    private c_2() {
    }

    /** copyOfRange: the bytes from {@code from} (inclusive) to {@code to} (exclusive). */
    public static byte[] y0(byte[] src, int from, int to) {
        if (to > src.length) {
            throw new IndexOutOfBoundsException("toIndex (" + to + ") is greater than size (" + src.length + ").");
        }
        return Arrays.copyOfRange(src, from, to);
    }

    /** copyInto: copies {@code src[start, end)} to {@code dst} at {@code destOff}; returns {@code dst}. */
    public static byte[] t0(byte[] src, byte[] dst, int destOff, int start, int end) {
        System.arraycopy(src, start, dst, destOff, end - start);
        return dst;
    }

    /**
     * copyInto with defaults. Mask bit 2 makes the destination offset 0, bit 4 makes the start 0,
     * bit 8 makes the end {@code src.length}; the parameter whose bit is clear takes {@code v}.
     */
    public static byte[] w0(byte[] src, byte[] dst, int v, int mask) {
        int destOff = (mask & 2) != 0 ? 0 : v;
        int start = (mask & 4) != 0 ? 0 : v;
        int end = (mask & 8) != 0 ? src.length : v;
        return t0(src, dst, destOff, start, end);
    }

    /** The ints as log text, e.g. {@code [1, 2]}. */
    public static Object B0(int[] values) {
        return Arrays.toString(values);
    }

    /** The ints, boxed, in order. */
    public static Collection C0(int[] values) {
        ArrayList<Integer> list = new ArrayList<>(values.length);
        for (int value : values) {
            list.add(Integer.valueOf(value));
        }
        return list;
    }
}
