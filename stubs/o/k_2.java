// Stand-in for androidx NotificationManagerCompat (shrunk to o.k_2); only unreachable library leftovers use it.
package o;

import android.app.NotificationManager;
import android.content.Context;

public final class k_2 {
    public NotificationManager a;

    public k_2(Context context) {
    }
}
