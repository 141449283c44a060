// Stand-in for androidx ViewCompat.Api23Impl (shrunk to y.h_2): a view's root window insets.
package y;

import android.view.View;
import android.view.WindowInsets;

public final class h_2 {
    private h_2() {
    }

    /** The root window insets of {@code view}'s window, wrapped; null when there are none. */
    public static g0_2 a(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        return insets == null ? null : new g0_2(insets);
    }
}
