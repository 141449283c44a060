// Stand-in for an androidx rounded display corner value; only unreachable library leftovers use it.
package display;

import android.graphics.Point;

public final class RoundedCornerInfo {
    public RoundedCornerInfo(int position, int radius, Point center) {
    }
}
