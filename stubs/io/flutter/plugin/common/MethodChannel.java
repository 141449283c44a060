// Stand-in for Flutter's MethodChannel, merged with BasicMessageChannel by the shrinker: a named channel to Dart.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartMessenger;

/**
 * A named channel. Method calls from Dart reach the handler set with
 * {@link #setMethodCallHandler}; {@link #invokeMethod} calls a method on the Dart side.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    /** A channel with the given codec and task queue (both may be null; neither is used in process). */
    public MethodChannel(BinaryMessenger messenger, String name, MessageCodec codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
    }

    /** A method channel with the standard codec. */
    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, null, null);
    }

    /**
     * Delivers {@code method} and {@code args} to the Dart side of this channel. If
     * {@code callback} is a {@link Result} it receives Dart's reply.
     */
    public void invokeMethod(String method, Object args, Object callback) {
        DartMessenger.of(messenger).sendToDart(name, method, args, callback);
    }

    /** Incoming calls from Dart reach {@code handler} on the main thread; null unregisters. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        DartMessenger.of(messenger).setNativeHandler(name, handler);
    }

    /** Installs a raw message handler; null unregisters. */
    public void setMessageHandler(Object handler) {
        DartMessenger.of(messenger).setNativeHandler(name, handler);
    }

    /** Handles incoming method calls. */
    public interface MethodCallHandler {
        /** Handles {@code call} and answers it once through {@code result}. */
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * The reply to one method call. Each call is answered once, by exactly one of the three methods.
     */
    public interface Result {
        /** Answers with a value. */
        void success(Object result);

        /** Answers with an error. */
        void error(String code, String message, Object details);

        /** Answers that the method is unknown to the handler. */
        void notImplemented();
    }
}
