// Stand-in for webview_flutter_android's string and log helpers (shrunk to n3.h0_2); only unreachable library leftovers use it.
package n3;

public abstract class h0_2 {
    public static String h(String a, int b, String c, int d, String e) {
        throw new UnsupportedOperationException();
    }

    public static void k(String message) {
        throw new UnsupportedOperationException();
    }
}
