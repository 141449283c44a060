package window;

import android.view.WindowManager;

// R8 API-35 outlines. The boolean values were folded away; they follow the caller's aim of the
// highest refresh rate.
public final class WindowAttributesCompat {
    public static void applyFrameRateBoost(WindowManager.LayoutParams params) {
        params.setFrameRateBoostOnTouchEnabled(true);
    }

    public static void applyFrameRatePolicy(WindowManager.LayoutParams params) {
        params.setFrameRatePowerSavingsBalanced(false);
    }
}
