// Stand-in for androidx NotificationCompat.Builder: builds a notification on a channel.
package notify;

import android.app.Notification;
import android.content.Context;

/**
 * Collects a notification's parts in public fields and builds it with the platform builder. The
 * small icon and flags are taken from {@link #notification}.
 */
public class NotificationBuilder {
    private static final int MAX_TEXT_LENGTH = 5120;

    private final Context context;
    private final String channelId;

    public CharSequence contentTitle;
    public CharSequence contentText;
    /** Whether the notification makes no sound or vibration. */
    public boolean silent;
    public String category;
    /** Holds the small icon ({@code icon}) and the flags set with {@link #setFlag}. */
    public Notification notification = new Notification();

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** The text cut to 5120 characters; null stays null. */
    public static CharSequence limitLength(CharSequence text) {
        if (text == null || text.length() <= MAX_TEXT_LENGTH) {
            return text;
        }
        return text.subSequence(0, MAX_TEXT_LENGTH);
    }

    /** Sets or clears the flag bits in {@code mask}. */
    public void setFlag(int mask, boolean on) {
        if (on) {
            notification.flags |= mask;
        } else {
            notification.flags &= ~mask;
        }
    }

    /** The notification: its channel, title, text, small icon, flags, silence and category. */
    public Notification build() {
        Notification.Builder builder = new Notification.Builder(context, channelId);
        builder.setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(notification.icon)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setCategory(category);
        if (silent) {
            builder.setSound(null);
            builder.setVibrate(null);
            builder.setDefaults(0);
            builder.setOnlyAlertOnce(true);
        }
        Notification built = builder.build();
        built.flags |= notification.flags;
        return built;
    }
}
