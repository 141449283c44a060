/*
 * Adds or clears the window's FLAG_SECURE on the activity, as chosen at construction;
 * MethodCallHandler posts it through runOnUiThread.
 */
package app.ui;

import com.calvato.hifi_forum.MainActivity;
import android.view.WindowManager;

public final class SecureFlagRunnable implements Runnable {
    public final boolean secure;
    public final MainActivity activity;

    public SecureFlagRunnable(boolean secure, MainActivity activity) {
        this.secure = secure;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // FLAG_SECURE stops the window content appearing in screenshots and on non-secure
        // displays.
        if (this.secure) {
            this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
