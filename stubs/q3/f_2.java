// Stand-in for Kotlin's CollectionsKt.collectionSizeOrDefault (shrunk to q3.f_2).
package q3;

import java.util.Collection;

public final class f_2 {
    private f_2() {
    }

    /** The size of a collection, else 10. */
    public static int e0(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }
}
