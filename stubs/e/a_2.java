// Stand-in for an androidx API 33 outline that builds PackageInfoFlags (shrunk to e.a_2); only unreachable library leftovers use it.
package e;

import android.content.pm.PackageManager;

public abstract class a_2 {
    public static PackageManager.PackageInfoFlags e() {
        throw new UnsupportedOperationException();
    }
}
