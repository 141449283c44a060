// Stand-in for a group of webview_flutter_android Pigeon message handlers (n3.f0_2); only unreachable library leftovers use it.
package n3;

public final class f0_2 {
    public f0_2(webview.ProxyApi api, int kind) {
    }
}
