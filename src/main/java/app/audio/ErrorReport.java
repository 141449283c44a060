/*
 * Runnable that reports a captured exception to a Flutter MethodChannel result through error, with
 * an error code chosen by kind and the exception message as the error message. Nothing is sent
 * until run executes, so the reply goes out on whichever thread runs it.
 */
package app.audio;

import io.flutter.plugin.common.MethodChannel;

/**
 * Reports an exception to a MethodChannel.Result under a code picked by kind: 0 sweep, 1 decrypt, 2
 * scan, any other list.
 */
public final class ErrorReport implements Runnable {
    public final int kind;
    public final MethodChannel.Result callback;
    public final Exception error;

    public ErrorReport(MethodChannel.Result callback, Exception exception, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.error = exception;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                String message = this.error.getMessage();
                // getMessage may return null; for the sweep code a fixed fallback text replaces
                // it.
                if (message == null) {
                    message = "\u626b\u9891\u5931\u8d25";
                }
                this.callback.error("sweep", message, null);
                return;
            case 1:
                String message2 = this.error.getMessage();
                // The decrypt code also substitutes a fixed fallback text for a null message.
                if (message2 == null) {
                    message2 = "\u65e0\u6cd5\u89e3\u5bc6\u8fd9\u4e2a\u6587\u4ef6";
                }
                this.callback.error("decrypt", message2, null);
                return;
            case 2:
                String message3 = this.error.getMessage();
                // The scan code and the default list code have no fallback, so an exception
                // without a message reports a null error message.
                this.callback.error("scan", message3, null);
                return;
            default:
                String message4 = this.error.getMessage();
                this.callback.error("list", message4, null);
                return;
        }
    }
}
