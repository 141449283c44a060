// Stand-in for Kotlin's EmptyList (shrunk to q3.l_2): the shared empty list.
package q3;

import java.util.Collections;
import java.util.List;

public final class l_2 {
    private l_2() {
    }

    /** An immutable empty list. */
    public static final List f = Collections.emptyList();
}
