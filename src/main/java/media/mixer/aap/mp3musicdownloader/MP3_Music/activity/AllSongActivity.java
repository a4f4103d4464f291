/*
 * Shows a full-screen screen with four swipeable pages (songs, artists, albums, folders) and a
 * mini player bar for the current track. onCreate runs initViews, then setListeners, then shows an
 * overlay and starts an interstitial ad load. The bar reads the shared NowPlaying state (playlist,
 * index, started flag) and drives the MusicPlayerService singleton for play, pause and next. Track
 * events posted on the EventBus update the title, progress bar and play icon while the activity is
 * registered, which is from onStart until onDestroy.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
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

import media.mixer.aap.mp3musicdownloader.MP3_Music.adapter.SongPagerAdapter;
import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.NowPlaying;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.ToastUtil;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.Track;
import media.mixer.aap.mp3musicdownloader.MP3_Music.service.MusicPlayerService;
import media.mixer.aap.mp3musicdownloader.MP3_Music.view.CircleImageView;
import media.mixer.aap.mp3musicdownloader.R;

public class AllSongActivity extends AppCompatActivity {

    /**
     * Fetched again from MusicPlayerService.getInstance on each play or next press rather than
     * once at creation.
     */
    public MusicPlayerService playerService;
    private ImageView backButton;
    private View decorView;
    private ImageView searchButton;
    private RadioButton albumsButton;
    private RadioButton artistsButton;
    private RadioButton foldersButton;
    private RadioButton songsButton;
    private ViewPager viewPager;
    /**
     * Milliseconds between this play-button tap and the last one recorded in lastClickTime,
     * recomputed on every press.
     */
    private long clickDelta;
    private LinearLayout playLayout;
    private ImageView playButton;
    private ImageView nextButton;
    private RelativeLayout adProgressLayout;
    private TextView currentTitleText;
    private TextView currentArtistText;
    private ProgressBar progressBar;
    private CircleImageView currentSongImage;

    private Gson gson = new Gson();

    /**
     * Starts at construction time, so a play tap within 500 ms of the activity being created is
     * also ignored.
     */
    private long lastClickTime = System.currentTimeMillis();

    private InterstitialAd interstitialAd;

    Type songListType = new TypeToken<ArrayList<Song>>() {
    }.getType();

    /**
     * Builds the interstitial with the id from R.string.fb_interstitial, attaches a listener that
     * can clear the ad overlay, and then calls a() on the ad.
     */
    private void loadInterstitialAd() {
        this.interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial));
        this.interstitialAd.setAdListener(new InterstitialAdListener() {
            // Callback a hides the overlay and calls c() on the ad only when the ad field is set
            // and its b() returns true; otherwise the overlay stays until the 5000 ms timer from
            // onCreate hides it.
            public void a(Ad ad) {
                if (AllSongActivity.this.interstitialAd != null) {
                    if (!AllSongActivity.this.interstitialAd.b()) {
                        return;
                    }
                    adProgressLayout.setVisibility(View.GONE);
                    AllSongActivity.this.interstitialAd.c();
                }
            }

            public void onError(Ad ad, AdError adError) {
                Log.e("devuser", "onError: " + adError.b());
                // After an ad error the overlay is hidden 2000 ms later, which can be earlier than
                // the 5000 ms timer set in onCreate.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        adProgressLayout.setVisibility(View.GONE);
                    }
                }, 2000);
            }

            public void b(Ad ad) {
            }

            public void c(Ad ad) {
            }

            public void d(Ad ad) {
            }

            public void e(Ad ad) {
            }
        });
        this.interstitialAd.a();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.image_back);
        decorView = getWindow().getDecorView();
        songsButton = (RadioButton) findViewById(R.id.btn_songs);
        artistsButton = (RadioButton) findViewById(R.id.btn_artists);
        albumsButton = (RadioButton) findViewById(R.id.btn_albums);
        foldersButton = (RadioButton) findViewById(R.id.btn_folders);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Checking the songs button before the adapter is attached makes the checked tab match
        // page 0, which the pager shows first.
        songsButton.toggle();
        viewPager.setAdapter(new SongPagerAdapter(getSupportFragmentManager()));
        searchButton = (ImageView) findViewById(R.id.search);
        // With a limit of 3, every page stays within range of the current one, so all four pages
        // (indexes 0 to 3) stay loaded while switching tabs.
        viewPager.setOffscreenPageLimit(3);
        playLayout = (LinearLayout) findViewById(R.id.layout_play);
        progressBar = (ProgressBar) findViewById(R.id.song_progressbar);
        // A range of 0 to 100 applies to the positions from "volum_booster_update_currentime"
        // events, so a position of 40 fills 40 percent of the bar.
        progressBar.setMax(100);
        currentSongImage = (CircleImageView) findViewById(R.id.image_current_song);
        currentTitleText = (TextView) findViewById(R.id.txt_currnt_song_name);
        currentArtistText = (TextView) findViewById(R.id.txt_current_song_artist);
        playButton = (ImageView) findViewById(R.id.image_play);
        nextButton = (ImageView) findViewById(R.id.image_next);

        // The pause icon is shown only when isStarted is set and the player plays.
        if (NowPlaying.isStarted && MusicPlayerService.isPlaying()) {
            playButton.setImageResource(R.drawable.pause);
        } else {
            playButton.setImageResource(R.drawable.play);
        }

        // Fills the mini player from NowPlaying at creation; later changes arrive through onEvent.
        updateCurrentSong();

    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(AllSongActivity.this, SearchActivity.class));
            }
        });
        // The four tab buttons map in order to pages 0 to 3 of the pager.
        songsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
        artistsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        albumsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewPager.setCurrentItem(2);
            }
        });
        foldersButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewPager.setCurrentItem(3);
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
            }

            // The first argument is the index of the leftmost visible page, so on a swipe from
            // page 1 to page 2 the artists button stays checked until the scroll reaches page 2,
            // while a swipe back from 2 to 1 checks it at once.
            public void onPageScrolled(int i, float v, int i2) {
                if (i == 0) {
                    songsButton.toggle();
                } else if (i == 1) {
                    artistsButton.toggle();
                } else if (i == 2) {
                    albumsButton.toggle();
                } else if (i == 3) {
                    foldersButton.toggle();
                }
            }

            public void onPageScrollStateChanged(int i) {

            }
        });

        playLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(AllSongActivity.this, PlaySongActivity.class));
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    clickDelta = System.currentTimeMillis() - lastClickTime;
                    // Taps within 500 ms of the previous one are ignored.
                    if (clickDelta < 500) {
                        // An ignored tap still resets the clock, so after a handled tap, further
                        // taps 300 ms apart keep being ignored, because each comes less than 500
                        // ms after the one before.
                        lastClickTime = System.currentTimeMillis();
                        return;
                    }
                    if (NowPlaying.currentPlaylist.isEmpty()) {
                        ToastUtil.showToast(AllSongActivity.this, "No Media");
                    } else {
                        playerService = MusicPlayerService.getInstance();
                        // The first press before any start sets the flag and plays index 0 by
                        // folder name, title and path. Later presses toggle playback, but only
                        // when a media player exists.
                        if (!NowPlaying.isStarted) {
                            NowPlaying.isStarted = true;
                            NowPlaying.currentIndex = 0;
                            playerService.playSong(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getFolderName(),
                                    NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getTitle(),
                                    NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getPath());
                        } else if (playerService.getMediaPlayer() != null) {
                            NowPlaying.isStarted = true;
                            playerService.togglePlayback();
                        }
                    }
                    // Reached after a toast or a handled play or toggle, so the 500 ms window
                    // starts from this tap; if an exception is thrown first, the previous time is
                    // kept.
                    lastClickTime = System.currentTimeMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The Track event goes out before playNextTrack is called. This button has no 500
                // ms check and no empty-playlist check.
                EventBus.getDefault().post(new Track("volume_booster_next"));
                playerService = MusicPlayerService.getInstance();
                playerService.playNextTrack();
            }
        });

    }

    /**
     * Reads the NowPlaying entry at currentIndex, putting its title in the first line and its path
     * in the second. The art URI is the album-art content path followed by the number from
     * getDuration, so 42 gives ".../albumart/42". Glide shows disk_player while the image loads.
     * An empty list or an index past the end throws, and the exception is printed with the old
     * text left in place.
     */
    public void updateCurrentSong() {
        try {
            currentTitleText.setText(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getTitle());
            currentArtistText.setText(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getPath());
            long albumId = NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getDuration();
            String imageLocation = "content://media/external/audio/albumart/" + albumId;
            Glide.with(getApplicationContext()).load(imageLocation)
                    .apply(new RequestOptions().placeholder(R.drawable.disk_player))
                    .into(currentSongImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MAIN thread mode delivers events on the UI thread, so the views can be changed here. Labels
     * are matched exactly, and any other label is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Track track) {
        if (track.label.equals("volum_booster_update_song_info")) {
            updateCurrentSong();
        } else if (track.label.equals("volum_booster_update_currentime")) {
            progressBar.setProgress(track.position);
        } else if (track.label.equals("volume_booster_play")) {
            playButton.setImageResource(R.drawable.pause);
        } else if (track.label.equals("volume_booster_pause")) {
            playButton.setImageResource(R.drawable.play);
        }
    }

    /**
     * Sets RESULT_OK for a caller that started this screen for a result, then finishes without
     * calling the superclass method.
     */
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView inflates the layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_all_song);
        initViews();
        setListeners();
        // Looked up after setListeners but before loadInterstitialAd, whose callbacks hide this
        // layout.
        adProgressLayout = (RelativeLayout) findViewById(R.id.ll_Ad_Progress);
        adProgressLayout.setVisibility(View.VISIBLE);
        // Hides the overlay after 5000 ms no matter what the ad does.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                adProgressLayout.setVisibility(View.GONE);
            }
        }, 5000);
        loadInterstitialAd();
    }

    protected void onDestroy() {
        super.onDestroy();
        try {
            // register(this) runs in onStart only when isRegistered(this) is false, so repeated
            // onStart calls do not repeat it. Here unregister(this) runs only when it is true.
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (EventBusException e) {
            e.printStackTrace();
        }
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onStart() {
        super.onStart();
        try {
            // Registration is what lets onEvent receive Track events. Because the only unregister
            // call is in onDestroy, events keep arriving while the activity is stopped.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (EventBusException e) {
            e.printStackTrace();
        }
    }
}
