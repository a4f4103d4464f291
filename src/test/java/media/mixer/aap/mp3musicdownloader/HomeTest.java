/*
 * Robolectric tests of the home screen. Each test boots the app on stub music through the Device
 * helpers, follows taps into the screens the app starts, and asserts the visible texts, the
 * started services, the dialogs and the download requests. Static player state in NowPlaying and
 * MusicPlayerService lives longer than any one activity, so setUp resets it before every test. The
 * photoset answer comes from a pre-filled Volley disk cache, and AsyncTask work runs inline, so
 * results are in place once the main looper idles. The open helper turns the intent a screen
 * started into a built activity, and that is how the tests follow navigation.
 */
package media.mixer.aap.mp3musicdownloader;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import media.mixer.aap.mp3musicdownloader.MP3_Music.activity.*;
import media.mixer.aap.mp3musicdownloader.MP3_Music.fragment.FolderFragment;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.*;
import media.mixer.aap.mp3musicdownloader.MP3_Music.service.*;
import media.mixer.aap.mp3musicdownloader.host.Device;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /** MainActivity.photosetUrl: answered from Volley's own disk cache, so no test goes online. */
    static final String PHOTOSET_URL = "https://api.flickr.com/services/rest/?method=flickr.photosets.getPhotos"
            + "&api_key=YOUR_FLICKR_API_KEY&user_id=YOUR_FLICKR_USER_ID&format=json&photoset_id=YOUR_PHOTOSET_ID"
            + "&nojsoncallback=1";
    /**
     * The Robolectric application; services, receivers, permissions and system managers are all
     * read through its shadow.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Root folder returned by Device.setUp; tests build song paths from it rather than from the
     * stub folder.
     */
    File music;

    @Before
    public void setUp() throws Exception {
        // These statics keep their values from the previous test in the same JVM, so every flag is
        // cleared and auto-next is put back on before anything launches.
        NowPlaying.isPlaying = NowPlaying.isStarted = NowPlaying.isRepeatOnce = NowPlaying.isShuffling = false;
        NowPlaying.isAutoNext = true;
        NowPlaying.currentIndex = 0;
        NowPlaying.queue.clear();
        NowPlaying.currentPlaylist.clear();
        MusicPlayerService.instance = null;
        MusicPlayerService.mediaPlayer = null;
        // The static image folder is moved under external storage so the photoset test can create
        // files there and compare download destinations against it.
        MainActivity.purchaseImageDirectory = Environment.getExternalStorageDirectory() + "/img_purchase";
        music = Device.setUp(new File("stubs/music"));
        // AsyncTasks run on the calling thread, so their results exist before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every launch sees an empty photo list unless a test stores another answer before
        // launching.
        answerPhotoset("");
    }

    /** Stores the photoset answer where Volley's cache dispatcher finds it (fresh, so never fetched). */
    private void answerPhotoset(String photos) {
        DiskBasedCache cache = new DiskBasedCache(new File(app.getCacheDir(), "volley"));
        // initialize() reads whatever the folder already holds, so put adds to that index instead
        // of starting a blank one.
        cache.initialize();
        Cache.Entry entry = new Cache.Entry();
        // Single quotes keep the JSON readable here and are swapped for double quotes; with photos
        // "" the data is {"photoset":{"photo":[]}}.
        entry.data = ("{'photoset':{'photo':[" + photos + "]}}").replace('\'', '"').getBytes();
        // With both ttl and softTtl at Long.MAX_VALUE the entry never expires and never needs a
        // refresh, so the cached body is delivered as is.
        entry.ttl = entry.softTtl = Long.MAX_VALUE;
        // Keyed by the exact request URL, so PHOTOSET_URL must match the one the home screen asks
        // for, character for character.
        cache.put(PHOTOSET_URL, entry);
    }

    /** Starts the screen that screen asked for, as Android would. */
    private <T extends Activity> T open(Activity screen, Class<T> cls) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call returns
        // the next one or null.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Fails here if the tap started a different screen than the test expected.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The new activity is built from the very intent that was started, so its extras reach it;
        // setup() runs it through create, start and resume.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void startShowsTotalsAndFirstSong() throws Exception {
        // One stored playlist before launch is what makes the home screen show "1 playlists".
        new PlaylistDatabase(app).open().insertPlaylist("Road");
        Activity home = Device.launch();
        Device.startServices();
        // The texts in view order: title, now-playing song and artist, then each tile's name and
        // count.
        List<String> shown = Arrays.asList("MP3 Music", "Evening Tone", "Stone Lane", "All Songs", "5 Songs", "Favourites",
                "0 Songs", "Playlists", "1 playlists", "Recents", "0 Songs");
        assertEquals(shown, Device.texts(home.getWindow().getDecorView()));
        assertNotNull(Device.service(MusicPlayerService.class));
        assertNotNull(Device.service(SupportService.class));
        // Finishing and launching again must show the same totals, so nothing is counted twice on
        // a second start.
        home.finish(); // back out, and start it again from its icon
        assertEquals(shown, Device.texts(Device.launch().getWindow().getDecorView()));
    }

    @Test
    public void favouriteAndRecentTilesOpenTheirSongs() throws Exception {
        // Built through a controller instead of Device.launch so the test can later pause and
        // resume this same instance.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        Device.startServices();
        MainActivity screen = home.get();
        screen.findViewById(R.id.top_layout).performClick();
        // The heart on the now-playing screen marks the current song, Evening Tone, as a
        // favourite.
        open(screen, PlaySongActivity.class).findViewById(R.id.image_fav).performClick();
        screen.findViewById(R.id.layout_all_song).performClick();
        AllSongActivity all = open(screen, AllSongActivity.class);
        ((ViewPager) all.findViewById(R.id.viewpager)).setCurrentItem(3);
        // Lets the pager create page 3, the folder list, before the loop looks for its fragment.
        Device.idle();
        for (Fragment page : all.getSupportFragmentManager().getFragments()) {
            if (page instanceof FolderFragment) {
                ((RecyclerView) page.getView().findViewById(R.id.all_song_recyclerview))
                        .findViewHolderForAdapterPosition(1).itemView.performClick(); // Rock
            }
        }
        // The folder row was tapped inside AllSongActivity, so that screen holds the started
        // intent.
        FolderSongActivity rock = open(all, FolderSongActivity.class);
        View row = ((RecyclerView) rock.findViewById(R.id.all_song_recyclerview)).findViewHolderForAdapterPosition(1).itemView;
        // A new playlist from the row's menu.
        ViewGroup choices = SongMenuTest.menu(rock, row, R.id.add_to_playlist).findViewById(R.id.lyt_playlist);
        // The create entry is the last child, after any playlists already listed.
        choices.getChildAt(choices.getChildCount() - 1).performClick(); // Create new Playlist
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) create.findViewById(R.id.edt_playlist_name)).setText("Road");
        create.findViewById(R.id.btn_save).performClick();
        // Playing the row is what puts Morning Tone into the recents and the home bar.
        row.performClick();
        // Pausing and resuming home makes it reload its counts, which the next assertion reads.
        home.pause().resume();
        // Favourites and Recents each count one song now: Evening Tone from the heart, Morning
        // Tone from the row.
        assertEquals(Arrays.asList("MP3 Music", "Morning Tone", "Stone Lane", "All Songs", "5 Songs", "Favourites",
                "1 Songs", "Playlists", "1 playlists", "Recents", "1 Songs"), Device.texts(screen.getWindow().getDecorView()));
        screen.findViewById(R.id.layout_favourite).performClick();
        assertEquals(Arrays.asList("Favourites", "Total 1", "Shuffle play", "Evening Tone", "Stone Lane", "Morning Tone",
                "Stone Lane"), Device.texts(open(screen, FolderSongActivity.class).getWindow().getDecorView()));
        screen.findViewById(R.id.layout_recent).performClick();
        assertEquals(Arrays.asList("Recents", "Total 1", "Shuffle play", "Morning Tone", "Stone Lane", "Morning Tone",
                "Stone Lane"), Device.texts(open(screen, FolderSongActivity.class).getWindow().getDecorView()));
    }

    @Test
    public void favouritesScreenPlaysAndContinuesWithItsOwnSongs() throws Exception {
        String songs = "";
        for (String song : new String[]{"Jazz/Slow Step", "Rock/Morning Tone"}) {
            // substring(5) drops the four-letter folder and its slash, so "Jazz/Slow Step" gives
            // the title "Slow Step"; every entry starts with a comma.
            songs += ",{\"title\":\"" + song.substring(5) + "\",\"folderName\":\"" + new File(music, song + ".mp3") + "\"}";
        }
        // substring(1) removes the first entry's leading comma so the stored value is a valid JSON
        // array.
        AppPrefs.setFavoriteSongs(app, "[" + songs.substring(1) + "]");
        Activity home = Device.launch();
        Device.startServices();
        home.findViewById(R.id.layout_favourite).performClick();
        FolderSongActivity favourites = open(home, FolderSongActivity.class);
        Thread.sleep(600); // a tap within 500 ms of the screen's start is ignored (real clock)
        favourites.findViewById(R.id.image_play).performClick();
        TextView bar = favourites.findViewById(R.id.txt_currnt_song_name);
        assertEquals("Slow Step", bar.getText().toString());
        favourites.findViewById(R.id.image_next).performClick();
        // The next song is loaded on the main looper, so 500 ms of virtual time pass before the
        // bar is read.
        shadowOf(getMainLooper()).idleFor(500, MILLISECONDS);
        assertEquals("Morning Tone", bar.getText().toString());
        // Playback continues inside the favourites list only: the player's data source is the
        // second favourite, not the next song of the library.
        assertEquals(DataSource.toDataSource(new File(music, "Rock/Morning Tone.mp3").getPath()),
                shadowOf(MusicPlayerService.mediaPlayer).getDataSource());
    }

    /** Opens the Favourites tile and comes back (back button, or closed otherwise); returns the request code. */
    private int returnFromFavourites(Activity home, boolean back) {
        home.findViewById(R.id.layout_favourite).performClick();
        // The request is read without taking it off the queue; open() consumes it next, so the
        // order of these two calls matters.
        IntentForResult asked = shadowOf(home).peekNextStartedActivityForResult();
        FolderSongActivity favourites = open(home, FolderSongActivity.class);
        if (back) favourites.findViewById(R.id.image_back).performClick();
        else favourites.finish();
        // Robolectric does not route results back by itself, so the result code the favourites
        // screen set is handed to home here.
        shadowOf(home).receiveResult(asked.intent, shadowOf(favourites).getResultCode(), null);
        return asked.requestCode;
    }

    @Test
    public void rateDialogAfterAScreenReturnsOpensTheStore() throws Exception {
        Activity home = Device.launch();
        // Home starts the favourites screen for result with request code 112.
        assertEquals(112, returnFromFavourites(home, true));
        // No dialog after 900 ms, one after 1100 ms: the rate dialog appears between those two
        // times after the result comes back.
        shadowOf(getMainLooper()).idleFor(900, MILLISECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(getMainLooper()).idleFor(200, MILLISECONDS);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.rate).performClick();
        assertFalse(rate.isShowing());
        // filterEquals compares action, data, type, class and categories but ignores extras, so
        // only the store link and action are checked.
        assertTrue(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()))
                .filterEquals(shadowOf(home).getNextStartedActivity()));
    }

    @Test
    public void rateDialogOnlyAfterOkAndUntilRated() throws Exception {
        Activity home = Device.launch();
        // finish() without the back button leaves the result at its default, RESULT_CANCELED, and
        // no dialog follows even after 2 s.
        returnFromFavourites(home, false);
        shadowOf(getMainLooper()).idleFor(2000, MILLISECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        returnFromFavourites(home, true);
        shadowOf(getMainLooper()).idleFor(1100, MILLISECONDS);
        // Cancelling without rating keeps the dialog coming back after the next return.
        ShadowDialog.getLatestDialog().cancel();
        returnFromFavourites(home, true);
        shadowOf(getMainLooper()).idleFor(1100, MILLISECONDS);
        // Rating ends it: the fourth return shows no dialog, so two were shown in total.
        ShadowDialog.getLatestDialog().findViewById(R.id.rate).performClick();
        returnFromFavourites(home, true);
        shadowOf(getMainLooper()).idleFor(2000, MILLISECONDS);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void adOverlayHidesTwoSecondsAfterTheAdFails() throws Exception {
        // The ad overlay is visible at launch and must still be so at 1900 ms, then gone by 2100
        // ms.
        View overlay = Device.launch().findViewById(R.id.ll_Ad_Progress);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(getMainLooper()).idleFor(1900, MILLISECONDS);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(getMainLooper()).idleFor(200, MILLISECONDS);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void photosetAnswerQueuesImagesOfAppsNotInstalledInsideImgPurchase() throws Exception {
        new File(MainActivity.purchaseImageDirectory).mkdirs();
        // An image already on disk for com.kept.app means its title is skipped.
        new File(MainActivity.purchaseImageDirectory, "com.kept.app.jpg").createNewFile();
        String photo = "{'id':'7','farm':'1','server':'2','secret':'s','title':'%s'}";
        // Five photos share id 7, farm 1, server 2 and secret s; the titles are "package_Label".
        // Only the first one may queue a download; the app's own package, the two names that would
        // lead outside img_purchase and the kept app must produce none.
        answerPhotoset(String.format(String.join(",", photo, photo, photo, photo, photo), "com.other.player_Other Player",
                app.getPackageName() + "_MP3 Music", "../escaped_A", "../img_purchase2/x_B", "com.kept.app_C"));
        Device.launch();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE));
        // Polls for up to 300 rounds of 10 ms, about 3 s, because the response is parsed on
        // Volley's thread and only then delivered on main.
        for (int i = 0; i < 300 && downloads.getRequestCount() == 0; i++) { // Volley answers on its thread, delivers on main
            Thread.sleep(10);
            Device.idle();
        }
        assertEquals(1, downloads.getRequestCount());
        // The image address is built from farm, server, id and secret taken from the photo.
        assertEquals("https://farm1.staticflickr.com/2/7_s_s.jpg", shadowOf(downloads.getRequest(0)).getUri().toString());
        // The file is named after the part of the title before the underscore, plus ".jpg", inside
        // the purchase folder.
        assertEquals(new File(MainActivity.purchaseImageDirectory, "com.other.player.jpg").getPath(),
                shadowOf(downloads.getRequest(0)).getDestination().getPath());
    }

    @Test
    public void supportServiceListensForCallsAndIsRestartedWhenDestroyed() throws Exception {
        Device.launch();
        Intent call = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Receivers from launch are counted first so only the service's own registration is
        // measured.
        int beforeService = shadowOf(app).getReceiversForIntent(call).size();
        Device.startServices();
        assertEquals(beforeService + 1, shadowOf(app).getReceiversForIntent(call).size());
        for (ServiceController<?> service : Device.services) {
            // Only the SupportService is destroyed; the music service keeps running.
            if (service.get() instanceof SupportService) service.destroy();
        }
        Device.idle();
        // Destroying unregisters its call receiver and asks for a new start of itself, which the
        // next line reads.
        assertEquals(beforeService, shadowOf(app).getReceiversForIntent(call).size());
        assertEquals(SupportService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void lastPlayedSongIsShownAndPlayedFromHome() throws Exception {
        String path = new File(music, "Jazz/Slow Step.mp3").getPath();
        AppPrefs.setLastPlayed(app, "{\"title\":\"Slow Step\",\"folderName\":\"" + path + "\"}");
        Activity home = Device.launch();
        Device.startServices();
        // The stored last-played song is shown on home before anything plays.
        assertTrue(Device.texts(home.getWindow().getDecorView()).contains("Slow Step"));
        Thread.sleep(600); // a tap within 500 ms of the screen's start is ignored (real clock)
        home.findViewById(R.id.image_play).performClick();
        // Tapping play on home loads exactly the stored path into the player.
        assertEquals(DataSource.toDataSource(path), shadowOf(MusicPlayerService.mediaPlayer).getDataSource());
    }

    @Test
    public void homeAsksForPermissionsBeforeItShowsTheLibrary() throws Exception {
        String[] denied = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        AppPrefs.setRecentSongs(app, "[]"); // a returning user: onResume shows the stored recents
        shadowOf(app).denyPermissions(denied);
        Activity home = Device.launch();
        // Both missing permissions are asked for in one request, and no service is started
        // meanwhile.
        assertArrayEquals(denied, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(denied);
        // Robolectric does not answer the request itself, so the result is delivered by hand with
        // request code 1 and both granted.
        home.onRequestPermissionsResult(1, denied, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Only after the grant does home count the library and start the music service.
        assertTrue(Device.texts(home.getWindow().getDecorView()).contains("5 Songs"));
        assertEquals(MusicPlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
