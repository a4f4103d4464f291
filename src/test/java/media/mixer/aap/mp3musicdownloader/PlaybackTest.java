/*
 * Robolectric tests of playback: play, pause and skip from each screen, the now-playing screen,
 * repeat modes, the notification and media session, system interruptions and the service's
 * cleanup. playFromHome launches the app on a music folder, starts the services, taps play and
 * keeps the service's MediaPlayer; playing() then reads which stub file the shadow player is
 * actually playing. Time moves in two ways: wait() advances the main looper's virtual clock for
 * fades, progress and song ends, while Thread.sleep covers the play buttons' 500 ms tap guard,
 * which uses real time. NowPlaying statics are replaced before each test because they outlive
 * activities.
 */
package media.mixer.aap.mp3musicdownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.session.*;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.bumptech.glide.request.Request;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntUnaryOperator;

import media.mixer.aap.mp3musicdownloader.MP3_Music.activity.AllSongActivity;
import media.mixer.aap.mp3musicdownloader.MP3_Music.activity.PlaySongActivity;
import media.mixer.aap.mp3musicdownloader.MP3_Music.fragment.AllSongFragment;
import media.mixer.aap.mp3musicdownloader.MP3_Music.fragment.VisualizerFragment;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.AppPrefs;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.NowPlaying;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.PlaylistDatabase;
import media.mixer.aap.mp3musicdownloader.MP3_Music.service.MusicPlayerService;
import media.mixer.aap.mp3musicdownloader.host.Device;

/** Playing: now-playing bars, now-playing screen, repeat modes, background, screens follow. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final File MUSIC = new File("stubs/music");
    /**
     * Listed in the order the tests expect playback to follow: Evening Tone first, Late Light
     * next, Slow Step last.
     */
    private static final List<String> FILES = Arrays.asList("Rock/Evening Tone.mp3", "Jazz/Late Light.mp3",
            "Rock/Morning Tone.mp3", "Rock/Quiet Hum.mp3", "Jazz/Slow Step.mp3");
    private final Application app = RuntimeEnvironment.getApplication();
    private File music;
    /**
     * Taken from the static MusicPlayerService.mediaPlayer once playback has started; tests that
     * never call playFromHome leave it null.
     */
    private MediaPlayer player;

    @Before
    public void setUp() {
        NowPlaying.isPlaying = NowPlaying.isStarted = NowPlaying.isRepeatOnce = NowPlaying.isShuffling = false;
        NowPlaying.isAutoNext = true;
        NowPlaying.currentIndex = 0;
        // Fresh lists rather than clear(), so lists held by a previous test's objects are left
        // alone.
        NowPlaying.queue = new ArrayList<>();
        NowPlaying.currentPlaylist = new ArrayList<>();
        // Fades and song loading run their background part at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts the app with that music, taps the home bar's play and listens 1.5 s. */
    private Activity playFromHome(File folder) throws Exception {
        // Device.setUp returns the folder that song paths must be resolved against, which may
        // differ from the one passed in.
        music = Device.setUp(folder);
        Activity home = Device.launch();
        Device.startServices();
        // Three virtual seconds let the library load and the services settle before the first tap.
        wait(3000);
        Thread.sleep(500); // the play buttons ignore a tap within 500 ms (real time) of the last
        home.findViewById(R.id.image_play).performClick();
        // 1.5 s covers the one-second delay before the media session reports playing, which
        // backgroundPlayback relies on.
        wait(1500);
        player = MusicPlayerService.mediaPlayer;
        return home;
    }

    private static void wait(int ms) {
        // idleFor runs every main-looper task due within that span of virtual time; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The title of the file playing, or null. */
    private String playing() {
        for (String file : FILES) {
            // A paused player yields null at once; otherwise the data source is matched against
            // each stub file's absolute path.
            if (player.isPlaying() && shadowOf(player).getDataSource().equals(
                    DataSource.toDataSource(new File(music, file).getAbsolutePath()))) {
                // Strips folder and extension: for "Rock/Evening Tone.mp3" indexOf('/') is 4 and
                // the length is 21, so substring(5, 17) gives "Evening Tone".
                return file.substring(file.indexOf('/') + 1, file.length() - 4);
            }
        }
        // Also null when the player holds a file not in FILES.
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(Activity activity, int id) {
        // getCreatedFromResId gives the resource the icon was loaded from, so it can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the row's menu, Details, then Add to playlist and the first playlist: returns the details' title and the toast. */
    static List<String> detailsAndAddToPlaylist(FragmentActivity screen, View row) {
        // SongMenuTest.menu opens the row's menu and taps the given item, here Details.
        SongMenuTest.menu(screen, row, R.id.song_detail);
        // The second text in the details dialog is the song's title.
        String title = Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(1);
        ((ViewGroup) SongMenuTest.menu(screen, row, R.id.add_to_playlist).findViewById(R.id.lyt_playlist)).getChildAt(0).performClick();
        return Arrays.asList(title, ShadowToast.getTextOfLatestToast());
    }

    /** The view of the screen's page of that class. */
    private static View page(FragmentActivity screen, Class<? extends Fragment> cls) {
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            // Returns the first fragment of that class; null when the screen has none.
            if (cls.isInstance(page)) return page.getView();
        }
        return null;
    }

    /** The song plays to its end. */
    private void finishSong() {
        // Seeking to 100 ms before the end and idling 300 ms lets completion fire and the next
        // song start.
        player.seekTo(player.getDuration() - 100);
        wait(300);
    }

    @Test
    public void barPlaysPausesAndSkips() throws Exception {
        Activity home = playFromHome(MUSIC);
        assertEquals("Evening Tone", text(home, R.id.txt_song_name));
        assertEquals("Evening Tone", playing());
        assertEquals(R.drawable.pause, icon(home, R.id.image_play));
        // Real sleep between taps so the tap guard does not drop the second one.
        Thread.sleep(500);
        home.findViewById(R.id.image_play).performClick();
        wait(1500);
        assertNull(playing());
        assertEquals(R.drawable.play, icon(home, R.id.image_play));
        Thread.sleep(500);
        home.findViewById(R.id.image_play).performClick();
        wait(1500);
        assertEquals("Evening Tone", playing());

        // A screen opened while a song plays shows Pause.
        home.findViewById(R.id.layout_all_song).performClick();
        // The song list opened during playback must show Pause straight away.
        AllSongActivity songs = Robolectric.buildActivity(AllSongActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(R.drawable.pause, icon(songs, R.id.image_play));
        songs.findViewById(R.id.image_next).performClick();
        wait(500);
        assertEquals("Late Light", playing());
    }

    @Test
    public void playTapWithNoSongsPlaysNothing() throws Exception {
        // An empty temporary folder gives a library with no songs.
        playFromHome(Files.createTempDirectory("empty").toFile());
        assertEquals("No Media", ShadowToast.getTextOfLatestToast());
        // The service still made a player, but the tap only shows "No Media" and nothing plays.
        assertFalse(player.isPlaying());
    }

    @Test
    public void nowPlayingScreen() throws Exception {
        Activity home = playFromHome(MUSIC);
        home.findViewById(R.id.top_layout).performClick();
        PlaySongActivity now = Robolectric.buildActivity(PlaySongActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Opened mid-song: the whole song info shows at once.
        assertEquals("Evening Tone", text(now, R.id.txt_song_name));
        assertEquals("Stone Lane", text(now, R.id.txt_artist_name));
        // Total length is shown as minutes and seconds of the stub file.
        assertEquals("0:04", text(now, R.id.txt_total_duration));
        assertEquals(R.drawable.pause, icon(now, R.id.image_play));
        // It opens on its second page, with the second dot lit.
        assertEquals(1, ((ViewPager) now.findViewById(R.id.play_song_viepager)).getCurrentItem());
        // The filled dot on img2 marks page index 1.
        assertEquals(R.drawable.fill_round, shadowOf(now.findViewById(R.id.img2).getBackground()).getCreatedFromResId());
        SeekBar songBar = now.findViewById(R.id.seekbar_song_duration);
        String elapsed = text(now, R.id.txt_current_duration);
        int progress = songBar.getProgress();
        // After 1.2 s of virtual time both the elapsed text and the song bar must have moved on.
        wait(1200);
        assertNotEquals(elapsed, text(now, R.id.txt_current_duration));
        assertTrue(songBar.getProgress() > progress);

        Thread.sleep(500);
        now.findViewById(R.id.image_play).performClick();
        wait(1500);
        assertNull(playing());
        assertEquals(R.drawable.play, icon(now, R.id.image_play));
        Thread.sleep(500);
        now.findViewById(R.id.image_play).performClick();
        wait(500);
        // Evening Tone is made a favourite here; the later heart taps toggle Late Light after the
        // skip.
        now.findViewById(R.id.image_fav).performClick(); // Evening Tone
        now.findViewById(R.id.image_next).performClick();
        wait(500);
        assertEquals("Late Light", playing());
        assertEquals("Late Light", text(now, R.id.txt_song_name));

        // A drag of the seek bar to the middle.
        shadowOf(songBar).getOnSeekBarChangeListener().onStartTrackingTouch(songBar);
        // Progress 50 is the middle of the bar, which the assertion checks to within one second of
        // half the duration.
        songBar.setProgress(50);
        shadowOf(songBar).getOnSeekBarChangeListener().onStopTrackingTouch(songBar);
        wait(10);
        // The seek is applied on stop of the drag, not during it, hence the start and stop calls
        // around setProgress.
        assertEquals(player.getDuration() / 2, player.getCurrentPosition(), 1000);

        AudioManager audio = (AudioManager) now.getSystemService(Context.AUDIO_SERVICE);
        ((SeekBar) now.findViewById(R.id.seekbar_volume)).setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        now.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        now.findViewById(R.id.image_fav).performClick();
        // Favourites are stored as a JSON string, so the file name appears in it while the song is
        // a favourite.
        assertTrue(AppPrefs.getFavoriteSongs(now).contains("Late Light.mp3"));
        now.findViewById(R.id.image_fav).performClick();
        assertFalse(AppPrefs.getFavoriteSongs(now).contains("Late Light.mp3"));

        // Its pages: the song list, whose menus add to a playlist and show details, and the visualizer.
        RecyclerView list = page(now, AllSongFragment.class).findViewById(R.id.all_song_recyclerview);
        assertEquals(5, list.getAdapter().getItemCount());
        // The playlist is stored only now, so the menus list Mix first and the create entry after
        // it.
        new PlaylistDatabase(app).open().insertPlaylist("Mix");
        assertEquals(Arrays.asList("Evening Tone", "Evening Tone added into Mix"),
                detailsAndAddToPlaylist(now, list.getChildAt(0)));
        View visualizer = page(now, VisualizerFragment.class);
        // A Glide Request as the view's tag shows the art was requested for this image.
        assertTrue(visualizer.findViewById(R.id.circle_imageview).getTag() instanceof Request); // its art, asked for
        visualizer.findViewById(R.id.create_playlist).performClick(); // +List
        Device.idle();
        // The +List dialog lists stored playlists and then the create entry.
        assertEquals(Arrays.asList("Mix", "Create new Playlist"), Device.texts(ShadowDialog.getLatestDialog().findViewById(R.id.lyt_playlist)));
        assertEquals(Arrays.asList("Late Light", "Late Light added into Mix"),
                detailsAndAddToPlaylist(now, visualizer));
    }

    @Test
    public void repeatModeDecidesWhatFollows() throws Exception {
        Activity home = playFromHome(MUSIC);
        home.findViewById(R.id.top_layout).performClick();
        PlaySongActivity now = Robolectric.buildActivity(PlaySongActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        View repeat = now.findViewById(R.id.image_repeat);
        // All (the default): before the first song the last.
        now.findViewById(R.id.image_pre).performClick();
        wait(500);
        assertEquals("Slow Step", playing());

        // Each tap moves the mode on: all, then shuffle, then repeat, then all again.
        repeat.performClick();
        assertEquals(R.drawable.shuffle, icon(now, R.id.image_repeat));
        repeat.performClick();
        assertEquals(R.drawable.repeat, icon(now, R.id.image_repeat));
        // Repeat: the last song once more; then as all: after the last the first, then the next.
        finishSong();
        assertEquals("Slow Step", playing());
        finishSong();
        assertEquals("Evening Tone", playing());
        finishSong();
        assertEquals("Late Light", playing());

        repeat.performClick();
        assertEquals(R.drawable.all, icon(now, R.id.image_repeat));
        // Shuffle again: the next song is random, but the screen title must match whatever plays.
        repeat.performClick();
        finishSong();
        assertEquals(text(now, R.id.txt_song_name), playing());
    }

    @Test
    public void backgroundPlayback() throws Exception {
        // 1 s after a song starts the app plays through its media session; playFromHome waits 1.5 s.
        playFromHome(MUSIC);
        MusicPlayerService service = Device.service(MusicPlayerService.class);
        // A controller built from the service's session token reads the state other apps see.
        assertEquals(PlaybackStateCompat.STATE_PLAYING,
                new MediaControllerCompat(app, service.getSessionToken()).getPlaybackState().getState());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        // The big notification view is inflated so its buttons can be clicked; each click fires
        // that button's pending intent.
        View bar = shadowOf(notifications).getAllNotifications().get(0).bigContentView.apply(app, new FrameLayout(app));
        assertEquals("Evening Tone", ((TextView) bar.findViewById(R.id.status_bar_track_name)).getText().toString());
        bar.findViewById(R.id.status_bar_play).performClick();
        wait(1500);
        assertNull(playing());
        bar.findViewById(R.id.status_bar_play).performClick();
        wait(1500);
        assertEquals("Evening Tone", playing());
        bar.findViewById(R.id.status_bar_next).performClick();
        wait(500);
        assertEquals("Late Light", playing());
        bar.findViewById(R.id.status_bar_prev).performClick();
        wait(500);
        assertEquals("Evening Tone", playing());
        wait(1000); // the skip's own play reaches the session 1 s after it, and would show the notification again
        bar.findViewById(R.id.status_bar_collapse).performClick();
        wait(1500);
        assertNull(playing());
        // Collapse pauses playback and removes the notification entirely.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void unplugFocusLossAndCallsPause() throws Exception {
        playFromHome(MUSIC);
        MusicPlayerService service = Device.service(MusicPlayerService.class);
        // A plug event precedes the unplug; after the unplug, playback is paused.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        wait(1500);
        assertNull(playing());

        // togglePlayback resumes before the focus checks, so each pause below is caused by the
        // event alone.
        service.togglePlayback();
        wait(1500);
        // A transient focus loss pauses within 100 ms, and regaining focus resumes the same song.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        wait(100);
        assertNull(playing());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        wait(1500);
        assertEquals("Evening Tone", playing());
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses and returning to idle resumes playback.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        wait(100);
        assertNull(playing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        wait(100);
        assertNotNull(playing());
    }

    @Test
    public void screensFollowPlayback() throws Exception {
        Activity home = playFromHome(MUSIC);
        home.findViewById(R.id.layout_all_song).performClick();
        AllSongActivity songs = Robolectric.buildActivity(AllSongActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        wait(100);
        assertEquals("Evening Tone", text(songs, R.id.txt_currnt_song_name));
        ProgressBar progress = songs.findViewById(R.id.song_progressbar);
        int before = progress.getProgress();
        wait(1000);
        assertTrue(progress.getProgress() > before);
        RecyclerView rows = songs.findViewById(R.id.all_song_recyclerview);
        // Reads the visibility of the playing indicator in the given visible row.
        IntUnaryOperator equalizer = row -> rows.getChildAt(row).findViewById(R.id.equalizer_view).getVisibility();
        assertEquals(View.VISIBLE, equalizer.applyAsInt(0));
        assertEquals(View.INVISIBLE, equalizer.applyAsInt(1));

        // When the song ends, both open screens show the next title and the indicator moves from
        // row 0 to row 1.
        finishSong();
        assertEquals("Late Light", text(songs, R.id.txt_currnt_song_name));
        assertEquals("Late Light", text(home, R.id.txt_song_name));
        assertEquals(View.INVISIBLE, equalizer.applyAsInt(0));
        assertEquals(View.VISIBLE, equalizer.applyAsInt(1));
        // A toggle from the service alone must still update the open screen's play icon.
        Device.service(MusicPlayerService.class).togglePlayback();
        wait(100);
        assertEquals(R.drawable.play, icon(songs, R.id.image_play));
    }

    @Test
    public void serviceKeepsTheSavedReverbAndLetsGoOfAllWhenDestroyed() throws Exception {
        // The stored values turn the equalizer on and pick reverb preset "2", which the service
        // must apply at creation.
        app.getSharedPreferences("VolumeBoosterProSharesPrefrencesUtil", Context.MODE_PRIVATE).edit()
                .putString("turnON_OFEQUALIZER", "1").putString("numberPresetReverb", "2").commit();
        playFromHome(MUSIC);
        MusicPlayerService service = Device.service(MusicPlayerService.class);
        // The assertions show that "2" maps to PRESET_LARGEROOM.
        assertEquals(android.media.audiofx.PresetReverb.PRESET_LARGEROOM, MusicPlayerService.presetReverb.getPreset());
        assertEquals("2", AppPrefs.getReverbPreset());
        // Kept in a local so the released equalizer can still be probed after onDestroy.
        android.media.audiofx.Equalizer equalizer = MusicPlayerService.equalizer;
        service.onDestroy();
        // Calling a released audio effect throws IllegalStateException, which proves release was
        // called.
        assertThrows(IllegalStateException.class, equalizer::getEnabled); // released
        // Both receivers are unregistered and the call listener is removed, leaving no telephony
        // event flags.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("volume_booster_play")).isEmpty());
        assertEquals(0, shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getEventFlags());
        // The handler is a private static field, so reflection is used to check the progress
        // runnable is no longer queued.
        assertFalse(org.robolectric.util.ReflectionHelpers.<android.os.Handler>getStaticField(MusicPlayerService.class, "handler").hasCallbacks(service.progressRunnable));
        // END is the state a released player enters.
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // Destroyed before any song was loaded: as on a device, a player call in a wrong state throws.
        MusicPlayerService fresh = Robolectric.buildService(MusicPlayerService.class).create().get();
        // ASSERT makes any player call in a wrong state fail, so onDestroy on a player that never
        // loaded a song must not make one.
        shadowOf(MusicPlayerService.mediaPlayer).setInvalidStateBehavior(org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        fresh.onDestroy();
    }

    @Test
    public void nowPlayingScreenBeforeAnyPlay() throws Exception {
        music = Device.setUp(MUSIC);
        // The favourite entry holds only the folder path, with no title.
        AppPrefs.setFavoriteSongs(app, "[{\"folderName\":\"" + new File(music, "Rock/Evening Tone.mp3") + "\"}]");
        Activity home = Device.launch();
        Device.startServices();
        home.findViewById(R.id.top_layout).performClick();
        PlaySongActivity now = Robolectric.buildActivity(PlaySongActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The stored favourite shows as one, and one tap removes it.
        assertEquals(R.drawable.favorite_fill, icon(now, R.id.image_fav));
        now.findViewById(R.id.image_fav).performClick();
        // Removing the only favourite leaves an empty JSON array.
        assertEquals("[]", AppPrefs.getFavoriteSongs(now));
        SeekBar songBar = now.findViewById(R.id.seekbar_song_duration);
        // Ending a drag before anything plays must not throw.
        shadowOf(songBar).getOnSeekBarChangeListener().onStopTrackingTouch(songBar);

        // The screen again with no songs and no player (Android restores it in a new process).
        NowPlaying.currentPlaylist = new ArrayList<>();
        // With the statics cleared, the screen is rebuilt with no playlist and no player at all.
        MusicPlayerService.instance = null;
        MusicPlayerService.mediaPlayer = null;
        now = Robolectric.buildActivity(PlaySongActivity.class).setup().get();
        now.findViewById(R.id.image_fav).performClick();
        // Tapping the heart with nothing loaded shows "No Media" instead of changing favourites.
        assertEquals("No Media", ShadowToast.getTextOfLatestToast());
        songBar = now.findViewById(R.id.seekbar_song_duration);
        // Ending a drag with no player must not throw either.
        shadowOf(songBar).getOnSeekBarChangeListener().onStopTrackingTouch(songBar);
    }
}
