/*
 * Now-playing result describing a match: the media URI, a title, an identity string and the
 * MediaController session it came from. Equality and hashing cover all four fields, and the
 * controller is compared through its own equals and hashCode.
 */
package app.audio;

import android.media.session.MediaController;
import android.net.Uri;

public final class Found implements NowPlayingResult {
    public final String identity;
    public final String title;
    public final Uri uri;
    public final MediaController session;

    public Found(Uri mediaUri, String title, String identity, MediaController session) {
        this.uri = mediaUri;
        this.title = title;
        this.identity = identity;
        this.session = session;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Found) {
                Found other = (Found) o;
                // All four fields are dereferenced without null checks, so none may be null when
                // comparing or hashing.
                if (uri.equals(other.uri) && title.equals(other.title) && identity.equals(other.identity)
                        && session.equals(other.session)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields with the 31 multiplier in the same order equals compares them.
        int result = uri.hashCode() * 31;
        result = (title.hashCode() + result) * 31;
        result = (identity.hashCode() + result) * 31;
        return session.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Found(uri=" + uri + ", title=" + title + ", identity=" + identity + ", session=" + session + ")";
    }
}
