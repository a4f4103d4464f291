/*
 * Stands in for the device's media library: the MediaStore provider (authority "media") that a
 * phone's media scanner fills. It answers MediaStore.Audio.Media, .Albums and .Artists (also
 * .../audio/media/<id>), the insert and update that setting a ringtone makes, deletes, and opens
 * audio/media/<id> (the file) and audio/albumart/<id> (there is no art: FileNotFoundException).
 * Its rows come from scan(folder): title, artist, album and duration read by the mp3agic tag
 * library; a file without tags is titled by its file name, artist "<unknown>", album its folder.
 */
package media.mixer.aap.mp3musicdownloader.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MediaLibraryProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // An in-memory database: its rows last only as long as this provider object, where a
        // device's media database outlives a restart.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " _size INTEGER, mime_type TEXT, title TEXT, artist TEXT, artist_id INTEGER, album TEXT,"
                + " album_id INTEGER, duration INTEGER, track INTEGER, date_added INTEGER, is_music INTEGER DEFAULT 0,"
                + " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist, COUNT(*) AS numsongs,"
                + " NULL AS album_art FROM audio WHERE is_music != 0 GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(*) AS number_of_tracks,"
                + " COUNT(DISTINCT album_id) AS number_of_albums FROM audio WHERE is_music != 0 GROUP BY artist_id");
        return true;
    }

    /** Adds a row for every .mp3 file under folder, as the media scanner does. */
    public void scan(File folder) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            files = walk.filter(p -> p.toString().toLowerCase().endsWith(".mp3")).sorted().collect(Collectors.toList());
        }
        Map<String, Long> albumIds = new HashMap<>();
        Map<String, Long> artistIds = new HashMap<>();
        for (Path path : files) {
            File file = path.toFile();
            String name = file.getName();
            String title = null, artist = null, album = null;
            long duration = 0;
            try {
                Mp3File mp3 = new Mp3File(file);
                duration = mp3.getLengthInMilliseconds();
                ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
                if (tag != null) {
                    title = tag.getTitle();
                    artist = tag.getArtist();
                    album = tag.getAlbum();
                }
            } catch (Exception e) {
                // not readable as MP3: listed by its name alone
            }
            if (title == null || title.isEmpty()) title = name.substring(0, name.lastIndexOf('.'));
            if (artist == null || artist.isEmpty()) artist = MediaStore.UNKNOWN_STRING;
            if (album == null || album.isEmpty()) album = file.getParentFile().getName();
            ContentValues row = new ContentValues();
            row.put("_data", file.getAbsolutePath());
            row.put("_display_name", name);
            row.put("_size", file.length());
            row.put("mime_type", "audio/mpeg");
            row.put("title", title);
            row.put("artist", artist);
            row.put("artist_id", artistIds.computeIfAbsent(artist, k -> artistIds.size() + 1L));
            row.put("album", album);
            row.put("album_id", albumIds.computeIfAbsent(album, k -> albumIds.size() + 1L));
            row.put("duration", duration);
            // Seconds, from the file's modification time; on Android date_added is when the file
            // entered the library, and the modification time goes in date_modified.
            row.put("date_added", file.lastModified() / 1000);
            // Every file is music here, whatever its folder; Android's scanner marks files under
            // Ringtones, Notifications or Alarms folders as those kinds and not as music.
            row.put("is_music", 1);
            db.insert("audio", null, row);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Albums and artists uris are typed as audio too; Android answers
        // MediaStore.Audio.Albums.CONTENT_TYPE and Artists.CONTENT_TYPE for those.
        return uri.getPathSegments().size() > 3 ? "vnd.android.cursor.item/audio" : "vnd.android.cursor.dir/audio";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 3 && segments.get(2).equals("media")) {
            try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
                if (cursor.moveToFirst()) {
                    // Opened read-only whatever mode asks; Android's provider opens the file for
                    // writing when mode asks for it.
                    return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        }
        throw new FileNotFoundException("No file for " + uri);
    }

    /** A uri ending in a row's id (.../audio/media/<id>) narrows the selection to that row. */
    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().size() > 3 ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return uri.getPathSegments().size() > 3
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}) : selectionArgs;
    }

    /** external/audio/media[/id] is the audio table; .../audio/albums and .../audio/artists the views. */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 2 && segments.get(1).equals("audio")) {
            switch (segments.get(2)) {
                case "media": return "audio";
                case "albums": return "albums";
                case "artists": return "artists";
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
}
