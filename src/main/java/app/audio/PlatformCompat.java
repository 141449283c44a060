/*
 * Static wrappers over Android platform APIs for playback-capture configuration, image readers,
 * window insets, foreground start, service binding and custom typeface fallbacks. noopStart and
 * noopStop do nothing, and every other helper forwards its arguments to one platform call.
 */
package app.audio;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.ImageReader;
import android.view.WindowInsets;

import com.calvato.hifi_forum.audio.PlaybackCaptureService;

import java.util.concurrent.Executor;
import android.media.AudioAttributes;

public abstract class PlatformCompat {

   /**
    * This adds AudioAttributes.USAGE_GAME as a matching usage and returns the builder so calls can
    * be chained.
    */
   public static AudioPlaybackCaptureConfiguration.Builder addMatchingUsage(AudioPlaybackCaptureConfiguration.Builder builder) {
      return builder.addMatchingUsage(AudioAttributes.USAGE_GAME);
   }

   public static AudioPlaybackCaptureConfiguration.Builder addUnknownUsage(AudioPlaybackCaptureConfiguration.Builder builder) {
      return builder.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);
   }

   /**
    * Unlike the usage helpers, this returns nothing, so the caller keeps using its own builder
    * reference.
    */
   public static void addMatchingUid(AudioPlaybackCaptureConfiguration.Builder builder, int uid) {
      builder.addMatchingUid(uid);
   }

   /**
    * The reader allows at most three images to be acquired at the same time, and the format and
    * usage values are passed through as given.
    */
   public static ImageReader createImageReader(int width, int height) {
      return ImageReader.newInstance(width, height, 1, 3, 768L);
   }

   public static WindowInsets.Builder newInsetsBuilder() {
      return new WindowInsets.Builder();
   }

   public static void setGestureInsets(WindowInsets.Builder builder, Insets insets) {
      builder.setSystemGestureInsets(insets);
   }

   public static void setCriticalGestureInsets(WindowInsets.Builder builder, Insets insets) {
      builder.setMandatorySystemGestureInsets(insets);
   }

   public static void setSystemWindowInsets(WindowInsets.Builder builder, Insets insets) {
      builder.setSystemWindowInsets(insets);
   }

   public static void noopStart() {
   }

   public static void noopStop() {
   }

   /**
    * The service is started in the foreground with notification id 47. CaptureMonitorTask's notify
    * calls reuse that id, so they update this notification instead of adding new ones.
    */
   public static void startForegroundService(PlaybackCaptureService service, Notification notification) {
      service.startForeground(47, notification, 2);
   }

   public static boolean bindService(Context context, Intent intent, Executor executor, u1.z_2 connection) {
      return context.bindService(intent, 4225, executor, connection);
   }

   /**
    * The family given here is tried first, then any families added through addFallback, then the
    * system fallback named by setSystemFallback.
    */
   public static Typeface.CustomFallbackBuilder createFallbackBuilder(FontFamily fontFamily) {
      return new Typeface.CustomFallbackBuilder(fontFamily);
   }

   public static void addFallback(Typeface.CustomFallbackBuilder builder, FontFamily fontFamily) {
      builder.addCustomFallback(fontFamily);
   }

   public static void setSystemFallback(Typeface.CustomFallbackBuilder builder, String name) {
      builder.setSystemFallback(name);
   }

   public static FontFamily.Builder createFontBuilder(Font font) {
      return new FontFamily.Builder(font);
   }
}
