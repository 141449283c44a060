// Stand-in for Kotlin's CollectionsKt (shrunk to q3.d_2): joinToString, toList, toIntArray.
package q3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class d_2 {
    private d_2() {
    }

    /**
     * joinToString with defaults. Mask bit 1 makes the separator {@code ", "}, bits 2 and 4 make
     * the prefix and postfix empty, bit 32 drops the transform.
     */
    public static String h0(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix,
            a4.l_2 transform, int mask) {
        if ((mask & 1) != 0) {
            separator = ", ";
        }
        if ((mask & 2) != 0) {
            prefix = "";
        }
        if ((mask & 4) != 0) {
            postfix = "";
        }
        if ((mask & 32) != 0) {
            transform = null;
        }
        StringBuilder out = new StringBuilder();
        out.append(prefix);
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                out.append(separator);
            }
            first = false;
            Object shown = transform != null ? transform.f(item) : item;
            if (shown instanceof CharSequence) {
                out.append((CharSequence) shown);
            } else {
                out.append(String.valueOf(shown));
            }
        }
        out.append(postfix);
        return out.toString();
    }

    /** A new list of the items, in order. */
    public static List k0(Iterable items) {
        ArrayList list = new ArrayList();
        for (Object item : items) {
            list.add(item);
        }
        return list;
    }

    /** The collection's Integers as an int array, in order. */
    public static int[] j0(Collection values) {
        int[] out = new int[values.size()];
        int i = 0;
        for (Object value : values) {
            out[i++] = ((Number) value).intValue();
        }
        return out;
    }
}
