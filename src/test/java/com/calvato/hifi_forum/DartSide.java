package com.calvato.hifi_forum;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calvato.hifi_forum.audio.HiFiPlaybackService;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.audio.EventSink;
import io.flutter.plugin.common.MethodChannel;
import app.support.CommonUtils;
import app.util.SqlResultHandler;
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

    /** Launches MainActivity; first resets the app's static state that tests read, so test order can't matter. */
    public DartSide() {
        HiFiPlaybackService.instance = null;
        HiFiPlaybackService.running = false;
        HiFiPlaybackService.positionMs = 0L;
        HiFiPlaybackService.durationMs = 0L;
        HiFiPlaybackService.pendingSeekMs = -1L;
        HiFiPlaybackService.bufferedMs = 0L;
        HiFiPlaybackService.artwork = null;
        HiFiPlaybackService.repeatEnabled = false;
        EventSink.enabled = false;
        EventSink.sink = null;
        CommonUtils.pendingUsbCallback = null;
        SqlResultHandler.stopRequested = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = (DartMessenger) activity.getFlutterEngine().getDartExecutor();
        messenger.setDartHandler(MainActivity.CHANNEL_PLAYER, (call, result) -> {
            transport.add(call.method + ":" + call.arguments);
            result.success(null);
        });
        messenger.listenFromDart(MainActivity.CHANNEL_CAPTURE_EVENTS, new EventChannel.EventSink() {
            @Override public void success(Object event) { events.add((Map) event); }
            @Override public void error(String code, String msg, Object details) { }
            @Override public void endOfStream() { }
        });
    }

    /** One reply: the value, or the error code and message, or notImplemented. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile boolean notImplemented;
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        @Override public void success(Object r) { value = r; done = true; }
        @Override public void error(String c, String m, Object d) { code = c; message = m; done = true; }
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

    /** Sends "notify" (title T, artist A, text x, playing) and starts the service it asks for. */
    public HiFiPlaybackService showNotification() {
        Reply reply = call(MainActivity.CHANNEL_PLAYER, "notify", Map.of("text", "x", "title", "T", "artist", "A", "playing", true));
        assertNull(reply.code);
        HiFiPlaybackService service = startService();
        assertTrue(HiFiPlaybackService.running);
        return service;
    }

    /** Creates HiFiPlaybackService from the next start native code asked for, as the system would. */
    public static HiFiPlaybackService startService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(HiFiPlaybackService.class, intent).create().startCommand(0, 1).get();
    }

    // ---- test data ----

    /** Writes a 16-bit PCM WAV of the given format holding pcm; returns the file. */
    public static File wav(File file, int rate, int channels, byte[] pcm) throws IOException {
        ByteBuffer b = le(44 + pcm.length);
        b.put(ascii("RIFF")).putInt(36 + pcm.length).put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2))
                .putShort((short) 16).put(ascii("data")).putInt(pcm.length).put(pcm);
        return write(file, b.array());
    }

    public static File write(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
        return file;
    }

    public static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    public static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    public static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A started HTTP server on 127.0.0.1 answering path, a thread per exchange; the caller stops it. */
    public static HttpServer serve(String path, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(path, handler);
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
