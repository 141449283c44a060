// Stand-in for Flutter's MethodChannel.Result: the reply to one method call.
package app.result;

/**
 * The reply to one method call. Each call is answered once, by exactly one of the three methods.
 */
public interface ResultCallback {
    /** Answers with a value. */
    void success(Object result);

    /** Answers with an error (Flutter's {@code error}). */
    void report(String code, String message, Object details);

    /** Answers that the method is unknown to the handler. */
    void notImplemented();
}
