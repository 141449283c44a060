/*
 * Gathers unrelated helpers around an abstract request wrapper whose success and error calls are
 * forwarded to the Result returned by getResult, with SQL text and arguments read through
 * getArgument. The static helpers cover several areas: microphone capture while PCM audio plays,
 * playback-position bookkeeping, task completion, message-channel wiring for web views, temporary
 * font files, display refresh rate, length-prefixed Parcel fields, JSON conversion and coroutine
 * start-up. Shared state is limited to the volatile stopRequested flag, which another thread sets
 * to end a capture early, and the static fields of HiFiPlaybackService that updatePlaybackPosition
 * writes.
 */
package app.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.RoundedCorner;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import api.ApiFailure;
import api.ResolvableApiFailure;

import app.ui.OemVendor;

import com.google.android.gms.common.api.Status;
import com.calvato.hifi_forum.audio.HiFiPlaybackService;

import common.Checks;

import concurrent.Listener;
import concurrent.ResolvableFuture;
import concurrent.Waiter;

import continuations.ContinuationBase;

import contract.ImageAndVideoKind;
import contract.ImageKind;
import contract.MediaKind;
import contract.SdkExtension;
import contract.VideoKind;

import core.BaseCoroutine;
import core.CompletedWithError;
import core.DispatchFailure;
import core.Dispatcher;
import core.JobStates;

import coroutine.EmptyContext;
import coroutine.InterceptorKey;
import coroutine.Resumable;

import display.RoundedCornerInfo;

import io.flutter.embedding.engine.FlutterEngine;

import functions.TwoArgFunction;

import intrinsics.FunctionChecks;

import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lang.LazyValue;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.BinaryMessenger;

import org.json.JSONArray;
import org.json.JSONObject;

import plugins.ActivityHolder;
import plugins.DefaultCodec;

import recycler.LayoutProperties;

import res.Styleables;

import result.Result;

import scheduling.DispatchedResumable;
import scheduling.ScopedCoroutine;

import sql.SqlCommand;

import suspend.ContextBoundWrapper;
import suspend.RestrictedWrapper;
import suspend.SuspendState;
import suspend.UninterceptedContextLambda;
import suspend.UninterceptedLambda;

import tasks.ErrorDispatcher;
import tasks.TaskState;

import webview.CookieManagerHandler;
import webview.ErrorLog;
import webview.InstanceManagerApi;
import webview.InstanceManagerHandler;
import webview.PigeonCodecHolder;
import webview.ProxyApi;
import webview.SslCertificateHandler;
import webview.WebChromeClientHandler;

import window.WindowAttributesCompat;
import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.text.StringsKt;
import kotlin.ranges.IntRange;
import webview.PigeonRegistrar;

public abstract class SqlResultHandler implements Result {
    public static volatile boolean stopRequested;
    /**
     * Request kind chosen by the subclass; toString only formats the SQL for kind 19.
     */
    public final int method;

    public SqlResultHandler(int method) {
        this.method = method;
    }

    /**
     * Uses 16-bit PCM and a buffer four times the platform minimum, so short read delays do not
     * overflow it. Returns null when the minimum-size query reports an error (zero or negative) or
     * the recorder fails to initialise; the failed recorder is released first so the microphone is
     * not held.
     */
    public static AudioRecord createAudioRecord(int sampleRate, int channelCount) {
        int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int min = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (min <= 0) return null;
        AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, min * 4);
        if (ar.getState() != AudioRecord.STATE_INITIALIZED) { ar.release(); return null; }
        return ar;
    }

    /**
     * Lowercases manufacturer and brand together with the root locale so matching does not depend
     * on the device language. Groups of substrings are tried in a fixed order and the first group
     * with any match decides the OemVendor, so a name matching two groups takes the earlier one;
     * STANDARD is returned when nothing matches.
     */
    public static final OemVendor detectOemFamily() {
        String deviceName = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        for (Object brand : CollectionsKt.listOf(new String[]{"xiaomi", "redmi", "poco", "blackshark"})) {
            if (StringsKt.contains(deviceName, (String) brand, false)) {
                return OemVendor.XIAOMI;
            }
        }
        for (Object brand : CollectionsKt.listOf(new String[]{"oppo", "oneplus", "realme"})) {
            if (StringsKt.contains(deviceName, (String) brand, false)) {
                return OemVendor.OPLUS;
            }
        }
        for (Object brand : CollectionsKt.listOf(new String[]{"vivo", "iqoo"})) {
            if (StringsKt.contains(deviceName, (String) brand, false)) {
                return OemVendor.VIVO;
            }
        }
        for (Object brand : CollectionsKt.listOf(new String[]{"huawei", "honor"})) {
            if (StringsKt.contains(deviceName, (String) brand, false)) {
                return OemVendor.HUAWEI;
            }
        }
        if (StringsKt.contains(deviceName, "samsung", false)) {
            return OemVendor.SAMSUNG;
        }
        return OemVendor.STANDARD;
    }

    public static void updatePlaybackPosition(long posMs, long durMs, boolean playing) {
        // While repeat is on, only a positive duration is recorded and position, play state and
        // session are left untouched.
        if (HiFiPlaybackService.repeatEnabled) {
            if (durMs > 0) {
                HiFiPlaybackService.durationMs = durMs;
                return;
            }
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // A seek issued less than two seconds ago suppresses positions that lag behind its target
        boolean seekPending = (HiFiPlaybackService.pendingSeekMs < 0 || now - HiFiPlaybackService.bufferedMs >= 2000) ? false : true;
        // Example with pendingSeekMs 60000 set within the last two seconds: posMs 58000 gives
        // 59500, below the target, so the update is dropped; posMs 58600 gives 60100 and is
        // accepted, but the pending seek stays set until the two-second window has passed.
        if (!seekPending || posMs + 1500 >= HiFiPlaybackService.pendingSeekMs) {
            // The pending seek is cleared only once the window has expired, so late stale
            // positions in the window are still filtered.
            if (HiFiPlaybackService.pendingSeekMs >= 0 && !seekPending) {
                HiFiPlaybackService.pendingSeekMs = -1L;
            }
            HiFiPlaybackService.positionMs = posMs;
            if (durMs > 0) {
                HiFiPlaybackService.durationMs = durMs;
            }
            HiFiPlaybackService.playing = playing;
            // Records when this position was taken so elapsed time can be measured from it.
            HiFiPlaybackService.startedAtMs = now;
            HiFiPlaybackService service = HiFiPlaybackService.instance;
            if (service != null) {
                // Refreshes the service's session only when a service instance exists; otherwise
                // the static fields alone hold the new state.
                service.refreshSession(false);
            }
        }
    }

    public static void registerGeneratedPlugins(FlutterEngine shared) {
        try {
            // The registrant is looked up and called through reflection, so a missing method or an
            // error inside registration is logged rather than thrown to the caller.
            GeneratedPluginRegistrant.class.getDeclaredMethod("registerWith", FlutterEngine.class).invoke(null, shared);
        } catch (Exception e) {
            Log.e("GeneratedPluginsRegister", "Tried to automatically register plugins with FlutterEngine (" + shared + ") but could not find or invoke the GeneratedPluginRegistrant.");
            Log.e("GeneratedPluginsRegister", "Received exception while registering", e);
        }
    }

    public static Map playAndRecordPcm(byte[] pcm, int sampleRate, int channels) {
        // Cleared at the start so a stop request left from an earlier run does not end this one at
        // once.
        stopRequested = false;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        // The channels argument only chooses the capture channel count; playback is always stereo
        // 16-bit. Stereo capture that cannot be opened falls back to mono, and the returned map
        // reports the count actually used.
        int captureCh = channels > 1 ? 2 : 1;
        AudioRecord ar = createAudioRecord(sampleRate, captureCh);
        if (ar == null && captureCh == 2) { captureCh = 1; ar = createAudioRecord(sampleRate, 1); }
        if (ar == null) { ErrorLog.error("无法打开麦克风"); return null; }
        int pcmSize = pcm.length;
        AudioTrack at = null;
        // The track buffer is at least the whole clip, so in the common case the first writes can
        // queue all of it without blocking for long.
        int minTrack = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        if (minTrack > 0) {
            AudioTrack t = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(Math.max(minTrack, pcmSize)).build();
            if (t.getState() == AudioTrack.STATE_INITIALIZED) at = t;
            else t.release();
        }
        // On either open failure the error is logged and null is returned; the recorder is
        // released here because the finally block below is not yet in effect.
        if (at == null) { ar.release(); ErrorLog.error("无法打开播放"); return null; }
        try {
            ar.startRecording();
            at.play();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(pcm.length);
            byte[] buf = new byte[8192];
            int written = 0;
            boolean playbackDone = false;
            // Four bytes per frame matches 16-bit stereo output. The deadline is the clip length
            // plus two seconds: 192000 bytes at 48000 Hz is 48000 frames, one second, so the loop
            // gives up after three seconds.
            int totalFrames = pcm.length / 4;
            long deadline = System.nanoTime() + totalFrames * 1000000000L / sampleRate + 2000000000L;
            // Writing and reading are interleaved in one loop so the microphone buffer is drained
            // while the track is fed; a negative write result aborts with an exception.
            while (!stopRequested && System.nanoTime() < deadline) {
                if (written < pcm.length) {
                    int n = at.write(pcm, written, Math.min(8192, pcm.length - written));
                    if (n > 0) written += n;
                    else if (n < 0) throw new IllegalStateException("播放失败");
                }
                int r = ar.read(buf, 0, 8192);
                if (r > 0) outputStream.write(buf, 0, r);
                // Playback counts as finished only when every byte is queued and the play head has
                // reached the last frame, not merely when writing ends.
                if (written >= pcm.length && at.getPlaybackHeadPosition() >= totalFrames) { playbackDone = true; break; }
            }
            if (playbackDone) {
                // Keep recording 400 ms after playback ends to capture the tail
                int tail = sampleRate * captureCh * 2 * 400 / 1000;
                int chunk;
                for (int i = 0; i < tail && !stopRequested; i += chunk) {
                    chunk = ar.read(buf, 0, Math.min(8192, tail - i));
                    if (chunk <= 0) break;
                    outputStream.write(buf, 0, chunk);
                }
            }
            // Returns the captured PCM together with its sample rate and actual capture channel
            // count.
            return MapsKt.mapOf(new Pair[]{new Pair("pcm", outputStream.toByteArray()), new Pair("sampleRate", sampleRate), new Pair("channels", captureCh)});
        } finally {
            // Stop can throw if the object never started; that is ignored so both release calls
            // always run.
            try { at.stop(); } catch (Exception ignored) {}
            at.release();
            try { ar.stop(); } catch (Exception ignored) {}
            ar.release();
        }
    }

    public static void finishTask(Status status, Object result, ErrorDispatcher completer) {
        ApiFailure exception;
        // A status code of zero or less is treated as success and completes the task with the
        // result.
        if (status.f <= 0) {
            completer.setResult(result);
            return;
        }
        // A status carrying a non-null h field yields the resolvable failure type, otherwise the
        // plain one.
        boolean hasResolution = status.h != null;
        if (hasResolution) {
            exception = new ResolvableApiFailure(status);
        } else {
            exception = new ApiFailure(status);
        }
        TaskState task = completer.task;
        Checks.checkNotNull(exception, "Exception must not be null");
        // Marking complete and storing the exception happen under the task lock, and
        // checkNotComplete prevents completing the same task twice; listeners are flushed after
        // the lock is released.
        synchronized (task.lock) {
            try {
                task.checkNotComplete();
                task.complete = true;
                task.exception = exception;
            } catch (Throwable th) {
                throw th;
            }
        }
        task.listeners.flush(task);
    }

    /**
     * Does nothing by default; subclasses that track transactions override it.
     */
    public void setInTransaction(boolean inTransaction) {
    }

    /**
     * Target to which success and error are forwarded.
     */
    public abstract Result getResult();

    public abstract boolean addRequest(ResolvableFuture requestHandler, Listener requestCompleter);

    @Override
    public void error(Object obj, String str) {
        getResult().error(obj, str);
    }

    public abstract boolean replaceValue(ResolvableFuture requestHandler, Object expected, Object result);

    public abstract boolean swapValues(ResolvableFuture requestHandler, Waiter successHandler, Waiter errorHandler);

    public abstract void handleCallback(MethodChannel requestCallback);

    public abstract void handleStepPair(Waiter successHandler, Waiter errorHandler);

    public abstract void handleThreadInterrupt(Waiter successHandler, Thread interruptedThread);

    public abstract void handleException(Throwable exception);

    @Override
    public void success(Object obj) {
        getResult().success(obj);
    }

    public abstract void setAutoCommit(boolean autoCommit);

    public abstract boolean isInTransaction();

    public abstract Object getArgument(String str);

    public boolean isNoResult() {
        // Only an actual Boolean true counts; a missing argument, null or any other value means a
        // result is expected.
        return Boolean.TRUE.equals(getArgument("noResult"));
    }

    public abstract String getMethod();

    /**
     * Casts the "sql" and "arguments" arguments directly, so an argument of another type fails
     * with ClassCastException here.
     */
    public SqlCommand getSqlCommand() {
        return new SqlCommand((String) getArgument("sql"), (List) getArgument("arguments"));
    }

    @Override
    public String toString() {
        // Kind 19 prints method name, SQL text and argument list for logging; every other kind
        // uses the default Object form.
        switch (this.method) {
            case 19:
                return getMethod() + " " + ((String) getArgument("sql")) + " " + ((List) getArgument("arguments"));
            default:
                return super.toString();
        }
    }

    /**
     * Passing a null api removes the handlers from both channels instead of registering them, so
     * the same call both installs and tears down. Both channels share the codec from the lazy
     * holder.
     */
    public static void setUpInstanceManager(BinaryMessenger binaryMessenger, InstanceManagerApi api) {
        MethodChannel removeChannel;
        MethodChannel clearChannel;
        LazyValue codec = PigeonCodecHolder.codec;
        if (api != null) {
            removeChannel = new MethodChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                (MessageCodec) codec.getValue(), null);
            // Each channel gets its own handler built with a distinct index, paired with the
            // channel it is attached to.
            removeChannel.setMessageHandler(new InstanceManagerHandler(api, 0));
        } else {
            removeChannel = new MethodChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                (MessageCodec) codec.getValue(), null);
            removeChannel.setMessageHandler(null);
        }
        if (api != null) {
            clearChannel = new MethodChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.clear",
                (MessageCodec) codec.getValue(), null);
            clearChannel.setMessageHandler(new InstanceManagerHandler(api, 1));
            return;
        }
        clearChannel = new MethodChannel(binaryMessenger,
            "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.clear",
            (MessageCodec) codec.getValue(), null);
        clearChannel.setMessageHandler(null);
    }

    public static void setUpCookieManager(BinaryMessenger binaryMessenger, ProxyApi api) {
        MethodChannel instanceChannel;
        MethodChannel setCookieChannel;
        MethodChannel removeAllCookiesChannel;
        MethodChannel thirdPartyCookiesChannel;
        MethodChannel getCookiesChannel;
        PigeonRegistrar registrar;
        MessageCodec codec;

        // The codec comes from the api's registrar when one exists; with no api or registrar a
        // DefaultCodec is built so the channels can still be created and cleared.
        if (api == null || (registrar = api.registrar) == null) {
            codec = new DefaultCodec(3);
        } else {
            codec = registrar.getCodec();
        }
        
        // Five channels follow one pattern: create with the shared codec, then attach a handler
        // with the next index, or null when api is null to unregister.
        instanceChannel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.CookieManager.instance", codec, null);
        if (api != null) {
            instanceChannel.setMessageHandler(new CookieManagerHandler(api, 0));
        } else {
            instanceChannel.setMessageHandler(null);
        }

        setCookieChannel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.CookieManager.setCookie", codec, null);
        if (api != null) {
            setCookieChannel.setMessageHandler(new CookieManagerHandler(api, 1));
        } else {
            setCookieChannel.setMessageHandler(null);
        }

        removeAllCookiesChannel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.CookieManager.removeAllCookies", codec, null);
        if (api != null) {
            removeAllCookiesChannel.setMessageHandler(new CookieManagerHandler(api, 2));
        } else {
            removeAllCookiesChannel.setMessageHandler(null);
        }

        thirdPartyCookiesChannel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.CookieManager.setAcceptThirdPartyCookies", codec, null);
        if (api != null) {
            thirdPartyCookiesChannel.setMessageHandler(new CookieManagerHandler(api, 3));
        } else {
            thirdPartyCookiesChannel.setMessageHandler(null);
        }

        getCookiesChannel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.CookieManager.getCookies", codec, null);
        if (api != null) {
            getCookiesChannel.setMessageHandler(new CookieManagerHandler(api, 4));
        } else {
            getCookiesChannel.setMessageHandler(null);
        }
    }

    public static void setUpSslCertificate(BinaryMessenger binaryMessenger, ProxyApi api) {
        MethodChannel issuedByChannel;
        MethodChannel issuedToChannel;
        MethodChannel notAfterChannel;
        MethodChannel notBeforeChannel;
        MethodChannel certificateChannel;
        PigeonRegistrar registrar;
        MessageCodec codec;

        // Same codec choice as the cookie setup; the certificate channels are wired in the same
        // register-or-clear pattern with indexes 0 to 4.
        if (api == null || (registrar = api.registrar) == null) {
            codec = new DefaultCodec(3);
        } else {
            codec = registrar.getCodec();
        }
        
        issuedByChannel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getIssuedBy", codec, null);
        if (api != null) {
            issuedByChannel.setMessageHandler(new SslCertificateHandler(api, 0));
        } else {
            issuedByChannel.setMessageHandler(null);
        }

        issuedToChannel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getIssuedTo", codec, null);
        if (api != null) {
            issuedToChannel.setMessageHandler(new SslCertificateHandler(api, 1));
        } else {
            issuedToChannel.setMessageHandler(null);
        }

        notAfterChannel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getValidNotAfterMsSinceEpoch", codec, null);
        if (api != null) {
            notAfterChannel.setMessageHandler(new SslCertificateHandler(api, 2));
        } else {
            notAfterChannel.setMessageHandler(null);
        }

        notBeforeChannel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getValidNotBeforeMsSinceEpoch", codec, null);
        if (api != null) {
            notBeforeChannel.setMessageHandler(new SslCertificateHandler(api, 3));
        } else {
            notBeforeChannel.setMessageHandler(null);
        }

        certificateChannel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getX509Certificate", codec, null);
        if (api != null) {
            certificateChannel.setMessageHandler(new SslCertificateHandler(api, 4));
        } else {
            certificateChannel.setMessageHandler(null);
        }
    }

    public static void setUpWebChromeClient(BinaryMessenger binaryMessenger, ProxyApi api) {
        MethodChannel constructorChannel;
        MethodChannel fileChooserChannel;
        MethodChannel consoleMessageChannel;
        MethodChannel jsAlertChannel;
        MethodChannel jsConfirmChannel;
        MethodChannel jsPromptChannel;
        PigeonRegistrar registrar;
        MessageCodec codec;

        // Same codec choice; six channels follow with handler indexes 0 to 5, the first for
        // construction and the rest for synchronous return values of the client callbacks.
        if (api == null || (registrar = api.registrar) == null) {
            codec = new DefaultCodec(3);
        } else {
            codec = registrar.getCodec();
        }
        
        constructorChannel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.pigeon_defaultConstructor", codec, null);
        if (api != null) {
            constructorChannel.setMessageHandler(new WebChromeClientHandler(api, 0));
        } else {
            constructorChannel.setMessageHandler(null);
        }

        fileChooserChannel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnShowFileChooser", codec, null);
        if (api != null) {
            fileChooserChannel.setMessageHandler(new WebChromeClientHandler(api, 1));
        } else {
            fileChooserChannel.setMessageHandler(null);
        }

        consoleMessageChannel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnConsoleMessage", codec, null);
        if (api != null) {
            consoleMessageChannel.setMessageHandler(new WebChromeClientHandler(api, 2));
        } else {
            consoleMessageChannel.setMessageHandler(null);
        }

        jsAlertChannel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsAlert", codec, null);
        if (api != null) {
            jsAlertChannel.setMessageHandler(new WebChromeClientHandler(api, 3));
        } else {
            jsAlertChannel.setMessageHandler(null);
        }

        jsConfirmChannel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsConfirm", codec, null);
        if (api != null) {
            jsConfirmChannel.setMessageHandler(new WebChromeClientHandler(api, 4));
        } else {
            jsConfirmChannel.setMessageHandler(null);
        }

        jsPromptChannel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsPrompt", codec, null);
        if (api != null) {
            jsPromptChannel.setMessageHandler(new WebChromeClientHandler(api, 5));
        } else {
            jsPromptChannel.setMessageHandler(null);
        }
    }

    /**
     * Generic erasure makes the cast unchecked, so a checked Throwable is rethrown without being
     * declared. The RuntimeException return type only lets callers write throw sneakyThrow(t); the
     * method itself never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    public static File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // Process and thread ids in the name keep concurrent callers from colliding; up to 100
        // numbered names are tried.
        String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
        for (int i = 0; i < 100; i++) {
            File file = new File(cacheDir, prefix + i);
            try {
                // createNewFile succeeds only if the file did not exist, so an existing name moves
                // on to the next number; an IOException also moves on. Returns null if the cache
                // directory is unavailable or all 100 attempts fail.
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    public static boolean copyRawResourceToFile(File file, Resources resources, int resId) {
        InputStream inputStream = null;
        try {
            // The resource stream is closed in finally whatever the copy returns; close errors are
            // ignored.
            inputStream = resources.openRawResource(resId);
            return copyStreamToFile(file, inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static boolean copyStreamToFile(File file, InputStream inputStream) {
        // Disk writes are allowed temporarily under StrictMode, and the caller's original thread
        // policy is restored in finally even after a failure.
        StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream fOut = null;
        try {
            // Opens without append, so existing content of the file is replaced.
            fOut = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            while (true) {
                int r = inputStream.read(buffer);
                if (r == -1) {
                    break;
                }
                fOut.write(buffer, 0, r);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                }
            }
            StrictMode.setThreadPolicy(originalPolicy);
        }
    }

    public static final boolean charsEqualIgnoreCase(char charAtA, char charAtB, boolean ignoreCase) {
        if (charAtA == charAtB) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upperA = Character.toUpperCase(charAtA);
        char upperB = Character.toUpperCase(charAtB);
        // Comparing upper-case forms and then their lower-case forms matches characters whose case
        // mappings are not symmetric, which a single upper-case comparison would miss.
        return upperA == upperB || Character.toLowerCase(upperA) == Character.toLowerCase(upperB);
    }

    public static void checkRadix(int radix) {
        // Accepts 2 through 36 inclusive; anything else throws with the valid range in the
        // message.
        if (2 > radix || radix >= 37) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntRange(2, 36));
        }
    }

    public static int getPickImagesLimit(ActivityHolder activityHolder) {
        int maxLimit;
        Long limit = activityHolder.maxItems;
        boolean pickerAvailable;
        // The system picker limit is queried only on API 33+, or on 30 to 32 when the SDK
        // extension version is at least 2; elsewhere there is no cap and Integer.MAX_VALUE is
        // used.
        if (Build.VERSION.SDK_INT >= 33) {
            pickerAvailable = true;
        } else if (Build.VERSION.SDK_INT < 30 || SdkExtension.version() < 2) {
            pickerAvailable = false;
        } else {
            pickerAvailable = true;
        }
        if (!pickerAvailable) {
            maxLimit = Integer.MAX_VALUE;
        } else {
            maxLimit = MediaStore.getPickImagesMaxLimit();
        }
        // A null request, or one at or above the cap, yields the cap; otherwise the request is
        // used. Example: cap 100 and maxItems 5 gives 5, maxItems 500 gives 100.
        if (limit == null || limit.longValue() >= maxLimit) {
            return maxLimit;
        }
        return Math.toIntExact(limit.longValue());
    }

    public static LayoutProperties readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        LayoutProperties result = new LayoutProperties();
        // Attribute values are read by index in the styleable array; orientation and span count
        // default to 1, the two flags to false.
        TypedArray attributes = context.obtainStyledAttributes(attrs, Styleables.RECYCLER_VIEW, defStyleAttr, defStyleRes);
        result.orientation = attributes.getInt(0, 1);
        result.spanCount = attributes.getInt(9, 1);
        result.reverseLayout = attributes.getBoolean(8, false);
        result.stackFromEnd = attributes.getBoolean(10, false);
        // The typed array is recycled once all values are copied, so it must not be read after
        // this point.
        attributes.recycle();
        return result;
    }

    public static final void setHighestRefreshRate(Activity activity) {
        Display display;
        try {
            
            // API 30+ takes the activity's own display; older versions use the window manager's
            // default display.
            if (Build.VERSION.SDK_INT >= 30) {
                display = activity.getDisplay();
            } else {
                display = activity.getWindowManager().getDefaultDisplay();
            }
            if (display == null) {
                return;
            }
            Display.Mode activeMode = display.getMode();
            Display.Mode[] supportedModes = display.getSupportedModes();
            ArrayList targetList = new ArrayList();
            for (Display.Mode mode : supportedModes) {
                // Only modes with the current physical resolution are considered, so choosing a
                // faster mode never changes resolution.
                if (mode.getPhysicalWidth() == activeMode.getPhysicalWidth() && 
                    mode.getPhysicalHeight() == activeMode.getPhysicalHeight()) {
                    targetList.add(mode);
                }
            }
            // First mode with the highest refresh rate at the current resolution
            Display.Mode highestMode = null;
            for (Object candidate : targetList) {
                Display.Mode candidateMode = (Display.Mode) candidate;
                // A strict comparison keeps the first mode among equal refresh rates.
                if (highestMode == null || Float.compare(highestMode.getRefreshRate(), candidateMode.getRefreshRate()) < 0) {
                    highestMode = candidateMode;
                }
            }
            // Stops when no mode reaches 61 Hz, leaving the window untouched on 60 Hz-only
            // screens.
            if (highestMode == null || highestMode.getRefreshRate() < 61.0f) {
                return;
                
            }
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            // Branches on the vendor ordinal; ordinal 3 sets only the refresh rate and resets the
            // mode id to 0, while the other ordinals set both the mode id and rate.
            switch (detectOemFamily().ordinal()) {
                case 0:
                case 1:
                case 2:
                    params.preferredDisplayModeId = highestMode.getModeId();
                    params.preferredRefreshRate = highestMode.getRefreshRate();
                    break;
                case 3:
                    params.preferredDisplayModeId = 0;
                    params.preferredRefreshRate = highestMode.getRefreshRate();
                    break;
                case 4:
                case 5:
                    params.preferredDisplayModeId = highestMode.getModeId();
                    params.preferredRefreshRate = highestMode.getRefreshRate();
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            

            if (Build.VERSION.SDK_INT >= 35) {
                // The extra frame-rate settings are applied only on API 35+, before the attributes
                // are written back.
                WindowAttributesCompat.applyFrameRateBoost(params);
                WindowAttributesCompat.applyFrameRatePolicy(params);
            }

            activity.getWindow().setAttributes(params);
            // After the window, the rate is also requested on every view from the decor view down.
            applyFrameRate(activity.getWindow().getDecorView(), highestMode.getRefreshRate());
        } catch (Exception e) {
        }
    }

    public static final void applyFrameRate(View view, float targetFps) {
        // The per-view request is applied on API 35+ only; on earlier versions only surfaces are
        // changed.
        if (Build.VERSION.SDK_INT >= 35) {
            view.setRequestedFrameRate(targetFps);
        }
        if (view instanceof SurfaceView) {
            Surface surface = ((SurfaceView) view).getHolder().getSurface();
            // A surface's rate is set only on API 30+ and only while the surface is valid, so
            // views whose surface is not yet created are skipped. The compatibility argument is 2
            // on API 34+ and 0 before.
            if (Build.VERSION.SDK_INT >= 30 && surface.isValid()) {
                int compatibility = Build.VERSION.SDK_INT >= 34 ? 2 : 0;
                if (Build.VERSION.SDK_INT >= 31) {
                    compat.Api31.setFrameRate(surface, targetFps, compatibility);
                } else {
                    surface.setFrameRate(targetFps, compatibility);
                }
            }
        }
        // Recurses into every child, so one call on the decor view covers the whole view tree.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                applyFrameRate(child, targetFps);
            }
        }
    }

    public static RoundedCornerInfo getRoundedCornerInfo(Display display, int position) {
        int cornerPosition;
        // Rounded-corner data is read only on API 31+; earlier versions, a display without that
        // corner, or a position outside 0 to 3 all give null, the last case with a warning.
        if (Build.VERSION.SDK_INT >= 31) {
            RoundedCorner roundedCorner = display.getRoundedCorner(position);
            if (roundedCorner == null) {
                return null;
            }
            int pos = roundedCorner.getPosition();
            if (pos == 0) {
                cornerPosition = 0;
            } else if (pos == 1) {
                cornerPosition = 1;
            } else if (pos == 2) {
                cornerPosition = 2;
            } else if (pos == 3) {
                cornerPosition = 3;
            } else {
                ErrorLog.warn(androidx.datastore.preferences.protobuf.e_2.g("Invalid position: ", pos));
                return null;
            }
            int radius = roundedCorner.getRadius();
            Point point = roundedCorner.getCenter();
            return new RoundedCornerInfo(cornerPosition, radius, point);
        }
        return null;
    }

    public static MappedByteBuffer mapUriToBuffer(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        // The descriptor and stream are closed by try-with-resources after mapping; the mapped
        // buffer stays valid after its channel closes. A null descriptor or any IOException gives
        // null.
        try (ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(uri, "r", null)) {
            if (descriptor == null) {
                return null;
            }
            try (FileInputStream inputStream = new FileInputStream(descriptor.getFileDescriptor())) {
                FileChannel channel = inputStream.getChannel();
                long size = channel.size();
                // Maps the whole file, from offset 0 to its size, read-only.
                return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
            }
        } catch (IOException e) {
            return null;
        }
    }


    public static ResolveInfo resolvePickImagesActivity(Context context) {
        // Restricted to system apps and the default category, so only a platform picker counts;
        // null means none was found.
        return context.getPackageManager()
                .resolveActivity(new Intent("androidx.activity.result.contract.action.PICK_IMAGES"),
                        PackageManager.MATCH_SYSTEM_ONLY | PackageManager.MATCH_DEFAULT_ONLY);
    }

    public static Class registrantClass;
    public static Method releaseMethod;
    public static Method playMethod;
    public static Method stopMethod;

    public static String mimeTypeFor(MediaKind contract) {
        if (contract instanceof ImageKind) {
            return "image/*";
        }
        if (contract instanceof VideoKind) {
            return "video/*";
        }
        // Image-and-video requests return null with no single MIME type; a kind matching none of
        // the three types throws.
        if (!(contract instanceof ImageAndVideoKind)) {
            throw new NoWhenBranchMatchedException();
        }
        return null;
    }

    public static final Object resumeCoroutine(ScopedCoroutine coroutine, ScopedCoroutine receiver, TwoArgFunction block) {
        Object result;
        try {
            try {
                if (false) {
                    throw (DispatchFailure) null;
                }
                FunctionChecks.checkArity(2, block);
                // Runs the block right away in the caller's thread with receiver and coroutine; a
                // normal throw becomes a failed completion value instead of escaping.
                result = block.invoke(receiver, coroutine);
            } catch (DispatchFailure e) {
                // A dispatch failure completes the coroutine with its inner exception and rethrows
                // that exception.
                coroutine.tryComplete(new CompletedWithError(e.exception, false));
                throw e.exception;
            } catch (Throwable th) {
                result = new CompletedWithError(th, false);
            }
            Object obj = SuspendState.COROUTINE_SUSPENDED;
            // A suspended block returns the marker unchanged. Otherwise the coroutine is
            // completed; if it must wait for children the marker is returned too, else the value
            // is unboxed or the failure cause is thrown.
            if (result != obj) {
                Object state = coroutine.tryComplete(result);
                if (state != JobStates.PENDING_CHILDREN) {
                    coroutine.onUndispatchedCompletion();
                    if (state instanceof CompletedWithError) {
                        throw ((CompletedWithError) state).cause;
                    }
                    return JobStates.unbox(state);
                }
            }
            return obj;
        } catch (Throwable th2) {
            // Rethrows whatever escaped without wrapping it or declaring it.
            throw sneakyThrow(th2);
        }
    }

    // Writes a header with a placeholder length and returns where the payload starts
    public static int beginObjectHeader(Parcel out, int id) {
        // Setting the upper 16 bits marks that the real length follows in the next int. Example:
        // id 2 writes 0xFFFF0002, then the 0 placeholder.
        out.writeInt(id | -65536);
        out.writeInt(0);
        return out.dataPosition();
    }

    // Back-fills the payload length written by beginObjectHeader
    public static void finishObjectHeader(Parcel out, int start) {
        int end = out.dataPosition();
        // The placeholder sits four bytes before start. Example: start 108 and end 140 write 32 at
        // position 104, then move back to 140 so later writes follow the payload.
        out.setDataPosition(start - 4);
        out.writeInt(end - start);
        out.setDataPosition(end);
    }

    public static void writeTwoShorts(Parcel parcel, int id, int size) {
        // Packs the id into the low 16 bits and the size into the high 16 bits; id 3 and size 4
        // give 0x00040003. Both must fit in 16 bits or they overlap.
        parcel.writeInt(id | (size << 16));
    }

    public static void writeString(Parcel out, int id, String val) {
        // A null value writes nothing at all, not even a header, so the reader sees the field as
        // absent.
        if (val == null) {
            return;
        }
        int header = beginObjectHeader(out, id);
        out.writeString(val);
        finishObjectHeader(out, header);
    }

    public static void writeBinder(Parcel out, int id, IBinder val) {
        if (val == null) {
            return;
        }
        int header = beginObjectHeader(out, id);
        out.writeStrongBinder(val);
        finishObjectHeader(out, header);
    }

    /**
     * Writes the element count, then for each element either 0 for null or a length slot followed
     * by the element's data.
     */
    public static void writeParcelableArray(Parcel out, int id, Parcelable[] val, int parcelableFlags) {
        if (val == null) {
            return;
        }
        int header = beginObjectHeader(out, id);
        int N = val.length;
        out.writeInt(N);
        for (int i = 0; i < N; i++) {
            Parcelable parcelable = val[i];
            if (parcelable == null) {
                out.writeInt(0);
            } else {
                int sizePosition = out.dataPosition();
                // The slot first gets 1, then is rewritten with the element's byte length once it
                // is known.
                out.writeInt(1);
                int startPosition = out.dataPosition();
                parcelable.writeToParcel(out, parcelableFlags);
                int endPosition = out.dataPosition();
                out.setDataPosition(sizePosition);
                out.writeInt(endPosition - startPosition);
                out.setDataPosition(endPosition);
            }
        }
        finishObjectHeader(out, header);
    }

    public static void writeParcelable(Parcel out, int id, Parcelable val, int parcelableFlags) {
        if (val == null) {
            return;
        }
        int header = beginObjectHeader(out, id);
        val.writeToParcel(out, parcelableFlags);
        finishObjectHeader(out, header);
    }

    /**
     * Same layout as the array writer, but elements are cast from the list and always written with
     * flags 0.
     */
    public static void writeParcelableList(Parcel out, int id, List val) {
        if (val == null) {
            return;
        }
        int header = beginObjectHeader(out, id);
        int N = val.size();
        out.writeInt(N);
        for (int i = 0; i < N; i++) {
            Parcelable parcelable = (Parcelable) val.get(i);
            if (parcelable == null) {
                out.writeInt(0);
            } else {
                int sizePosition = out.dataPosition();
                out.writeInt(1);
                int startPosition = out.dataPosition();
                parcelable.writeToParcel(out, 0);
                int endPosition = out.dataPosition();
                out.setDataPosition(sizePosition);
                out.writeInt(endPosition - startPosition);
                out.setDataPosition(endPosition);
            }
        }
        finishObjectHeader(out, header);
    }

    public static Resumable interceptContinuation(TwoArgFunction block, BaseCoroutine receiver, BaseCoroutine completion) {
        Resumable result;
        // A block that is a ContinuationBase builds its own continuation; any other lambda is
        // wrapped, with a lighter wrapper when the completion's context is empty.
        if (block instanceof ContinuationBase) {
            result = ((ContinuationBase) block).create(receiver, completion);
        } else {
            t3.g coroutineContext = completion.context;
            if (coroutineContext == EmptyContext.INSTANCE) {
                result = new UninterceptedLambda(block, completion, receiver);
            } else {
                result = new UninterceptedContextLambda(completion, coroutineContext, block, receiver);
            }
        }
        return result;
    }

    public static Object toJsonValue(Object obj) {
        // Null becomes JSONObject.NULL, and existing JSON arrays, objects and NULL pass through
        // unchanged.
        if (obj == null) {
            return JSONObject.NULL;
        }
        if (!(obj instanceof JSONArray) && !(obj instanceof JSONObject)) {
            if (obj.equals(JSONObject.NULL)) {
                return obj;
            }
            try {
                boolean isCollection = obj instanceof Collection;
                // Collections and arrays are converted element by element through this method, so
                // nested structures convert recursively.
                if (isCollection) {
                    JSONArray jSONArray = new JSONArray();
                    for (Object item : (Iterable) obj) {
                        jSONArray.put(toJsonValue(item));
                    }
                    return jSONArray;
                }
                if (obj.getClass().isArray()) {
                    JSONArray jSONArray2 = new JSONArray();
                    int length = Array.getLength(obj);
                    int i = 0;
                    while (true) {
                        boolean hasMore = i < length;
                        if (!hasMore) {
                            break;
                        }
                        jSONArray2.put(toJsonValue(Array.get(obj, i)));
                        i++;
                    }
                    return jSONArray2;
                }
                if (obj instanceof Map) {
                    JSONObject jSONObject = new JSONObject();
                    for (Map.Entry entry : (Set<Map.Entry>) ((Map) obj).entrySet()) {
                        // Map keys are cast to String; a non-String key throws ClassCastException,
                        // which the catch below turns into a null result.
                        jSONObject.put((String) entry.getKey(), toJsonValue(entry.getValue()));
                    }
                    return jSONObject;
                }
                boolean isBoolean = obj instanceof Boolean;
                if (!isBoolean) {
                    boolean isByte = obj instanceof Byte;
                    if (!isByte && !(obj instanceof Character) && !(obj instanceof Double)) {
                        boolean isFloat = obj instanceof Float;
                        if (!isFloat) {
                            boolean isInteger = obj instanceof Integer;
                            if (!isInteger) {
                                boolean isLong = obj instanceof Long;
                                if (!isLong) {
                                    boolean isShort = obj instanceof Short;
                                    if (!isShort) {
                                        boolean isString = obj instanceof String;
                                        if (!isString) {
                                            // Boxed primitives, characters and strings are
                                            // returned as they are. Another java.* type, such as a
                                            // BigDecimal, is turned into its string; any other
                                            // class gives null.
                                            if (obj.getClass().getPackage().getName().startsWith("java.")) {
                                                return obj.toString();
                                            }
                                            return null;
                                        }
                                        return obj;
                                    }
                                }
                            }
                        }
                    }
                }
                return obj;
            } catch (Exception e) {
                return null;
            }
        }
        return obj;
    }

    public static String escapeBytes(androidx.datastore.preferences.protobuf.g byteString) {
        // Quote and backslash bytes are escaped, common control bytes become C-style letter
        // escapes, and other printable ASCII is copied.
        StringBuilder sb = new StringBuilder(byteString.size());
        for (int i = 0; i < byteString.size(); i++) {
            byte value = byteString.a(i);
            if (value == 92) {
                sb.append("\\\\");
            } else if (value == 39) {
                sb.append("\\'");
            } else if (value == 34) {
                sb.append("\\\"");
            } else {
                switch (value) {
                    case 7:
                        sb.append("\\a");
                        continue;
                    case 8:
                        sb.append("\\b");
                        continue;
                    case 9:
                        sb.append("\\t");
                        continue;
                    case 10:
                        sb.append("\\n");
                        continue;
                    case 11:
                        sb.append("\\v");
                        continue;
                    case 12:
                        sb.append("\\f");
                        continue;
                    case 13:
                        sb.append("\\r");
                        continue;
                    default:
                        // Bytes above 126 are negative as Java bytes, so they also fall to the
                        // octal branch.
                        if (value >= 32 && value <= 126) {
                            sb.append((char) value);
                            break;
                        } else {
                            // Octal escape for non-printable bytes
                            sb.append('\\');
                            // Three octal digits from the low eight bits: byte 1 gives \001 and
                            // byte -1, 0xFF, gives \377.
                            sb.append((char) (((value >>> 6) & 3) + 48));
                            sb.append((char) (((value >>> 3) & 7) + 48));
                            sb.append((char) ((value & 7) + 48));
                            continue;
                        }
                }
            }
        }
        return sb.toString();
    }

    public static Object runSuspendBlock(TwoArgFunction block, Object receiver, Resumable completion) {
        ContinuationBase wrapped;
        t3.g context = completion.getContext();
        // The completion is wrapped with or without its context depending on whether the context
        // is empty; the block then runs at once in the calling thread without being intercepted.
        if (context == EmptyContext.INSTANCE) {
            wrapped = new RestrictedWrapper(completion);
        } else {
            wrapped = new ContextBoundWrapper(completion, context);
        }
        FunctionChecks.checkArity(2, block);
        return block.invoke(receiver, wrapped);
    }

    public static Resumable interceptedOf(Resumable continuation) {
        v3.c_2 impl;
        // Only continuations of the v3.c_2 type are intercepted; any other continuation is
        // returned unchanged.
        if (continuation instanceof v3.c_2) {
            impl = (v3.c_2) continuation;
        } else {
            impl = null;
        }
        // The intercepted form is built once and cached on impl.intercepted, so later calls return
        // the same object.
        if (impl != null && (continuation = impl.intercepted) == null) {
            Dispatcher dispatcher = (Dispatcher) impl.getContext().get(InterceptorKey.KEY);
            Resumable wrapped = impl;
            // With no dispatcher in the context, impl itself is cached and returned.
            if (dispatcher != null) {
                wrapped = new DispatchedResumable(dispatcher, impl);
            }
            impl.intercepted = wrapped;
            continuation = wrapped;
        }
        return continuation;
    }
}
