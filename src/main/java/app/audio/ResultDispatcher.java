/*
 * Delivers a map result to a Flutter MethodChannel callback on whatever thread runs it.
 * LibraryScanTask posts it to the controller's handler with kind 1, and other kinds do nothing.
 */
package app.audio;

import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

// R8-merged Runnable; only kind 1 is built (LibraryScanTask).
public final class ResultDispatcher implements Runnable {
    public final MethodChannel.Result callback;
    public final Map value;
    public final int kind;

    public ResultDispatcher(MethodChannel.Result callback, Map value, int kind) {
        this.callback = callback;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                this.callback.success(this.value);
                return;
            default:
                return;
        }
    }
}
