/*
 * Lets the user type a query that SearchAdapter's filter applies to the song list. Its click
 * handlers read the results back through SongFilter.filteredSongs. Tapping a result makes that
 * filtered list the shared playlist and plays the chosen position through MusicPlayerService.
 * Tapping a row's menu opens a bottom dialog whose buttons act on the same filtered entry. The
 * mini-player bar repeats the playlist screen's logic: setupViews finds its views and sets the
 * icon, setListeners attaches its handlers, and Track events from EventBus, received from onStart
 * until onDestroy, update title, progress and icon. onCreate calls setupViews before setListeners
 * because the handlers go onto views that setupViews finds.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.lang.reflect.Type;
import java.util.ArrayList;

import media.mixer.aap.mp3musicdownloader.MP3_Music.adapter.SearchAdapter;
import media.mixer.aap.mp3musicdownloader.MP3_Music.adapter.SongFilter;
import media.mixer.aap.mp3musicdownloader.MP3_Music.dialog.BottomDialogBuilder;
import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.NowPlaying;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.SongDialogs;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.ToastUtil;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.Track;
import media.mixer.aap.mp3musicdownloader.MP3_Music.service.MusicPlayerService;
import media.mixer.aap.mp3musicdownloader.MP3_Music.view.CircleImageView;
import media.mixer.aap.mp3musicdownloader.R;

/**
 * Search screen that filters songs through SearchAdapter's filter and shows the same mini-player
 * bar as the playlist screen.
 */
public class SearchActivity extends AppCompatActivity {
    private TextView addToPlaylistButton;
    private TextView ringtoneButton;
    private TextView deleteButton;
    private TextView detailButton;
    private TextView shareButton;
    ArrayList<Song> songs = new ArrayList<>();
    private EditText searchEditText;
    private RecyclerView recyclerView;
    /**
     * Built in setupViews over NowPlaying.currentPlaylist as it is when the screen opens.
     */
    private SearchAdapter songAdapter;
    private ImageView backButton, nextButton, playButton;
    /**
     * -1 means no song has been picked since the text last changed, so the first tap on any
     * position, including 0, starts playback.
     */
    private int selectedPosition = -1;

    private CircleImageView albumArt;
    private TextView currentArtistText,currentSongText;
    private ProgressBar progressBar;
    private Gson gson = new Gson();
    public MusicPlayerService playerService;
    private LinearLayout playlistButton;
    /**
     * Starts at construction time, so a play tap within 500 ms of opening the screen is ignored.
     */
    private long lastClickTime = System.currentTimeMillis();
    private long clickDelta;
    Type songListType = new TypeToken<ArrayList<Song>>() {}.getType();

    /**
     * This runs each time a bottom dialog binds its view. The five button fields are re-pointed at
     * that dialog's views. position is looked up in SongFilter.filteredSongs only when a button
     * is clicked.
     */
    private void bindSongMenu(final int position, View dialog) {
        this.addToPlaylistButton = (TextView) dialog.findViewById(R.id.add_to_playlist);
        this.ringtoneButton = (TextView) dialog.findViewById(R.id.set_as_ringtone);
        this.deleteButton = (TextView) dialog.findViewById(R.id.delete_song_file);
        this.detailButton = (TextView) dialog.findViewById(R.id.song_detail);
        this.shareButton = (TextView) dialog.findViewById(R.id.share);
        this.addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // position is read from filteredSongs at click time, so the entry used is whatever
                // that list holds at that index when the button is pressed.
                SongDialogs.showPlaylistDialog(SearchActivity.this, SearchActivity.this.getSupportFragmentManager(), SongFilter.filteredSongs.get(position), 0);
            }
        });


        this.ringtoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SongDialogs.setAsRingtone(SearchActivity.this, SongFilter.filteredSongs.get(position));
            }
        });
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
        this.detailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SongDialogs.showSongDetails(SearchActivity.this, SongFilter.filteredSongs.get(position));
            }
        });
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // shareAudio receives the song's getFolderName value.
                SongDialogs.shareAudio(SearchActivity.this.getApplicationContext(), SongFilter.filteredSongs.get(position).getFolderName());
            }
        });
    }


    /**
     * Bridges adapter row clicks to playback and to the song menu. One instance is created in
     * setupViews and is passed to the adapter for all rows.
     */
    class SongSelectionListener implements SearchAdapter.SongClickListener {
        /**
         * Holds the service from the last song tap and is separate from the activity's own
         * playerService field.
         */
        private MusicPlayerService playerService;

        public void onSongClick(int position) {
            // A repeat tap on the selected row does nothing, so it neither restarts nor pauses the
            // song. Example: tapping row 2 twice plays it once; after typing one more letter, a
            // tap on row 2 plays again.
            if (position != SearchActivity.this.selectedPosition) {
                SearchActivity.this.selectedPosition = position;
                // The filtered results replace the shared playlist, so position must index
                // SongFilter.filteredSongs. From then on, next-track and the play button on every
                // screen work on this list.
                NowPlaying.currentPlaylist = SongFilter.filteredSongs;
                NowPlaying.currentIndex = position;
                // Because isStarted is now true, the play button toggles this song instead of
                // starting index 0.
                NowPlaying.isStarted = true;

                this.playerService = MusicPlayerService.getInstance();

                String folderName = NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getFolderName();
                String title = NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getTitle();
                String path = NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getPath();
                this.playerService.playSong(folderName, title, path);
            }
        }

        /**
         * Opens a bottom dialog with dialog_all_song_fragment at 50% dim and the tag BottomDialog.
         * bindSongMenu wires its buttons when the builder binds the view, using the row position
         * captured here.
         */
        public void onMenuClick(final int position) {
            BottomDialogBuilder.create(SearchActivity.this.getSupportFragmentManager()).setViewListener(new BottomDialogBuilder.DialogViewListener() {
                public void bindView(View v) {

                    SearchActivity.this.bindSongMenu(position, v);
                }
            }).setLayoutRes(R.layout.dialog_all_song_fragment).setDimAmount(0.5f).setTag("BottomDialog").show();
        }
    }

    /**
     * Attaches the mini-player handlers. It must follow setupViews, which assigns playlistButton,
     * playButton and nextButton; otherwise the first setOnClickListener throws a
     * NullPointerException.
     */
    private void  setListeners(){
        this.playlistButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SearchActivity.this.startActivity(new Intent(SearchActivity.this, PlaySongActivity.class));
            }
        });
        this.playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // A tap 300 ms after the last one returns early but resets lastClickTime, so
                    // the next accepted tap must come at least 500 ms after this one.
                    SearchActivity.this.clickDelta = System.currentTimeMillis() - SearchActivity.this.lastClickTime;
                    // Ignore taps that follow the previous one within 500 ms
                    if (SearchActivity.this.clickDelta < 500) {
                        SearchActivity.this.lastClickTime = System.currentTimeMillis();
                        return;
                    }
                    // After a result has been played, currentPlaylist is the filtered list, so
                    // this checks whichever list was last made shared.
                    if (NowPlaying.currentPlaylist.isEmpty()) {
                        ToastUtil.showToast(SearchActivity.this, "No Media");
                    } else {
                        SearchActivity.this.playerService = MusicPlayerService.getInstance();
                        // While isStarted is false, a tap starts index 0 of currentPlaylist
                        // instead of toggling, and later taps then toggle.
                        if (!NowPlaying.isStarted) {
                            NowPlaying.isStarted = true;
                            NowPlaying.currentIndex = 0;
                            String folderName = NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getFolderName();
                            String title = NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getTitle();
                            String path = NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getPath();
                            SearchActivity.this.playerService.playSong(folderName, title, path);
                        } else if (SearchActivity.this.playerService.getMediaPlayer() != null) {
                            NowPlaying.isStarted = true;
                            SearchActivity.this.playerService.togglePlayback();
                        }
                    }
                    SearchActivity.this.lastClickTime = System.currentTimeMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Posted before the service call, in the same order as on the playlist screen.
                EventBus.getDefault().post(new Track("volume_booster_next"));
                SearchActivity.this.playerService = MusicPlayerService.getInstance();
                SearchActivity.this.playerService.playNextTrack();
            }
        });
    }

    /**
     * Finds the search and mini-player views, builds the adapter, sets the list's visibility and
     * attaches the text watcher. updateCurrentSongUi comes after the text and image views are
     * found because it writes into them.
     */
    private void setupViews() {
        this.backButton = (ImageView) findViewById(R.id.serach_back);
        this.searchEditText = (EditText) findViewById(R.id.edt_search);
        this.recyclerView = (RecyclerView) findViewById(R.id.recylerview_search);
        // Vertical, non-reversed list; the application context is used for the layout manager.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter receives the list object referenced now. Reassigning
        // NowPlaying.currentPlaylist later does not change the list object passed here.
        this.songAdapter = new SearchAdapter(NowPlaying.currentPlaylist, new SongSelectionListener());
        this.recyclerView.setAdapter(this.songAdapter);

        // Results of an earlier search that nothing was played from are not the list the adapter
        // shows, so they are dropped. The list starts hidden when SongFilter.filteredSongs is
        // empty at the time the screen opens.
        if (SongFilter.filteredSongs != NowPlaying.currentPlaylist) SongFilter.filteredSongs = new ArrayList<>();
        // Example: if a result was played on an earlier visit, filteredSongs is the shared
        // playlist, keeps its entries and the list opens visible.
        if (SongFilter.filteredSongs.size() == 0) {
            this.recyclerView.setVisibility(View.GONE);
        } else {
            this.recyclerView.setVisibility(View.VISIBLE);
        }

        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                SearchActivity.this.onBackPressed();
            }
        });
        this.searchEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Every keystroke clears the selection and refilters. An empty query hides the list,
            // although the filter still runs on the empty text.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Resetting to -1 lets the first tap after a text change play any row, including
                // the one selected before.
                SearchActivity.this.selectedPosition = -1;
                SearchActivity.this.songAdapter.getFilter().filter(s);
                if (s.length() == 0) {
                    SearchActivity.this.recyclerView.setVisibility(View.GONE);
                } else {
                    SearchActivity.this.recyclerView.setVisibility(View.VISIBLE);
                }
            }
        });

        this.playlistButton = (LinearLayout) findViewById(R.id.layout_play);
        this.progressBar = (ProgressBar) findViewById(R.id.song_progressbar);
        this.progressBar.setMax(100);
        this.albumArt = (CircleImageView) findViewById(R.id.image_current_song);
        this.currentSongText = (TextView) findViewById(R.id.txt_currnt_song_name);
        this.currentArtistText = (TextView) findViewById(R.id.txt_current_song_artist);
        this.playButton = (ImageView) findViewById(R.id.image_play);
        this.nextButton = (ImageView) findViewById(R.id.image_next);

        // Runs before the icon is set. Any lookup failure is caught inside it, so the icon is
        // still set below.
        updateCurrentSongUi();
        if (!NowPlaying.isStarted || !MusicPlayerService.isPlaying()) {
            this.playButton.setImageResource(R.drawable.play);
        } else {
            this.playButton.setImageResource(R.drawable.pause);
        }
    }
    /**
     * Reads the entry at NowPlaying.currentIndex in currentPlaylist. On any exception, such as an
     * index outside the list, the views keep their previous content.
     */
    public void updateCurrentSongUi() {
        try {
            this.currentSongText.setText(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getTitle());
            this.currentArtistText.setText(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getPath());
            long songId = NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getDuration();
            Glide.with(getApplicationContext()).load("content://media/external/audio/albumart/" + songId).apply(new RequestOptions().placeholder(R.drawable.disk_player)).into(this.albumArt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Main-thread subscriber, so it may touch views. Labels other than these four are ignored, and
     * each must match the posted string exactly.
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
     * setupViews must run before setListeners, because setListeners attaches handlers to views
     * that setupViews assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setupViews();
        setListeners();
    }

    /**
     * Unregisters only when registered; an EventBusException, if thrown anyway, is printed and
     * ignored.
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
     * Registration waits until onStart, so events posted before the screen first starts are not
     * received. The isRegistered check prevents a second register when the activity restarts
     * before onDestroy.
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
