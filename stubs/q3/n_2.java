// Stand-in for Kotlin's EmptySet (shrunk to q3.n_2): the shared empty set.
package q3;

import java.util.Collections;
import java.util.Set;

public final class n_2 {
    private n_2() {
    }

    /** An immutable empty set. */
    public static final Set f = Collections.emptySet();
}
