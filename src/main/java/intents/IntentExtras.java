/*
 * Reads the Intent parcelled under "data" with the typed getParcelableExtra added in API 33.
 */
package intents;

import android.content.Intent;

/** R8 API-33 outline. */
public final class IntentExtras {

    public static Object getDataExtra(Intent intent) {
        return intent.getParcelableExtra("data", Intent.class);
    }
}
