// Stand-in for webview_flutter_android's Pigeon instance-manager message handlers; only unreachable library leftovers use it.
package webview;

public final class InstanceManagerHandler {
    public InstanceManagerHandler(InstanceManagerApi api, int kind) {
    }
}
