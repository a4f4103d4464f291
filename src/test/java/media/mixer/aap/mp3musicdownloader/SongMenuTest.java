/*
 * Robolectric tests drive the song and playlist menus the way a user would, tapping rows and
 * bottom-sheet items on the real screens. They then check the results in MediaLibrary,
 * PlaylistDatabase, AppPrefs and the rows on screen. Every test starts from setUp, which prepares
 * the stub music folder through Device, runs AsyncTask work inline and opens AllSongActivity,
 * whose tabs the tests read. Helpers lay out a RecyclerView so its rows exist, walk a row's menu
 * through its bottom sheets, and read and clear the latest toast.
 */
package media.mixer.aap.mp3musicdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import media.mixer.aap.mp3musicdownloader.MP3_Music.activity.AllSongActivity;
import media.mixer.aap.mp3musicdownloader.MP3_Music.activity.FolderSongActivity;
import media.mixer.aap.mp3musicdownloader.MP3_Music.activity.PlaylistActivity;
import media.mixer.aap.mp3musicdownloader.MP3_Music.fragment.FolderFragment;
import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.AppPrefs;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.MediaLibrary;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.NowPlaying;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.PlaylistDatabase;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.SongDialogs;
import media.mixer.aap.mp3musicdownloader.host.Device;

/** Playlists and the song menu, from the Songs and Folders tabs; then rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SongMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The music folder returned by Device.setUp; tests build expected file paths from it.
     */
    private File music;
    /**
     * The AllSongActivity opened in setUp. Its first page is the Songs tab and its fourth fragment
     * is the Folders tab.
     */
    private FragmentActivity tabs;

    @Before
    public void setUp() throws Exception {
        music = Device.setUp(new File("stubs/music"));
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService()); // lists load at once
        // NowPlaying keeps static state, so it is reset before the screen is built. Building the
        // screen then fills currentPlaylist, which the playlist test reads.
        NowPlaying.isPlaying = NowPlaying.isStarted = NowPlaying.isRepeatOnce = NowPlaying.isShuffling = false;
        NowPlaying.isAutoNext = true;
        NowPlaying.currentIndex = 0;
        NowPlaying.queue = new ArrayList<>();
        NowPlaying.currentPlaylist = new ArrayList<>();
        tabs = Robolectric.buildActivity(AllSongActivity.class).setup().get(); // Songs, Artists, Albums, Folders
        Device.idle();
    }

    /** The song (or folder) list under root, laid out. */
    private RecyclerView rows(View root) {
        RecyclerView list = root.findViewById(R.id.all_song_recyclerview);
        // Without a measure and layout pass a RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition returns null. The fixed 480 by 2000 size leaves room
        // for the few rows the tests use.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** Taps a row's menu, then an item of the bottom sheet it opens; returns the next bottom sheet, if any. */
    static View menu(FragmentActivity screen, View row, int item) {
        row.findViewById(R.id.menu_image).performClick();
        View sheet = null;
        // The loop runs twice. The first pass finds the sheet opened by the menu icon and taps
        // item. The second pass, where 0 means no tap, picks up whatever sheet that tap left
        // showing under the same BottomDialog tag, or null. When item is not 0 a sheet must be
        // showing, or the lookup fails on null.
        for (int tap : new int[]{item, 0}) {
            Device.idle();
            DialogFragment shown = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("BottomDialog");
            sheet = shown == null ? null : shown.getView();
            if (tap != 0) sheet.findViewById(tap).performClick();
        }
        return sheet;
    }

    /**
     * Returns the latest toast text and clears the record, so a later call reports only toasts
     * shown after this one.
     */
    private String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    @Test
    public void createAddListOpenAndDeleteAPlaylist() {
        RecyclerView songs = rows(tabs.getWindow().getDecorView()); // the Songs tab (first page): Evening Tone first
        List<String> made = new ArrayList<>();
        // The empty name is tried first. made gathers the saved names after each try, so finding
        // only Road in it shows that the first save added nothing.
        for (String name : new String[]{"", "Road"}) { // an empty name is refused
            ViewGroup choices = menu(tabs, songs.findViewHolderForAdapterPosition(0).itemView, R.id.add_to_playlist)
                    .findViewById(R.id.lyt_playlist);
            choices.getChildAt(choices.getChildCount() - 1).performClick(); // Create new Playlist
            AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) create.findViewById(R.id.edt_playlist_name)).setText(name);
            create.findViewById(R.id.btn_save).performClick();
            for (Song playlist : MediaLibrary.getPlaylists(app)) made.add(playlist.getName());
        }
        assertEquals(Arrays.asList("Road"), made);
        // The same song is added to Road twice: the first add names the song and the playlist in
        // the toast, and the second is refused as a duplicate.
        for (String expected : new String[]{"Evening Tone added into Road", "Already Inserted"}) {
            View sheet = menu(tabs, songs.findViewHolderForAdapterPosition(0).itemView, R.id.add_to_playlist);
            // The sheet lists its heading, one row per playlist and the create entry last, so
            // child 0 of lyt_playlist is Road.
            assertEquals(Arrays.asList("Add to playlist", "Road", "Create new Playlist"), Device.texts(sheet));
            ((ViewGroup) sheet.findViewById(R.id.lyt_playlist)).getChildAt(0).performClick();
            assertEquals(expected, toast());
        }

        FragmentActivity playlists = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        Device.idle();
        ListView list = playlists.findViewById(R.id.list_playlist);
        // Road holds one song despite two adds, so the duplicate was not stored.
        assertEquals(Arrays.asList("Road", "1 songs"), Device.texts(list.getChildAt(0)));
        shadowOf(list).performItemClick(0);
        assertEquals(Arrays.asList(), BrowseTest.leaks("PlaylistFragment"));
        // The playlist row click starts FolderSongActivity, built here from that intent. It shows
        // Road as the title and the one song as title and artist texts.
        FragmentActivity road = Robolectric.buildActivity(FolderSongActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Road", ((TextView) road.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(Arrays.asList("Evening Tone", "Stone Lane"), Device.texts(rows(road.getWindow().getDecorView())));

        // Deleting the playlist goes through a second sheet, whose btn_delete confirms. Afterwards
        // the list, the stored playlists and Road's saved songs are all empty.
        menu(playlists, list.getChildAt(0), R.id.delete_song_file).findViewById(R.id.btn_delete).performClick();
        Device.idle();
        assertEquals(0, list.getCount());
        assertEquals(0, MediaLibrary.getPlaylists(app).size());
        assertEquals(0, MediaLibrary.getSavedSongs(app, "Road").size());
    }

    @Test
    public void songMenuDetailsShareRingtoneAndDelete() throws Exception {
        View folders = tabs.getSupportFragmentManager().getFragments().get(3).getView(); // the Folders tab
        rows(folders).findViewHolderForAdapterPosition(1).itemView.performClick(); // Jazz, Rock
        // The folder tap sent an intent for the Rock folder, and the screen is built from it here.
        FragmentActivity rock = Robolectric.buildActivity(FolderSongActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        View first = rows(rock.getWindow().getDecorView()).findViewHolderForAdapterPosition(0).itemView;
        File file = new File(music, "Rock/Evening Tone.mp3");

        menu(rock, first, R.id.song_detail);
        // The details dialog shows each label followed by its value. The duration is padded
        // minutes and seconds with a min suffix, and the size text carries a leading space.
        assertEquals(Arrays.asList("Title", "Evening Tone", "Artist", "Stone Lane", "Album", "Open Road", "Duration", "00:04 min",
                "Size", " 16.07 KB", "Path", file.getPath()), Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));

        menu(rock, first, R.id.share);
        // Share wraps the send intent in a chooser. Its stream is a content URI, and reading it
        // back yields as many bytes as the file, so it points at this song.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertEquals(file.length(), in.readAllBytes().length);
        }

        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With the WRITE_SETTINGS app op refused, the ringtone item sends the user to the system
        // write-settings screen and leaves the ringtone unset. Once the op is allowed, the same
        // tap sets it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        menu(rock, first, R.id.set_as_ringtone);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        menu(rock, first, R.id.set_as_ringtone);
        assertEquals(Uri.parse("content://media/external/audio/media/3"), // its row in the media library (3rd scanned)
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Road gets both Open Road songs, and the same JSON goes into favorites and recents, so
        // the delete can be checked against every place a song is kept.
        MediaLibrary.addAlbumToPlaylist(app, "Open Road", "Road");
        Gson gson = new Gson();
        String both = gson.toJson(MediaLibrary.getSavedSongs(app, "Road")); // Evening Tone, Morning Tone
        AppPrefs.setFavoriteSongs(app, both);
        AppPrefs.setRecentSongs(app, both);
        TextView total = rock.findViewById(R.id.total_song);
        assertEquals("Total 3", total.getText().toString());
        // Confirming the delete removes the file and drops the song from the count, the folder
        // rows, playlist Road, favorites and recents, all checked below.
        menu(rock, first, R.id.delete_song_file).findViewById(R.id.btn_delete).performClick();
        Device.idle();
        assertFalse(file.exists());
        assertEquals("Total 2", total.getText().toString());
        // Rows read as title then artist; Quiet Hum's artist text shows as <unknown>.
        assertEquals(Arrays.asList("Morning Tone", "Stone Lane", "Quiet Hum", "<unknown>"), Device.texts(rows(rock.getWindow().getDecorView())));
        assertEquals("[Morning Tone, Quiet Hum]", FolderFragment.getSongsInFolder(app, "Rock").toString());
        assertEquals("[Morning Tone]", MediaLibrary.getSavedSongs(app, "Road").toString());
        // Gson needs a TypeToken to rebuild the generic ArrayList<Song> from the stored JSON.
        java.lang.reflect.Type type = new TypeToken<ArrayList<Song>>() {}.getType();
        assertEquals("[Morning Tone]", gson.fromJson(AppPrefs.getFavoriteSongs(app), type).toString());
        assertEquals("[Morning Tone]", gson.fromJson(AppPrefs.getRecentSongs(app), type).toString());
    }

    @Test
    public void playlistNamesWithQuotesAndOneOfASongPerPlaylist() throws Exception {
        PlaylistDatabase db = new PlaylistDatabase(app).open();
        // A name with apostrophes is stored, queried and deleted intact, which passes only if the
        // quotes do not break the database statements.
        db.insertPlaylist("Rock 'n' Roll");
        db.insertPlaylist("Jazz");
        // The Songs tab built in setUp filled currentPlaylist, with Evening Tone first.
        Song evening = NowPlaying.currentPlaylist.get(0);
        MediaLibrary.addSongToPlaylist(app, evening.getAlbum(), "Rock 'n' Roll", evening);
        MediaLibrary.addSongToPlaylist(app, evening.getAlbum(), "Jazz", evening);
        // Only the latest toast is read, so the message from the first add is not checked.
        assertEquals("Evening Tone added into Jazz", toast());
        MediaLibrary.addSongToPlaylist(app, evening.getAlbum(), "Rock 'n' Roll", evening);
        assertEquals("Already Inserted", toast());
        // The repeated add still leaves a single row for Rock 'n' Roll.
        assertEquals(1, db.queryPlaylistByName("Rock 'n' Roll").getCount());
        // Playlists come back in insertion order, each counting one song.
        assertEquals(Arrays.asList("Rock 'n' Roll: 1", "Jazz: 1"), MediaLibrary.getPlaylists(app).stream()
                .map(p -> p.getName() + ": " + p.getSongCount()).collect(Collectors.toList()));
        // Deleting a playlist also removes its songs, while Jazz keeps its own.
        db.deletePlaylist("Rock 'n' Roll");
        assertEquals("Jazz", MediaLibrary.getPlaylists(app).get(0).getName());
        assertEquals(0, db.getPlaylistSongs("Rock 'n' Roll").getCount());
        assertEquals(1, db.getPlaylistSongs("Jazz").getCount());
        // The open helper is private, so reflection reaches it to run an upgrade directly.
        java.lang.reflect.Field helper = PlaylistDatabase.class.getDeclaredField("helper");
        helper.setAccessible(true);
        android.database.sqlite.SQLiteOpenHelper open = (android.database.sqlite.SQLiteOpenHelper) helper.get(db);
        open.onUpgrade(open.getWritableDatabase(), 1, 2); // a later DATABASE_VERSION on this install
        // After the upgrade there are no playlists and no saved songs.
        assertEquals(0, MediaLibrary.getPlaylists(app).size());
        assertEquals(0, MediaLibrary.getSavedSongs(app, "Jazz").size());
    }

    @Test
    public void albumArtistAndFolderAddsSayAlreadyInserted() {
        MediaLibrary.addAlbumToPlaylist(app, "Open Road", "Mix"); // two songs
        assertEquals("Open Road added into Mix", toast());
        MediaLibrary.addAlbumToPlaylist(app, "Open Road", "Mix");
        assertEquals("Already Inserted", toast());
        // Duplicates are judged by song, not by where the add came from: the artist holds the same
        // two songs already added through the album, so nothing new goes in.
        MediaLibrary.addArtistToPlaylist(app, "Stone Lane", "Mix"); // the same two
        assertEquals("Already Inserted", toast());
        // The Rock folder holds the two Open Road songs and Quiet Hum; only Quiet Hum is new, and
        // the final list shows no duplicates.
        SongDialogs.insertSongsIntoPlaylist(app, "Rock", "Mix"); // and Quiet Hum
        assertEquals("Rock added into Mix", toast());
        SongDialogs.insertSongsIntoPlaylist(app, "Rock", "Mix");
        // The folder path's duplicate message begins with a lower-case letter, and the assert
        // matches it exactly.
        assertEquals("already Inserted", toast());
        MediaLibrary.addAlbumToPlaylist(app, "No Album", "Mix"); // no songs: nothing to add
        MediaLibrary.addArtistToPlaylist(app, "No Artist", "Mix");
        // Songs are listed once each, in the order they were first added.
        assertEquals("[Evening Tone, Morning Tone, Quiet Hum]", MediaLibrary.getSavedSongs(app, "Mix").toString());
    }
}
