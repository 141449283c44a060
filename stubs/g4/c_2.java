// Stand-in for Kotlin's FileTreeWalk (shrunk to g4.c_2): a walk over a file tree.
package g4;

import java.io.File;

/** The walk of {@code root} in the given direction; iterate it with {@code y3.h_2}. */
public final class c_2 {
    public final File root;
    public final y3.j_2 direction;

    public c_2(File root, y3.j_2 direction) {
        this.root = root;
        this.direction = direction;
    }
}
