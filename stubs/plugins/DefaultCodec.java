// Stand-in for the Pigeon-generated default message codec of webview_flutter_android; only unreachable library leftovers use it.
package plugins;

public final class DefaultCodec implements messaging.Codec {
    public DefaultCodec(int kind) {
    }
}
