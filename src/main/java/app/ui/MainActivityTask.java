/*
 * Runs three steps on the activity in fixed order: wrapContentInLayout, resetViewRootState, then
 * SqlResultHandler.setHighestRefreshRate. Both switch branches do the same, so mode does not
 * change the outcome.
 */
package app.ui;

import com.calvato.hifi_forum.MainActivity;

import app.util.SqlResultHandler;

public final class MainActivityTask implements Runnable {
    /**
     * Only read by the switch in run, whose branches are identical.
     */
    public final int mode;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.activity.wrapContentInLayout();
                this.activity.resetViewRootState();
                SqlResultHandler.setHighestRefreshRate(this.activity);
                break;
            default:
                this.activity.wrapContentInLayout();
                this.activity.resetViewRootState();
                SqlResultHandler.setHighestRefreshRate(this.activity);
                break;
        }
    }
}
