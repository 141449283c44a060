// Stand-in for webview_flutter_android's Pigeon API registrar; only unreachable library leftovers use it.
package webview;

import io.flutter.plugin.common.MessageCodec;

public abstract class PigeonRegistrar {
    public abstract MessageCodec getCodec();
}
