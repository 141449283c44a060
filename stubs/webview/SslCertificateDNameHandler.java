// Stand-in for webview_flutter_android's Pigeon message handlers of SslCertificateDName; only unreachable library leftovers use it.
package webview;

public final class SslCertificateDNameHandler {
    public SslCertificateDNameHandler(webview.ProxyApi api, int kind) {
    }
}
