// Stand-in for share_plus's Share host (activity and context); only unreachable library leftovers use it.
package app.share;

import android.app.Activity;
import android.content.Context;

public abstract class ShareHost {
    public Activity activity;
    public Context context;
}
