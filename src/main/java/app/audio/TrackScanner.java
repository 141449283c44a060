/*
 * Queries MediaStore for music rows and turns each row that has a path into a map of path, file
 * name, tag strings, duration and size. The list is then sorted and wrapped under "tracks". Rows
 * with a null path are skipped, and so are paths with a dot-prefixed segment unless includeHidden
 * is set. Null tag columns become empty strings through orEmpty. With no cursor, the result holds
 * an empty track list.
 */
package app.audio;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lists the music files MediaStore knows. The result is {"tracks": [entry, ...]}, each entry
 * {path, name, title, artist, album, durationMs, size}, ordered by NameOrderComparator.
 */
public final class TrackScanner {
    public final Context context;

    public TrackScanner(Context context) {
        this.context = context;
    }

    public final Map scanAudio(boolean includeHidden) {
        String[] projection = {
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE
        };
        ArrayList tracks = new ArrayList();
        // Ringtones, alarms and other non-music audio are left out.
        Cursor cursor = this.context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{"0"}, null);
        if (cursor != null) {
            try {
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing,
                // and the finally still closes the cursor.
                int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                int artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                int albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
                int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(pathColumn);
                    if (path == null) {
                        continue;
                    }
                    // A path segment starting with '.' is a hidden folder or file.
                    if (!includeHidden && path.contains("/.")) {
                        continue;
                    }
                    AudioTag tag = new AudioTag(orEmpty(cursor.getString(titleColumn)),
                            orEmpty(cursor.getString(artistColumn)), orEmpty(cursor.getString(albumColumn)));
                    LinkedHashMap entry = new LinkedHashMap();
                    entry.put("path", path);
                    // The file name is the text after the last slash. A path with no slash yields
                    // the whole path, since lastIndexOf returns -1.
                    entry.put("name", path.substring(path.lastIndexOf('/') + 1));
                    entry.put("title", tag.title);
                    entry.put("artist", tag.artist);
                    entry.put("album", tag.album);
                    entry.put("durationMs", cursor.getLong(durationColumn));
                    entry.put("size", cursor.getLong(sizeColumn));
                    tracks.add(entry);
                }
            } finally {
                cursor.close();
            }
        }
        // PriorityComparator puts directory entries first. None of these entries sets isDirectory,
        // so the order falls to NameOrderComparator's name tie-break.
        Collections.sort(tracks, new NameOrderComparator(new PriorityComparator()));
        LinkedHashMap result = new LinkedHashMap();
        result.put("tracks", tracks);
        return result;
    }

    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
