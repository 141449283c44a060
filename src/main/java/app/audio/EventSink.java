package app.audio;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

import java.util.Map;

/**
 * Holds the Flutter event sink of the capture event channel. MainActivity's stream handler sets
 * both fields in onListen and clears them in onCancel.
 */
public final class EventSink {
    public static volatile boolean enabled;
    public static volatile EventChannel.EventSink sink;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Delivers the event on the main thread; callable from any thread. With no listener attached
     * the event is dropped. Never throws.
     */
    public static void send(Map event) {
        if (!enabled || sink == null) {
            return;
        }
        MAIN.post(() -> {
            // The listener may have gone between the post and its delivery.
            EventChannel.EventSink current = sink;
            if (current == null) {
                return;
            }
            try {
                current.success(event);
            } catch (Exception ignored) {
            }
        });
    }
}
