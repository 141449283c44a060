// Stand-in for a group of webview_flutter_android Pigeon message handlers (webview.WebChromeClientHandler); only unreachable library leftovers use it.
package webview;

public final class WebChromeClientHandler {
    public WebChromeClientHandler(webview.ProxyApi api, int kind) {
    }
}
