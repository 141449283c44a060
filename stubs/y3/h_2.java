// Stand-in for the iterator of Kotlin's FileTreeWalk (shrunk to y3.h_2): yields the files of a tree walk.
package y3;

import java.io.File;
import java.util.ArrayDeque;
import java.util.NoSuchElementException;

/**
 * Walks lazily. TOP_DOWN yields each folder, root included, before its contents; BOTTOM_UP yields
 * contents first. A folder is listed when the walk enters it. A root that is no folder is yielded
 * alone.
 */
public final class h_2 {
    /** A folder being walked: its listed children and the next one to visit. */
    private static final class Frame {
        final File dir;
        File[] children;
        int next;

        Frame(File dir) {
            this.dir = dir;
        }
    }

    private final boolean topDown;
    private final ArrayDeque<Frame> stack = new ArrayDeque<>();
    private File pending;
    private boolean rootPending;
    private final File root;

    public h_2(g4.c_2 walk) {
        this.root = walk.root;
        this.topDown = walk.direction == j_2.TOP_DOWN;
        this.rootPending = true;
    }

    public boolean hasNext() {
        if (pending == null) {
            pending = advance();
        }
        return pending != null;
    }

    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        File out = pending;
        pending = null;
        return out;
    }

    private File advance() {
        if (rootPending) {
            rootPending = false;
            if (!root.isDirectory()) {
                return root;
            }
            stack.push(new Frame(root));
            if (topDown) {
                return root;
            }
        }
        while (!stack.isEmpty()) {
            Frame frame = stack.peek();
            if (frame.children == null) {
                File[] listed = frame.dir.listFiles();
                frame.children = listed != null ? listed : new File[0];
            }
            if (frame.next < frame.children.length) {
                File child = frame.children[frame.next++];
                if (child.isDirectory()) {
                    stack.push(new Frame(child));
                    if (topDown) {
                        return child;
                    }
                } else {
                    return child;
                }
            } else {
                stack.pop();
                if (!topDown) {
                    return frame.dir;
                }
            }
        }
        return null;
    }
}
