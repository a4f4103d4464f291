/*
 * Stores user playlists and per-folder song lists in a local SQLite database through an inner
 * SQLiteOpenHelper. open() must run before any other method, because it creates the helper and the
 * database handle they all use; close() closes through that helper. Song rows live as text in
 * playlist_song and folder_song, tied to their group by playlist_name or folder_name and to a file
 * by the data column. Each query returns a distinct-row cursor already moved to its first row,
 * which the caller must close, and string values go into WHERE clauses after every single quote is
 * doubled.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlaylistDatabase {
	private Context context;
	private static final String KEY_ROWID = "id";
	private static final String KEY_PLAYLIST_NAME = "playlist_name";
	private static final String KEY_SONG_ID = "audio_id";
	private static final String KEY_SONG_NAME = "audio_name";
	private static final String KEY_SONG_DURATION = "audio_duration";
	private static final String KEY_SONG_ARTIST = "artist";
	private static final String KEY_SONG_ALBUM = "album_name";
	private static final String KEY_SONG_FOLDER = "folder_name";
	private static final String KEY_SONG_DATA = "data";
	private static final String KEY_SONG_ALBUMID = "album_id";
	private static final String KEY_SONG_SIZE = "size";

	private static final String DATABASE_NAME = "Music_Player";
	private static final String PLAYLIST_TABLE = "playlist";
	private static final String PLAYLIST_SONG_TABLE = "playlist_song";
	private static final String FOLDER_SONG_TABLE = "folder_song";
	/**
	 * Raising this version runs onUpgrade, which drops all three tables and their rows.
	 */
	private static final int DATABASE_VERSION = 1;

	private DatabaseHelper helper;
	private SQLiteDatabase database;
	/**
	 * no_of_song is declared with no type, which SQLite accepts; insertPlaylist never sets it, so
	 * new rows hold NULL there.
	 */
	private static final String DATABASE_CREATE_PLAYLIST = "create table "
			+ PLAYLIST_TABLE + " (" + KEY_ROWID
			+ " integer primary key autoincrement," + KEY_PLAYLIST_NAME
			+ " text not null," + "no_of_song" + ");";

	/**
	 * playlist_song has no key, so adding the same song to a playlist twice stores two identical
	 * rows; every column is NOT NULL, so a null argument makes the insert fail.
	 */
	private static final String DATABASE_CREATE_PLAYLIST_SONG = "create table "
			+ PLAYLIST_SONG_TABLE + " (" + KEY_SONG_ID + " text not null,"
			+ KEY_SONG_NAME + " text not null," + KEY_SONG_DURATION
			+ " text not null," + KEY_SONG_ARTIST + " text not null,"
			+ KEY_SONG_ALBUM + " text not null," + KEY_PLAYLIST_NAME
			+ " text not null," + KEY_SONG_DATA + " text not null,"
			+ KEY_SONG_ALBUMID + " text not null," + KEY_SONG_SIZE
			+ " text not null);";

	/**
	 * folder_song matches playlist_song column for column, except that folder_name takes the place
	 * of playlist_name.
	 */
	private static final String DATABASE_CREATE_FOLDER_SONG = "create table "
			+ FOLDER_SONG_TABLE + " (" + KEY_SONG_ID + " text not null,"
			+ KEY_SONG_NAME + " text not null," + KEY_SONG_DURATION
			+ " text not null," + KEY_SONG_ARTIST + " text not null,"
			+ KEY_SONG_ALBUM + " text not null," + KEY_SONG_FOLDER
			+ " text not null," + KEY_SONG_DATA + " text not null,"
			+ KEY_SONG_ALBUMID + " text not null," + KEY_SONG_SIZE
			+ " text not null);";
	public PlaylistDatabase(Context context) {
		this.context = context;
	}

	// ---open database---
	public PlaylistDatabase open() {
		helper = new DatabaseHelper(context);
		// The second call replaces the handle; once the writable open has succeeded,
		// getReadableDatabase() returns that same database, so inserts and deletes still work
		// through it.
		database = helper.getWritableDatabase();
		database = helper.getReadableDatabase();
		return this;
	}

	// ---close database---
	public void close() {
		// Closing the helper closes the database handle; open() must run again before further use.
		helper.close();
	}

	// ---insert a playlist into the database---
	public long insertPlaylist(String playlistName) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PLAYLIST_NAME, playlistName);
		return database.insert(PLAYLIST_TABLE, null, initialValues);
	}

	/**
	 * Numbers such as duration and size arrive as text to match the text columns; insert() returns
	 * the new row id, or -1 when the row is not written.
	 */
	public long insertPlaylistSong(String id, String title, String duration,
			String artist, String album, String playlist_name, String data,
			String albumid, String size) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SONG_ID, id);
		initialValues.put(KEY_SONG_NAME, title);
		initialValues.put(KEY_SONG_DURATION, duration);
		initialValues.put(KEY_SONG_ARTIST, artist);
		initialValues.put(KEY_SONG_ALBUM, album);
		initialValues.put(KEY_PLAYLIST_NAME, playlist_name);
		initialValues.put(KEY_SONG_DATA, data);
		initialValues.put(KEY_SONG_ALBUMID, albumid);
		initialValues.put(KEY_SONG_SIZE, size);
		return database.insert(PLAYLIST_SONG_TABLE, null, initialValues);
	}

	public long insertFolderSong(String id, String title, String duration,
			String artist, String album, String folder_name, String data,
			String albumid, String size) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SONG_ID, id);
		initialValues.put(KEY_SONG_NAME, title);
		initialValues.put(KEY_SONG_DURATION, duration);
		initialValues.put(KEY_SONG_ARTIST, artist);
		initialValues.put(KEY_SONG_ALBUM, album);
		initialValues.put(KEY_SONG_FOLDER, folder_name);
		initialValues.put(KEY_SONG_DATA, data);
		initialValues.put(KEY_SONG_ALBUMID, albumid);
		initialValues.put(KEY_SONG_SIZE, size);
		return database.insert(FOLDER_SONG_TABLE, null, initialValues);
	}

	public Cursor queryPlaylistByName(String name) {
		String query;
		Cursor mCursor = null;
		// String.valueOf turns a null name into the text null, so the query looks for a playlist
		// with that name instead of throwing. Doubling quotes turns Rock 'n' Roll into Rock ''n''
		// Roll, giving playlist_name='Rock ''n'' Roll'.
		String name_new = String.valueOf(name).replaceAll("'", "''");
		query = "playlist_name='" + name_new + "'";
		String[] columns = new String[] { KEY_ROWID, KEY_PLAYLIST_NAME };
		mCursor = database.query(true, PLAYLIST_TABLE, columns, query, null,
				null, null, null, null);
		// On no match the cursor is empty and reading a column throws, so callers should check
		// getCount() first.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor findPlaylistSong(String data, String name) {
		String query;
		Cursor mCursor = null;
		// data is not passed through String.valueOf, so a null path throws NullPointerException
		// here, while a null name does not.
		String data_new = data.replaceAll("'", "''");
		String name_new = String.valueOf(name).replaceAll("'", "''");
		query = "data='" + data_new + "' AND playlist_name='" + name_new + "'";
		String[] columns = new String[] { KEY_SONG_ID, KEY_SONG_NAME,
				KEY_SONG_DURATION, KEY_SONG_ARTIST, KEY_SONG_ALBUM,
				KEY_PLAYLIST_NAME, KEY_SONG_DATA, KEY_SONG_ALBUMID, KEY_SONG_SIZE };
		// With distinct rows, a song added twice to one playlist is reported once.
		mCursor = database.query(true, PLAYLIST_SONG_TABLE, columns, query,
				null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getAllPlaylists() {
		// Returns the id and name of every playlist in whatever order SQLite yields, since no
		// ORDER BY is given.
		Cursor mCursor = database.query(true, PLAYLIST_TABLE, new String[] {
				KEY_ROWID, KEY_PLAYLIST_NAME }, null, null, null, null, null,
				null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getPlaylistSongs(String name) {
		String name_new = String.valueOf(name).replaceAll("'", "''");
		Cursor mCursor = database.query(true, PLAYLIST_SONG_TABLE,
				new String[] { KEY_SONG_ID, KEY_SONG_NAME, KEY_SONG_DURATION,
						KEY_SONG_ARTIST, KEY_SONG_ALBUM, KEY_PLAYLIST_NAME,
						KEY_SONG_DATA, KEY_SONG_ALBUMID, KEY_SONG_SIZE },
				KEY_PLAYLIST_NAME + "=" + "'" + name_new + "'", null, null, null,
				null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor findFolderSongByPath(String song_path) {
		String query;
		song_path = song_path.replaceAll("'", "''");
		query = "data='" + song_path + "'";
		Cursor mCursor = null;
		mCursor = database.query(true, FOLDER_SONG_TABLE, new String[] {
				KEY_SONG_ID, KEY_SONG_NAME, KEY_SONG_DURATION,
				KEY_SONG_ARTIST, KEY_SONG_ALBUM, KEY_SONG_FOLDER, KEY_SONG_DATA,
				KEY_SONG_ALBUMID, KEY_SONG_SIZE }, query, null, null, null,
				null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getFolderSongs(String name) {
		String name_new = String.valueOf(name).replaceAll("'", "''");
		Cursor mCursor = database.query(true, FOLDER_SONG_TABLE, new String[] {
				KEY_SONG_ID, KEY_SONG_NAME, KEY_SONG_DURATION,
				KEY_SONG_ARTIST, KEY_SONG_ALBUM, KEY_SONG_FOLDER, KEY_SONG_DATA,
				KEY_SONG_ALBUMID, KEY_SONG_SIZE }, KEY_SONG_FOLDER + "=" + "'"
				+ name_new + "'", null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	// delete songs or playlists
	public void deleteSongByPath(String path) {
		String path_new;
		path_new = path.replaceAll("'", "''");
		// Removes the file's rows from both song tables, so it leaves every folder and playlist,
		// while the playlist rows themselves stay.
		database.delete(FOLDER_SONG_TABLE, KEY_SONG_DATA + "=" + "'" + path_new
				+ "'", null);
		database.delete(PLAYLIST_SONG_TABLE, KEY_SONG_DATA + "=" + "'"
				+ path_new + "'", null);
	}

	public void deletePlaylist(String name) {
		String name_new = String.valueOf(name).replaceAll("'", "''");
		// Removes the playlist row first, then every playlist_song row under that name; each
		// delete runs as its own statement.
		database.delete(PLAYLIST_TABLE, KEY_PLAYLIST_NAME + "=" + "'" + name_new
				+ "'", null);
		database.delete(PLAYLIST_SONG_TABLE, KEY_PLAYLIST_NAME + "=" + "'"
				+ name_new + "'", null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created.
			db.execSQL(DATABASE_CREATE_PLAYLIST);
			db.execSQL(DATABASE_CREATE_PLAYLIST_SONG);
			db.execSQL(DATABASE_CREATE_FOLDER_SONG);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Any version change discards every playlist and folder song before onCreate rebuilds
			// empty tables.
			db.execSQL("DROP TABLE IF EXISTS " + PLAYLIST_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + PLAYLIST_SONG_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + FOLDER_SONG_TABLE);
			onCreate(db);
		}
	}
}
