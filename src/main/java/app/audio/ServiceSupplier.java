/*
 * Each invoke builds a new AudioPlayer from the activity's application context and stores it in
 * PlaybackController.sharedPlayer before returning it, replacing any earlier shared player. kind
 * is not read.
 */
package app.audio;

import kotlin.jvm.functions.Function0;

/**
 * Lazy factory of the controller's player. Only kind 0 is built (PlaybackController).
 */
public final class ServiceSupplier implements Function0 {
    public final PlaybackController controller;
    public final int kind;

    public ServiceSupplier(PlaybackController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        AudioPlayer player = new AudioPlayer(this.controller.activity.getApplicationContext());
        PlaybackController.sharedPlayer = player;
        return player;
    }
}
