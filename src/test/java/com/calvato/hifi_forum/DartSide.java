package com.calvato.hifi_forum;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.result.ResultCallback;
import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.plugin.common.EventChannel;

/** Plays the Dart side against a launched MainActivity: calls on channels, transport calls and events. */
public final class DartSide {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final DartMessenger messenger;
    /** What native code sent on the player channel ("method:args"). */
    public final List<String> transport = new ArrayList<>();
    /** Events from the capture event channel. */
    public final List<Map> events = new ArrayList<>();

    public DartSide() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = (DartMessenger) activity.getFlutterEngine().getDartExecutor();
        messenger.setDartHandler(MainActivity.CHANNEL_PLAYER, (call, result) -> {
            transport.add(call.g_2 + ":" + call.h);
            result.success(null);
        });
        messenger.listenFromDart(MainActivity.CHANNEL_CAPTURE_EVENTS, new EventChannel.EventSink() {
            @Override public void success(Object event) { events.add((Map) event); }
            @Override public void error(String code, String msg, Object details) { }
            @Override public void endOfStream() { }
        });
    }

    /** One reply: the value, or the error code and message, or notImplemented. */
    public static final class Reply implements ResultCallback {
        public volatile boolean done;
        public volatile boolean notImplemented;
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        @Override public void success(Object r) { value = r; done = true; }
        @Override public void report(String c, String m, Object d) { code = c; message = m; done = true; }
        @Override public void notImplemented() { notImplemented = true; done = true; }
    }

    /** Calls method on channel and runs the main looper until the reply comes (or 10 s pass). */
    public Reply call(String channel, String method, Object args) {
        Reply reply = new Reply();
        messenger.invokeFromDart(channel, method, args, reply);
        until(() -> reply.done, 10000);
        return reply;
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean until(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
