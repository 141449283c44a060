// Stand-in for a group of webview_flutter_android Pigeon message handlers (webview.CookieManagerHandler); only unreachable library leftovers use it.
package webview;

public final class CookieManagerHandler {
    public CookieManagerHandler(webview.ProxyApi api, int kind) {
    }
}
