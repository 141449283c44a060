// Stand-in for androidx WindowInsetsCompat: window insets by type.
package androidx.core.view;

import androidx.core.graphics.Insets;
import android.os.Build;
import android.view.WindowInsets;

/** Window insets, answered per inset type. */
public final class WindowInsetsCompat {
    /** The inset types callers ask for, as androidx numbers them. */
    private static final int NAVIGATION_BARS = 2;
    private static final int IME = 8;
    private static final int TAPPABLE_ELEMENT = 64;

    private final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    /**
     * The insets of the types in {@code typeMask}: 2 navigation bars, 8 ime, 64 tappable
     * element (other bits are not handled). With several types each side takes the largest.
     * Never null.
     */
    public Insets getInsets(int typeMask) {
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
            android.graphics.Insets i = insets.getInsets(types);
            return Insets.of(i.left, i.top, i.right, i.bottom);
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
                android.graphics.Insets t = insets.getTappableElementInsets();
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
        return Insets.of(left, top, right, bottom);
    }
}
