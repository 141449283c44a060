// Stand-in for androidx ContextCompat: starts a foreground service.
package androidx.core.content;

import android.content.Context;
import android.content.Intent;

public final class ContextCompat {
    private ContextCompat() {
    }

    /** {@code context.startForegroundService(intent)} (API 26). */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
