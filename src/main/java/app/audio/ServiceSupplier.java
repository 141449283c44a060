package app.audio;

import app.function.Producer;

/**
 * Lazy factory of the controller's player. Only kind 0 is built (PlaybackController).
 */
public final class ServiceSupplier implements Producer {
    public final PlaybackController controller;
    public final int kind;

    public ServiceSupplier(PlaybackController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public Object get() {
        AudioPlayer player = new AudioPlayer(this.controller.activity.getApplicationContext());
        PlaybackController.sharedPlayer = player;
        return player;
    }
}
