// Stand-in for Flutter's FlutterEngine: holds the messenger that channels are built on.
package app.bridge;

/** The engine an activity configures; it only gives out its messenger. */
public class SharedBridge {
    private final messaging.Messenger dartExecutor;

    public SharedBridge(messaging.Messenger dartExecutor) {
        this.dartExecutor = dartExecutor;
    }

    /** The messenger channels are built on. */
    public messaging.Messenger getDartExecutor() {
        return dartExecutor;
    }
}
