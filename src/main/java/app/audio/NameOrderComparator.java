/*
 * Orders map entries first by the wrapped PriorityComparator, and only on a tie by their "name"
 * values. Names are lowercased with the root locale and compared through MediaIo.compareNames.
 */
package app.audio;

import app.media.MediaIo;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

public final class NameOrderComparator implements Comparator {
    public final PriorityComparator delegate;

    public NameOrderComparator(PriorityComparator delegate) {
        this.delegate = delegate;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        int base = this.delegate.compare(o1, o2);
        if (base != 0) {
            return base;
        }
        Object name1 = ((Map) o1).get("name");
        String left = null;
        String str1 = name1 instanceof String ? (String) name1 : null;
        // A missing or non-String name is lowercased to nothing and becomes the empty string, so
        // such entries still compare without error.
        String n1 = str1 == null ? null : str1.toLowerCase(Locale.ROOT);
        if (n1 == null) {
            n1 = "";
        }
        Object name2 = ((Map) o2).get("name");
        String str2 = name2 instanceof String ? (String) name2 : null;
        String n2 = str2 == null ? null : str2.toLowerCase(Locale.ROOT);
        if (n2 != null) {
            left = n2;
        }
        if (left == null) {
            left = "";
        }
        return MediaIo.compareNames(n1, left);
    }
}
