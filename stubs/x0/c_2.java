// Stand-in for androidx.webkit's internal WebView feature (shrunk to x0.c_2); only unreachable library leftovers use it.
package x0;

import java.util.Set;

public abstract class c_2 {
    public static Set c;

    public String a;

    public abstract boolean a();

    public abstract boolean b();
}
