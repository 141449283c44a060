// Stand-in for Flutter's BinaryMessenger: the engine's messenger, only passed around to channels.
package io.flutter.plugin.common;

/**
 * The messenger a channel is built on. The only implementation is the in-process
 * {@link io.flutter.embedding.engine.dart.DartMessenger}; channels hand their handlers to it.
 */
public interface BinaryMessenger {
}
