/*
 * Shows the songs of one folder in a fast-scroll list with a mini player bar, and lets the user
 * play, shuffle, skip or act on a song through bottom-sheet menus. The list lives in a static
 * field that setSongs fills; initViews, the adapter and the play, shuffle, menu and delete
 * handlers all read it. Playback state is shared through NowPlaying fields and the
 * MusicPlayerService singleton. onCreate runs initViews before setupListeners, and the activity
 * registers with EventBus in onStart so onEvent can redraw the mini player from Track events.
 * Deleting a song removes the file and its entries in the recent and favorite preference lists and
 * the playlist database, then rebuilds the adapter.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

import media.mixer.aap.mp3musicdownloader.MP3_Music.adapter.FolderSongAdapter;
import media.mixer.aap.mp3musicdownloader.MP3_Music.dialog.BaseBottomDialog;
import media.mixer.aap.mp3musicdownloader.MP3_Music.dialog.BottomDialogBuilder;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.AppPrefs;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.NowPlaying;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.PlaylistDatabase;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.SongDialogs;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.ToastUtil;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.Track;
import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.service.MusicPlayerService;
import media.mixer.aap.mp3musicdownloader.MP3_Music.view.CircleImageView;
import media.mixer.aap.mp3musicdownloader.MP3_Music.view.fastscrollrecyclerview.AlphabetIndexFastScrollRecyclerView;
import media.mixer.aap.mp3musicdownloader.R;

public class FolderSongActivity extends AppCompatActivity {
    /**
     * Static, so the list outlives this instance and is shared with any later FolderSongActivity.
     * NowPlaying.currentPlaylist is set to this same object, so the identity check after a
     * deletion can tell whether this folder is the loaded playlist.
     */
    private static ArrayList<Song> songs = new ArrayList<>();
    /**
     * Holds the delete confirmation sheet so that its Delete and Cancel buttons can dismiss it.
     */
    BaseBottomDialog bottomDialog;
    public MusicPlayerService musicService;
    private boolean loaded = false;
    private ImageView playImage;
    private ImageView nextImage;
    private TextView titleView;
    private TextView totalSongView;
    private ImageView backImage;
    private ProgressBar songProgressBar;
    private CircleImageView currentSongImage;
    private TextView currentSongNameView;
    private TextView currentSongArtistView;
    private AlphabetIndexFastScrollRecyclerView songRecyclerView;
    private FolderSongAdapter songAdapter;
    private LinearLayout playLayout;
    private LinearLayout shuffleLayout;
    /**
     * Scratch list that the delete handler reuses, first for the recent list and then for the
     * favorite list, each decoded from JSON.
     */
    ArrayList<Song> storedSongs = new ArrayList<>();
    private BaseBottomDialog allSongDialog;
    /**
     * Row last started from a tap. The value -1 means none, so the first tap on any row plays it.
     */
    private int lastClickedPosition = -1;
    private TextView addToPlaylistView;
    private TextView setAsRingtoneView;
    private TextView deleteSongView;
    private TextView songDetailView;
    private TextView shareView;
    Gson gson = new Gson();
    private long elapsedTime;
    /**
     * Starts at construction time, so play or shuffle taps within 500 ms of the activity being
     * created are ignored as well.
     */
    private long lastClickTime = System.currentTimeMillis();
    private String folderName = "";
    /**
     * TypeTokens give Gson the full generic list type, which a class literal cannot carry under
     * erasure; both tokens describe ArrayList<Song>.
     */
    Type songListType = new TypeToken<ArrayList<Song>>() {
    }.getType();
    Type playlistType = new TypeToken<ArrayList<Song>>() {
    }.getType();
    private InterstitialAd interstitialAd;
    /**
     * Overlay shown while the interstitial loads; a timer in onCreate or the ad listener hides it.
     */
    private RelativeLayout adProgressLayout;

    /**
     * Binds the five actions of the song menu sheet to the song at position, which is captured
     * when the menu opens. Each action first dismisses the menu sheet, then calls into SongDialogs
     * or opens the delete sheet.
     */
    private void setupMenuListeners(final int position, View view) {
        addToPlaylistView = (TextView) view.findViewById(R.id.add_to_playlist);
        setAsRingtoneView = (TextView) view.findViewById(R.id.set_as_ringtone);
        deleteSongView = (TextView) view.findViewById(R.id.delete_song_file);
        songDetailView = (TextView) view.findViewById(R.id.song_detail);
        shareView = (TextView) view.findViewById(R.id.share);
        addToPlaylistView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allSongDialog.dismiss();
                SongDialogs.showPlaylistDialog(FolderSongActivity.this, FolderSongActivity.this.getSupportFragmentManager(), songs.get(position), 0);
            }
        });
        setAsRingtoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allSongDialog.dismiss();
                SongDialogs.setAsRingtone(getApplicationContext(), songs.get(position));
            }
        });
        deleteSongView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allSongDialog.dismiss();
                // The confirmation sheet is built only here; showDeleteDialog wires its buttons
                // once the layout is inflated.
                bottomDialog = BottomDialogBuilder.create(getSupportFragmentManager())
                        .setViewListener(new BottomDialogBuilder.DialogViewListener() {
                            @Override
                            public void bindView(View view) {
                                showDeleteDialog(view, position);
                            }
                        })
                        .setLayoutRes(R.layout.dialog_delete)
                        .setDimAmount(0.5f)
                        .setTag("BottomDialog")
                        .show();

            }
        });
        songDetailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allSongDialog.dismiss();
                SongDialogs.showSongDetails(FolderSongActivity.this, songs.get(position));
            }
        });
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allSongDialog.dismiss();
                // The share call gets the value of getFolderName, which the delete handler also
                // uses as the file path.
                SongDialogs.shareAudio(getApplicationContext(), songs.get(position).getFolderName());
            }
        });
    }

    /**
     * Wires the confirm sheet. Delete removes the song's file and its stored references, then
     * redraws the list; Cancel only dismisses the sheet.
     */
    private void showDeleteDialog(View view, final int position) {
        Button cancleButton = (Button) view.findViewById(R.id.btn_cancel);
        Button delete = (Button) view.findViewById(R.id.btn_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getFolderName holds the file path here. The content URI comes from the
                // FileProvider whose authority is the package name plus ".provider", and the
                // ContentResolver carries out the delete.
                File fileToDelete = new File(songs.get(position).getFolderName());
                Context context = getApplicationContext();
                String packageName = getApplicationContext().getApplicationContext().getPackageName();
                ContentResolver contentResolver = getApplicationContext().getContentResolver();
                Uri fileToDeleteUri = FileProvider.getUriForFile(context, packageName + ".provider", fileToDelete);
                contentResolver.delete(fileToDeleteUri, null, null);
                // An empty preference string means no stored list, so the decode is skipped and
                // the field's current list is used.
                if (!AppPrefs.getRecentSongs(getApplicationContext()).equals("")) {
                    storedSongs = gson.fromJson(AppPrefs.getRecentSongs(getApplicationContext()), songListType);
                }
                // contains and remove match by Song.equals, so only an element equal to the
                // deleted song is dropped before the list is written back as JSON.
                if (storedSongs.contains(songs.get(position))) {
                    storedSongs.remove(songs.get(position));
                }
                AppPrefs.setRecentSongs(getApplicationContext(), gson.toJson(storedSongs));

                // Reset before the favorites pass so that, when no favorites are stored, the
                // recent list just written is not saved as favorites.
                storedSongs = new ArrayList<>();
                if (!AppPrefs.getFavoriteSongs(getApplicationContext()).equals("")) {
                    storedSongs = gson.fromJson(AppPrefs.getFavoriteSongs(getApplicationContext()), songListType);
                }
                if (storedSongs.contains(songs.get(position))) {
                    storedSongs.remove(songs.get(position));
                }
                AppPrefs.setFavoriteSongs(getApplicationContext(), gson.toJson(storedSongs));
                // The database is opened and closed around the single deleteSongByPath call.
                PlaylistDatabase playlistDatabase = new PlaylistDatabase(FolderSongActivity.this.getApplicationContext());
                playlistDatabase.open();
                playlistDatabase.deleteSongByPath(songs.get(position).getFolderName());
                playlistDatabase.close();

                // Removing by object rather than by index takes out the first element equal to
                // that song.
                songs.remove(songs.get(position));
                // The rows below move up one, and the playing index and the last tapped row with
                // them; a deleted last tapped row is no longer tapped.
                if (NowPlaying.currentPlaylist == songs && position < NowPlaying.currentIndex) NowPlaying.currentIndex--;
                // For example, deleting row 2 when row 5 was last tapped leaves the value at 4, so
                // tapping that same song again still does not restart it.
                if (position < lastClickedPosition) lastClickedPosition--;
                else if (position == lastClickedPosition) lastClickedPosition = -1;
                totalSongView.setText("Total " + songs.size());
                // The shared playlist is pointed at the shortened folder list, even when another
                // list was loaded before.
                NowPlaying.currentPlaylist = songs;

                // A new adapter over the same list replaces the old one instead of a notify call.
                songAdapter = new FolderSongAdapter(songs, new SongItemListener());
                songRecyclerView.setAdapter(songAdapter);
                bottomDialog.dismiss();
            }
        });
        cancleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomDialog.dismiss();
            }
        });
    }

    /**
     * Reads the folder title from the "name" extra, finds the views and attaches an adapter over
     * the static song list. It then sets the mini player from NowPlaying. songs must already hold
     * the folder's list, since the adapter and the count are built from it here.
     */
    private void initViews() {
        folderName = getIntent().getStringExtra("name");
        titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText(folderName);

        totalSongView = (TextView) findViewById(R.id.total_song);
        backImage = (ImageView) findViewById(R.id.image_back);
        songRecyclerView = findViewById(R.id.all_song_recyclerview);
        songRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        songAdapter = new FolderSongAdapter(songs, new SongItemListener());
        songRecyclerView.setAdapter(songAdapter);
        // This instance is not used for playback; every handler that uses the service first
        // reassigns it from getInstance.
        musicService = new MusicPlayerService();

        playLayout = findViewById(R.id.layout_play);
        songProgressBar = findViewById(R.id.song_progressbar);
        // The bar's scale is 0 to 100, so the track.position values applied in onEvent are read on
        // that scale.
        songProgressBar.setMax(100);
        currentSongImage = findViewById(R.id.image_current_song);
        currentSongNameView = findViewById(R.id.txt_currnt_song_name);
        currentSongArtistView = findViewById(R.id.txt_current_song_artist);
        playImage = findViewById(R.id.image_play);
        nextImage = findViewById(R.id.image_next);

        shuffleLayout = findViewById(R.id.layout_shuffle);

        // The count is set here and again after each deletion.
        totalSongView.setText("Total " + songs.size());
        int resid = R.drawable.play;
        // The pause icon shows only when isStarted is set and the player plays; otherwise play.
        if (NowPlaying.isStarted) {
            if (MusicPlayerService.isPlaying()) resid = R.drawable.pause;
        }
        playImage.setImageResource(resid);
        updateCurrentSong();
    }

    /**
     * Attaches handlers to views found in initViews, so it must run after initViews or those
     * fields are still null.
     */
    private void setupListeners() {

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        shuffleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode flags and the playlist are set before the tap filter, so even an
                // ignored tap switches to shuffle with this folder.
                NowPlaying.isShuffling = true;
                NowPlaying.isRepeatOnce = false;
                NowPlaying.isAutoNext = false;
                NowPlaying.currentPlaylist = songs;

                try {
                    elapsedTime = (System.currentTimeMillis() - lastClickTime);
                    // Ignore taps that follow the previous one within 500 ms
                    if (elapsedTime < 500) {
                        // Each ignored tap also resets the clock, so taps 300 ms apart keep being
                        // dropped until a gap of 500 ms or more occurs.
                        lastClickTime = System.currentTimeMillis();
                        return;
                    }
                    if (songs.isEmpty()) {
                        ToastUtil.showToast(FolderSongActivity.this, "No Media");
                    } else {
                        musicService = MusicPlayerService.getInstance();
                        // The first start plays row 0. Once playback has started, the same tap
                        // only toggles pause and resume of whatever is loaded, and only if a
                        // MediaPlayer exists.
                        if (!NowPlaying.isStarted) {
                            NowPlaying.isStarted = true;
                            NowPlaying.currentIndex = 0;
                            musicService.playSong(songs.get(NowPlaying.currentIndex).getFolderName(),
                                    songs.get(NowPlaying.currentIndex).getTitle(),
                                    songs.get(NowPlaying.currentIndex).getPath()
                            );
                        } else {
                            if (musicService.getMediaPlayer() != null) {
                                NowPlaying.isStarted = true;
                                musicService.togglePlayback();
                            }
                        }
                    }
                    lastClickTime = System.currentTimeMillis();
                    // The player screen opens after any tap that passes the filter, including the
                    // empty-list case that only showed the toast.
                    startActivity(new Intent(FolderSongActivity.this, PlaySongActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        playLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FolderSongActivity.this, PlaySongActivity.class));
            }
        });

        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    elapsedTime = (System.currentTimeMillis() - lastClickTime);
                    // Ignore taps that follow the previous one within 500 ms
                    if (elapsedTime < 500) {
                        lastClickTime = System.currentTimeMillis();
                        return;
                    }
                    if (songs.isEmpty()) {
                        ToastUtil.showToast(FolderSongActivity.this, "No Media");
                    } else {
                        musicService = MusicPlayerService.getInstance();
                        // Unlike shuffle, the playlist is switched to this folder only on the
                        // first start; after that the tap toggles whatever list is loaded.
                        if (!NowPlaying.isStarted) {
                            NowPlaying.isStarted = true;
                            NowPlaying.currentPlaylist = songs;
                            NowPlaying.currentIndex = 0;
                            musicService.playSong(songs.get(NowPlaying.currentIndex).getFolderName(),
                                    songs.get(NowPlaying.currentIndex).getTitle(),
                                    songs.get(NowPlaying.currentIndex).getPath()
                            );
                        } else {
                            if (musicService.getMediaPlayer() != null) {
                                NowPlaying.isStarted = true;
                                musicService.togglePlayback();
                            }
                        }
                    }
                    lastClickTime = System.currentTimeMillis();
                    songAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        nextImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subscribers to the "volume_booster_next" Track hear of the skip before the
                // service moves to the next track.
                EventBus.getDefault()
                        .post(new Track("volume_booster_next"));
                musicService = MusicPlayerService.getInstance();
                musicService.playNextTrack();
            }
        });

    }

    /**
     * Replaces the static list shared by every instance. initViews builds the adapter and the
     * count from it, so the folder's songs need to be set before initViews runs.
     */
    public void setSongs(ArrayList<Song> songs) {
        FolderSongActivity.songs = songs;
    }

    /**
     * Fills the mini player from the entry at NowPlaying.currentIndex: the title, the value of
     * getPath as the second line, and an album art URI ending in the value of getDuration, with
     * disk_player as the Glide placeholder. A null playlist or an out-of-range index throws inside
     * the try, so the views keep their previous content.
     */
    public void updateCurrentSong() {
        try {
            currentSongNameView.setText(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getTitle());
            currentSongArtistView.setText(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getPath());
            long longFolderName = NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getDuration();
            Glide.with(getApplicationContext())
                    .load("content://media/external/audio/albumart/" + longFolderName)
                    .apply(new RequestOptions().placeholder(R.drawable.disk_player)).into(currentSongImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread, so the views can be changed directly. Labels must match the posting
     * side character for character, and any other label is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Track track) {
        if (track.label.equals("volum_booster_update_song_info")) {
            updateCurrentSong();
        } else if (track.label.equals("volum_booster_update_currentime")) {
            songProgressBar.setProgress(track.position);
        } else if (track.label.equals("volume_booster_play")) {
            playImage.setImageResource(R.drawable.pause);
        } else if (track.label.equals("volume_booster_pause")) {
            playImage.setImageResource(R.drawable.play);
        }
    }

    @Override
    public void onBackPressed() {
        // The caller receives RESULT_OK whether the user pressed the back image or the system back
        // button.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Receives row and menu taps from FolderSongAdapter; the positions index the static songs
     * list.
     */
    class SongItemListener implements FolderSongAdapter.SongAdapterListener {

        @Override
        public void onItemClick(int position) {
            // The folder becomes the shared playlist even when the tapped row is the last one
            // played, in which case nothing else happens.
            NowPlaying.currentPlaylist = songs;
            if (position != lastClickedPosition) {
                lastClickedPosition = position;
                NowPlaying.currentIndex = position;
                NowPlaying.isStarted = true;
                try {
                    musicService = MusicPlayerService.getInstance();
                    if (musicService != null && NowPlaying.currentPlaylist != null && NowPlaying.currentPlaylist.size() > 0) {
                        musicService.playSong(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getFolderName(),
                                NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getTitle(),
                                NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getPath()
                        );
                    }
                    // The tapped song is saved as last played, then appended to the recent list in
                    // preferences unless an entry equal to a probe carrying only its folder name
                    // is already there.
                    AppPrefs.setLastPlayed(getApplicationContext(), gson.toJson(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex)));
                    ArrayList<Song> songs1 = new ArrayList<>();
                    if (!AppPrefs.getRecentSongs(getApplicationContext()).equals("")) {
                        songs1 = gson.fromJson(AppPrefs.getRecentSongs(getApplicationContext()), playlistType);
                    }
                    if (songs1.size() != 0) {
                        // Whether this probe matches a stored entry depends on how Song.equals
                        // compares.
                        Song song = new Song();
                        song.setFolderName(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getFolderName());

                        if (!songs1.contains(song)) {
                            songs1.add(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex));
                        }
                    } else {
                        // An empty or missing recent list just gets the song as its first entry.
                        songs1.add(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex));
                    }
                    AppPrefs.setRecentSongs(getApplicationContext(), gson.toJson(songs1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Opens the song menu sheet. setupMenuListeners binds its actions once the layout is
         * inflated and keeps the tapped position.
         */
        @Override
        public void onMenuClick(final int position) {
            allSongDialog = BottomDialogBuilder.create(getSupportFragmentManager())
                    .setViewListener(new BottomDialogBuilder.DialogViewListener() {
                        @Override
                        public void bindView(View view) {
                            setupMenuListeners(position, view);
                        }
                    })
                    .setLayoutRes(R.layout.dialog_all_song_fragment)
                    .setDimAmount(0.5f)
                    .setTag("BottomDialog")
                    .show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flags are set before setContentView, so the layout is shown without the
        // status bar.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_folder_song);

        // initViews must come first, because setupListeners uses the views it finds.
        initViews();
        setupListeners();

        adProgressLayout = (RelativeLayout) findViewById(R.id.ll_Ad_Progress);
        adProgressLayout.setVisibility(View.VISIBLE);
        // Hides the overlay after 5000 ms even if the ad never loads or reports an error.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adProgressLayout.setVisibility(View.GONE);
            }
        }, 5000);

        loadInterstitialAd();

    }


    /**
     * EventBus registration lasts from onStart until here, so Track events still update the views
     * while the activity is stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Undoes the register(this) done in onStart, only when isRegistered(this) reports true;
            // an EventBusException thrown here is printed so teardown goes on.
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }

        } catch (EventBusException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Guarded by isRegistered(this) so register(this) is not repeated when onStart runs again after onStop.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

        } catch (EventBusException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the interstitial with the placement id from the fb_interstitial string and attaches
     * a listener before a() is called on the ad. The overlay shown in onCreate is hidden in the
     * listener's a callback, or 2000 ms after an error.
     */
    private void loadInterstitialAd() {

        interstitialAd = new InterstitialAd(FolderSongActivity.this, getString(R.string.fb_interstitial));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void a(Ad ad) {

                if (interstitialAd != null && interstitialAd.b()) {
                    adProgressLayout.setVisibility(View.GONE);
                    interstitialAd.c();
                }

            }

            @Override
            public void onError(Ad ad, AdError error) {
                // The log line carries the text from error.b(). The overlay then goes away 2000 ms
                // later, before the 5000 ms timer from onCreate if the error comes early.
                Log.e("zorvan", "onError: " + error.b());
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
}
