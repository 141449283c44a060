package io.flutter.plugin.platform;

import android.content.Context;
import android.media.AudioRecord;
import android.view.Surface;

// R8 API-31 outlines.
public final class p_2 {
    // The strategy argument was folded away; ALWAYS follows the caller's aim of the highest rate.
    public static void q(Surface surface, float frameRate, int compatibility) {
        surface.setFrameRate(frameRate, compatibility, Surface.CHANGE_FRAME_RATE_ALWAYS);
    }

    public static void o(AudioRecord.Builder builder, Context context) {
        builder.setContext(context);
    }
}
