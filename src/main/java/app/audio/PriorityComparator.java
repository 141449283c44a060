package app.audio;

import java.util.Comparator;
import java.util.Map;

/**
 * Primary order of listing entries: folders (entries whose "isDirectory" is true) before files.
 * NameOrderComparator breaks ties by name.
 */
public final class PriorityComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        boolean dir1 = Boolean.TRUE.equals(((Map) o1).get("isDirectory"));
        boolean dir2 = Boolean.TRUE.equals(((Map) o2).get("isDirectory"));
        return Boolean.compare(dir2, dir1);
    }
}
