// Stand-in for a group of webview_flutter_android Pigeon message handlers (n3.x_2); only unreachable library leftovers use it.
package n3;

public final class x_2 {
    public x_2(webview.ProxyApi api, int kind) {
    }
}
