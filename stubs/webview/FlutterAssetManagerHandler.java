// Stand-in for webview_flutter_android's Pigeon message handlers of FlutterAssetManager; only unreachable library leftovers use it.
package webview;

public final class FlutterAssetManagerHandler {
    public FlutterAssetManagerHandler(webview.ProxyApi api, int kind) {
    }
}
