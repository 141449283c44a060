// Stand-in for webview_flutter_android's holder of the lazily built Pigeon codec; only unreachable library leftovers use it.
package webview;

public abstract class PigeonCodecHolder {
    public static lang.LazyValue codec;
}
