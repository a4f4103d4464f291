/*
 * Moves track data between the device's MediaStore audio table and the app's playlist database.
 * The two readers open a PlaylistDatabase, turn its rows into Song objects and close it before
 * returning. The three add methods query MediaStore by album, track id or artist, insert each
 * track not already in the named playlist (checked by file path) and report the outcome with a
 * toast.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.player;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;

public class MediaLibrary {


    /**
     * Returns one Song per playlist row: artist holds column 1 of that row, and songCount holds the
     * number of songs in that playlist as text. An empty playlist table gives an empty list.
     */
    public static ArrayList<Song> getPlaylists(Context context) {
        // Every method opens its own PlaylistDatabase and closes it before returning, so cursors
        // are read to the end first.
        PlaylistDatabase db = new PlaylistDatabase(context);
        db.open();

        ArrayList<Song> songs = new ArrayList<>();
        Cursor c = db.getAllPlaylists();
        if (c.moveToFirst()) {
            do {
                Song song = new Song();
                song.setArtist(c.getString(1));
                // Column 1 of the playlist row is also the name passed to getPlaylistSongs; that
                // inner cursor is only counted and is closed in the same pass.
                Cursor playlistSongs = db.getPlaylistSongs(c.getString(1));
                song.setSongCount(String.valueOf(playlistSongs.getCount()));
                playlistSongs.close();
                songs.add(song);
            } while (c.moveToNext());
        }
        c.close();

        db.close();

        return songs;
    }

    /**
     * Builds a Song from each row of the named playlist by column position: 0 album, 1 title, 2
     * size, 3 path, 4 artist, 6 folder name, 7 duration, 8 genre; column 5 is not read.
     */
    public static ArrayList<Song> getSavedSongs(Context context, final String playlistName) {
        PlaylistDatabase db = new PlaylistDatabase(context);
        db.open();

        ArrayList<Song> userplaylist = new ArrayList<>();
        Cursor cursor = db.getPlaylistSongs(playlistName);
        // An unknown or empty playlist returns an empty list; the count check keeps the do-while
        // from reading a cursor with no rows.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                Song song = new Song();
                song.setTitle(cursor.getString(1));
                song.setArtist(cursor.getString(4));
                song.setPath(cursor.getString(3));
                // Size and duration are stored as text and parsed here, so a null or non-numeric
                // value throws NumberFormatException out of this method.
                song.setSize(Long.parseLong(cursor.getString(2)));
                song.setFolderName(cursor.getString(6));
                song.setDuration(Long.parseLong(cursor.getString(7)));
                song.setGenre(cursor.getString(8));
                song.setAlbum(cursor.getString(0));
                userplaylist.add(song);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return userplaylist;
    }


    /**
     * Adds each MediaStore track of the named album whose file exists to the playlist, skipping
     * tracks already listed there, then shows one toast.
     */
    public static void addAlbumToPlaylist(Context context, String Album, String playListName) {
        PlaylistDatabase db = new PlaylistDatabase(context);
        db.open();

        ContentResolver musicResolver = context.getContentResolver();
        Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The album name is bound as a selection argument, so the match is exact and needs no
        // escaping; all columns are returned.
        Cursor musicCursor = musicResolver.query(musicUri, null, MediaStore.Audio.Media.ALBUM + " = ?", new String[]{Album}, null);

        ArrayList<Song> songList = new ArrayList<>();
        // Ends up holding the outcome of the last track with an existing file: true if it was
        // inserted, null if it was already listed. If the first two such tracks are inserted and
        // the third was already there, the toast says "Already Inserted".
        Boolean boolValue = null;

        musicCursor.moveToFirst();

        if (musicCursor != null) {
            if (musicCursor.getCount() > 0) {
            do {
                Song song = new Song();
                String songTitle = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String artist = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String album = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                long duration = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                String path = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                long albumId = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                String songid = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                // The value named genre comes from the SIZE column, and it is what both the Song
                // and the inserted playlist row receive as genre.
                String genre = musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                // The Song fields are filled crosswise: artist gets the album, path the artist,
                // size the duration, folder name the file path, duration the album id and album
                // the track id.
                song.setTitle(songTitle);
                song.setArtist(album);
                song.setGenre(genre);

                song.setPath(artist);
                song.setSize(duration);
                song.setFolderName(path);
                song.setDuration(albumId);
                song.setAlbum(songid);
                // Rows whose DATA path is not an existing regular file are skipped entirely and
                // leave boolValue unchanged.
                File tempFile = new File(path);
                if (tempFile.exists() && tempFile.isFile()) {
                    songList.add(song);
                    // The duplicate check is per file path within this one playlist, so the same
                    // file can be in several playlists.
                    Cursor c = db.findPlaylistSong(path, playListName);
                    if (c != null) {
                        if (c.getCount() > 0) {
                            c.close();
                            boolValue = null;
                        } else {
                            db.insertPlaylistSong(songid, songTitle, String.valueOf(duration), artist, album, playListName, path, String.valueOf(albumId), genre);
                            c.close();
                            boolValue = true;
                        }
                    }
                }
                if (!musicCursor.moveToNext()) {
                    break;
                }
            } while (true);
            }

            // An album with no rows, or none with an existing file, also arrives here with null
            // and shows "Already Inserted".
            if (boolValue == null) {
                Toast.makeText(context, "Already Inserted", Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(context, Album + " added into " + playListName, Toast.LENGTH_LONG)
                        .show();
            }
            musicCursor.close();
        }

        db.close();
    }

    /**
     * Adds the single MediaStore track with this _ID. A null songId does nothing. If no row
     * matches, nothing is inserted and no toast appears.
     */
    public static void addSongToPlaylist(Context context, String songId, String playListName, Song song1) {
        if (songId != null) {
            // Every exception inside is caught and dropped, so a failure gives the caller no
            // signal and shows no toast.
            try {
                PlaylistDatabase db = new PlaylistDatabase(context);
                System.out.println("databaseisklj " + songId);
                ContentResolver musicResolver = context.getContentResolver();
                Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // _ID is the table's primary key, so at most one row matches and the loop runs
                // once, leaving boolValue to describe that single track.
                Cursor musicCursor = musicResolver.query(musicUri, null, MediaStore.Audio.Media._ID + " = ?", new String[]{songId}, null);
                ArrayList<Song> songList = new ArrayList<>();
                musicCursor.moveToFirst();
                db.open();
                if (musicCursor != null && musicCursor.getCount() > 0) {
                    Boolean boolValue = null;
                    do {
                        Song song = new Song();
                        String songTitle = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        String artist = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        String album = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                        long duration = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                        String path = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        long albumId = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                        String songid = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                        String genre = musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                        // Unlike the album and artist methods, no file-existence check runs before
                        // the duplicate lookup and insert.
                        Cursor c = db.findPlaylistSong(path, playListName);
                        if (c.getCount() > 0) {
                            c.close();
                            boolValue = null;
                        } else {
                            db.insertPlaylistSong(songid, songTitle, String.valueOf(duration), artist, album, playListName, path, String.valueOf(albumId), genre);
                            c.close();
                            boolValue = true;
                        }
                        // Same crosswise field mapping as in addAlbumToPlaylist.
                        song.setTitle(songTitle);
                        song.setArtist(album);
                        song.setPath(artist);
                        song.setGenre(genre);
                        song.setSize(duration);
                        song.setFolderName(path);
                        song.setDuration(albumId);
                        song.setAlbum(songid);
                        songList.add(song);
                    } while (musicCursor.moveToNext());
                    if (boolValue == null) {
                        Toast.makeText(context, "Already Inserted", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // The title shown comes from song1, not from the MediaStore row; if song1
                        // is null the insert still stands, the exception is caught and no toast
                        // appears.
                        Toast.makeText(context, song1.getTitle() + " added into " + playListName, Toast.LENGTH_LONG)
                                .show();
                    }
                    musicCursor.close();
                }

                db.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Adds each track whose ARTIST exactly equals the name and whose file exists, skipping ones
     * already in the playlist; only the duplicate outcome produces a toast.
     */
    public static void addArtistToPlaylist(Context context, String ArtistName, String playListName) {

        PlaylistDatabase db = new PlaylistDatabase(context);
        db.open();

        ContentResolver musicResolver = context.getContentResolver();
        Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = musicResolver.query(musicUri, null, MediaStore.Audio.Media.ARTIST + " = ?", new String[]{ArtistName}, null);

        ArrayList<Song> songList = new ArrayList<>();
        Boolean boolValue = null;
        musicCursor.moveToFirst();

        if (musicCursor.getCount() > 0) {
        do {
            Song song = new Song();
            String songTitle = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String artist = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            String album = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            long duration = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            String path = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            long albumId = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            String songid = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID));
            String genre = musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
            song.setTitle(songTitle);
            song.setArtist(album);
            song.setGenre(genre);
            song.setPath(artist);
            song.setSize(duration);
            song.setFolderName(path);
            song.setDuration(albumId);
            song.setAlbum(songid);
            File tempFile = new File(path);
            // Reset on every row, so after the loop it reflects only the last row: null when that
            // row's file was missing or already listed, true when it was inserted.
            boolValue = null;
            if (tempFile.exists() && (tempFile.isFile())) {
                songList.add(song);
                Cursor c = db.findPlaylistSong(path, playListName);
                if (c.getCount() > 0) {
                    c.close();
                    boolValue = null;
                } else {
                    db.insertPlaylistSong(songid, songTitle, String.valueOf(duration), artist, album, playListName, path, String.valueOf(albumId), genre);
                    c.close();
                    boolValue = true;
                }
            }
        } while (musicCursor.moveToNext());
        }

        // An artist with no tracks gets "Already Inserted"; four tracks inserted then a fifth
        // already present also shows it, while all five inserted shows nothing.
        if (boolValue == null) {
            Toast.makeText(context, "Already Inserted", Toast.LENGTH_SHORT)
                    .show();
        }

        musicCursor.close();
        db.close();
    }
}
