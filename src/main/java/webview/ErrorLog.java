package webview;

// R8 throw outline (Kotlin error() and require()).
public final class ErrorLog {
    public static void error(String message) {
        throw new IllegalStateException(message);
    }

    public static void warn(String message) {
        throw new IllegalArgumentException(message);
    }
}
