package compat;

import android.content.Context;
import android.media.AudioRecord;
import android.view.Surface;

// R8 API-31 outlines.
public final class Api31 {
    // The strategy argument was folded away; ALWAYS follows the caller's aim of the highest rate.
    public static void setFrameRate(Surface surface, float frameRate, int compatibility) {
        surface.setFrameRate(frameRate, compatibility, Surface.CHANGE_FRAME_RATE_ALWAYS);
    }

    public static void setContext(AudioRecord.Builder builder, Context context) {
        builder.setContext(context);
    }
}
