/*
 * Captures other apps' playback audio through a MediaProjection and an AudioRecord while running
 * as a foreground service, and falls back to a follow mode when capture cannot start.
 * onStartCommand chooses by intent action: the stop action tears everything down, the follow
 * action goes straight to follow mode, and any other intent obtains a projection, tries four PCM
 * formats in turn and hands the first working record to a new thread. The generation counter is
 * shared by startFollowing, stopCapture, awaitFollowTarget and stopIfIdle, so work carrying an
 * older token notices it was superseded. Formats and errors leave the service as maps sent through
 * EventSink.
 */
package com.calvato.hifi_forum.audio;

import app.support.StartupHelper;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import compat.Api29;

import compat.Api31;

import java.util.List;

import compat.AudioApi;

import app.audio.Found;
import app.audio.EventSink;
import app.audio.ListenerDisabled;
import app.audio.OtherPlayerActive;
import app.audio.ActionRunnable;
import app.audio.NoActiveSession;
import app.audio.NowPlayingResult;
import app.audio.NowPlayingFinder;
import app.audio.FollowPlayer;
import app.audio.PlatformCompat;
import app.audio.CaptureMonitorTask;
import app.audio.CaptureStartResult;
import app.audio.ProjectionStopCallback;

import intents.IntentExtras;

import notify.NotificationBuilder;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.text.StringsKt;
import kotlin.Triple;

public final class PlaybackCaptureService extends Service {
    public static final String CHANNEL_ID = "pfila.spectrum";
    public static final String PREFS = "pfila_spectrum";

    /**
     * These three flags are volatile because the follow and capture threads read them while the
     * main thread changes them; following gates the retry loop in awaitFollowTarget.
     */
    public volatile boolean capturing;
    public volatile boolean stopping;
    public volatile boolean following;
    /**
     * Raised by startFollowing and stopCapture; a token captured earlier no longer matches once
     * either has run.
     */
    public int generation;
    public MediaProjection mediaProjection;
    public Thread followThread;
    public FollowPlayer follower;
    public AudioRecord audioRecord;
    public Thread captureThread;
    /**
     * Defaults only; overwritten with the candidate format that actually starts recording and then
     * reported in the "format" event.
     */
    public int sampleRate = 48000;
    public int channels = 2;
    public String notificationTitle = "正在分析播放中的歌曲";
    /**
     * Projection callbacks are registered on this handler, so they run on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final ProjectionStopCallback projectionCallback = new ProjectionStopCallback(this);

    /** 同一代次内既未采集也未跟随时，撤下前台通知并停止服务。 */
    public static void stopIfIdle(PlaybackCaptureService service, int token) {
        // Because the token must equal the current generation, a call with token 3 does nothing
        // once generation has moved to 4.
        if (service.audioRecord == null && service.generation == token && !service.following && service.audioRecord == null) {
            try {
                // A failure to drop the foreground state is swallowed so stopSelf still runs.
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            } catch (Exception ignored) {
            }
            service.stopSelf();
        }
    }

    public static void reportError(String message) {
        // The same message string is sent as both reason and message.
        EventSink.send(MapsKt.mapOf(new Pair("type", "error"), new Pair("reason", message), new Pair("message", message)));
    }

    /**
     * On Android 10 and later it tries PlatformCompat first and then Api29, logging each failure
     * and falling through; below 10, or when both throw, the plain startForeground call with id 47
     * is used. The title is stored and the channel is ensured before the notification is built.
     */
    public void startForegroundCompat(String title, String text) {
        notificationTitle = title;
        createNotificationChannel();
        Notification notification = buildNotification(title, text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                PlatformCompat.startForegroundService(this, notification);
                return;
            } catch (Exception e) {
                Log.w("PfilaSpectrum", "mediaPlayback foreground failed", e);
            }
            try {
                Api29.startCaptureForeground(this, notification);
                return;
            } catch (Exception e) {
                Log.w("PfilaSpectrum", "projection foreground failed", e);
            }
        }
        startForeground(47, notification);
    }

    public static final int NO_FLAGS = 0;

    /**
     * Title and text both pass through limitLength; the result is an ongoing, silent notification
     * in the service category on CHANNEL_ID.
     */
    public Notification buildNotification(String title, String text) {
        NotificationBuilder builder = new NotificationBuilder(this, CHANNEL_ID);
        builder.contentTitle = NotificationBuilder.limitLength(title);
        builder.contentText = NotificationBuilder.limitLength(text);
        builder.notification.icon = android.R.drawable.ic_btn_speak_now;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.silent = true;
        builder.category = "service";
        return builder.build();
    }

    public void createNotificationChannel() {
        // Notification channels exist only from Android 8, so older versions skip channel setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        StartupHelper.prepareNotificationChannel();
        NotificationChannel channel = AudioApi.createChannel();
        AudioApi.configureChannel(channel);
        AudioApi.completeChannel(channel);
        manager.createNotificationChannel(channel);
    }

    /** 轮询当前播放会话，最多重试 4 次；被停止或被新会话取代时返回 null。 */
    public Found awaitFollowTarget(int token, String lastError, boolean policyRejected) {
        NowPlayingResult result = NowPlayingFinder.find(this);
        int attempt = 0;
        while (result instanceof NoActiveSession && attempt < 4 && following && token == generation) {
            try {
                Thread.sleep(400L);
            } catch (InterruptedException e) {
                return null;
            }
            if (!following) { // 等待期间已停止
                return null;
            }
            result = NowPlayingFinder.find(this);
            attempt++;
        }
        if (!following || token != generation) { // 显式停止或被新会话抢占
            return null;
        }
        if (result instanceof Found) {
            return (Found) result;
        } else if (result.equals(ListenerDisabled.INSTANCE)) {
            reportError("notification_access");
            return null;
        } else if (result.equals(OtherPlayerActive.INSTANCE)) {
            reportError("storage");
            return null;
        } else if (result.equals(NoActiveSession.INSTANCE)) {
            // policyRejected picks the error: "not_found" for the follow action or a policy
            // rejection, otherwise lastError or a default message.
            if (policyRejected) {
                reportError("not_found");
            } else {
                EventSink.send(MapsKt.mapOf(new Pair("type", "error"), new Pair("message", lastError != null ? lastError : "无法打开内录")));
            }
            return null;
        } else {
            throw new NoWhenBranchMatchedException();
        }
    }

    public void startFollowing(String lastError, boolean policyRejected) {
        // following is cleared before the old thread is interrupted, so the old loop sees both a
        // false flag and a stale token.
        following = false;
        Thread previous = followThread;
        if (previous != null) {
            previous.interrupt();
        }
        FollowPlayer previousFollower = follower;
        if (previousFollower != null) {
            previousFollower.stop();
        }
        // The new token is taken only after the previous follower is stopped, and following is set
        // back to true after it so the new task's checks pass.
        int token = ++generation;
        following = true;
        Thread thread = new Thread(new CaptureMonitorTask(this, token, policyRejected, lastError), "pfila-follow");
        followThread = thread;
        thread.start();
    }

    public void stopCapture() {
        // stopping and the generation bump come first so follow-mode work and stopIfIdle calls
        // with older tokens stop matching before resources go away.
        stopping = true;
        generation++;
        following = false;
        Thread previousFollow = followThread;
        if (previousFollow != null) {
            previousFollow.interrupt();
        }
        FollowPlayer previousFollower = follower;
        if (previousFollower != null) {
            previousFollower.stop();
        }
        follower = null;
        // capturing is cleared before the capture thread is interrupted, and the record is
        // released even when stop throws.
        capturing = false;
        Thread thread = captureThread;
        if (thread != null) {
            thread.interrupt();
        }
        captureThread = null;
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception ignored) {
            }
        }
        if (audioRecord != null) {
            audioRecord.release();
        }
        audioRecord = null;
        MediaProjection projection = mediaProjection;
        if (projection != null) {
            // The field is cleared and the callback unregistered before stop, so stopping the
            // projection here does not go through projectionCallback.
            mediaProjection = null;
            stopping = true;
            try {
                projection.unregisterCallback(projectionCallback);
            } catch (Exception ignored) {
            }
            try {
                projection.stop();
            } catch (Exception ignored) {
            }
        }
        try {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String ERR_CAPTURE = "无法开始内录";
        // A null intent counts as no action and continues into the projection path.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.calvato.hifi_forum.STOP_PLAYBACK_CAPTURE")) {
            stopCapture();
            stopSelf();
            return START_NOT_STICKY;
        }
        String title = intent != null ? intent.getStringExtra("title") : null;
        if (title == null) { title = "正在分析播放中的歌曲"; }
        String notificationText = intent != null ? intent.getStringExtra("text") : null;
        if (notificationText == null) { notificationText = "只取音频，不保存录音"; }
        // Follow mode needs no projection; passing true for policyRejected makes a missing session
        // report "not_found".
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.calvato.hifi_forum.FOLLOW_PLAYBACK")) {
            startForegroundCompat(title, notificationText);
            startFollowing(null, true);
            return START_NOT_STICKY;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            EventSink.send(MapsKt.mapOf(new Pair("type", "error"), new Pair("message", "需要 Android 10 或更高版本")));
            stopSelf();
            return START_NOT_STICKY;
        }
        notificationTitle = title;
        createNotificationChannel();
        Notification notification = buildNotification(title, notificationText);
        int notificationId = 47;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Api29.startCaptureForeground(this, notification);
        } else {
            startForeground(notificationId, notification);
        }
        // A missing resultCode defaults to RESULT_CANCELED, which together with missing data is
        // rejected below.
        int resultCode = intent != null ? intent.getIntExtra("resultCode", Activity.RESULT_CANCELED) : Activity.RESULT_CANCELED;
        Intent data = intent != null
            ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? (Intent) IntentExtras.getDataExtra(intent)
            : intent.getParcelableExtra("data"))
            : null;
        // -1 means no uid filter; only a value of 0 or more adds addMatchingUid to the capture
        // configuration.
        int allowUid = intent != null ? intent.getIntExtra("uid", -1) : -1;
        if (data == null || resultCode == Activity.RESULT_CANCELED) {
            EventSink.send(MapsKt.mapOf(new Pair("type", "error"), new Pair("message", "未获得系统内录授权")));
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        MediaProjection projection;
        try {
            // If the projection cannot be obtained, the service keeps its notification and
            // switches to follow mode with the exception message.
            projection = projectionManager.getMediaProjection(resultCode, data);
        } catch (Exception e) {
            Log.w("PfilaSpectrum", "getMediaProjection", e);
            startForegroundCompat(title, notificationText);
            String detail = e.getMessage();
            startFollowing(detail != null ? detail : ERR_CAPTURE, false);
            return START_NOT_STICKY;
        }
        if (projection == null) {
            startForegroundCompat(title, notificationText);
            startFollowing(ERR_CAPTURE, false);
            return START_NOT_STICKY;
        }
        mediaProjection = projection;
        projection.registerCallback(projectionCallback, mainHandler);
        CaptureStartResult result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            result = new CaptureStartResult(false, false, "需要 Android 10 或更高版本");
        } else {
            AudioPlaybackCaptureConfiguration.Builder builder = PlatformCompat.addUnknownUsage(PlatformCompat.addMatchingUsage(Api29.addMediaUsage(Api29.newCaptureConfigBuilder(projection))));
            if (allowUid >= 0) {
                PlatformCompat.addMatchingUid(builder, allowUid);
            }
            AudioPlaybackCaptureConfiguration playbackConfig = builder.build();
            // Tried in order: 48000 Hz stereo, 44100 Hz stereo, 48000 Hz mono, 44100 Hz mono; the
            // first that builds, initializes and starts recording wins.
            List<Triple<Integer, Integer, Integer>> candidates = CollectionsKt.listOf(new Triple<Integer, Integer, Integer>(48000, AudioFormat.CHANNEL_IN_STEREO, 2), new Triple<Integer, Integer, Integer>(44100, AudioFormat.CHANNEL_IN_STEREO, 2), new Triple<Integer, Integer, Integer>(48000, AudioFormat.CHANNEL_IN_MONO, 1), new Triple<Integer, Integer, Integer>(44100, AudioFormat.CHANNEL_IN_MONO, 1));
            String lastError = null;
            boolean policyRejected = false;
            CaptureStartResult failed = null;
            for (Triple<Integer, Integer, Integer> format : candidates) {
                int rate = format.getFirst().intValue();
                int channelMask = format.getSecond().intValue();
                int channelCount = format.getThird().intValue();
                int minimumBuffer = AudioRecord.getMinBufferSize(rate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
                // A non-positive minimum buffer size means the format is unusable, so it is
                // skipped without setting lastError.
                if (minimumBuffer <= 0) {
                    continue;
                }
                // At least a tenth of a second of 16-bit audio: 48000 × 2 × 2 / 10 = 19200 bytes
                // for 48 kHz stereo, 44100 × 1 × 2 / 10 = 8820 for 44.1 kHz mono, unless the
                // minimum is larger.
                int bufferSize = Math.max(minimumBuffer, rate * channelCount * 2 / 10);
                AudioRecord record;
                try {
                    AudioRecord.Builder recordBuilder = new AudioRecord.Builder()
                        .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(rate)
                            .setChannelMask(channelMask)
                            .build())
                        .setBufferSizeInBytes(bufferSize)
                        .setAudioPlaybackCaptureConfig(playbackConfig);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Api31.setContext(recordBuilder, this);
                    }
                    record = recordBuilder.build();
                } catch (Exception e) {
                    lastError = e.getMessage();
                    Log.w("PfilaSpectrum", "AudioRecord build failed", e);
                    String message = e.getMessage();
                    // A message containing "audio policy", in any case, sets policyRejected and
                    // ends the loop, leaving later formats untried.
                    if (message != null && StringsKt.contains(message, "audio policy", true)) {
                        policyRejected = true;
                        break;
                    }
                    continue;
                }
                // Each rejected record is released before the next candidate so no native recorder
                // is left open.
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    record.release();
                    lastError = "AudioRecord 未初始化";
                    continue;
                }
                try {
                    record.startRecording();
                } catch (Exception e) {
                    record.release();
                    lastError = e.getMessage();
                    Log.w("PfilaSpectrum", "startRecording failed", e);
                    String message = e.getMessage();
                    if (message != null && StringsKt.contains(message, "audio policy", true)) {
                        policyRejected = true;
                        break;
                    }
                    continue;
                }
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    record.release();
                    lastError = "AudioRecord 未开始";
                    continue;
                }
                // The chosen format and record are stored and capturing is set before the event
                // and thread start.
                sampleRate = rate;
                channels = channelCount;
                audioRecord = record;
                capturing = true;
                EventSink.send(MapsKt.mapOf(
                    new Pair("type", "format"),
                    new Pair("sampleRate", sampleRate),
                    new Pair("channels", channels),
                    new Pair("source", "playback")
                ));
                Thread thread = new Thread(new ActionRunnable(2, this, record), "pfila-playback-capture");
                thread.start();
                captureThread = thread;
                // Despite its name, this holds the success result; it stays null when no candidate
                // started.
                failed = new CaptureStartResult(true, false, null);
                break;
            }
            result = failed != null
                ? failed
                : new CaptureStartResult(false, policyRejected, lastError != null ? lastError : "无法打开内录");
        }
        if (result.started) {
            // START_STICKY only for a running capture; every other exit returns START_NOT_STICKY.
            return START_STICKY;
        }
        if (result.policyRejected) {
            // A policy rejection is remembered in the PREFS preferences as
            // playback_capture_unsupported.
            getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .putBoolean("playback_capture_unsupported", true)
                .apply();
        }
        Log.w("PfilaSpectrum", "capture failed policy=" + result.policyRejected + " " + result.message);
        // The foreground notification is re-posted before the projection is released and follow
        // mode starts with the failure reason.
        startForegroundCompat(title, notificationText);
        MediaProjection projectionToStop = mediaProjection;
        if (projectionToStop != null) {
            mediaProjection = null;
            stopping = true;
            try {
                projectionToStop.unregisterCallback(projectionCallback);
            } catch (Exception ignored) {
            }
            try {
                projectionToStop.stop();
            } catch (Exception ignored) {
            }
        }
        startFollowing(result.message, result.policyRejected);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Destroying the service runs the same teardown as the stop action.
        stopCapture();
        super.onDestroy();
    }
}
