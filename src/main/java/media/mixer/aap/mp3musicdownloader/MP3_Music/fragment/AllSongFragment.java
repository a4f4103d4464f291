/*
 * Shows the shared NowPlaying.currentPlaylist as a fast-scroll list, plays a tapped row through
 * MusicPlayerService, and opens a bottom sheet of per-song actions from a row's menu. The adapter
 * is built once in onCreateView over the list NowPlaying.currentPlaylist holds then, and the
 * sheet's actions read NowPlaying.currentPlaylist by row position when clicked. Between onStart
 * and onDestroy the fragment receives EventBus Track events on the main thread, which redraw the
 * rows. playSong sets NowPlaying's playlist, index and started flag before asking the service to
 * play.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.lang.reflect.Type;
import java.util.ArrayList;

import media.mixer.aap.mp3musicdownloader.MP3_Music.adapter.SongAdapter;
import media.mixer.aap.mp3musicdownloader.MP3_Music.animation.AnimatorHolder;
import media.mixer.aap.mp3musicdownloader.MP3_Music.dialog.BaseBottomDialog;
import media.mixer.aap.mp3musicdownloader.MP3_Music.dialog.BottomDialogBuilder;
import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.service.MusicPlayerService;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.NowPlaying;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.SongDialogs;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.Track;
import media.mixer.aap.mp3musicdownloader.MP3_Music.view.fastscrollrecyclerview.AlphabetIndexFastScrollRecyclerView;
import media.mixer.aap.mp3musicdownloader.R;

public class AllSongFragment extends Fragment {
    private View rootView;
    private AlphabetIndexFastScrollRecyclerView recyclerView;

    private MusicPlayerService playerService;
    private ArrayList<Song> allSongs = new ArrayList<>();
    /**
     * Index of the last row this fragment started; -1 means none yet, so the first tap at any
     * position plays.
     */
    private int selectedPosition = -1;
    ArrayList<Song> songs = new ArrayList<>();
    Gson gson = new Gson();
    Type songListType = new TypeToken<ArrayList<Song>>() {
    }.getType();
    private SongAdapter adapter;
    /**
     * Set from the builder's show() in onMenuClick; every action in the sheet dismisses it before
     * acting.
     */
    BaseBottomDialog bottomDialog;
    private TextView addToPlaylistText;
    private TextView ringtoneText;
    private TextView deleteText;
    private TextView detailText;
    private TextView shareText;

    /**
     * Paired with onDestroy(): here register(this) is called only when isRegistered(this) is false,
     * there unregister(this) only when it is true. Any EventBusException is printed and swallowed.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (EventBusException e) {
            e.printStackTrace();
        }
    }

    // A new song, play or pause redraws the rows, so the equalizer follows the playing song. The
    // elapsed-time posts (every 100 ms) leave the rows alone.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Track track) {
        if (adapter != null && !"volum_booster_update_currentime".equals(track.label)) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each listener closes over position and looks up NowPlaying.currentPlaylist at click time,
     * not bind time, so it acts on whatever song that list holds at that index then.
     */
    private void bindDialogViews(final int position, View dialog) {
        this.addToPlaylistText = (TextView) dialog.findViewById(R.id.add_to_playlist);
        this.ringtoneText = (TextView) dialog.findViewById(R.id.set_as_ringtone);
        this.deleteText = (TextView) dialog.findViewById(R.id.delete_song_file);
        this.detailText = (TextView) dialog.findViewById(R.id.song_detail);
        this.shareText = (TextView) dialog.findViewById(R.id.share);
        this.addToPlaylistText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AllSongFragment.this.bottomDialog.dismiss();
                SongDialogs.showPlaylistDialog(AllSongFragment.this.getActivity(), AllSongFragment.this.getFragmentManager(), NowPlaying.currentPlaylist.get(position), 0);
            }
        });
        this.ringtoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AllSongFragment.this.bottomDialog.dismiss();
                SongDialogs.setAsRingtone(AllSongFragment.this.getActivity(), NowPlaying.currentPlaylist.get(position));
            }
        });
        this.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AllSongFragment.this.bottomDialog.dismiss();
            }
        });
        this.detailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AllSongFragment.this.bottomDialog.dismiss();
                SongDialogs.showSongDetails(AllSongFragment.this.getActivity(), NowPlaying.currentPlaylist.get(position));
            }
        });
        this.shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AllSongFragment.this.bottomDialog.dismiss();
                // The song's folderName value is what gets shared, the same value playSong hands
                // to the service first.
                SongDialogs.shareAudio(AllSongFragment.this.getActivity(), NowPlaying.currentPlaylist.get(position).getFolderName());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (EventBusException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_all_song, container, false);
        this.recyclerView = (AlphabetIndexFastScrollRecyclerView) this.rootView.findViewById(R.id.all_song_recyclerview);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        this.playerService = new MusicPlayerService();
        // A reference assignment: allSongs and NowPlaying.currentPlaylist name one list object
        // until currentPlaylist is reassigned.
        this.allSongs = NowPlaying.currentPlaylist;
        this.adapter = new SongAdapter(this.allSongs, new SongClickHandler());
        this.recyclerView.setAdapter(this.adapter);
        return this.rootView;
    }

    public void playSong(int index) {
        // Writing allSongs back first means the lookup below indexes the list this fragment shows,
        // even if currentPlaylist was replaced after onCreateView.
        NowPlaying.currentPlaylist = this.allSongs;
        new AnimatorHolder();
        // Tapping the row that is already selected does nothing. Each new selection also sets
        // isStarted to true.
        if (index != this.selectedPosition) {
            this.selectedPosition = index;
            NowPlaying.currentIndex = index;
            NowPlaying.isStarted = true;
            // The service from getInstance() replaces the one constructed in onCreateView, and
            // only it receives the play request.
            this.playerService = MusicPlayerService.getInstance();
            this.playerService.playSong(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getFolderName(), NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getTitle(), NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getPath());
        }
    }

    class SongClickHandler implements SongAdapter.SongAdapterListener {
        SongClickHandler() {
        }

        @Override
        public void onItemClick(int position) {
            // Row taps go straight to playSong, so a repeated tap on the selected row does
            // nothing.
            AllSongFragment.this.playSong(position);
        }

        @Override
        public void onMenuClick(final int position) {
            // The sheet uses dialog_all_song_fragment with a 0.5 dim and tag BottomDialog, and
            // bindView wires its five actions to this row's position.
            AllSongFragment.this.bottomDialog = BottomDialogBuilder.create(AllSongFragment.this.getFragmentManager()).setViewListener(new BottomDialogBuilder.DialogViewListener() {
                @Override
                public void bindView(View view) {
                    AllSongFragment.this.bindDialogViews(position, view);
                }
            }).setLayoutRes(R.layout.dialog_all_song_fragment).setDimAmount(0.5f).setTag("BottomDialog").show();
        }
    }
}
