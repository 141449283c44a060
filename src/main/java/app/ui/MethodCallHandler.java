/*
 * Answers Flutter method-channel calls for MainActivity, choosing its behaviour by mode. In mode 0
 * a "query" call gathers navigation settings, window insets and view and window heights, derives
 * whether virtual navigation buttons are present and how much content they overlap, and returns
 * all of it as a map. Other modes handle "setSecure" by posting a SecureFlagRunnable to the UI
 * thread and replying at once.
 */
package app.ui;

import android.os.Build;
import android.provider.Settings;
import android.view.View;

import com.calvato.hifi_forum.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import io.flutter.plugin.common.MethodCall;
import kotlin.collections.MapsKt;
import kotlin.Pair;

public final class MethodCallHandler implements MethodChannel.MethodCallHandler {
    public final int mode;
    public final MainActivity activity;

    public MethodCallHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Boolean bool = null;
        // Mode 0 answers only "query" and every other mode only "setSecure"; any other method name
        // goes to result.notImplemented().
        switch (this.mode) {
            case 0:
                if (call.method.equals("query")) {
                    int fsgNavBar;
                    int navigationMode;
                    try {
                        // Settings.Secure.getInt without a default throws when the setting is
                        // absent; -1 then marks an unknown mode, which falls through to the later
                        // checks in hasVirtualButtons.
                        navigationMode = Settings.Secure.getInt(this.activity.getContentResolver(), "navigation_mode");
                    } catch (Exception exception) {
                        navigationMode = -1;
                    }
                    try {
                        // Any failure, not only a missing setting, leaves the flag at 0.
                        fsgNavBar = Settings.Global.getInt(this.activity.getContentResolver(), "force_fsg_nav_bar", 0);
                    } catch (Exception exception2) {
                        fsgNavBar = 0;
                    }
                    View decorView = this.activity.getWindow().getDecorView();
                    // Insets may be null, for example before the decor view is attached; every
                    // inset read below then falls back to 0.
                    WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView);
                    int statusBarBottom = 0;
                    int navBottom = 0;
                    int overlayInset = 0;
                    Insets insert;
                    if (insets == null || (insert = insets.getInsets(2)) == null) {
                        statusBarBottom = 0;
                    } else {
                        statusBarBottom = insert.bottom;
                    }
                    if (!(insets == null || (insert = insets.getInsets(64)) == null)) {
                        navBottom = insert.bottom;
                    }
                    // getIdentifier returns 0 when the resource is missing, so the fallback height
                    // is 0 then.
                    int nav_bar_height_id = this.activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                    int nav_bar_height = nav_bar_height_id > 0 ? this.activity.getResources().getDimensionPixelSize(nav_bar_height_id) : 0;
                    // True for navigationMode 0 or 1; otherwise false if the mode is 2, fsgNavBar
                    // is 1 or navBottom is not positive. E.g. mode -1, fsgNavBar 0, navBottom 48
                    // gives true.
                    boolean hasVirtualButtons = !(navigationMode != 0 && navigationMode != 1 && (navigationMode == 2 || fsgNavBar == 1 || navBottom <= 0));
                    View constraintLayout = this.activity.getWindow().getDecorView();
                    // getClass() fails with NullPointerException if the decor view is null.
                    constraintLayout.getClass();
                    constraintLayout = MainActivity.findContentView(constraintLayout);
                    // 0 when no content view is found, which also makes drawingBehindNavBar false.
                    int viewHeight = constraintLayout != null ? constraintLayout.getHeight() : 0;
                    int height = this.activity.getScreenHeight();
                    int windowHeight = Build.VERSION.SDK_INT >= 30 ? this.activity.getWindowManager().getCurrentWindowMetrics().getBounds().height() : this.activity.getScreenHeight();
                    int imeBottom = 0;
                    Insets imeInsets;
                    if (insets != null && (imeInsets = insets.getInsets(8)) != null) {
                        imeBottom = imeInsets.bottom;
                    }
                    // The content view is treated as extending under the navigation bar when it fills the screen.
                    boolean drawingBehindNavBar = viewHeight > 0 && viewHeight + 8 >= height;
                    // The overlay is set only when both flags hold; it takes the first positive of
                    // navBottom, statusBarBottom and the resource height, else stays 0. E.g.
                    // navBottom 0 and statusBarBottom 63 give 63.
                    if (hasVirtualButtons && drawingBehindNavBar) {
                        if (navBottom > 0) {
                            overlayInset = navBottom;
                        } else if (statusBarBottom > 0) {
                            overlayInset = statusBarBottom;
                        } else if (nav_bar_height > 0) {
                            overlayInset = nav_bar_height;
                        }
                    }
                    // Values go out as Boolean and Integer; overlayInsetPx is 0 whenever
                    // hasVirtualButtons or drawingBehindNavBar is false.
                    result.success(MapsKt.mapOf(new Pair[] {
                            new Pair("hasVirtualButtons", hasVirtualButtons),
                            new Pair("overlayInsetPx", overlayInset),
                            new Pair("drawingBehindNavBar", drawingBehindNavBar),
                            new Pair("navigationMode", navigationMode),
                            new Pair("imeBottomPx", imeBottom),
                            new Pair("viewHeightPx", viewHeight),
                            new Pair("windowHeightPx", windowHeight)}));
                } else {
                    result.notImplemented();
                }
                break;
            default:
                if (call.method.equals("setSecure")) {
                    Object argument = call.arguments;
                    if (argument instanceof Boolean) {
                        bool = (Boolean) argument;
                    }
                    // A missing or non-Boolean argument clears the secure flag.
                    boolean flag = bool != null ? bool.booleanValue() : false;
                    this.activity.runOnUiThread(new SecureFlagRunnable(flag, this.activity));
                    // If this runs off the UI thread, the reply can arrive before the flag
                    // changes.
                    result.success(null);
                } else {
                    result.notImplemented();
                }
                break;
        }
    }
}
