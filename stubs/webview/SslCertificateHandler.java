// Stand-in for a group of webview_flutter_android Pigeon message handlers (webview.SslCertificateHandler); only unreachable library leftovers use it.
package webview;

public final class SslCertificateHandler {
    public SslCertificateHandler(webview.ProxyApi api, int kind) {
    }
}
