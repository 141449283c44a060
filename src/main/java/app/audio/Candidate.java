/*
 * Immutable value holding a media URI together with its artist and a duration in milliseconds;
 * equality and hashing cover all three fields, so two instances built from the same values compare
 * equal and collapse to one entry in hash-based collections.
 */
package app.audio;

import android.net.Uri;

public final class Candidate {
    public final String artist;
    public final long durationMs;
    public final Uri uri;

    public Candidate(Uri uri, String artist, long durationMs) {
        this.uri = uri;
        this.artist = artist;
        this.durationMs = durationMs;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Candidate) {
                Candidate other = (Candidate) o;
                // Both uri and artist are dereferenced without null checks, so they must be
                // non-null here and in hashCode.
                if (uri.equals(other.uri) && artist.equals(other.artist) && durationMs == other.durationMs) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the fields with the 31 multiplier as ((uri * 31 + artist) * 31) + duration
        // hash, in the same order equals compares them.
        int result = uri.hashCode() * 31;
        result = (artist.hashCode() + result) * 31;
        return Long.hashCode(durationMs) + result;
    }

    @Override
    public final String toString() {
        return "Candidate(uri=" + uri + ", artist=" + artist + ", durationMs=" + durationMs + ")";
    }
}
