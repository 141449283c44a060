/*
 * Re-runs the activity's resetViewRootState on every global layout pass of the view tree it is
 * registered with.
 */
package app.ui;

import android.view.ViewTreeObserver;

import com.calvato.hifi_forum.MainActivity;

public final class MainActivityLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivity activity;

    public MainActivityLayoutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        this.activity.resetViewRootState();
    }
}
