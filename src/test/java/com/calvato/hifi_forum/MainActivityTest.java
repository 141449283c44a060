/*
 * Launches MainActivity through DartSide under Robolectric and checks the native answers Dart
 * would get. It covers the seven values that "query" on the window channel reports as the
 * navigation_mode setting and the theme change, the FLAG_SECURE bit that "setSecure" on the secure
 * channel sets, and that neither channel answers the other's method. It also checks the single
 * NonScrollingFrameLayout around the content, the pan that a layout pass undoes, and the display
 * mode and frame rate chosen at launch. Each test builds its own DartSide, which resets the shared
 * static state before launching.
 */
package com.calvato.hifi_forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;

import app.ui.NonScrollingFrameLayout;

/** MainActivity as launched: the window and secure channels, and the window upkeep. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Mask used so each check looks at only this bit of the window flags, whatever other flags the
     * launch set.
     */
    private static final int FLAG_SECURE = WindowManager.LayoutParams.FLAG_SECURE;

    /**
     * Returns the value of the "query" reply; DartSide.call has already idled the main looper
     * until the reply came, so the map is complete here.
     */
    private static Map query(DartSide dart) {
        return (Map) dart.call(MainActivity.CHANNEL_WINDOW, "query", null).value;
    }

    /**
     * Writes the setting the activity reads on each query; in these tests 0 and 1 give virtual
     * buttons and 2, gesture navigation, does not.
     */
    private static void navigationMode(DartSide dart, int mode) {
        Settings.Secure.putInt(dart.activity.getContentResolver(), "navigation_mode", mode);
    }

    @Test
    public void queryRepliesWithSevenValuesOfTheWindow() {
        DartSide dart = new DartSide();
        Map q = query(dart);
        // Comparing the string form checks order as well as names, so the reply must keep its keys
        // in exactly this order.
        assertEquals("[hasVirtualButtons, overlayInsetPx, drawingBehindNavBar, navigationMode, imeBottomPx,"
                + " viewHeightPx, windowHeightPx]", q.keySet().toString());
        // No navigation_mode setting reads as -1; with no navigation bar inset there are no virtual buttons.
        assertEquals(-1, q.get("navigationMode"));
        assertEquals(false, q.get("hasVirtualButtons"));
        int content = dart.activity.findViewById(android.R.id.content).getHeight();
        int window = dart.activity.getWindowManager().getCurrentWindowMetrics().getBounds().height();
        assertTrue(content > 0 && content + 8 < window); // the action bar sits above the content
        assertEquals(content, q.get("viewHeightPx"));
        assertEquals(window, q.get("windowHeightPx"));
        assertEquals(false, q.get("drawingBehindNavBar"));
        assertEquals(0, q.get("overlayInsetPx"));
        assertEquals(0, q.get("imeBottomPx"));
        // Three-button mode turns hasVirtualButtons on even with no bar inset, but overlayInsetPx
        // stays 0 because this theme does not draw behind the bar.
        navigationMode(dart, 1);
        q = query(dart);
        assertEquals(1, q.get("navigationMode"));
        assertEquals(true, q.get("hasVirtualButtons"));
        assertEquals(0, q.get("overlayInsetPx")); // not drawn behind the bar
    }

    @Test
    public void queryGivesAnOverlayInsetOnlyForVirtualButtonsUnderAFullHeightView() throws Exception {
        // Swaps the activity's theme in Robolectric's package manager before launch, so the
        // content view fills the window and the query sees it drawn behind the navigation bar.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class), 0);
        info.theme = android.R.style.Theme_Material_NoActionBar;
        shadowOf(pm).addOrUpdateActivity(info);
        DartSide dart = new DartSide();
        // Drawing behind the bar alone gives no inset: gesture mode has no virtual buttons, so
        // overlayInsetPx stays 0.
        navigationMode(dart, 2); // gesture navigation
        Map q = query(dart);
        assertEquals(true, q.get("drawingBehindNavBar"));
        assertEquals(false, q.get("hasVirtualButtons"));
        assertEquals(0, q.get("overlayInsetPx"));
        navigationMode(dart, 0);
        q = query(dart);
        assertEquals(true, q.get("hasVirtualButtons"));
        // No bar insets here, so the inset falls back to the navigation_bar_height resource.
        int id = dart.activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int bar = dart.activity.getResources().getDimensionPixelSize(id);
        assertTrue(bar > 0);
        assertEquals(bar, q.get("overlayInsetPx"));
    }

    @Test
    public void setSecureSetsAndClearsFlagSecure() {
        DartSide dart = new DartSide();
        assertTrue(dart.call(MainActivity.CHANNEL_SECURE, "setSecure", Boolean.TRUE).done);
        assertEquals(FLAG_SECURE, dart.activity.getWindow().getAttributes().flags & FLAG_SECURE);
        dart.call(MainActivity.CHANNEL_SECURE, "setSecure", Boolean.FALSE);
        assertEquals(0, dart.activity.getWindow().getAttributes().flags & FLAG_SECURE);
        dart.call(MainActivity.CHANNEL_SECURE, "setSecure", Boolean.TRUE);
        // A null argument still gets a plain success reply and clears the flag set just before, so
        // it acts as false.
        DartSide.Reply missing = dart.call(MainActivity.CHANNEL_SECURE, "setSecure", null);
        assertTrue(missing.done && missing.code == null && !missing.notImplemented);
        assertEquals(0, dart.activity.getWindow().getAttributes().flags & FLAG_SECURE);
    }

    @Test
    public void eachWindowChannelAnswersOnlyItsOwnMethod() {
        DartSide dart = new DartSide();
        // Each channel answers the other's method with notImplemented and does nothing, so the
        // flag stays clear below.
        assertTrue(dart.call(MainActivity.CHANNEL_WINDOW, "setSecure", Boolean.TRUE).notImplemented);
        assertTrue(dart.call(MainActivity.CHANNEL_SECURE, "query", null).notImplemented);
        assertEquals(0, dart.activity.getWindow().getAttributes().flags & FLAG_SECURE);
    }

    @Test
    public void launchWrapsTheContentOnceAndLayoutPassesUndoAPan() {
        DartSide dart = new DartSide();
        MainActivity a = dart.activity;
        ViewGroup content = a.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        ViewGroup wrapper = (ViewGroup) content.getChildAt(0);
        assertTrue(wrapper instanceof NonScrollingFrameLayout);
        View flutterView = wrapper.getChildAt(0);
        assertFalse(flutterView instanceof NonScrollingFrameLayout);
        // A second wrap must find the wrapper already in place and leave both views where they
        // are.
        a.wrapContentInLayout();
        assertSame(wrapper, content.getChildAt(0));
        assertSame(flutterView, wrapper.getChildAt(0));
        assertTrue(wrapper.requestChildRectangleOnScreen(flutterView, new Rect(0, 0, 10, 10), true));

        View decor = a.getWindow().getDecorView();
        // Fakes a window pan: the decor is scrolled by 50 px and the content shifted by 30 px; one
        // global layout pass must reset both to zero.
        decor.scrollTo(0, 50);
        content.setTranslationY(30f);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, decor.getScrollY());
        assertEquals(0f, content.getTranslationY(), 0f);
    }

    /** Launches with the given maker and display modes (ids 0.. at the given sizes and rates). */
    private static MainActivity launch(String maker, int[][] sizes, float... rates) {
        // Mode ids are the array indexes, so an expected preferredDisplayModeId names a position
        // in sizes and rates.
        Display.Mode[] modes = new Display.Mode[rates.length];
        for (int i = 0; i < rates.length; i++) {
            modes[i] = new Display.Mode(i, sizes[i][0], sizes[i][1], rates[i]);
        }
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        ShadowBuild.setManufacturer(maker);
        // Robolectric ties an activity to its display only with real activity contexts.
        System.setProperty("robolectric.createActivityContexts", "true");
        // The finally clears the property even when the launch throws, so later tests in the same
        // JVM get plain contexts.
        try {
            return new DartSide().activity;
        } finally {
            System.clearProperty("robolectric.createActivityContexts");
        }
    }

    @Test
    public void launchPrefersTheHighestRateModeAtTheCurrentSize() {
        Display.Mode current = ShadowDisplay.getDefaultDisplay().getMode();
        int[] here = {current.getPhysicalWidth(), current.getPhysicalHeight()};
        int[] big = {here[0] * 2, here[1] * 2};
        // Modes are 0: 60 Hz, 1: 144 Hz at double size, 2: 90 Hz, 3 and 4: 120 Hz; only modes of
        // the current size count, and of the two 120 Hz ties the lower id wins.
        MainActivity a = launch("samsung", new int[][] {here, big, here, here, here}, 60f, 144f, 90f, 120f, 120f);
        WindowManager.LayoutParams p = a.getWindow().getAttributes();
        assertEquals(3, p.preferredDisplayModeId); // the first 120 Hz mode; 144 Hz is another size
        assertEquals(120f, p.preferredRefreshRate, 0f);
        // For this maker the window also turns off balanced frame-rate power savings.
        assertFalse(p.isFrameRatePowerSavingsBalanced());
        assertEquals(120f, a.findViewById(android.R.id.content).getRequestedFrameRate(), 0f); // down the view tree
    }

    @Test
    public void refreshRateDependsOnTheMakerAndOnAFasterMode() {
        Display.Mode current = ShadowDisplay.getDefaultDisplay().getMode();
        int[] here = {current.getPhysicalWidth(), current.getPhysicalHeight()};
        // For HONOR the window keeps mode id 0, the unset value, and gets only a 120 Hz rate.
        WindowManager.LayoutParams p = launch("HONOR", new int[][] {here, here}, 60f, 120f).getWindow().getAttributes();
        assertEquals(0, p.preferredDisplayModeId); // this family gets only the rate
        assertEquals(120f, p.preferredRefreshRate, 0f);
        // With every mode at 60 Hz nothing is set, and power savings stay balanced, which is the
        // default.
        p = launch("Xiaomi", new int[][] {here, here}, 60f, 60f).getWindow().getAttributes();
        assertEquals(0, p.preferredDisplayModeId); // nothing above 60 Hz: left alone
        assertEquals(0f, p.preferredRefreshRate, 0f);
        assertTrue(p.isFrameRatePowerSavingsBalanced());
    }
}
