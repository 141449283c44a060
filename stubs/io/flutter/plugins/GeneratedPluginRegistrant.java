// Stand-in for the plugin registrant Flutter's build generates: registers no plugins.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** Reached only by reflection. The plugin classes are not part of the project, so it registers nothing. */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine engine) {
    }
}
