// Stand-in for Flutter's DartMessenger: carries channel messages in process, with no byte encoding and no real Dart.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * An in-process messenger. Objects travel as they are; nothing is encoded.
 *
 * <p>Native side: channels register one handler per channel name (a method-call handler, or for
 * leftover channels an opaque message handler) and one stream handler per event-channel name.
 * Native code talks to Dart through {@code MethodChannel.invokeMethod} and through event sinks.
 *
 * <p>Dart side (played by whoever drives the messenger): {@link #invokeFromDart},
 * {@link #setDartHandler} and {@link #listenFromDart}.
 */
public final class DartMessenger implements BinaryMessenger {
    /** Per channel name: a {@code MethodChannel.MethodCallHandler} or an opaque message handler. */
    private final Map<String, Object> nativeHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    public DartMessenger() {
    }

    /** The in-process messenger behind {@code m}; channels only work on this messenger. */
    public static DartMessenger of(BinaryMessenger m) {
        if (m instanceof DartMessenger) {
            return (DartMessenger) m;
        }
        throw new IllegalArgumentException("Channels need the in-process DartMessenger, got " + m);
    }

    // ---------------------------------------------------------------- native side (channels)

    /** Installs the native handler of {@code channel}; null unregisters. */
    public void setNativeHandler(String channel, Object handler) {
        if (handler == null) {
            nativeHandlers.remove(channel);
        } else {
            nativeHandlers.put(channel, handler);
        }
    }

    /** Installs the stream handler of event channel {@code channel}; null unregisters. */
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /**
     * Delivers a native-to-Dart method call to the Dart handler of {@code channel}, on the calling
     * thread. If {@code callback} is a MethodChannel.Result, the Dart reply is forwarded to it (at most
     * once); a channel with no Dart handler answers notImplemented. Other callbacks are ignored.
     */
    public void sendToDart(String channel, String method, Object arguments, Object callback) {
        MethodChannel.Result target = callback instanceof MethodChannel.Result ? (MethodChannel.Result) callback : null;
        OnceReply reply = new OnceReply(target);
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            if (!reply.answered()) {
                reply.error("error", e.getMessage(), null);
            }
        }
    }

    // ---------------------------------------------------------------- Dart side

    /**
     * Dart calls {@code method} on {@code channel}. The call is built as a MethodCall and handed to
     * the channel's method-call handler on the main looper. With no such handler the reply is
     * notImplemented. A handler that throws is answered with {@code error("error", message,
     * stack trace)} unless it already answered. {@code reply} may be null; a second answer throws
     * IllegalStateException.
     */
    public void invokeFromDart(final String channel, final String method, final Object arguments,
            MethodChannel.Result reply) {
        final OnceReply once = new OnceReply(reply);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object handler = nativeHandlers.get(channel);
                if (!(handler instanceof MethodChannel.MethodCallHandler)) {
                    once.notImplemented();
                    return;
                }
                try {
                    ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), once);
                } catch (RuntimeException e) {
                    if (!once.answered()) {
                        once.error("error", e.getMessage(), stackTrace(e));
                    }
                }
            }
        });
    }

    /**
     * Sets the Dart-side handler of {@code channel}, which receives what native code sends with
     * {@code MethodChannel.invokeMethod}; null unregisters.
     */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    /**
     * Dart starts listening on event channel {@code channel}: the stream handler's
     * {@code onListen(null, sink)} runs on the main thread (at once when called there, else
     * posted), and the events the native side sends reach {@code sink}. With no stream handler,
     * {@code sink} gets an error.
     */
    public void listenFromDart(final String channel, final EventChannel.EventSink sink) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                EventChannel.StreamHandler handler = streamHandlers.get(channel);
                if (handler == null) {
                    sink.error("error", "No stream handler on channel " + channel, null);
                    return;
                }
                handler.onListen(null, sink);
            }
        });
    }

    // ---------------------------------------------------------------- internals

    private static void runOnMain(Runnable task) {
        Looper main = Looper.getMainLooper();
        if (Looper.myLooper() == main) {
            task.run();
        } else {
            new Handler(main).post(task);
        }
    }

    private static String stackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** Forwards one reply to the target; a second reply throws. */
    private static final class OnceReply implements MethodChannel.Result {
        private final MethodChannel.Result target;
        private final AtomicBoolean done = new AtomicBoolean();

        OnceReply(MethodChannel.Result target) {
            this.target = target;
        }

        boolean answered() {
            return done.get();
        }

        private void claim() {
            if (!done.compareAndSet(false, true)) {
                throw new IllegalStateException("Reply already submitted");
            }
        }

        @Override
        public void success(Object result) {
            claim();
            if (target != null) {
                target.success(result);
            }
        }

        @Override
        public void error(String code, String message, Object details) {
            claim();
            if (target != null) {
                target.error(code, message, details);
            }
        }

        @Override
        public void notImplemented() {
            claim();
            if (target != null) {
                target.notImplemented();
            }
        }
    }
}
