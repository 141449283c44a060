// Stand-in for Flutter's FlutterActivity: an activity that creates an in-process engine and lets subclasses configure it.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import app.bridge.SharedBridge;
import app.util.SqlResultHandler;
import io.flutter.embedding.engine.dart.DartMessenger;

/**
 * Creates an engine on an in-process messenger, shows a plain FrameLayout where the Flutter view
 * would be, and calls {@link #configureFlutterEngine} once.
 */
public class FlutterActivity extends Activity {
    private SharedBridge flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new SharedBridge(new DartMessenger());
        setContentView(new FrameLayout(this));
        configureFlutterEngine(flutterEngine);
    }

    /** Registers the generated plugins; subclasses add their channels after calling super. */
    public void configureFlutterEngine(SharedBridge engine) {
        SqlResultHandler.registerGeneratedPlugins(engine);
    }

    /** The engine created in onCreate, or null before it. */
    public SharedBridge getFlutterEngine() {
        return flutterEngine;
    }
}
