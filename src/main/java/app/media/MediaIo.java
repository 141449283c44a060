package app.media;

import java.util.Collections;
import java.util.List;

// R8-merged statics: the app's USB descriptor helpers, a list and a name helper, and a
// lenient string formatter used by library leftovers.
public final class MediaIo {
    public static List listOf(Object e) {
        return Collections.singletonList(e);
    }

    // Little-endian, unsigned.
    public static int readUInt16(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
    }

    // Little-endian, unsigned.
    public static int readUInt24(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16;
    }

    /**
     * Service interval of an iso endpoint: 2^(bInterval - 1) units, with bInterval clamped to
     * 1..16; a unit is 125 us at high speed or faster (speed >= 3), else 1000 us.
     */
    public static int intervalMicros(int bInterval, int speed) {
        int exponent = Math.min(Math.max(bInterval, 1), 16) - 1;
        return (1 << exponent) * (speed >= 3 ? 125 : 1000);
    }

    // Nulls first, then compareTo.
    public static int compareNames(String a, String b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }

    // Replaces each %s with the next argument; arguments left over are appended in brackets.
    public static String format(String template, Object... args) {
        template = String.valueOf(template);
        if (args == null) {
            args = new Object[]{"(Object[])null"};
        }
        StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
        int templateStart = 0;
        int i = 0;
        while (i < args.length) {
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderStart);
            builder.append(args[i++]);
            templateStart = placeholderStart + 2;
        }
        builder.append(template, templateStart, template.length());
        if (i < args.length) {
            builder.append(" [");
            builder.append(args[i++]);
            while (i < args.length) {
                builder.append(", ");
                builder.append(args[i++]);
            }
            builder.append(']');
        }
        return builder.toString();
    }
}
