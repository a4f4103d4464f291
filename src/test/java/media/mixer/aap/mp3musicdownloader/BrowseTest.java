/*
 * Robolectric tests that drive the home screen into the four All Songs tabs and the search screen,
 * and check the fast-scroll index, using the music that Device sets up from stubs/music. setUp
 * clears the static NowPlaying and SongFilter state that outlives each activity. openTab launches
 * home, starts the services, opens All Songs and waits until the chosen tab's list has rows.
 * openAndAdd opens one row's songs, then adds that row to a playlist from its menu and checks the
 * saved songs against those shown. The checks compare row texts and the MediaPlayer's data source.
 */
package media.mixer.aap.mp3musicdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import media.mixer.aap.mp3musicdownloader.MP3_Music.activity.*;
import media.mixer.aap.mp3musicdownloader.MP3_Music.adapter.*;
import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.MediaLibrary;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.NowPlaying;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.PlaylistDatabase;
import media.mixer.aap.mp3musicdownloader.MP3_Music.service.MusicPlayerService;
import media.mixer.aap.mp3musicdownloader.host.Device;

/** The All Songs tabs, search and the fast-scroll index, with the sample music. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class BrowseTest {
    /**
     * Root of the sample music returned by Device.setUp; the expected data-source paths are built
     * from it.
     */
    File music;

    @Before
    public void setUp() throws Exception {
        // These flags and lists, like SongFilter.filteredSongs below, are static and survive
        // between tests. Each test therefore starts with nothing played and auto-next on.
        NowPlaying.isPlaying = NowPlaying.isStarted = NowPlaying.isRepeatOnce = NowPlaying.isShuffling = false;
        NowPlaying.isAutoNext = true;
        NowPlaying.currentIndex = 0;
        NowPlaying.queue.clear();
        NowPlaying.currentPlaylist = new ArrayList<>();
        SongFilter.filteredSongs = new ArrayList<>();
        music = Device.setUp(new File("stubs/music"));
    }

    /** Opens All Songs from the home tile and taps that tab's button; returns the tab's list once loaded. */
    private RecyclerView openTab(int button) throws Exception {
        Activity home = Device.launch();
        Device.startServices();
        home.findViewById(R.id.layout_all_song).performClick();
        // The home tile's tap leaves an intent. Building the activity from that intent and calling
        // setup() runs it through create, start and resume.
        Activity all = Robolectric.buildActivity(AllSongActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        all.findViewById(button).performClick();
        // Advances the main looper by 600 ms so that tasks posted with delays up to then run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ViewPager pager = all.findViewById(R.id.viewpager);
        // Searched within the current page, since each page can hold a list with this id.
        RecyclerView list = pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.all_song_recyclerview);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    /** The cursors and databases still open that cls opened itself (not through MediaLibrary): where it opened them. */
    static List<String> leaks(String cls) {
        List<String> sites = new ArrayList<>();
        // ShadowCloseGuard keeps a Throwable recording where each still-open resource was opened.
        for (Throwable opened : org.robolectric.shadows.ShadowCloseGuard.getErrors()) {
            for (StackTraceElement frame : opened.getStackTrace()) {
                // Frames are read from the top. Non-app frames and PlaylistDatabase frames are
                // skipped, so the first other app frame decides.
                if (!frame.getClassName().startsWith("media.mixer") || frame.getClassName().contains("PlaylistDatabase")) continue;
                // Inner-class suffixes are cut off, so a frame in "x.FolderFragment$1" counts for
                // "FolderFragment".
                if (frame.getClassName().replaceAll("\\$.*", "").endsWith(cls)) sites.add(frame.toString());
                // Only that first app frame is tested. A resource opened by another app class that
                // was itself called from cls is therefore not listed.
                break;
            }
        }
        return sites;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 500 rounds of 10 ms, about 5 s, with Device.idle() between checks. The final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Device.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Taps the row (its songs open), then adds it to a new playlist "Mix" from its menu: the playlist
     *  holds the songs shown. Returns the opened screen's title and rows. */
    private List<String> openAndAdd(RecyclerView list, int row) throws Exception {
        Activity all = (Activity) list.getContext();
        // The tap starts FolderSongActivity, which is built below from the intent the tap left.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Activity opened = Robolectric.buildActivity(FolderSongActivity.class, shadowOf(all).getNextStartedActivity()).setup().get();
        List<String> shown = Device.texts(opened.findViewById(R.id.all_song_recyclerview));
        // A playlist made first becomes the first row of the sheet, ahead of "Create new
        // Playlist".
        PlaylistDatabase db = new PlaylistDatabase(all).open();
        db.insertPlaylist("Mix");
        db.close();
        // The same row's menu icon opens the playlist sheet.
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.image_menu).performClick();
        Device.idle();
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.lyt_playlist);
        assertEquals(asList("Mix", "Create new Playlist"), Device.texts(sheet));
        ((ViewGroup) sheet).getChildAt(0).performClick();
        // Each saved song contributes its title and its path, the two texts a row shows, so this
        // list compares directly with the opened screen's texts.
        List<String> added = new ArrayList<>();
        for (Song song : MediaLibrary.getSavedSongs(all, "Mix")) added.addAll(asList(song.getTitle(), song.getPath()));
        assertEquals(shown, added);
        // The opened screen's title goes first, so callers can check the title and the rows in one
        // list.
        shown.add(0, ((TextView) opened.findViewById(R.id.txt_title)).getText().toString());
        return shown;
    }

    @Test
    public void songsTabListsEverySongPlaysATappedRowAndShuffles() throws Exception {
        RecyclerView list = openTab(R.id.btn_songs);
        Activity all = (Activity) list.getContext();
        // Texts come in title-and-path pairs, so these ten strings are five songs.
        assertEquals(asList("Evening Tone", "Stone Lane", "Late Light", "Blue Corner", "Morning Tone", "Stone Lane",
                "Quiet Hum", "<unknown>", "Slow Step", "Blue Corner"), Device.texts(list));
        Thread.sleep(500); // taps within 500 ms (wall clock) of opening are dropped
        // The shuffle button starts PlaySongActivity and playback through the service.
        all.findViewById(R.id.shuffle_layout).performClick();
        assertEquals(PlaySongActivity.class.getName(), shadowOf(all).getNextStartedActivity().getComponent().getClassName());
        // This looper time lets the posted playback work run before the player is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        MediaPlayer player = MusicPlayerService.getInstance().getMediaPlayer();
        assertEquals(DataSource.toDataSource(music + "/Rock/Evening Tone.mp3"), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        // Row 2 is the third song, Morning Tone, and the same player instance is expected to
        // switch to it.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(DataSource.toDataSource(music + "/Rock/Morning Tone.mp3"), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    @Test
    public void artistsTabCountsSongsOpensAndAddsAnArtist() throws Exception {
        RecyclerView list = openTab(R.id.btn_artists);
        // Three artists; each count uses the singular "Song" that the adapter always writes.
        assertEquals(asList("<unknown>", "1 Song", "Blue Corner", "2 Song", "Stone Lane", "2 Song"), Device.texts(list));
        // Row 2 is Stone Lane, whose screen lists Evening Tone and Morning Tone.
        assertEquals(asList("Stone Lane", "Evening Tone", "Stone Lane", "Morning Tone", "Stone Lane"), openAndAdd(list, 2));
    }

    @Test
    public void albumsTabOpensAndAddsAnAlbum() throws Exception {
        RecyclerView list = openTab(R.id.btn_albums);
        assertEquals(asList("Night Walk", "2 Song", "Open Road", "2 Song", "Rock", "1 Song"), Device.texts(list));
        // Row 0 is Night Walk, which holds Late Light and Slow Step.
        assertEquals(asList("Night Walk", "Late Light", "Blue Corner", "Slow Step", "Blue Corner"), openAndAdd(list, 0));
    }

    @Test
    public void foldersTabCountsSongsOpensAndAddsAFolder() throws Exception {
        RecyclerView list = openTab(R.id.btn_folders);
        assertEquals(asList("Jazz", "2 Song", "Rock", "3 Song"), Device.texts(list));
        assertEquals(asList(), leaks("FolderFragment")); // the scan closes every cursor it opens
        // Row 1 is Rock, and its screen lists the three songs under that folder.
        assertEquals(asList("Rock", "Evening Tone", "Stone Lane", "Morning Tone", "Stone Lane", "Quiet Hum", "<unknown>"),
                openAndAdd(list, 1));
    }

    @Test
    public void searchFiltersByTitlePlaysAResultAndSharesIt() throws Exception {
        Activity home = Device.launch();
        Device.startServices();
        home.findViewById(R.id.image_search).performClick();
        Activity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView list = search.findViewById(R.id.recylerview_search);
        EditText query = search.findViewById(R.id.edt_search);
        // Leaves the two songs with "Tone" in their titles.
        query.setText("tone");
        // Waits on the row count, since filtering can finish after setText returns.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(asList("Evening Tone", "Stone Lane", "Morning Tone", "Stone Lane"), Device.texts(list));

        // Row 1 of the results is Morning Tone.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        MediaPlayer player = MusicPlayerService.getInstance().getMediaPlayer();
        assertEquals(DataSource.toDataSource(music + "/Rock/Morning Tone.mp3"), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.menu_image).performClick();
        Device.idle();
        // The song menu's share item starts a chooser that wraps a send intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(search.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The inner intent's EXTRA_STREAM carries the shared file's content URI.
        Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://cheeseing.llc.provider/external_files/Music/Rock/Morning%20Tone.mp3", shared.toString());
        // A playlist must exist before the song can be added to one.
        new PlaylistDatabase(search).open().insertPlaylist("Mix");
        assertEquals(asList("Morning Tone", "Morning Tone added into Mix"), PlaybackTest.detailsAndAddToPlaylist(
                (FragmentActivity) search, list.findViewHolderForAdapterPosition(1).itemView));

        // An empty search lists nothing.
        query.setText("");
        Device.idle();
        assertEquals(View.GONE, list.getVisibility());

        // The same row number tapped after the text changes plays the song it now shows.
        query.setText("l");
        // "l" leaves Late Light and Slow Step, so row 1 now holds Slow Step where Morning Tone was
        // before.
        waitFor(() -> Device.texts(list).equals(asList("Late Light", "Blue Corner", "Slow Step", "Blue Corner")));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The tap played Slow Step, so the row number was read against the current results.
        assertEquals(DataSource.toDataSource(music + "/Jazz/Slow Step.mp3"), shadowOf(player).getDataSource());

        // Results nothing was played from are not offered when the screen opens again.
        query.setText("late");
        // Waits until only Late Light remains before the screen is left.
        waitFor(() -> list.getChildCount() == 1);
        search.finish();
        home.findViewById(R.id.image_search).performClick();
        search = Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, search.findViewById(R.id.recylerview_search).getVisibility());
    }

    @Test
    public void fastScrollIndexJumpsToTheFirstSongOfALetter() throws Exception {
        // Untagged copies are titled by their file names: 17 songs in all.
        File extra = Files.createTempDirectory("letters").toFile();
        // Twelve names, each starting with a different letter, copied from an untagged sample
        // file.
        for (String name : new String[]{"Apple", "Banana", "Cherry", "Date", "Fig", "Grape", "Kiwi", "Lemon", "Mango", "Olive", "Peach", "Plum"}) {
            Files.copy(new File("stubs/music/Rock/Quiet Hum.mp3").toPath(), new File(extra, name + ".mp3").toPath());
        }
        Device.setUp(extra);
        RecyclerView list = openTab(R.id.btn_songs);
        List<Object> letters = asList(((SectionIndexer) list.getAdapter()).getSections());
        // The letters come out alphabetical because the list is in title order. Late Light and
        // Morning Tone share L and M with the copies, while Evening Tone, Quiet Hum and Slow Step
        // add E, Q and S.
        assertEquals(asList("A", "B", "C", "D", "E", "F", "G", "K", "L", "M", "O", "P", "Q", "S"), letters);
        assertEquals("Apple", Device.texts(list).get(0));

        // Aims at the middle of G's slot, index 6 of 14, using the same spacing draw uses when
        // there is no padding.
        float y = list.getHeight() * (letters.indexOf("G") + 0.5f) / letters.size();
        long now = SystemClock.uptimeMillis();
        // A point 5 px from the right edge lies inside the 20 dp index strip.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, list.getWidth() - 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
        // Lets the layout pass after the scroll run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Grape is now the top row. Its second text is "<unknown>" because the copy is untagged.
        assertEquals(asList("Grape", "<unknown>"), Device.texts(list).subList(0, 2));
    }
}
