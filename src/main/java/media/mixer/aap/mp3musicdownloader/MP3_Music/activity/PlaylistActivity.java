/*
 * Hosts a PlaylistFragment full-screen under a mini-player bar that reads and drives the shared
 * NowPlaying state through MusicPlayerService. onCreate adds the fragment, wires the back button,
 * calls setupViews, then shows an ad overlay and starts the interstitial load. That overlay is
 * hidden by a 5-second timer, by a load error after 2 seconds, or by the ad listener. The bar's
 * title, progress and play/pause icon follow Track events from EventBus, which are received from
 * onStart until onDestroy. The play button starts index 0 of NowPlaying.currentPlaylist or toggles
 * playback, and the next button posts a next event and asks the service for the next track.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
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

import java.lang.reflect.Type;
import java.util.ArrayList;

import media.mixer.aap.mp3musicdownloader.MP3_Music.fragment.PlaylistFragment;
import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.NowPlaying;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.ToastUtil;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.Track;
import media.mixer.aap.mp3musicdownloader.MP3_Music.service.MusicPlayerService;
import media.mixer.aap.mp3musicdownloader.MP3_Music.view.CircleImageView;
import media.mixer.aap.mp3musicdownloader.R;

public class PlaylistActivity extends AppCompatActivity {
    private RelativeLayout adLayout;
    /**
     * Gap in milliseconds between the current play tap and the time stored in lastClickTime,
     * recomputed on each play tap.
     */
    private long clickDelta;
    private Fragment fragment;
    private CircleImageView albumArt;
    private TextView artistNameText;
    private ImageView backButton;
    private Gson gson = new Gson();
    private TextView currentArtistText;
    private TextView currentSongText;
    private ProgressBar progressBar;
    private ImageView nextButton;
    public MusicPlayerService playerService;
    private ImageView playButton;
    private LinearLayout playlistButton;
    private FrameLayout playlistContainer;
    private InterstitialAd interstitialAd;

    /**
     * Starts at construction time, so a play tap within 500 ms of the activity being created is
     * ignored like a double tap.
     */
    private long lastClickTime = System.currentTimeMillis();

    Type songListType = new TypeToken<ArrayList<Song>>() {
    }.getType();

    /**
     * Creates the interstitial with the ad unit id from resources, registers the listener, then
     * starts the load with a(). It is called last in onCreate, after adLayout is found, because
     * the listener callbacks use adLayout.
     */
    private void loadInterstitialAd() {
        this.interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial));
        this.interstitialAd.setAdListener(new InterstitialAdListener() {
            public void d(Ad ad) {
            }

            public void b(Ad ad) {
            }

            // When this callback runs and the ad's b() check passes, the overlay is hidden before
            // c() is called; otherwise the overlay waits for the 5-second timer.
            public void a(Ad ad) {
                if (PlaylistActivity.this.interstitialAd != null && PlaylistActivity.this.interstitialAd.b()) {
                    PlaylistActivity.this.adLayout.setVisibility(View.GONE);
                    PlaylistActivity.this.interstitialAd.c();
                }
            }

            // On an error the overlay is hidden 2 seconds later instead of at the 5-second mark.
            // The no-argument Handler posts to the looper of the thread that creates it.
            public void onError(Ad ad, AdError error) {
                Log.e("nora", "onError: " + error.b());
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        PlaylistActivity.this.adLayout.setVisibility(View.GONE);
                    }
                }, 2000);
            }

            public void e(Ad ad) {
            }

            public void c(Ad ad) {
            }
        });
        this.interstitialAd.a();
    }

    /**
     * Finds the mini-player views, sets the icon and song info from NowPlaying, and attaches the
     * click handlers. It must run after setContentView, because before that findViewById returns
     * null and the first setter throws.
     */
    private void setupViews() {
        this.playlistButton = (LinearLayout) findViewById(R.id.layout_play);
        this.progressBar = (ProgressBar) findViewById(R.id.song_progressbar);
        // Progress values from update events are read against a maximum of 100; ProgressBar clamps
        // anything above it to 100.
        this.progressBar.setMax(100);
        this.albumArt = (CircleImageView) findViewById(R.id.image_current_song);
        this.currentSongText = (TextView) findViewById(R.id.txt_currnt_song_name);
        this.currentArtistText = (TextView) findViewById(R.id.txt_current_song_artist);
        this.playButton = (ImageView) findViewById(R.id.image_play);
        this.nextButton = (ImageView) findViewById(R.id.image_next);
        // The pause icon shows only when isStarted is true and the player plays. Every other
        // combination shows the play icon.
        if (!NowPlaying.isStarted || !MusicPlayerService.isPlaying()) {
            this.playButton.setImageResource(R.drawable.play);
        } else {
            this.playButton.setImageResource(R.drawable.pause);
        }
        updateCurrentSongUi();
        this.playlistButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PlaylistActivity.this.startActivity(new Intent(PlaylistActivity.this, PlaySongActivity.class));
            }
        });
        this.playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Example: with lastClickTime at 10,000 and a tap at 10,300 the gap is 300, so
                    // the tap is ignored but still moves lastClickTime to 10,300. Rapid tapping
                    // therefore stays ignored until there is a 500 ms pause.
                    PlaylistActivity.this.clickDelta = System.currentTimeMillis() - PlaylistActivity.this.lastClickTime;
                    // Ignore taps that follow the previous one within 500 ms
                    if (PlaylistActivity.this.clickDelta < 500) {
                        PlaylistActivity.this.lastClickTime = System.currentTimeMillis();
                        return;
                    }
                    // An empty shared playlist gives a toast and no player call; lastClickTime is
                    // still updated below.
                    if (NowPlaying.currentPlaylist.isEmpty()) {
                        ToastUtil.showToast(PlaylistActivity.this, "No Media");
                    } else {
                        PlaylistActivity.this.playerService = MusicPlayerService.getInstance();
                        // While isStarted is false, a tap starts index 0 of currentPlaylist
                        // instead of toggling. It also sets isStarted, so later taps take the
                        // toggle branch.
                        if (!NowPlaying.isStarted) {
                            NowPlaying.isStarted = true;
                            NowPlaying.currentIndex = 0;
                            String folderName = NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getFolderName();
                            String title = NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getTitle();
                            String path = NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getPath();
                            PlaylistActivity.this.playerService.playSong(folderName, title, path);
                        } else if (PlaylistActivity.this.playerService.getMediaPlayer() != null) {
                            NowPlaying.isStarted = true;
                            PlaylistActivity.this.playerService.togglePlayback();
                        }
                    }
                    // Reached on every path except the early return and an exception; any
                    // exception, such as an index lookup failing, is printed and skips this
                    // update.
                    PlaylistActivity.this.lastClickTime = System.currentTimeMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The next event is posted to EventBus subscribers before the service is asked for
                // the next track.
                EventBus.getDefault().post(new Track("volume_booster_next"));
                PlaylistActivity.this.playerService = MusicPlayerService.getInstance();
                PlaylistActivity.this.playerService.playNextTrack();
            }
        });
    }

    /**
     * Reads the entry at NowPlaying.currentIndex in currentPlaylist. An index outside the list, as
     * with an empty list, throws inside the try, so the views keep their previous content.
     */
    public void updateCurrentSongUi() {
        try {
            this.currentSongText.setText(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getTitle());
            this.currentArtistText.setText(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getPath());
            long songId = NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getDuration();
            // Glide shows disk_player while the album-art content URI loads.
            Glide.with(getApplicationContext()).load("content://media/external/audio/albumart/" + songId).apply(new RequestOptions().placeholder(R.drawable.disk_player)).into(this.albumArt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread, so it may touch views. Labels other than these four are ignored,
     * and each label must match the posted string character for character.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Track track) {
        if (track.label.equals("volum_booster_update_song_info")) {
            updateCurrentSongUi();
        } else if (track.label.equals("volum_booster_update_currentime")) {
            this.progressBar.setProgress(track.position);
        } else if (track.label.equals("volume_booster_play")) {
            this.playButton.setImageResource(R.drawable.pause);
        } else if (track.label.equals("volume_booster_pause")) {
            this.playButton.setImageResource(R.drawable.play);
        }
    }

    /**
     * Hands RESULT_OK back to whatever started this screen, then closes it.
     */
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_playlist);
        this.backButton = (ImageView) findViewById(R.id.image_back);
        this.artistNameText = (TextView) findViewById(R.id.txt_artist_name);
        this.playlistContainer = (FrameLayout) findViewById(R.id.framelayout_playlist);
        // commit schedules the transaction, so the fragment is attached after onCreate continues
        // rather than at this line.
        this.fragment = new PlaylistFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.framelayout_playlist, this.fragment);
        transaction.commit();
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PlaylistActivity.this.onBackPressed();
            }
        });
        setupViews();
        // Looked up after setupViews and before loadInterstitialAd, whose callbacks hide it.
        this.adLayout = (RelativeLayout) findViewById(R.id.ll_Ad_Progress);
        this.adLayout.setVisibility(View.VISIBLE);
        // Hide the ad overlay after 5 seconds even if no ad is shown
        new Handler().postDelayed(new Runnable() {
            public void run() {
                PlaylistActivity.this.adLayout.setVisibility(View.GONE);
            }
        }, 5000);
        loadInterstitialAd();
    }

    /**
     * Unregisters only when registered, so a second call or a register that failed does not throw.
     */
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (EventBusException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers each time the activity starts. Unregistering happens in onDestroy, not onStop, so
     * a restart would register twice without the isRegistered check, and EventBus throws
     * EventBusException on a repeated register.
     */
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
