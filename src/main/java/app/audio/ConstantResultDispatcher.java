/*
 * Runnable that answers a Flutter MethodChannel result with a fixed reply chosen by kind: 0 sends
 * true, 1 an empty string, and every other kind sends null. It is meant to be posted so the reply
 * is delivered from the thread that runs it.
 */
package app.audio;

import android.net.Uri;

import io.flutter.plugin.common.MethodChannel;
import app.provider.UriConstants;

public final class ConstantResultDispatcher implements Runnable {
    public final int kind;
    public final MethodChannel.Result callback;

    public ConstantResultDispatcher(MethodChannel.Result callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                // Only kind 0 swallows an exception thrown by success; the other kinds let it
                // propagate.
                try {
                    this.callback.success(true);
                    return;
                } catch (Exception unused) {
                    return;
                }
            case 1:
                this.callback.success("");
                return;
            case 2: {
                Uri uri = UriConstants.baseUri;
                this.callback.success(null);
                return;
            }
            case 3: {
                Uri uri = UriConstants.baseUri;
                this.callback.success(null);
                return;
            }
            default: {
                Uri uri = UriConstants.baseUri;
                this.callback.success(null);
                return;
            }
        }
    }
}
