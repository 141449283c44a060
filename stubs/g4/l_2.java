// Stand-in for Kotlin's StringsKt (shrunk to g4.l_2): text helpers.
package g4;

import java.util.ArrayList;
import java.util.List;

public final class l_2 {
    private l_2() {
    }

    /** Kotlin's notion of whitespace: Java whitespace or a Unicode space character. */
    private static boolean isSpace(char ch) {
        return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
    }

    /** Splits at each of the delimiters, keeping empty parts; no delimiter gives {@code [s]}. */
    public static List A0(CharSequence s, char[] delimiters) {
        ArrayList<String> parts = new ArrayList<>();
        String text = s.toString();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            for (char delimiter : delimiters) {
                if (ch == delimiter) {
                    parts.add(text.substring(start, i));
                    start = i + 1;
                    break;
                }
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    /** startsWith, optionally ignoring case. */
    public static boolean B0(String s, String prefix, boolean ignoreCase) {
        if (!ignoreCase) {
            return s.startsWith(prefix);
        }
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** The text before the first {@code delimiter}, or the whole text if there is none. */
    public static String D0(String s, char delimiter) {
        int index = s.indexOf(delimiter);
        return index < 0 ? s : s.substring(0, index);
    }

    /** The text without leading and trailing whitespace. */
    public static CharSequence F0(CharSequence s) {
        int start = 0;
        int end = s.length();
        while (start < end && isSpace(s.charAt(start))) {
            start++;
        }
        while (end > start && isSpace(s.charAt(end - 1))) {
            end--;
        }
        return s.subSequence(start, end);
    }

    /** Whether {@code other} occurs in {@code s}, optionally ignoring case. */
    public static boolean t0(CharSequence s, CharSequence other, boolean ignoreCase) {
        return indexOf(s, other.toString(), 0, ignoreCase) >= 0;
    }

    /** Equality ignoring case; two nulls are equal. */
    public static boolean u0(String s, String other) {
        return s == null ? other == null : s.equalsIgnoreCase(other);
    }

    /**
     * indexOf with Kotlin-style defaults: mask bit 2 makes {@code start} 0, mask bit 4 makes
     * {@code ignoreCase} false. Returns -1 when absent.
     */
    public static int w0(CharSequence s, String other, int start, boolean ignoreCase, int mask) {
        if ((mask & 2) != 0) {
            start = 0;
        }
        if ((mask & 4) != 0) {
            ignoreCase = false;
        }
        return indexOf(s, other, start, ignoreCase);
    }

    private static int indexOf(CharSequence s, String other, int start, boolean ignoreCase) {
        String text = s.toString();
        if (start < 0) {
            start = 0;
        }
        if (!ignoreCase) {
            return text.indexOf(other, start);
        }
        int last = text.length() - other.length();
        for (int i = start; i <= last; i++) {
            if (text.regionMatches(true, i, other, 0, other.length())) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the text is empty or only whitespace. */
    public static boolean x0(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            if (!isSpace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** The index of the last {@code ch}, or -1. */
    public static int y0(CharSequence s, char ch) {
        for (int i = s.length() - 1; i >= 0; i--) {
            if (s.charAt(i) == ch) {
                return i;
            }
        }
        return -1;
    }

    /** endsWith, optionally ignoring case. */
    public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
        if (!ignoreCase) {
            return s.endsWith(suffix);
        }
        int from = s.length() - suffix.length();
        return from >= 0 && s.regionMatches(true, from, suffix, 0, suffix.length());
    }

    /** The decimal number the text holds, or null when it holds none or overflows. */
    public static Long toLongOrNull(String s) {
        try {
            return Long.valueOf(Long.parseLong(s));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The text after {@code "://"}, or the whole text when it has none. */
    public static String z0(String s) {
        int index = s.indexOf("://");
        return index < 0 ? s : s.substring(index + 3);
    }
}
