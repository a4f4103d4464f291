/*
 * Drives the full-screen player screen: it shows the current song of NowPlaying.currentPlaylist
 * with its favorite, repeat-mode and play/pause icons. It turns taps on those controls into calls
 * on MusicPlayerService and writes to the shared NowPlaying flags. onCreate finds the views in
 * initViews before setupListeners attaches handlers to them. Playback progress and state come back
 * as Track events from EventBus, received between onStart and onDestroy, which update the time
 * text, seek bar and icons on the main thread. Favorites are stored in AppPrefs as a JSON list of
 * Song, reread before each check and rewritten after each toggle.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.lang.reflect.Type;
import java.util.ArrayList;

import media.mixer.aap.mp3musicdownloader.MP3_Music.adapter.PlaySongPagerAdapter;
import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.AppPrefs;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.DurationUtils;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.NowPlaying;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.ToastUtil;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.Track;
import media.mixer.aap.mp3musicdownloader.MP3_Music.service.MusicPlayerService;
import media.mixer.aap.mp3musicdownloader.R;

/**
 * Holds view references and per-screen state. Playback itself is reached through
 * MusicPlayerService.getInstance and the NowPlaying statics, which this screen reads and writes.
 */
public class PlaySongActivity extends AppCompatActivity {

    public int playIndex = 0;
    Gson gson = new Gson();
    /**
     * TypeToken keeps the generic element type at runtime, so Gson builds Song objects for the
     * list items when it reads the stored favorites JSON.
     */
    Type favoriteListType = new TypeToken<ArrayList<Song>>() {
    }.getType();
    private AudioManager audioManager;
    private MusicPlayerService playerService;
    private ImageView albumArtView1, albumArtView2;
    private TextView songNameText, artistNameText, currentDurationText,
            totalDurationText;
    private SeekBar songDurationBar, volumeSeekBar;
    private ImageView volumeImage, repeatImage, prevImage, playImage, nextImage,
            favImage;
    private ViewPager viewPager;
    /**
     * In-memory copy of the stored favorites. It is replaced by the parsed AppPrefs list whenever
     * that string is non-empty, and otherwise kept as it was.
     */
    private ArrayList<Song> favoriteSongs = new ArrayList<>();
    /**
     * Whether the current song is in favoriteSongs. updateSongInfo sets it, and the favorite
     * button uses it to choose between removing and adding, then flips it.
     */
    private boolean isFavorite = false;
    /**
     * Cycles 0, 1, 2, 0. Each value sets exactly one of NowPlaying.isShuffling, isRepeatOnce and
     * isAutoNext, and the icon chosen for it must match the icon chosen in updateSongInfo.
     */
    private int repeatMode = 0;
    private PlaySongPagerAdapter songPagerAdapter;
    private long clickDelta;
    /**
     * Starts at construction time, so a play tap within 500 ms of the screen being created is
     * ignored as well.
     */
    private long lastClickTime = System.currentTimeMillis();
    /**
     * Counts the next and previous taps made on this screen instance.
     */
    public int skipCount = 0;

    /**
     * Binds every view and sets its first state from NowPlaying. Any exception in the try below is
     * swallowed, so a failure part-way leaves the remaining icons as the layout set them.
     */
    private void initViews() {
        albumArtView1 = (ImageView) findViewById(R.id.img1);
        albumArtView2 = (ImageView) findViewById(R.id.img2);
        songNameText = (TextView) findViewById(R.id.txt_song_name);
        artistNameText = (TextView) findViewById(R.id.txt_artist_name);
        volumeImage = (ImageView) findViewById(R.id.image_volume);
        volumeSeekBar = (SeekBar) findViewById(R.id.seekbar_volume);
        currentDurationText = (TextView) findViewById(R.id.txt_current_duration);
        songDurationBar = (SeekBar) findViewById(R.id.seekbar_song_duration);
        totalDurationText = (TextView) findViewById(R.id.txt_total_duration);
        viewPager = (ViewPager) findViewById(R.id.play_song_viepager);
        songPagerAdapter = new PlaySongPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(songPagerAdapter);

        repeatImage = (ImageView) findViewById(R.id.image_repeat);
        prevImage = (ImageView) findViewById(R.id.image_pre);
        playImage = (ImageView) findViewById(R.id.image_play);
        nextImage = (ImageView) findViewById(R.id.image_next);
        favImage = (ImageView) findViewById(R.id.image_fav);

        try {
            // The bounds check keeps an out-of-range currentIndex from reaching get. A null
            // currentPlaylist leaves the texts as the layout set them.
            if (NowPlaying.currentPlaylist != null && NowPlaying.currentPlaylist.size() > NowPlaying.currentIndex) {
                songNameText.setText("" + NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getTitle());
                artistNameText.setText("" + NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getPath());
            }
            playerService = new MusicPlayerService();
            if (playerService.isPlaying()) {
                playImage.setImageResource(R.drawable.pause);
            } else {
                playImage.setImageResource(R.drawable.play);
            }
            // Beyond the title and path set above, updateSongInfo also fills the total duration
            // and the favorite icon.
            updateSongInfo();

            // The repeat counter starts at the stored mode, so the first tap moves on from it.
            if (NowPlaying.isShuffling) {
                repeatImage.setImageResource(R.drawable.shuffle);
                repeatMode = 1;
            } else if (NowPlaying.isRepeatOnce) {
                repeatImage.setImageResource(R.drawable.repeat);
                repeatMode = 2;
            } else {
                repeatImage.setImageResource(R.drawable.all);
            }

            if (!playerService.isPlaying()) {
                playImage.setImageResource(R.drawable.play);
            } else {
                playImage.setImageResource(R.drawable.pause);
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Attaches handlers for volume, repeat mode, favorites, seeking, skipping, play/pause and the
     * pager indicator.
     */
    private void setupListeners() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The bar's range is the music stream's own volume steps, so its progress can be passed to
        // setStreamVolume unchanged.
        volumeSeekBar.setMax(audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value,
                                                  boolean arg2) {
                        // This runs both for drags and for setProgress calls from onKeyDown, so
                        // the hardware keys also change the stream volume and the mute icon. Flags
                        // 0 asks for no system volume panel.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                value, 0);
                        if (value == 0)
                            volumeImage.setImageResource(R.drawable.mute);
                        else
                            volumeImage.setImageResource(R.drawable.volume);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });


        // Example: from mode 2, a tap sets repeatMode to 0, turns on only isAutoNext and shows the
        // all icon. The next tap goes to mode 1, which is shuffle.
        repeatImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (repeatMode == 0) {
                    repeatMode++;
                    NowPlaying.isShuffling = true;
                    NowPlaying.isRepeatOnce = false;
                    NowPlaying.isAutoNext = false;
                    repeatImage.setImageResource(R.drawable.shuffle);
                } else if (repeatMode == 1) {
                    repeatMode++;
                    NowPlaying.isShuffling = false;
                    NowPlaying.isRepeatOnce = true;
                    NowPlaying.isAutoNext = false;
                    repeatImage.setImageResource(R.drawable.repeat);
                } else if (repeatMode == 2) {
                    repeatMode = 0;
                    NowPlaying.isShuffling = false;
                    NowPlaying.isRepeatOnce = false;
                    NowPlaying.isAutoNext = true;
                    repeatImage.setImageResource(R.drawable.all);
                }
            }
        });

        // Toggles the current song in the stored favorites and rewrites the whole list to AppPrefs
        // after every tap.
        favImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (NowPlaying.currentPlaylist.isEmpty()) {
                    ToastUtil.showToast(PlaySongActivity.this, "No Media");
                    return;
                }
                // The list is reread from AppPrefs before the change, so the write below starts
                // from the stored list. An empty stored string keeps the in-memory list.
                if (!AppPrefs.getFavoriteSongs(getApplicationContext()).equals("")) {
                    favoriteSongs = new ArrayList<Song>();
                    favoriteSongs = gson.fromJson(AppPrefs.getFavoriteSongs(getApplicationContext()), favoriteListType);
                }
                if (isFavorite) {
                    isFavorite = false;
                    favImage.setImageResource(R.drawable.favorite);
                    // The probe carries only the folder name, so contains and remove find a stored
                    // song only if Song.equals matches on that field.
                    Song s = new Song();
                    s.setFolderName(NowPlaying.currentPlaylist.get(
                            NowPlaying.currentIndex).getFolderName());
                    if (favoriteSongs.contains(s))
                        favoriteSongs.remove(s);
                }
                else {
                    isFavorite = true;
                    favImage.setImageResource(R.drawable.favorite_fill);
                    // With an empty list there is nothing to compare against, so the song is added
                    // without the contains check. In both paths the full playlist Song is stored,
                    // not the probe, so the JSON keeps all of its fields.
                    if (favoriteSongs.size() != 0) {
                        Song s = new Song();
                        s.setFolderName(NowPlaying.currentPlaylist.get(
                                NowPlaying.currentIndex).getFolderName());
                        if (!favoriteSongs.contains(s))
                            favoriteSongs.add(NowPlaying.currentPlaylist
                                    .get(NowPlaying.currentIndex));
                    } else
                    favoriteSongs.add(NowPlaying.currentPlaylist
                            .get(NowPlaying.currentIndex));
                }

                AppPrefs.setFavoriteSongs(getApplicationContext(),
                        gson.toJson(favoriteSongs));
            }
        });

        songDurationBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The start and stop events are posted before any check, so subscribers
                        // receive them even when nothing has been played yet.
                        EventBus.getDefault().post(new Track("volum_booster_stop_change_seekbar"));
                        // Before the first play there is no song to seek in.
                        if (!NowPlaying.isStarted) return;
                        // DurationUtils turns the bar's progress into a position within the
                        // player's current duration. seekTo then applies it on the shared service
                        // instance.
                        int currentPosition = DurationUtils.getSeekPosition(seekBar.getProgress(), MusicPlayerService.getInstance().getMediaPlayer().getDuration());
                        playerService = MusicPlayerService.getInstance();
                        playerService.getMediaPlayer().seekTo(currentPosition);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        EventBus.getDefault().post(new Track("volum_booster_start_change_seekbar"));
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean arg2) {
                    }
                });

        nextImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Track event is posted before the service is asked to skip. The same order
                // holds for the previous button.
                EventBus.getDefault().post(new Track("volume_booster_next"));
                playerService = MusicPlayerService.getInstance();
                playerService.playNextTrack();
                skipCount++;
            }
        });
        prevImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new Track("volume_booster_pre"));
                playerService = MusicPlayerService.getInstance();
                playerService.playPreviousTrack();
                skipCount++;
            }
        });

        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Example: taps at 1000 and 1300 ms. The second gives 300, so it is ignored
                    // and moves lastClickTime to 1300. A third tap at 1700 gives 400 and is also
                    // ignored, so taps must be at least 500 ms apart to act.
                    clickDelta = (System.currentTimeMillis()-lastClickTime) ;

                    // Ignore taps that follow the previous one within 500 ms
                    if (clickDelta<500){
                        lastClickTime = System.currentTimeMillis();

                        return;
                    }

                    // An empty currentPlaylist only shows a toast. It still counts as a click for
                    // the debounce below.
                    if (NowPlaying.currentPlaylist.isEmpty()) {
                        ToastUtil.showToast(PlaySongActivity.this, "No Media");
                    } else {
                        playerService = MusicPlayerService.getInstance();
                        // The first play after isStarted is cleared always restarts from the
                        // head of currentPlaylist. Later taps only toggle play and pause.
                        if (!NowPlaying.isStarted) {
                            NowPlaying.isStarted = true;
                            NowPlaying.currentIndex = 0;
                            playerService.playSong(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getFolderName(), NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getTitle(), NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getPath());
                        } else {
                            // togglePlayback is requested only when the service already holds a
                            // MediaPlayer. Otherwise the tap only updates lastClickTime.
                            if (playerService.getMediaPlayer() != null) {
                                NowPlaying.isStarted = true;
                                playerService.togglePlayback();
                            }
                        }
                    }

                    lastClickTime = System.currentTimeMillis();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
        // Fills the round indicator under the selected page. Only pages 0 and 1 have one, so any
        // other index leaves both backgrounds unchanged.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                if (index == 0) {
                    albumArtView1.setBackgroundResource(R.drawable.fill_round);
                    albumArtView2.setBackgroundResource(R.drawable.round);
                } else if (index == 1) {
                    albumArtView2.setBackgroundResource(R.drawable.fill_round);
                    albumArtView1.setBackgroundResource(R.drawable.round);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }
        });
        // ViewPager clamps an index past the adapter's last page to that last page.
        viewPager.setCurrentItem(2);
    }

    /**
     * Redraws the title, path, total duration and the favorite, repeat and play icons from
     * NowPlaying and AppPrefs. It is called from initViews and for each
     * volum_booster_update_song_info event.
     */
    public void updateSongInfo() {
        try {
            songNameText.setText(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex)
                    .getTitle());
            artistNameText.setText(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex)
                    .getPath());
            String albumArtUri ="content://media/external/audio/albumart/" + NowPlaying.currentPlaylist.get(NowPlaying.currentIndex)
                    .getDuration();

            totalDurationText.setText("" + DurationUtils.formatDuration(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getSize()));

            // This inner try is separate, so a failure while reading favorites or setting icons
            // still leaves the title, path and duration already shown.
            try {

                if (!AppPrefs.getFavoriteSongs(getApplicationContext()).equals("")) {
                    favoriteSongs = new ArrayList<Song>();
                    favoriteSongs = gson.fromJson(AppPrefs.getFavoriteSongs(getApplicationContext()), favoriteListType);
                }

                Song s = new Song();
                s.setFolderName(NowPlaying.currentPlaylist.get(
                        NowPlaying.currentIndex).getFolderName());
                // isFavorite is refreshed here, so the favorite button's next tap acts on the song
                // now shown rather than the previous one.
                isFavorite = favoriteSongs.contains(s);
                if (isFavorite) {
                    favImage.setImageResource(R.drawable.favorite_fill);
                } else {
                    favImage.setImageResource(R.drawable.favorite);
                }

                // This uses the same icon choice as initViews, so a mode changed elsewhere shows
                // at the next song update.
                if (NowPlaying.isShuffling) {
                    repeatImage.setImageResource(R.drawable.shuffle);
                } else if (NowPlaying.isRepeatOnce) {
                    repeatImage.setImageResource(R.drawable.repeat);
                } else {
                    repeatImage.setImageResource(R.drawable.all);
                }

                if (NowPlaying.isStarted){
                    if (NowPlaying.isPlaying)
                        playImage.setImageResource(R.drawable.play);
                    else
                        playImage.setImageResource(R.drawable.pause);

                }
                else{
                    playImage.setImageResource(R.drawable.play);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread, so it can touch views directly. Labels not listed are ignored. For
     * the current-time event, detail is the shown text and position is the bar progress.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Track track) {
        if (track.label.equals("volum_booster_update_song_info")) {
            updateSongInfo();
        } else if (track.label.equals("volum_booster_update_currentime")) {
            currentDurationText.setText(track.detail);
            songDurationBar.setProgress(track.position);
        } else if (track.label.equals("volume_booster_play")) {
            playImage.setImageResource(R.drawable.pause);
        } else if (track.label.equals("volume_booster_pause")) {
            playImage.setImageResource(R.drawable.play);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_song);
        // initViews must come first, since setupListeners attaches its handlers to the views
        // initViews finds.
        initViews();
        setupListeners();

    }

    /**
     * Unregisters the EventBus subscription made in onStart. Because this happens only here, a
     * stopped but not destroyed screen still receives Track events. The isRegistered check skips
     * unregistering when no subscription exists.
     */
    @Override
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
     * The volume keys move the volume bar by one step, and the bar's listener sets the stream
     * volume. Returning true keeps the system from handling the key itself. Example: with a max of
     * 15 and the bar at 15, up asks for 16, which the bar clamps to 15.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_VOLUME_UP)
        {
            volumeSeekBar.setProgress(volumeSeekBar.getProgress() + 1);
            return true;
        }
        else if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            volumeSeekBar.setProgress(volumeSeekBar.getProgress() - 1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Registers for Track events. The check stops a restart after onStop from registering again,
     * which EventBus rejects with EventBusException.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

        } catch (EventBusException e1) {
            e1.printStackTrace();
        }
    }


}
