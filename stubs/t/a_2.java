// Stand-in for androidx WindowCompat's API-level implementations (shrunk to t.a_2); only unreachable library leftovers use it.
package t;

import android.view.Window;

public abstract class a_2 {
    public static void b(Window window, boolean decorFitsSystemWindows) {
        throw new UnsupportedOperationException();
    }

    public static void c(Window window, boolean decorFitsSystemWindows) {
        throw new UnsupportedOperationException();
    }
}
