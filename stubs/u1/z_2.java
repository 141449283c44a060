// Stand-in for a Play services service connection (shrunk to u1.z_2); only unreachable library leftovers use it.
package u1;

import android.content.ServiceConnection;

public interface z_2 extends ServiceConnection {
}
