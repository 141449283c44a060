// Stand-in for Play services' GoogleApiManager (shrunk to t1.d_2); only unreachable library leftovers use it.
package t1;

import android.os.Handler;

import java.util.Map;

public abstract class d_2 {
    public Map j;
    public Handler m;

    public abstract boolean a();
}
