/*
 * Immutable value holding a track's title, artist and album. It is compared and hashed by all
 * three strings, so equal tags act as one key in hash-based collections.
 */
package app.audio;

public final class AudioTag {

    public final String title;

    public final String artist;

    public final String album;

    public AudioTag(String title, String artist, String album) {
        this.title = title;

        this.artist = artist;

        this.album = album;
    }

    @Override
    public final boolean equals(Object other) {

        // Identity short-circuits to true. Otherwise every field must match, and a null field
        // throws NullPointerException here.
        if(this != other) {
            if(!(other instanceof AudioTag)) {
                return false;
            }

            AudioTag that = (AudioTag) other;
            if(!title.equals(that.title)) {
                return false;
            }

            if(!artist.equals(that.artist)) {
                return false;
            }

            if(!album.equals(that.album)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // Works out to title*961 + artist*31 + album, consistent with equals.
        return album.hashCode() + ((artist.hashCode() + (title.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "AudioTag(title=" + title + ", artist=" + artist + ", album=" + album + ")";
    }
}
