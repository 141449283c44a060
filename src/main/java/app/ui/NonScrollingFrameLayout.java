package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

public final class NonScrollingFrameLayout extends FrameLayout {
    // Consumes the request so that no ancestor scrolls to bring the child into view.
    @Override
    public final boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        // These calls throw NullPointerException for a null child or rectangle before the request
        // is consumed.
        child.getClass();
        rectangle.getClass();
        return true;
    }

    public NonScrollingFrameLayout(Context context) {
        super(context);
    }
}
