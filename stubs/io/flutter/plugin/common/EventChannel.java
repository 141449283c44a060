// Stand-in for Flutter's EventChannel: a named stream of events from native code to Dart.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartMessenger;

/** A named event stream; its stream handler learns when Dart starts and stops listening. */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Installs the handler told about Dart listeners; null unregisters. */
    public void setStreamHandler(StreamHandler handler) {
        DartMessenger.of(messenger).setStreamHandler(name, handler);
    }

    /** Told when Dart starts and stops listening. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** Sends events to the Dart listener. */
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
