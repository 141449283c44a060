// Stand-in for the Pigeon-generated default message codec of webview_flutter_android; only unreachable library leftovers use it.
package plugins;

import io.flutter.plugin.common.MessageCodec;

public final class DefaultCodec implements MessageCodec {
    public DefaultCodec(int kind) {
    }
}
