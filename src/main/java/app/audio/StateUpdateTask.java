package app.audio;

import io.flutter.plugin.common.MethodChannel;

/**
 * Runs an exclusive start on the main handler once the USB permission request has answered. A
 * failed start is sent to Dart as the transport call "error:<message>".
 */
public final class StateUpdateTask implements Runnable {
    public final PlaybackController controller;
    public final String path;
    public final String title;
    public final int mode;
    public final long offsetMs;

    public StateUpdateTask(PlaybackController controller, String path, String title, int mode, long offsetMs) {
        this.controller = controller;
        this.path = path;
        this.title = title;
        this.mode = mode;
        this.offsetMs = offsetMs;
    }

    @Override
    public final void run() {
        try {
            this.controller.getPlayer().start(this.path, this.title, this.mode, true, this.offsetMs);
        } catch (Exception e) {
            MethodChannel channel = this.controller.playerChannel;
            if (channel != null) {
                channel.invokeMethod("transport", "error:" + e.getMessage(), null);
            }
        }
    }
}
