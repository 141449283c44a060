// Stand-in for androidx WindowInsetsCompat (shrunk to y.g0_2): window insets by type.
package y;

import android.graphics.Insets;
import android.os.Build;
import android.view.WindowInsets;

/** Window insets; {@link #a} answers per inset type. */
public final class g0_2 {
    public final Impl a;

    public g0_2(WindowInsets insets) {
        this.a = new Impl(insets);
    }

    /** Answers the insets of a type mask. */
    public static final class Impl {
        /** The inset types callers ask for, as androidx numbers them. */
        private static final int NAVIGATION_BARS = 2;
        private static final int IME = 8;
        private static final int TAPPABLE_ELEMENT = 64;

        private final WindowInsets insets;

        Impl(WindowInsets insets) {
            this.insets = insets;
        }

        /**
         * The insets of the types in {@code typeMask}: 2 navigation bars, 8 ime, 64 tappable
         * element (other bits are not handled). With several types each side takes the largest.
         * Never null.
         */
        public s.b_2 h(int typeMask) {
            if (Build.VERSION.SDK_INT >= 30) {
                int types = 0;
                if ((typeMask & NAVIGATION_BARS) != 0) {
                    types |= WindowInsets.Type.navigationBars();
                }
                if ((typeMask & IME) != 0) {
                    types |= WindowInsets.Type.ime();
                }
                if ((typeMask & TAPPABLE_ELEMENT) != 0) {
                    types |= WindowInsets.Type.tappableElement();
                }
                Insets i = insets.getInsets(types);
                return new s.b_2(i.left, i.top, i.right, i.bottom);
            }
            // Before API 30: from the system-window and stable insets. The part of the
            // system-window bottom beyond the stable bottom is the keyboard.
            int sysLeft = insets.getSystemWindowInsetLeft();
            int sysTop = insets.getSystemWindowInsetTop();
            int sysRight = insets.getSystemWindowInsetRight();
            int sysBottom = insets.getSystemWindowInsetBottom();
            int stableBottom = insets.getStableInsetBottom();
            int barBottom = Math.min(sysBottom, stableBottom);
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            if ((typeMask & NAVIGATION_BARS) != 0) {
                left = Math.max(left, sysLeft);
                right = Math.max(right, sysRight);
                bottom = Math.max(bottom, barBottom);
            }
            if ((typeMask & IME) != 0) {
                bottom = Math.max(bottom, Math.max(0, sysBottom - stableBottom));
            }
            if ((typeMask & TAPPABLE_ELEMENT) != 0) {
                if (Build.VERSION.SDK_INT >= 29) {
                    Insets t = insets.getTappableElementInsets();
                    left = Math.max(left, t.left);
                    top = Math.max(top, t.top);
                    right = Math.max(right, t.right);
                    bottom = Math.max(bottom, t.bottom);
                } else {
                    left = Math.max(left, sysLeft);
                    top = Math.max(top, sysTop);
                    right = Math.max(right, sysRight);
                    bottom = Math.max(bottom, barBottom);
                }
            }
            return new s.b_2(left, top, right, bottom);
        }
    }
}
