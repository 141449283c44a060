/*
 * Connects the Flutter UI to native playback, capture and background work. configureFlutterEngine
 * registers every channel and creates the PlaybackController. It also installs a transport
 * callback on HiFiPlaybackService, which hands the service's commands to the controller's handler.
 * Player-channel calls either reply at once, or run on a new thread or on the controller's
 * executor and post their reply back through that handler. A capture start first asks for
 * screen-capture consent, unless the device was marked as lacking playback capture;
 * onActivityResult then starts the service with the held intent. onDestroy removes the static
 * callback, and the public helpers undo window pans, wrap the Flutter view and measure the screen.
 */
package com.calvato.hifi_forum;

import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.calvato.hifi_forum.audio.HiFiPlaybackService;
import com.calvato.hifi_forum.audio.PlaybackCaptureService;

import java.util.LinkedHashSet;
import java.util.Map;

import app.audio.LibraryScanTask;
import app.audio.CookieSyncTask;
import app.audio.CoverArtExtractor;
import app.audio.ErrorReport;
import app.audio.EventSink;
import app.audio.MediaTask;
import app.audio.PlaybackController;
import app.audio.ResultDispatcher;
import io.flutter.embedding.engine.FlutterEngine;
import app.ui.MainActivityLayoutListener;
import app.ui.MainActivityTask;
import app.ui.MethodCallHandler;
import app.ui.NonScrollingFrameLayout;
import app.util.SqlResultHandler;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCall;
import kotlin.Unit;

public final class MainActivity extends FlutterActivity {
    /** Channel names the Dart side uses; README lists their methods. */
    public static final String CHANNEL_WINDOW = "com.calvato.hifi_forum/window";
    public static final String CHANNEL_SECURE = "com.calvato.hifi_forum/secure";
    public static final String CHANNEL_PLAYER = "com.calvato.hifi_forum/player";
    public static final String CHANNEL_CAPTURE = "com.calvato.hifi_forum/capture";
    public static final String CHANNEL_CAPTURE_EVENTS = "com.calvato.hifi_forum/capture_events";

    /**
     * Request code for the screen-capture consent screen; onActivityResult acts only on a result
     * carrying this code.
     */
    private static final int REQUEST_CAPTURE = 47;
    /**
     * Seeks are debounced: each new seek cancels the pending timeoutRunnable and reposts it. When
     * several seeks arrive within 300 ms of each other, only the last position is applied.
     */
    private static final long SEEK_DELAY_MS = 300L;

    /**
     * Null until configureFlutterEngine runs. It is public so that tests can reach its executor
     * and wait for queued jobs.
     */
    public PlaybackController controller;
    /**
     * Holds the capture intent while the consent screen is open. It is set only on the consent
     * path of "start" and cleared once the service has been started.
     */
    private Intent pendingCapture;

    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        super.configureFlutterEngine(engine);
        // All five channels share this one messenger from the engine's Dart executor.
        BinaryMessenger messenger = engine.getDartExecutor();
        new MethodChannel(messenger, CHANNEL_WINDOW).setMethodCallHandler(new MethodCallHandler(this, 0));
        new MethodChannel(messenger, CHANNEL_SECURE).setMethodCallHandler(new MethodCallHandler(this, 1));

        controller = new PlaybackController(this);
        MethodChannel player = new MethodChannel(messenger, CHANNEL_PLAYER);
        player.setMethodCallHandler(this::onPlayerCall);
        // The controller keeps the channel so native code can call into Dart; while it is null,
        // onTransport drops every command except seeks.
        controller.playerChannel = player;
        new MethodChannel(messenger, CHANNEL_CAPTURE).setMethodCallHandler(this::onCaptureCall);
        new EventChannel(messenger, CHANNEL_CAPTURE_EVENTS).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object args, EventChannel.EventSink sink) {
                // The sink is stored before the flag is raised, and onCancel lowers the flag
                // before clearing the sink, so a reader that checks enabled first does not pick up
                // a null sink.
                EventSink.sink = sink;
                EventSink.enabled = true;
            }

            @Override
            public void onCancel(Object args) {
                EventSink.enabled = false;
                EventSink.sink = null;
            }
        });

        // The lambda captures this local copy, so it keeps using this controller even if the field
        // is later reassigned.
        PlaybackController c = controller;
        // The service invokes this with a command string. Posting to the controller's handler
        // makes onTransport run on that handler's thread rather than the caller's. The callback
        // returns Kotlin's Unit as its result.
        HiFiPlaybackService.controller = command -> {
            c.handler.post(() -> onTransport(c, (String) command));
            return Unit.INSTANCE;
        };
    }

    // "toggle", "next" and "previous" go to Dart as they are; "seek:<ms>" goes through the seek applier.
    private static void onTransport(PlaybackController c, String command) {
        // The text after "seek:" is parsed into lastTrackId, so "seek:90000" stores 90000. A tail
        // that is not a number throws NumberFormatException on the handler thread.
        if (command.startsWith("seek:")) {
            c.lastTrackId = Long.parseLong(command.substring(5));
            c.handler.removeCallbacks(c.timeoutRunnable);
            c.handler.postDelayed(c.timeoutRunnable, SEEK_DELAY_MS);
        } else if (c.playerChannel != null) {
            c.playerChannel.invokeMethod("transport", command, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decor = getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new MainActivityLayoutListener(this));
        // View.post queues the task until the decor view is attached, and runs it after the
        // current message.
        decor.post(new MainActivityTask(this, 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queued again on every resume, not only on the first start.
        getWindow().getDecorView().post(new MainActivityTask(this, 1));
    }

    @Override
    protected void onDestroy() {
        // Cleared before super so that the service stops holding this activity's controller once
        // the activity is going away.
        HiFiPlaybackService.controller = null;
        super.onDestroy();
    }

    /**
     * Every case replies exactly once: directly, through a post to the handler, or through a task
     * that was handed the Result.
     */
    private void onPlayerCall(MethodCall call, MethodChannel.Result result) {
        PlaybackController c = controller;
        switch (call.method) {
            case "play":
                // Opening a source may wait on the network or the USB device: off the main thread.
                new Thread(() -> {
                    try {
                        // A missing mode or offsetMs becomes 0 through num, and a missing title
                        // becomes "". A missing path is passed on as null.
                        c.startPlayback(call.argument("path"), str(call.argument("title")), num(call.argument("mode")).intValue(),
                                Boolean.TRUE.equals(call.argument("exclusive")), num(call.argument("offsetMs")).longValue());
                        c.handler.post(() -> result.success(null));
                    } catch (Exception e) {
                        c.handler.post(() -> result.error("play", e.getMessage(), null));
                    }
                }, "play-start").start();
                return;
            case "pause":
                // Pausing also restarts the controller's idle-stop timer.
                c.getPlayer().pause();
                c.rescheduleIdleStop();
                result.success(null);
                return;
            case "snapshot":
                result.success(c.getPlayer().snapshot());
                return;
            case "notify":
                // A missing silent or playing flag reads as false, because only Boolean.TRUE
                // counts. The artist is passed through unconverted and may be null.
                c.silent = Boolean.TRUE.equals(call.argument("silent"));
                c.showNotification(str(call.argument("text")), str(call.argument("title")), call.argument("artist"), Boolean.TRUE.equals(call.argument("playing")));
                result.success(null);
                return;
            case "startTicker":
                // Only the first call posts pauseRunnable; later calls change nothing until
                // something clears paused again.
                if (!c.paused) {
                    c.paused = true;
                    c.handler.post(c.pauseRunnable);
                }
                result.success(null);
                return;
            case "artwork":
                // Each request takes the next value of flags and passes it to its task.
                // ArtworkTest shows that an older request finishing later does not replace a newer
                // picture.
                c.flags++;
                c.executor.execute(new MediaTask(c, call.argument("url"), c.flags));
                result.success(null);
                return;
            case "embeddedCover":
                String path = call.argument("path");
                // The cover lookup runs on the executor, and only its reply goes back through the
                // handler.
                c.executor.execute(() -> {
                    String cover = CoverArtExtractor.getEmbeddedCoverPath(getApplicationContext(), path);
                    c.handler.post(() -> result.success(cover));
                });
                return;
            case "resetCookies":
                // CookieSyncTask receives the Result and answers it itself, so this case sends no
                // reply of its own.
                c.executor.execute(new CookieSyncTask(c, PlaybackController.readStringList(call, "urls"), new LinkedHashSet(),
                        PlaybackController.readStringList(call, "list"), call.argument("map"), result));
                return;
            case "clearSiteData":
                // Runs on the calling thread and replies only after it returns.
                c.clearSiteData(PlaybackController.readStringList(call, "urls"));
                result.success(null);
                return;
            case "scan":
                c.executor.execute(new LibraryScanTask(c, Boolean.TRUE.equals(call.argument("includeHidden")), result));
                return;
            case "sweep":
                // The arguments are read here, before the job is queued, so the job captures plain
                // values rather than the MethodCall.
                byte[] pcm = call.argument("pcm");
                int rate = num(call.argument("sampleRate")).intValue();
                int channels = num(call.argument("channels")).intValue();
                c.executor.execute(() -> {
                    try {
                        Map recorded = SqlResultHandler.playAndRecordPcm(pcm, rate, channels);
                        c.handler.post(new ResultDispatcher(result, recorded, 1));
                    } catch (Exception e) {
                        c.handler.post(new ErrorReport(result, e, 0));
                    }
                });
                return;
            case "stopSweep":
                // Only sets the static flag and replies at once. It does not wait for the running
                // sweep, whose reply still comes from its own job.
                SqlResultHandler.stopRequested = true;
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }

    /**
     * Every method builds this intent with title and text, but "stop" starts the service with a
     * fresh intent that carries no extras.
     */
    private void onCaptureCall(MethodCall call, MethodChannel.Result result) {
        Intent intent = new Intent(this, PlaybackCaptureService.class)
                .putExtra("title", (String) call.argument("title")).putExtra("text", (String) call.argument("text"));
        switch (call.method) {
            case "start":
                // An absent uid becomes -1; a uid that is present but not a Number becomes 0
                // through num.
                intent.putExtra("uid", call.argument("uid") != null ? num(call.argument("uid")).intValue() : -1);
                // On a device already marked as lacking playback capture, the consent screen is
                // skipped and the service only follows playback.
                if (getSharedPreferences(PlaybackCaptureService.PREFS, MODE_PRIVATE).getBoolean("playback_capture_unsupported", false)) {
                    startForegroundService(intent.setAction("com.calvato.hifi_forum.FOLLOW_PLAYBACK"));
                } else {
                    pendingCapture = intent;
                    MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                    startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
                }
                break;
            case "follow":
                startForegroundService(intent.setAction("com.calvato.hifi_forum.FOLLOW_PLAYBACK"));
                break;
            case "stop":
                startService(new Intent(this, PlaybackCaptureService.class).setAction("com.calvato.hifi_forum.STOP_PLAYBACK_CAPTURE"));
                break;
            default:
                result.notImplemented();
                // Returns here so the success below is not sent after notImplemented.
                return;
        }
        // For "start", this reply is sent before the user has answered the consent screen.
        result.success(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // pendingCapture is not saved across recreation of the activity, so a result that arrives
        // after recreation is ignored.
        if (requestCode == REQUEST_CAPTURE && pendingCapture != null) {
            // A refused consent still starts the service, which reports it as an error event.
            startForegroundService(pendingCapture.putExtra("resultCode", resultCode).putExtra("data", data));
            pendingCapture = null;
        }
    }

    private static String str(Object value) {
        return value != null ? value.toString() : "";
    }

    /**
     * A value that is not a Number, such as the string "5", becomes 0.
     */
    private static Number num(Object value) {
        return value instanceof Number ? (Number) value : Integer.valueOf(0);
    }

    // Wraps the Flutter view in a layout that lets no ancestor scroll to a focused child.
    public void wrapContentInLayout() {
        ViewGroup content = findViewById(android.R.id.content);
        // The guard makes repeated calls do nothing: wrapping happens only when there is exactly
        // one child and it is not already wrapped.
        if (content == null || content.getChildCount() != 1 || content.getChildAt(0) instanceof NonScrollingFrameLayout) {
            return;
        }
        View child = content.getChildAt(0);
        // The child must leave its parent before the wrapper can adopt it, because addView rejects
        // a view that already has a parent.
        content.removeView(child);
        NonScrollingFrameLayout wrapper = new NonScrollingFrameLayout(this);
        wrapper.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(wrapper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // Undoes a pan of the window (as when the keyboard opens) without forcing a layout.
    public void resetViewRootState() {
        View decor = getWindow().getDecorView();
        if (decor.getScrollX() != 0 || decor.getScrollY() != 0) {
            decor.scrollTo(0, 0);
        }
        View content = findContentView(decor);
        // Resets only a translation that is set, matching the scroll check above.
        if (content != null && content.getTranslationY() != 0f) {
            content.setTranslationY(0f);
        }
    }

    public int getScreenHeight() {
        // From API 30 the maximum window bounds are used; before that, getRealMetrics gives the
        // full display height including the system bars.
        if (Build.VERSION.SDK_INT >= 30) {
            return getWindowManager().getMaximumWindowMetrics().getBounds().height();
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    public static View findContentView(View decor) {
        return decor.findViewById(android.R.id.content);
    }
}
