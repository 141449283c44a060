// Stand-in for webview_flutter_android's Pigeon API registrar (shrunk to n3.i0_2); only unreachable library leftovers use it.
package n3;

import io.flutter.plugin.common.MessageCodec;

public abstract class i0_2 {
    public abstract MessageCodec a();
}
