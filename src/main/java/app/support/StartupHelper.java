package app.support;

// R8 residue of the services' channel setup; nothing is left in either body.
public final class StartupHelper {
    public static void init() {
    }

    public static void prepareNotificationChannel() {
    }
}
