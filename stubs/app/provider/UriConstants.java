// Stand-in for an unidentified library holder of a base Uri; only unreachable library leftovers use it.
package app.provider;

import android.net.Uri;

public abstract class UriConstants {
    public static Uri baseUri;
}
