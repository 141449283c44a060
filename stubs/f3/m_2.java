// Stand-in for Flutter's MethodChannel.MethodCallHandler (shrunk to f3.m_2): handles incoming method calls.
package f3;

import app.result.ResultCallback;

public interface m_2 {
    /** Handles {@code call} and answers it once through {@code result}. */
    void q(a1.c_2 call, ResultCallback result);
}
