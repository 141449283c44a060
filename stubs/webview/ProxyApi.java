// Stand-in for a webview_flutter_android Pigeon ProxyApi that holds its registrar; only unreachable library leftovers use it.
package webview;

public abstract class ProxyApi {
    public PigeonRegistrar registrar;
}
