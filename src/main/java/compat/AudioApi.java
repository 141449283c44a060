package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.calvato.hifi_forum.audio.HiFiPlaybackService;
import com.calvato.hifi_forum.audio.PlaybackCaptureService;

// R8 API-26 outlines of the services' notification channels. Their constant arguments were
// folded away: the ids are the ones each service's builder uses (HiFiPlaybackService.COMPAT_TAG,
// PlaybackCaptureService.buildNotification), the names are each service's default text, and the
// setter values are inferred from the notifications (ongoing, silent, public).
public final class AudioApi {
    public static NotificationChannel newChannel() {
        return new NotificationChannel(HiFiPlaybackService.COMPAT_TAG, "正在播放", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setupChannel(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void adjustChannel(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void finalizeChannel(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, HiFiPlaybackService.COMPAT_TAG);
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel(PlaybackCaptureService.CHANNEL_ID, "正在分析播放中的歌曲", NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void completeChannel(NotificationChannel channel) {
        channel.setSound(null, null);
    }
}
