/*
 * Drives the app's MainActivity under Robolectric through DartSide, which places method-channel
 * calls as the Dart side would, and prints each reply. It queries the window channel and turns
 * secure mode on. It then returns unless the system property file names a track. With a track it
 * plays it, takes five snapshots about 400 ms apart, pauses, and takes a last snapshot.
 */
package com.calvato.hifi_forum;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: launches MainActivity in Robolectric and plays the Dart side.
 * mvn test -Dtest=StartExample [-Dfile=/path/to/track.wav]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        DartSide dart = new DartSide();
        print("query", dart.call(MainActivity.CHANNEL_WINDOW, "query", null));
        print("setSecure", dart.call(MainActivity.CHANNEL_SECURE, "setSecure", Boolean.TRUE));
        String file = System.getProperty("file");
        if (file == null || file.isEmpty()) {
            return;
        }
        Map<String, Object> args = new HashMap<>();
        args.put("path", file);
        args.put("title", new java.io.File(file).getName());
        print("play", dart.call(MainActivity.CHANNEL_PLAYER, "play", args));
        for (int i = 0; i < 5; i++) {
            // The condition stays false, so this call just spends its 400 ms timeout between
            // snapshots.
            DartSide.until(() -> false, 400);
            print("snapshot", dart.call(MainActivity.CHANNEL_PLAYER, "snapshot", null));
        }
        print("pause", dart.call(MainActivity.CHANNEL_PLAYER, "pause", null));
        print("snapshot", dart.call(MainActivity.CHANNEL_PLAYER, "snapshot", null));
    }

    /**
     * A reply is shown as notImplemented first, else as its error code and message when a code is
     * set, else as its value.
     */
    private static void print(String what, DartSide.Reply reply) {
        System.out.println(what + " -> " + (reply.notImplemented ? "notImplemented"
                : reply.code != null ? "error " + reply.code + ": " + reply.message : String.valueOf(reply.value)));
    }
}
