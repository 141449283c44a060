// Stand-in for webview_flutter_android's Pigeon instance-manager API; only unreachable library leftovers use it.
package webview;

public interface InstanceManagerApi {
}
