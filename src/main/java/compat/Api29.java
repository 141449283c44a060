/*
 * Starts the playback service and the capture service in the foreground, each with its own service
 * type, and builds a playback-capture configuration. The three-argument startForeground and
 * AudioPlaybackCaptureConfiguration both need API 29.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;

// R8 API-29 outlines of the playback and capture services.
public final class Api29 {
    // 48 is HiFiPlaybackService's notification id.
    public static void startPlaybackForeground(Service service, Notification notification) {
        service.startForeground(48, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }

    // 47 is PlaybackCaptureService's notification id.
    public static void startCaptureForeground(Service service, Notification notification) {
        service.startForeground(47, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }

    public static AudioPlaybackCaptureConfiguration.Builder newCaptureConfigBuilder(MediaProjection projection) {
        return new AudioPlaybackCaptureConfiguration.Builder(projection);
    }

    /**
     * addMatchingUsage returns the same builder, so calls can be chained. Only USAGE_MEDIA streams
     * are matched unless more usages are added.
     */
    public static AudioPlaybackCaptureConfiguration.Builder addMediaUsage(AudioPlaybackCaptureConfiguration.Builder builder) {
        return builder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
    }
}
