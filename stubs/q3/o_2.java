// Stand-in for Kotlin's MapsKt (shrunk to q3.o_2): mapOf and map capacity.
package q3;

import java.util.LinkedHashMap;
import java.util.Map;

public final class o_2 {
    private o_2() {
    }

    /** An insertion-ordered map of the pairs; a later pair replaces an earlier one with the same key. */
    public static Map d0(p3.b_2... pairs) {
        LinkedHashMap map = new LinkedHashMap(c0(pairs.length));
        for (p3.b_2 pair : pairs) {
            map.put(pair.f, pair.g);
        }
        return map;
    }

    /** A hash capacity that holds {@code n} entries without growing. */
    public static int c0(int n) {
        return n < 3 ? n + 1 : (int) (n / 0.75f + 1);
    }
}
