// Stand-in for webview_flutter_android's Pigeon message handlers of WebSettings; only unreachable library leftovers use it.
package webview;

public final class WebSettingsHandler {
    public WebSettingsHandler(webview.ProxyApi api, int kind) {
    }
}
