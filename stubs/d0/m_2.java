// Stand-in for Flutter's MethodChannel merged with BasicMessageChannel (shrunk to d0.m_2): a named channel to Dart.
package d0;

import io.flutter.embedding.engine.dart.DartMessenger;

/**
 * A named channel. Method calls from Dart reach the handler set with
 * {@link #setMethodCallHandler}; {@link #send} calls a method on the Dart side.
 */
public class m_2 {
    private final messaging.Messenger messenger;
    private final String name;

    /** A channel with the given codec and task queue (both may be null; neither is used in process). */
    public m_2(messaging.Messenger messenger, String name, messaging.Codec codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
    }

    /** A method channel with the standard codec. */
    public m_2(messaging.Messenger messenger, String name) {
        this(messenger, name, null, null);
    }

    /**
     * invokeMethod: delivers {@code method} and {@code args} to the Dart side of this channel. If
     * {@code callback} is an {@code app.result.ResultCallback} it receives Dart's reply.
     */
    public void send(String method, Object args, Object callback) {
        DartMessenger.of(messenger).sendToDart(name, method, args, callback);
    }

    /** Incoming calls from Dart reach {@code handler} on the main thread; null unregisters. */
    public void setMethodCallHandler(f3.m_2 handler) {
        DartMessenger.of(messenger).setNativeHandler(name, handler);
    }

    /** setMessageHandler: installs a raw message handler; null unregisters. */
    public void k(Object handler) {
        DartMessenger.of(messenger).setNativeHandler(name, handler);
    }
}
