// Stand-in for androidx ContextCompat.Api26Impl (shrunk to d0.a_2): starts a foreground service.
package d0;

import android.content.Context;
import android.content.Intent;

public final class a_2 {
    private a_2() {
    }

    /** {@code c.startForegroundService(i)} (API 26). */
    public static void r(Context c, Intent i) {
        c.startForegroundService(i);
    }
}
