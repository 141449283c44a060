// Stand-in for Flutter's FlutterActivity: an activity that creates an in-process engine and lets subclasses configure it.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;
import app.util.SqlResultHandler;
import io.flutter.embedding.engine.dart.DartMessenger;

/**
 * Creates an engine on an in-process messenger, shows a plain FrameLayout where the Flutter view
 * would be, and calls {@link #configureFlutterEngine} once.
 */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(new DartMessenger());
        setContentView(new FrameLayout(this));
        configureFlutterEngine(flutterEngine);
    }

    /** Registers the generated plugins; subclasses add their channels after calling super. */
    public void configureFlutterEngine(FlutterEngine engine) {
        SqlResultHandler.registerGeneratedPlugins(engine);
    }

    /** The engine created in onCreate, or null before it. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
