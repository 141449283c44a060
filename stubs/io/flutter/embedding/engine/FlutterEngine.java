// Stand-in for Flutter's FlutterEngine: holds the messenger that channels are built on.
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

/** The engine an activity configures; it only gives out its messenger. */
public class FlutterEngine {
    private final BinaryMessenger dartExecutor;

    public FlutterEngine(BinaryMessenger dartExecutor) {
        this.dartExecutor = dartExecutor;
    }

    /** The messenger channels are built on. */
    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }
}
