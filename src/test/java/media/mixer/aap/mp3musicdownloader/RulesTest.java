/*
 * Robolectric tests pin down small rules of the music player without real playback: song equality,
 * the title search filter, duration text and seek-bar math, the letter index of long lists, and
 * the guard against double taps. The classes under test keep state in static fields of NowPlaying
 * and SongFilter, so reset clears those fields before every test. Tests build their Song objects
 * in memory through song().
 */
package media.mixer.aap.mp3musicdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Filter;
import android.widget.SectionIndexer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import media.mixer.aap.mp3musicdownloader.MP3_Music.activity.FolderSongActivity;
import media.mixer.aap.mp3musicdownloader.MP3_Music.activity.PlaySongActivity;
import media.mixer.aap.mp3musicdownloader.MP3_Music.adapter.AlbumAdapter;
import media.mixer.aap.mp3musicdownloader.MP3_Music.adapter.FolderAdapter;
import media.mixer.aap.mp3musicdownloader.MP3_Music.adapter.SongAdapter;
import media.mixer.aap.mp3musicdownloader.MP3_Music.adapter.ArtistAdapter;
import media.mixer.aap.mp3musicdownloader.MP3_Music.adapter.FolderSongAdapter;
import media.mixer.aap.mp3musicdownloader.MP3_Music.adapter.SearchAdapter;
import media.mixer.aap.mp3musicdownloader.MP3_Music.adapter.SongFilter;
import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.DurationUtils;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.NowPlaying;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.SongDialogs;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The Robolectric application, used as the context for adapters and intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // NowPlaying and SongFilter hold static state that outlives a test, so a queue or filtered
        // list left by one test would change the next test's results. Auto-next is set back to
        // true while every other flag is cleared.
        NowPlaying.isPlaying = NowPlaying.isStarted = NowPlaying.isRepeatOnce = NowPlaying.isShuffling = false;
        NowPlaying.isAutoNext = true;
        NowPlaying.currentIndex = 0;
        NowPlaying.queue.clear();
        NowPlaying.currentPlaylist = new ArrayList<>();
        SongFilter.filteredSongs = new ArrayList<>();
    }

    /**
     * Uses the title as the artist too and stores the path as the folder name. The equality test
     * below shows that this path alone decides whether two songs are equal, so tests give each
     * song a distinct path.
     */
    private static Song song(String title, String file) {
        Song s = new Song();
        s.setTitle(title);
        s.setArtist(title);
        s.setFolderName(file);
        return s;
    }

    @Test
    public void songsAreTheSameWhenTheirFilesAre() {
        // A song with the same path and another title is equal; one with the same title and
        // another path is not. Comparing with a String or with null gives false rather than
        // throwing.
        Song a = song("Morning Tone", "/sdcard/Music/Rock/morning.mp3");
        assertEquals(a, song("Renamed", "/sdcard/Music/Rock/morning.mp3"));
        assertNotEquals(a, song("Morning Tone", "/sdcard/Music/Jazz/morning.mp3"));
        assertFalse(a.equals("/sdcard/Music/Rock/morning.mp3"));
        assertFalse(a.equals(null));
    }

    /**
     * Runs the adapter's filter and waits for its result, which is delivered through the main
     * looper, so each pass idles the paused looper. The count starts at -1 to mean not yet done.
     * Polling stops after 500 rounds of 10 ms, about five seconds; if the listener never fires,
     * the assert below fails on -1. The assert also checks that the adapter shows exactly as many
     * rows as the filter reported.
     */
    private int filter(SearchAdapter adapter, String query) throws InterruptedException {
        final int[] count = {-1};
        adapter.getFilter().filter(query, new Filter.FilterListener() {
            public void onFilterComplete(int n) {
                count[0] = n;
            }
        });
        for (int i = 0; i < 500 && count[0] < 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count[0], adapter.getItemCount());
        return count[0];
    }

    @Test
    public void searchMatchesTitlesIgnoringCaseAndAnEmptyQueryGivesAll() throws Exception {
        ArrayList<Song> songs = new ArrayList<>(Arrays.asList(song("Morning Tone", "/m/1"),
                song("Quiet Hum", "/m/2"), song("Evening TONE", "/m/3")));
        SearchAdapter adapter = new SearchAdapter(songs, null);
        // "tone" matches Morning Tone and Evening TONE in their list order, so case is ignored on
        // both sides. The filter writes the static SongFilter.filteredSongs, so that field is
        // checked after each run.
        assertEquals(2, filter(adapter, "tone"));
        assertEquals(Arrays.asList(songs.get(0), songs.get(2)), SongFilter.filteredSongs);
        assertEquals(1, filter(adapter, "HUM"));
        assertEquals("Quiet Hum", SongFilter.filteredSongs.get(0).getTitle());
        assertEquals(0, filter(adapter, "rock"));
        // An empty query brings back every song, in the original order.
        assertEquals(3, filter(adapter, ""));
        assertEquals(songs, SongFilter.filteredSongs);
    }

    @Test
    public void durationsShowMinutesAndPaddedSeconds() {
        // DurationUtils drops leftover milliseconds, so 3999 ms is 3 s and shows as 0:03. It adds
        // an hour field past 59:59, so 4325 s becomes 1:12:05.
        assertEquals("0:00", DurationUtils.formatDuration(0));
        assertEquals("0:03", DurationUtils.formatDuration(3999));
        assertEquals("1:05", DurationUtils.formatDuration(65000));
        assertEquals("12:30", DurationUtils.formatDuration(750000));
        assertEquals("1:12:05", DurationUtils.formatDuration(4325000));
        // SongDialogs pads minutes to two digits below an hour (00:03, 01:05), while its hour form
        // matches DurationUtils.
        assertEquals("00:03", SongDialogs.formatDuration(3999));
        assertEquals("01:05", SongDialogs.formatDuration(65000));
        assertEquals("1:02:05", SongDialogs.formatDuration(3725000));
        assertEquals("12:30", SongDialogs.formatDuration(750000));
        assertEquals("1:12:05", SongDialogs.formatDuration(4325000));
        // The seek bar is in percent of whole seconds; a seek goes back to milliseconds.
        assertEquals(24, DurationUtils.getProgressPercent(61500, 245900));
        assertEquals(100, DurationUtils.getProgressPercent(245900, 245900));
        // Half of 245 whole seconds is 122.5, truncated to 122 s and returned as 122000 ms.
        assertEquals(122000, DurationUtils.getSeekPosition(50, 245900));
        assertEquals(0, DurationUtils.getSeekPosition(0, 245900));
    }

    @Test
    public void longListsGetALetterIndexToTheFirstRowOfEachLetter() {
        ArrayList<Song> rows = new ArrayList<>();
        // The eleven titles put A at rows 0 to 2, B at 3 to 5, C at 6 and 7, D at 8 and 9, and E
        // at 10. The mixed case shows that letters are grouped regardless of case and shown in
        // upper case.
        for (String t : "alpha Amber Apple bravo Beta Blue charlie Cedar delta Dune echo".split(" ")) {
            rows.add(song(t, "/m/" + t));
        }
        // The first ten rows alone: a list of ten gets no index, while the eleven-row lists get
        // one.
        ArrayList<Song> ten = new ArrayList<>(rows.subList(0, 10));
        // Songs (titles), artists and albums (names), folders (titles): every list with an index.
        SectionIndexer[] longOnes = {new SongAdapter(rows, null), new ArtistAdapter(app, rows, null),
                new FolderSongAdapter(rows, null), new SearchAdapter(rows, null), new AlbumAdapter(app, rows, null),
                new FolderAdapter(app, rows, null)};
        SectionIndexer[] shortOnes = {new SongAdapter(ten, null), new ArtistAdapter(app, ten, null),
                new FolderSongAdapter(ten, null), new SearchAdapter(ten, null), new AlbumAdapter(app, ten, null),
                new FolderAdapter(app, ten, null)};
        for (int i = 0; i < longOnes.length; i++) {
            assertArrayEquals(new Object[]{"A", "B", "C", "D", "E"}, longOnes[i].getSections());
            assertEquals(0, longOnes[i].getPositionForSection(0));
            assertEquals(3, longOnes[i].getPositionForSection(1));
            // Section 4 is E, whose only row is the last, position 10.
            assertEquals(10, longOnes[i].getPositionForSection(4));
            assertEquals(0, shortOnes[i].getSections().length);
        }
    }

    @Test
    public void aTapWithin500msOfThePreviousOneIsIgnored() throws Exception {
        new FolderSongActivity().setSongs(new ArrayList<Song>());
        FolderSongActivity recents = Robolectric.buildActivity(FolderSongActivity.class,
                new Intent(app, FolderSongActivity.class).putExtra("name", "Recents")).setup().get();
        View shuffle = recents.findViewById(R.id.layout_shuffle);
        // The screen reads the wall clock (System.currentTimeMillis), so time passes for real.
        Thread.sleep(550);
        shuffle.performClick();
        Intent opened = shadowOf(recents).getNextStartedActivity();
        assertEquals(PlaySongActivity.class.getName(), opened.getComponent().getClassName());
        // This second tap comes at once, inside the 500 ms window, so no activity is started.
        shuffle.performClick();
        assertNull(shadowOf(recents).getNextStartedActivity());
        // After another wait longer than the window, a tap opens the player again.
        Thread.sleep(550);
        shuffle.performClick();
        assertNotNull(shadowOf(recents).getNextStartedActivity());
    }
}
