// Stand-in for Flutter's MessageCodec: a channel's codec, only passed around.
package io.flutter.plugin.common;

/**
 * A channel's codec. The in-process messenger carries objects as they are, so no codec encodes
 * anything; the type is only passed to channel constructors.
 */
public interface MessageCodec {
}
