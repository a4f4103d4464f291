/*
 * Runs the app's home screen. Once permissions are granted it starts the player and support
 * services and registers two receivers. It rebuilds the shared NowPlaying playlist from the
 * device's MediaStore audio and shows counts of all songs, favourites, recents and playlists taken
 * from AppPrefs and MediaLibrary. A bottom bar shows the current song and a play button that
 * starts or toggles playback in MusicPlayerService, and EventBus Track events keep that bar
 * current. In the background it fetches a Flickr photoset and queues thumbnails through
 * DownloadManager, while an interstitial ad loads behind a progress overlay.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.AppPrefs;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.MediaItem;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.MediaLibrary;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.NowPlaying;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.ToastUtil;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.Track;
import media.mixer.aap.mp3musicdownloader.MP3_Music.service.MusicPlayerService;
import media.mixer.aap.mp3musicdownloader.MP3_Music.service.MyCallReceiver;
import media.mixer.aap.mp3musicdownloader.MP3_Music.service.RestartServiceReceiver;
import media.mixer.aap.mp3musicdownloader.MP3_Music.service.SupportService;
import media.mixer.aap.mp3musicdownloader.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setup depends on permissions. onCreate runs initViews and setClickListeners at once only when
 * checkPermissions reports every permission held; otherwise onRequestPermissionsResult runs them
 * after the user answers. onStart subscribes to EventBus for Track events, and onResume refreshes
 * counts and album art each time the screen returns.
 */
public class MainActivity extends AppCompatActivity {


    /**
     * Evaluated once when the class loads; downloadImage both writes into this folder and uses it
     * as the boundary for its path check.
     */
    public static String purchaseImageDirectory = Environment.getExternalStorageDirectory() + "/img_purchase";
    private ImageView searchImage, playImage, playSongImage;
    private TextView playlistTotal, favouriteTotal, recentTotal, allSongTotal, songNameText, singerText;
    /**
     * Filled from the favourites JSON in AppPrefs by initViews and onResume; the favourites tile
     * hands this list to the next screen.
     */
    private ArrayList<Song> favouriteSongs = new ArrayList<>();
    private RelativeLayout topLayout, adProgressLayout;
    private MusicPlayerService playerService;
    private LinearLayout allSongLayout, playlistLayout, favouriteLayout, recentLayout;

    private Dialog rateDialog;
    private SharedPreferences preferences;

    // Facebook interstitial
    private InterstitialAd interstitialAd;
    /**
     * Both receivers are created and registered in initViews and unregistered in onDestroy, so
     * they exist only if initViews ran.
     */
    private RestartServiceReceiver restartSensorServiceReceiver;
    private MyCallReceiver mcr;
    /**
     * Created on first use in loadFlickrPhotos and reused for later fetches; onDestroy stops it.
     */
    private RequestQueue photoQueue;

    /**
     * Song shown in the bottom bar. It is restored from the last played JSON, else taken as the
     * first MediaStore song, and replaced on each song-info event. Its fields follow the mapping
     * in loadSongsFromMediaStore, so getPath holds the artist and getDuration the album ID.
     */
    private Song currentSong;

    Gson gson = new Gson();
    /**
     * Debounce state for the play button. startTime is the time of the last tap, accepted or not,
     * and clickDelta is the gap to the current tap. startTime starts at construction, so a tap
     * within 500 ms of the activity being created is also ignored.
     */
    private long clickDelta;
    private long startTime = System.currentTimeMillis();

    /**
     * Gson needs these TypeTokens to rebuild a generic ArrayList<Song>, and a single Song, from
     * the JSON strings kept in AppPrefs.
     */
    Type songListType = new TypeToken<ArrayList<Song>>() {
    }.getType();

    Type songType = new TypeToken<Song>() {
    }.getType();

    /**
     * Flickr REST query for one photoset, asking for plain JSON without a callback wrapper;
     * loadFlickrPhotos reads photoset.photo from the reply.
     */
    String photosetUrl = "https://api.flickr.com/services/rest/?method=flickr.photosets.getPhotos&api_key=" +
            "YOUR_FLICKR_API_KEY&user_id=YOUR_FLICKR_USER_ID&" +
            "format=json&photoset_id=" +
            "YOUR_PHOTOSET_ID&nojsoncallback=1";


    /**
     * Checks whether the app may change system settings: from API 23 through
     * Settings.System.canWrite, below that as an ordinary permission. When not allowed it opens
     * the system screen for this package, or asks for the permission. Both paths use request code
     * 1001, which onActivityResult and onRequestPermissionsResult test for.
     */
    public static void requestWriteSettings(Activity context) {
        boolean permission;
        if (Build.VERSION.SDK_INT >= 23) {
            permission = Settings.System.canWrite(context);
        } else {
            int result = ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_SETTINGS);
            permission = result == PackageManager.PERMISSION_GRANTED;
        }

        if (!permission) {
            if (Build.VERSION.SDK_INT >= 23) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivityForResult(intent, 1001);
            } else {
                ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.WRITE_SETTINGS}, 1001);
            }
        }
    }


    /**
     * A package counts as installed when the package manager returns a launch intent for it, so an
     * installed package with no launcher activity reads as not installed.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        Intent i = context.getPackageManager().getLaunchIntentForPackage(packagename);
        return i != null;
    }


    /**
     * Adds a permission the app lacks to result. Returns true when the permission is already
     * granted or the system would show a rationale for it, and false when it is missing with no
     * rationale, as on a first request.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermissionToList(List<String> result, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            result.add(permission);
            return shouldShowRequestPermissionRationale(permission);
        }
        return true;
    }


    /**
     * Shows the full-screen rate prompt unless isRated is stored as true. Only tapping the rate
     * image sets the flag, so closing the dialog another way lets it appear again after the next
     * OK result.
     */
    private void showRateDialog() {
        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        Boolean isRated = preferences.getBoolean("isRated", false);
        if (!isRated) {
            rateDialog = new Dialog(this, android.R.style.Theme_Translucent);
            rateDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            rateDialog.setContentView(R.layout.rate_dialog);
            ImageView rateImage = (ImageView) rateDialog.findViewById(R.id.rate);
            rateImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The flag is written before leaving for the store link, so the prompt stays
                    // hidden afterwards even if no app can open that link.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("isRated", true);
                    editor.apply();
                    openPlayStoreLink("market://details?id=" + getPackageName());
                    rateDialog.cancel();
                }
            });
            rateDialog.show();
        }
    }


    /**
     * Wires up the home screen, starts the services and loads the stored and MediaStore data into
     * the views. It runs from onCreate when permissions are already held, or from
     * onRequestPermissionsResult once the first requested permission is granted.
     */
    private void initViews() {
        // The write-settings request sits outside the try, so it runs even if the later setup
        // fails.
        requestWriteSettings(this);
        // Any exception stops the rest of the setup without notice.
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            topLayout = (RelativeLayout) findViewById(R.id.top_layout);

            allSongLayout = (LinearLayout) findViewById(R.id.layout_all_song);
            favouriteLayout = (LinearLayout) findViewById(R.id.layout_favourite);
            playlistLayout = (LinearLayout) findViewById(R.id.layout_playlist);
            recentLayout = (LinearLayout) findViewById(R.id.layout_recent);

            allSongTotal = (TextView) findViewById(R.id.total_all_song);
            favouriteTotal = (TextView) findViewById(R.id.total_favourite);
            playlistTotal = (TextView) findViewById(R.id.total_playlist);
            recentTotal = (TextView) findViewById(R.id.total_recent);

            songNameText = (TextView) findViewById(R.id.txt_song_name);
            singerText = (TextView) findViewById(R.id.txt_singer);

            playImage = (ImageView) findViewById(R.id.image_play);
            playSongImage = (ImageView) findViewById(R.id.image_play_song);
            searchImage = (ImageView) findViewById(R.id.image_search);

            // Both services are started, not bound; the play button later reaches the player
            // through MusicPlayerService.getInstance.
            startService(new Intent(this, MusicPlayerService.class));
            startService(new Intent(this, SupportService.class));

            // One receiver listens for the app's own restart broadcast action and the other for
            // phone-state changes; both are unregistered in onDestroy.
            restartSensorServiceReceiver = new RestartServiceReceiver();
            registerReceiver(restartSensorServiceReceiver, new IntentFilter("YouWillNeverKillMe"));
            mcr = new MyCallReceiver();
            registerReceiver(mcr, new IntentFilter("android.intent.action.PHONE_STATE"));

            // An empty stored string means no favourites yet; the list then keeps its empty
            // default, so the count reads 0 Songs.
            if (!AppPrefs.getFavoriteSongs(getApplicationContext()).equals("")) {
                favouriteSongs = new ArrayList<>();
                favouriteSongs = gson.fromJson(AppPrefs.getFavoriteSongs(getApplicationContext()), songListType);
            }

            // The last played song must be restored before loadSongsFromMediaStore, which uses it
            // to find currentIndex in the new playlist.
            if (!AppPrefs.getLastPlayed(getApplicationContext()).equals("")) {
                currentSong = gson.fromJson(AppPrefs.getLastPlayed(getApplicationContext()), songType);
            }

            loadSongsFromMediaStore(getApplicationContext());

            favouriteTotal.setText(favouriteSongs.size() + " Songs");

            // An empty library has no current song; the bar then stays blank.
            if (currentSong != null) {
                songNameText.setText("" + currentSong.getTitle());
                // getPath holds the artist name, as set in loadSongsFromMediaStore.
                singerText.setText("" + currentSong.getPath());

                // getDuration holds the MediaStore album ID, which completes the album-art content
                // URI; Glide shows the disk placeholder while it loads.
                long currentAlbumId = currentSong.getDuration();

                Glide.with(getApplicationContext())
                        .load("content://media/external/audio/albumart/" + currentAlbumId)
                        .apply(new RequestOptions().placeholder(R.drawable.disk_player))
                        .into(playSongImage);
            }

            // Recents are only counted here; the recents tile parses the preference again on each
            // tap.
            ArrayList<Song> recentSongs = new ArrayList<>();
            if (!AppPrefs.getRecentSongs(getApplicationContext()).equals("")) {

                recentSongs = gson.fromJson(AppPrefs.getRecentSongs(getApplicationContext()), songListType);
            }
            recentTotal.setText(recentSongs.size() + " Songs");

            // Started last, after all counts are set; the request runs on the Volley queue and its
            // reply is handled later.
            loadFlickrPhotos();
        } catch (Exception e) {


        }


    }

    /**
     * Builds the interstitial with the placement ID from resources and starts loading it. The
     * listener hides adProgressLayout, which onCreate looks up before calling this method.
     */
    private void loadInterstitialAd() {
        // Instantiate the interstitialAd object
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial));

        // Set a listener to get notified on changes or when the user interact with the ad.
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void a(Ad ad) {


                // When interstitialAd.b() returns false the callback returns at once, and only a
                // timer hides the overlay.
                if (interstitialAd != null) {
                    if (interstitialAd.b() == false) {
                        return;
                    }
                    adProgressLayout.setVisibility(View.GONE);
                    interstitialAd.c();
                }

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // On a load error the overlay is hidden two seconds later, which is before the
                // five-second timer from onCreate when the error comes early.
                Log.e("MainActivity", "onError: " + adError.b());

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adProgressLayout.setVisibility(View.GONE);
                    }
                }, 2000);

            }

            @Override
            public void b(Ad ad) {

            }

            @Override
            public void c(Ad ad) {

            }

            @Override
            public void d(Ad ad) {

            }

            @Override
            public void e(Ad ad) {

            }

        });

        interstitialAd.a();

    }


    /**
     * Attaches tap handlers to the views found in initViews, so it must run after that method has
     * set every view used here.
     */
    private void setClickListeners() {

        topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, PlaySongActivity.class));
            }
        });

        allSongLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 112 marks the screens whose OK result triggers the rate prompt in
                // onActivityResult.
                startActivityForResult(new Intent(MainActivity.this, AllSongActivity.class), 112);
            }
        });

        playlistLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(MainActivity.this, PlaylistActivity.class), 112);
            }
        });

        favouriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The song list reaches the next screen through setSongs on a separately built
                // instance; the intent itself carries only the title shown there.
                FolderSongActivity folderSongActivity = new FolderSongActivity();
                folderSongActivity.setSongs(favouriteSongs);
                Intent i = new Intent(MainActivity.this, FolderSongActivity.class);
                i.putExtra("name", "Favourites");
                startActivityForResult(i, 112);

            }
        });

        recentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Parsed fresh on each tap, so the list matches what was stored since initViews
                // ran.
                ArrayList<Song> recentSongs = new ArrayList<>();
                if (!AppPrefs.getRecentSongs(getApplicationContext()).equals("")) {
                    recentSongs = gson.fromJson(AppPrefs.getRecentSongs(getApplicationContext()), songListType);
                }

                FolderSongActivity folderSongActivity = new FolderSongActivity();
                folderSongActivity.setSongs(recentSongs);
                Intent i = new Intent(MainActivity.this, FolderSongActivity.class);
                i.putExtra("name", "Recents");
                startActivityForResult(i, 112);

            }
        });

        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    clickDelta = System.currentTimeMillis() - startTime;
                    // Ignore taps that come within 500 ms of the previous one
                    if (clickDelta < 500) {
                        // Ignored taps also reset startTime, so rapid taps keep being ignored. For
                        // example, a tap at 1000 ms and another at 1300 ms give 300, which is
                        // rejected, and the window restarts at 1300. The next tap at 1900 ms gives
                        // 600 and is accepted.
                        startTime = System.currentTimeMillis();
                        return;
                    }
                    // An empty playlist means MediaStore gave no existing audio files, so the tap
                    // only shows a toast.
                    if (!NowPlaying.currentPlaylist.isEmpty()) {
                        playerService = MusicPlayerService.getInstance();

                        // NowPlaying.isStarted is set on the first accepted tap. That tap starts
                        // the song at currentIndex, and later taps only toggle playback. Toggling
                        // needs an existing media player.
                        if (!NowPlaying.isStarted) {
                            NowPlaying.isStarted = true;
                            // Passes folderName (the file path), title and the path field (the
                            // artist) of the song at currentIndex, following the mapping in
                            // loadSongsFromMediaStore.
                            playerService.playSong(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getFolderName(), NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getTitle(), NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getPath());
                        } else {
                            // Without a media player in the service the tap does nothing more, but
                            // startTime is still updated below.
                            if (playerService.getMediaPlayer() != null) {
                                NowPlaying.isStarted = true;
                                playerService.togglePlayback();
                            }
                        }


                    } else {
                        ToastUtil.showToast(MainActivity.this, "No Media");
                    }
                    startTime = System.currentTimeMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SearchActivity.class));

            }
        });

    }

    /**
     * Collects the three runtime permissions still missing and asks for them together with request
     * code 1. permissionMsg gathers display labels for permissions that are missing without a
     * rationale.
     */
    @TargetApi(23)
    private void requestMissingPermissions() {
        List<String> permissionMsg = new ArrayList<>();
        List<String> permissions = new ArrayList<>();
        if (!addPermissionToList(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionMsg.add("Read Storage");
        }
        if (!addPermissionToList(permissions, Manifest.permission.RECORD_AUDIO)) {
            permissionMsg.add("Record Audio");
        }
        if (!addPermissionToList(permissions, Manifest.permission.READ_PHONE_STATE)) {
            permissionMsg.add("Phone state");
        }

        // An empty list means every permission is already granted, and requestPermissions is
        // skipped.
        if (permissions.size() <= 0)
            return;

        requestPermissions(permissions.toArray(new String[permissions.size()]), 1);
    }


    /**
     * Rebuilds NowPlaying.currentPlaylist from every MediaStore external audio row, sorted by
     * title, keeping only rows whose DATA path names an existing regular file. It then sets
     * currentIndex to the restored song, or falls back to the first song, and refreshes the song
     * and playlist counts.
     */
    public void loadSongsFromMediaStore(Context context) {

        Cursor musicCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, "title ASC");
        String[] columns = {MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.MIME_TYPE
        };
        Song song = null;
        int index = 0;
        // The shared playlist is replaced with a new list, so any other holder of the old list
        // keeps its contents.
        NowPlaying.currentPlaylist = new ArrayList<>();
        while (musicCursor.moveToNext()) {

            String title = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String singer = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            String album = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            long duration = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            String path = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            long albumId = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            String id = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID));

            String size = musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));

            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.exists() && file.isFile()) {
                    // Fields are filled from other columns than their names suggest. Genre gets
                    // SIZE, artist the album, path the artist, size the duration, folderName the
                    // file path, duration the album ID, and both id and album the _ID. Readers in
                    // this class rely on that mapping.
                    song = new Song();
                    song.setTitle(title);

                    song.setGenre(size);
                    song.setArtist(album);
                    song.setPath(singer);
                    song.setSize(duration);
                    song.setFolderName(path);
                    song.setDuration(albumId);
                    song.setId(id);
                    song.setAlbum(id);
                    song.setTrackNumber(0);
                    // Songs are appended to a new shared playlist in title order.
                    NowPlaying.currentPlaylist.add(song);
                    // The restored song is matched by file path, ignoring case; if several rows
                    // match, the last one wins. If none match, currentIndex keeps its earlier
                    // value.
                    if (currentSong != null) {
                        if (currentSong.getFolderName().equalsIgnoreCase(song.getFolderName())) {
                            NowPlaying.currentIndex = index;
                        }
                    }
                    // index counts only added songs, so it stays equal to the song's position in
                    // currentPlaylist. For example, rows A (missing file), B and C give B index 0
                    // and C index 1.
                    index++;
                }
            }

        }
        musicCursor.close();


        // The count and playlist updates share one try, so an exception from getPlaylists leaves
        // the playlist count unchanged without notice.
        try {
            // With no last played song, the first song becomes current. An empty playlist leaves
            // currentSong null.
            if (currentSong == null && !NowPlaying.currentPlaylist.isEmpty()) {
                currentSong = NowPlaying.currentPlaylist.get(0);
                NowPlaying.currentIndex = 0;
            }
            allSongTotal.setText(NowPlaying.currentPlaylist.size() + " Songs");


            // NowPlaying.queue is replaced by the playlists from MediaLibrary, and its size
            // becomes the playlist count.
            NowPlaying.queue = MediaLibrary.getPlaylists(getApplicationContext());
            playlistTotal.setText(NowPlaying.queue.size() + " playlists");
        } catch (Exception e) {
        }

    }


    /**
     * Opens the given URI in whatever app handles it; without such an app the user gets a toast
     * instead of a crash.
     */
    public void openPlayStoreLink(String name) {
        Uri uri = Uri.parse(name);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Queues a download of one image into the img_purchase folder on external storage, named after
     * title plus .jpg. Nothing is queued when the file already exists or when the title would
     * place the file outside that folder.
     */
    public void downloadImage(String photoUrl, String title) {
        String img_dir = String.valueOf(Environment.getExternalStorageDirectory());

        File file = new File(img_dir + "/img_purchase/");

        if (!file.exists()) {
            file.mkdirs();
        }
        String purchImg_dir = purchaseImageDirectory;
        File f = new File(purchImg_dir + "/" + title + ".jpg");

        // Guards against titles that change the path: a title such as ../x resolves outside
        // img_purchase, the check fails and the method returns before any download is queued.
        if (!isInsideDirectory(new File(purchImg_dir), f)) {
            return;
        }

        if (!f.exists()) {
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(photoUrl));
            // Wi-Fi or mobile data is allowed but roaming is not; after enqueue the system
            // DownloadManager carries out the transfer.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false).setTitle(title + ".jpg")
                    .setDescription("Downloading " + title + ".jpg")
                    .setDestinationInExternalPublicDir("/img_purchase/", title + ".jpg");

            if (dm != null) {
                dm.enqueue(request);
            }

        }

    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. The added separator
     * keeps a sibling such as /storage/img_purchase2/a.jpg from passing as inside
     * /storage/img_purchase. The base path itself, or any IOException, yields false.
     */
    private boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fetches the photoset listing. For each photo whose title names a package that is not
     * installed, it builds a small thumbnail URL and hands it to downloadImage under the package
     * name. Request errors are dropped; a JSON error is printed and ends processing of the rest of
     * the list.
     */
    public void loadFlickrPhotos() {

        if (photoQueue == null) photoQueue = Volley.newRequestQueue(this);
        photoQueue.add(
                new StringRequest(Request.Method.GET, photosetUrl,
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                if (!response.equals(null)) {
                                    try {
                                        JSONObject jobj = new JSONObject(response);
                                        JSONObject photoset = jobj.getJSONObject("photoset");
                                        JSONArray photoArray = photoset.getJSONArray("photo");
                                        for (int i = 0; i < photoArray.length(); i++) {
                                            JSONObject obj = photoArray.getJSONObject(i);
                                            MediaItem st = new MediaItem();
                                            String data = obj.getString("title");

                                            // Photo titles have the form "<package name>_<app name>"
                                            String[] splitUrl = data.split("_");
                                            // Only the first two pieces are used, so
                                            // com.app_My_App gives package com.app and app name
                                            // My.
                                            String packageName = splitUrl[0];
                                            String appname = splitUrl[1];

                                            if (!isPackageInstalled(packageName, getApplicationContext())) {
                                                st.setFarm(obj.getString("farm"));
                                                st.setId(obj.getString("id"));
                                                st.setServer(obj.getString("server"));
                                                st.setSecret(obj.getString("secret"));
                                                st.setPackageName(packageName);
                                                st.setAppName(appname);
                                                st.setImageUrl("https://farm" + st.getFarm() + ".staticflickr.com/" + st.getServer() + "/" + st.getId() + "_" + st.getSecret() + "_s.jpg");
                                                final String imgurl = st.getImageUrl();
                                                final String title = st.getPackageName();
                                                // The image is saved as the package name plus .jpg,
                                                // so a later fetch finds the file and downloadImage
                                                // skips it.
                                                downloadImage(imgurl, title);
                                            }
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }));
    }

    /**
     * Below API 23 permissions are granted at install, so it returns true. Otherwise, if storage
     * writing, audio recording or phone state is missing, it starts the request and returns false,
     * which makes onCreate leave setup to onRequestPermissionsResult.
     */
    public boolean checkPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        int writeStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int recordAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int readPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

        if ((writeStorage != PackageManager.PERMISSION_GRANTED) ||
                (recordAudio != PackageManager.PERMISSION_GRANTED)
                || readPhoneState != PackageManager.PERMISSION_GRANTED) {

            requestMissingPermissions();
            return false;
        }

        return true;

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1001) {
            Settings.System.canWrite(this);
        }

        // Only an OK result from a screen opened with code 112 leads on, and the rate prompt is
        // shown one second later.
        if (resultCode == AppCompatActivity.RESULT_OK) {
            switch (requestCode) {
                case 112:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            showRateDialog();
                        }
                    }, 1000);
                    break;
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first because initViews looks up views from it.
        setContentView(R.layout.activity_main);

        if (checkPermissions()) {
            initViews();
            setClickListeners();
        }

        // Looked up outside the permission branch, so the overlay and the ad run even while
        // permissions are pending.
        adProgressLayout = (RelativeLayout) findViewById(R.id.ll_Ad_Progress);

        adProgressLayout.setVisibility(View.VISIBLE);

        // Five-second upper bound on the overlay, for the case where neither ad callback hides it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                adProgressLayout.setVisibility(View.GONE);
            }
        }, 5000);

        loadInterstitialAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the photo request queue created by loadFlickrPhotos, if one was created.
        if (photoQueue != null) photoQueue.stop();

        try {
            // Ends the subscription made in onStart. It stays active between onStop and here, so
            // Track events reach this activity while it is in the background too.
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (EventBusException e) {
            e.printStackTrace();
        }

        // Both calls share one try: if the first throws, the catch logs it and the second receiver
        // is not unregistered.
        try {
            unregisterReceiver(mcr);
            unregisterReceiver(restartSensorServiceReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. It belongs to whichever permission
        // requestMissingPermissions found missing first, in the order storage, audio, phone state.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initViews();
            setClickListeners();
        }

        if (requestCode == 1001) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            }
        }
    }

    /**
     * Refreshes the bottom-bar art and the three counts each time the screen returns. Before
     * permissions are granted the views are still null, and the catch absorbs the resulting
     * exception.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (currentSong != null) {
                long currentAlbumId = currentSong.getDuration();

                Glide.with(getApplicationContext())
                        .load("content://media/external/audio/albumart/" + currentAlbumId)
                        .apply(new RequestOptions().placeholder(R.drawable.disk_player))
                        .into(playSongImage);
            }


        ArrayList<Song> recentSongs = new ArrayList<>();

        // When no recents are stored, both the recent count and the photo fetch are left
        // untouched.
        if (!AppPrefs.getRecentSongs(getApplicationContext()).equals("")) {

            recentSongs = gson.fromJson(AppPrefs.getRecentSongs(getApplicationContext()), songListType);
            recentTotal.setText(recentSongs.size() + " Songs");
            loadFlickrPhotos();
        }
        if (!AppPrefs.getFavoriteSongs(getApplicationContext()).equals("")) {
            favouriteSongs = gson.fromJson(AppPrefs.getFavoriteSongs(getApplicationContext()), songListType);
            favouriteTotal.setText(favouriteSongs.size() + " Songs");
        }
        NowPlaying.queue = MediaLibrary.getPlaylists(getApplicationContext());
        playlistTotal.setText(NowPlaying.queue.size() + " playlists");
        } catch (Exception e) {

        }
    }

    /**
     * Receives Track events on the main thread. The song-info label reloads currentSong from
     * NowPlaying at currentIndex and redraws the bar. The play and pause labels swap the button
     * icon, showing pause while playing, and other labels are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Track track) {
        if (track.label.equals("volum_booster_update_song_info")) {
            try {
                currentSong = NowPlaying.currentPlaylist.get(NowPlaying.currentIndex);
                songNameText.setText("" + currentSong.getTitle());
                singerText.setText("" + currentSong.getPath());
                Glide.with(getApplicationContext())
                        .load("content://media/external/audio/albumart/" + currentSong.getDuration())
                        .apply(new RequestOptions().placeholder(R.drawable.disk_player))
                        .into(playSongImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (track.label.equals("volume_booster_play")) {
            playImage.setImageResource(R.drawable.pause);
        } else if (track.label.equals("volume_booster_pause")) {
            playImage.setImageResource(R.drawable.play);
        }
    }

    /**
     * The isRegistered check keeps a repeated onStart from registering twice, which EventBus would
     * reject with an EventBusException.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (EventBusException e) {
            e.printStackTrace();
        }
    }

}
