/*
 * Lists the audio files the device's media store reports, loading them on a background task and
 * showing them in a fast-scroll list with a total count or an empty-state label. Tapping a row
 * plays it through the shared MusicPlayerService instance. The shuffle bar starts or toggles
 * playback, and each row's menu offers playlist, ringtone, delete, detail and share actions. The
 * fragment's song list is published as NowPlaying.currentPlaylist, and adapter positions and
 * NowPlaying.currentIndex are both indices into it, so a removal must keep them aligned. Track
 * events arrive through EventBus, which is joined in onStart and left in onDestroy, and they
 * redraw the rows.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

import media.mixer.aap.mp3musicdownloader.R;
import media.mixer.aap.mp3musicdownloader.MP3_Music.activity.PlaySongActivity;
import media.mixer.aap.mp3musicdownloader.MP3_Music.adapter.SongAdapter;
import media.mixer.aap.mp3musicdownloader.MP3_Music.animation.AnimatorHolder;
import media.mixer.aap.mp3musicdownloader.MP3_Music.dialog.BaseBottomDialog;
import media.mixer.aap.mp3musicdownloader.MP3_Music.dialog.BottomDialogBuilder;
import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.AppPrefs;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.NowPlaying;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.PlaylistDatabase;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.SongDialogs;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.ToastUtil;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.Track;
import media.mixer.aap.mp3musicdownloader.MP3_Music.service.MusicPlayerService;
import media.mixer.aap.mp3musicdownloader.MP3_Music.view.fastscrollrecyclerview.AlphabetIndexFastScrollRecyclerView;

public class AllSongsFragment extends Fragment {
    BaseBottomDialog deleteDialog;
    Gson gson = new Gson();
    Activity activity;
    private MusicPlayerService playerService;
    private ProgressBar progressBar;
    private AlphabetIndexFastScrollRecyclerView recyclerView;
    private View rootView;
    private SongAdapter adapter;
    private ArrayList<Song> songs = new ArrayList<>();
    private TextView totalSongView;
    private LinearLayout shuffleLayout;
    private TextView noMusicView;
    /**
     * Milliseconds between the current and the previous shuffle tap. lastClickTime starts at
     * construction time, so a shuffle tap within 500 ms of the fragment being created is also
     * ignored.
     */
    private long clickDelta;
    private long lastClickTime = System.currentTimeMillis();

    /**
     * Scratch list that the delete handler reuses for both the recent and the favorite lists.
     */
    ArrayList<Song> savedSongs = new ArrayList<>();
    /**
     * Gson uses this type to turn the stored recent and favorite JSON strings into Song lists. The
     * anonymous TypeToken subclass keeps the ArrayList<Song> element type that erasure would
     * otherwise lose.
     */
    Type songListType = new TypeToken<ArrayList<Song>>() {
    }.getType();
    private BaseBottomDialog songMenuDialog;
    private TextView addToPlaylistView;
    private TextView ringtoneView;
    private TextView deleteView;
    private TextView detailView;
    private TextView shareView;
    /**
     * Row this fragment last started. It begins at -1, so the first tap on any row, including row
     * 0, always plays.
     */
    private int currentIndex = -1;

    /**
     * Wires the row menu's five actions to the song at position. Each handler first dismisses the
     * menu, then looks the song up in NowPlaying.currentPlaylist at click time rather than when
     * the menu opened.
     */
    private void bindMenuButtons(int position, View menuView) {

        addToPlaylistView = menuView.findViewById(R.id.add_to_playlist);
        ringtoneView = menuView.findViewById(R.id.set_as_ringtone);
        deleteView = menuView.findViewById(R.id.delete_song_file);
        detailView = menuView.findViewById(R.id.song_detail);
        shareView = menuView.findViewById(R.id.share);

        addToPlaylistView.setOnClickListener(v -> {
            songMenuDialog.dismiss();
            SongDialogs.showPlaylistDialog(getActivity(), getFragmentManager(), NowPlaying.currentPlaylist.get(position), 0);
        });

        ringtoneView.setOnClickListener(v -> {
            songMenuDialog.dismiss();
            SongDialogs.setAsRingtone(getActivity(), NowPlaying.currentPlaylist.get(position));

        });

        // Delete opens a second bottom dialog. Keeping it in deleteDialog lets the confirm and
        // cancel buttons wired by showDeleteDialog close it.
        deleteView.setOnClickListener(v -> {
            songMenuDialog.dismiss();
            deleteDialog = BottomDialogBuilder.create(getFragmentManager())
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
        });

        detailView.setOnClickListener(v -> {
            songMenuDialog.dismiss();
            SongDialogs.showSongDetails(getActivity(), NowPlaying.currentPlaylist.get(position));
        });

        // Share is given the file path, which queryDeviceSongs stores in the folderName field.
        shareView.setOnClickListener(v -> {
            songMenuDialog.dismiss();
            SongDialogs.shareAudio(getActivity(), NowPlaying.currentPlaylist.get(position).getFolderName());
        });

    }

    /**
     * Confirming deletes the file through the content resolver and strips it from the stored
     * recent and favorite lists and from the playlist database. It then removes the song from
     * songs, shifts the indices and rebuilds the adapter.
     */
    private void showDeleteDialog(View deleteView, int position) {
            Button cancel = deleteView.findViewById(R.id.btn_cancel);
            Button delete = deleteView.findViewById(R.id.btn_delete);

            delete.setOnClickListener(v -> {
                // Every lookup of the song by position happens before songs.remove below, because
                // afterwards the same position names the next song.
                File file = new File(NowPlaying.currentPlaylist.get(position).getFolderName());
                final FragmentActivity ctx = getActivity();
                // The authority is the package name plus ".provider". It must match a FileProvider
                // declared for the app, or getUriForFile throws.
                String authority = getActivity().getApplicationContext().getPackageName() + ".provider";
                    getActivity().getContentResolver().delete(FileProvider.getUriForFile(ctx, authority, file), null, null);

                // drop the song from the stored recent and favorite lists
                if (!AppPrefs.getRecentSongs(getActivity()).equals("")) {
                    // Only a non-empty stored string is parsed; otherwise savedSongs is kept as it
                    // is.
                    savedSongs = gson.fromJson(AppPrefs.getRecentSongs(getActivity()), songListType);
                }
                if (savedSongs.contains(NowPlaying.currentPlaylist.get(position))) {
                    savedSongs.remove(NowPlaying.currentPlaylist.get(position));
                }
                AppPrefs.setRecentSongs(getActivity(), gson.toJson(savedSongs));
                // Reset before the favorites pass, so an empty favorites preference saves an empty
                // list rather than the recent list just written.
                savedSongs = new ArrayList<>();
                if (!AppPrefs.getFavoriteSongs(getActivity()).equals("")) {
                    savedSongs = gson.fromJson(AppPrefs.getFavoriteSongs(getActivity()),
                            songListType);
                }
                if (savedSongs.contains(NowPlaying.currentPlaylist.get(position))) {
                    savedSongs.remove(NowPlaying.currentPlaylist.get(position));
                }
                AppPrefs.setFavoriteSongs(getActivity(), gson.toJson(savedSongs));

                PlaylistDatabase db;
                db = new PlaylistDatabase(getActivity());
                db.open();
                db.deleteSongByPath(NowPlaying.currentPlaylist.get(position).getFolderName());
                db.close();
                songs.remove(NowPlaying.currentPlaylist.get(position));
                // a song above the playing one moves it up a row
                if (position < currentIndex) currentIndex--;
                if (position < NowPlaying.currentIndex) NowPlaying.currentIndex--;
                // songs stays the published playlist, so the next menu action resolves its
                // position against the shortened list.
                NowPlaying.currentPlaylist = songs;
                adapter = new SongAdapter(songs, new SongActionListener());
                recyclerView.setAdapter(adapter);
                deleteDialog.dismiss();
            });

            cancel.setOnClickListener(v -> {
                deleteDialog.dismiss();
            });
        }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registration lasts from onStart until onDestroy, so the rows keep refreshing while the
        // fragment is stopped.
        try {
            if (EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().unregister(this);
        } catch (EventBusException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = inflater.inflate(R.layout.fragment_all_song, viewGroup, false);
        recyclerView = rootView.findViewById(R.id.all_song_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        totalSongView = rootView.findViewById(R.id.total_song);
        shuffleLayout = rootView.findViewById(R.id.shuffle_layout);
        shuffleLayout.setVisibility(View.VISIBLE);

        // Placeholder. Every playback path below replaces it with MusicPlayerService.getInstance()
        // before calling it.
        playerService = new MusicPlayerService();
        progressBar = rootView.findViewById(R.id.progressView);
        // Hidden here; LoadSongsTask.onPreExecute shows it, and onSongsLoaded hides it again.
        progressBar.setVisibility(View.GONE);
        noMusicView = rootView.findViewById(R.id.txt_no_music);
        noMusicView.setVisibility(View.GONE);

        // The shuffle flag is set, repeat-once and auto-next are cleared, and songs is published
        // before the double-tap check, so even an ignored tap changes those modes.
        shuffleLayout.setOnClickListener(view -> {
            NowPlaying.isShuffling = true;
            NowPlaying.isRepeatOnce = false;
            NowPlaying.isAutoNext = false;

            NowPlaying.currentPlaylist = songs;
            try {
                clickDelta = System.currentTimeMillis() - lastClickTime;
                // correct double click
                if (clickDelta < 500) {
                    lastClickTime = System.currentTimeMillis();
                    return;
                }
                if (!songs.isEmpty()) {
                    playerService = MusicPlayerService.getInstance();

                    // The first shuffle tap starts at index 0. Because isStarted then stays
                    // true, later taps resume the existing player instead of restarting.
                    if (!NowPlaying.isStarted) {
                        NowPlaying.isStarted = true;
                        NowPlaying.currentIndex = 0;
                        playerService.playSong(
                                songs.get(NowPlaying.currentIndex).getFolderName(),
                                songs.get(NowPlaying.currentIndex).getTitle(),
                                songs.get(NowPlaying.currentIndex).getPath()
                        );
                    } else if (null != playerService.getMediaPlayer()) {
                        NowPlaying.isStarted = true;
                        playerService.togglePlayback();
                    }

                } else {
                    // With no songs a toast is shown, but PlaySongActivity still opens below.
                    ToastUtil.showToast(getActivity(), "No Media");
                }
                lastClickTime = System.currentTimeMillis();
                Intent mIntent = new Intent(getActivity(), PlaySongActivity.class);
                startActivity(mIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        });

        // Loading runs off the main thread; the list, count and empty label are filled in once it
        // finishes.
        new LoadSongsTask().execute(new String[0]);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is kept in activity only when the context is an Activity.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }

    }

    /**
     * Runs on LoadSongsTask's background thread. It reads every row of the external audio table,
     * sorted by title, and appends to songs without clearing it first.
     */
    public void queryDeviceSongs(Context mContext) {
        Cursor musicCursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, "title ASC");
        String[] proj = {
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.MIME_TYPE};
        while (musicCursor.moveToNext()) {
            String title = musicCursor.getString(musicCursor.getColumnIndex("title"));
            String artist = musicCursor.getString(musicCursor.getColumnIndex("artist"));
            String album = musicCursor.getString(musicCursor.getColumnIndex("album"));
            long duration = musicCursor.getLong(musicCursor.getColumnIndex("duration"));
            String songPath = musicCursor.getString(musicCursor.getColumnIndex("_data"));
            long albumId = musicCursor.getLong(musicCursor.getColumnIndex("album_id"));
            String id = musicCursor.getString(musicCursor.getColumnIndex("_id"));
            String size = musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
            // Fields are filled crosswise: the file path goes into folderName, the artist into
            // path, the size into genre, the duration into size, the album id into duration and
            // the media id into album. The rest of this fragment reads those same fields, for
            // example getFolderName for the file.
            Song song = new Song();
            song.setTitle(title);
            song.setGenre(size);
            song.setArtist(album);
            song.setPath(artist);
            song.setSize(duration);
            song.setFolderName(songPath);
            song.setDuration(albumId);
            song.setAlbum(id);
            song.setTrackNumber(0);

            // Rows whose path is empty, or no longer names an existing regular file, are left out,
            // so the list and its count show only files present on disk.
            if (!TextUtils.isEmpty(songPath)) {
                File file = new File(songPath);
                if (file.exists() && file.isFile()) {

                    this.songs.add(song);

                }
            }
        }

        musicCursor.close();
        // Published as the playing list once all rows are read.
        NowPlaying.currentPlaylist = this.songs;
    }


    /**
     * Starts the song at currentIndex unless it is the row this fragment already started. In that
     * case the tap does nothing and the current playback continues.
     */
    public void playSongAt(int currentIndex) {
        try {
            NowPlaying.currentPlaylist = songs;
            AnimatorHolder holder = new AnimatorHolder();

            if (currentIndex != this.currentIndex) {
                this.currentIndex = currentIndex;
                NowPlaying.currentIndex = currentIndex;
                NowPlaying.isStarted = true;
                this.playerService = MusicPlayerService.getInstance();
                // playSong receives the file path, the title and the artist value stored in the
                // path field.
                this.playerService.playSong(
                        NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getFolderName(),
                        NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getTitle(),
                        NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getPath()
                );

            }
        } catch (Exception e) {
            // Any failure, such as an index beyond the list, only redraws the rows.
            adapter.notifyDataSetChanged();
        }


    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // onStart runs again each time the fragment returns to the foreground, while
            // registration lasts until onDestroy. Registering the same subscriber twice would make
            // EventBus throw.
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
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
     * Adapter callbacks; their positions are indices into songs.
     */
    class SongActionListener implements SongAdapter.SongAdapterListener {

        @Override
        public void onMenuClick(int position) {
            // The dialog is kept in songMenuDialog so the menu buttons can close it before acting.
            songMenuDialog = BottomDialogBuilder.create(getFragmentManager())
                    .setViewListener(new BottomDialogBuilder.DialogViewListener() {
                        @Override
                        public void bindView(View view) {
                            bindMenuButtons(position, view);
                        }
                    })
                    .setLayoutRes(R.layout.dialog_all_song_fragment)
                    .setDimAmount(0.5f)
                    .setTag("BottomDialog")
                    .show();
        }

        @Override
        public void onItemClick(int position) {
            NowPlaying.currentPlaylist = songs;
            playSongAt(position);
        }
    }

    /**
     * Loads the songs off the main thread. onPreExecute shows the spinner, doInBackground calls
     * queryDeviceSongs, and onPostExecute hands over to onSongsLoaded on the main thread.
     */
    private class LoadSongsTask extends AsyncTask<String, String, String> {

        protected void onProgressStep(String... strArr) {
        }

        protected String loadSongsInBackground(String... strArr) {
            queryDeviceSongs(getActivity());
            return null;
        }

        @Override
        protected String doInBackground(String[] strArr) {
            return loadSongsInBackground(strArr);
        }

        protected void onPostExecute(String str) {
            onSongsLoaded(str);
        }

        /**
         * Sets the total, builds a new adapter from the loaded songs, hides the spinner and shows
         * the empty label when nothing was found. It wires the ad layout only after that.
         */
        protected void onSongsLoaded(String result) {
            totalSongView.setText("Total " + songs.size());
            adapter = new SongAdapter(songs, new SongActionListener());
            recyclerView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
            if (songs.size() == 0) {
                noMusicView.setVisibility(View.VISIBLE);
            }

            setupAdClick();
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(String[] strArr) {
            onProgressStep(strArr);
        }
    }

    /**
     * Makes the ads layout open a store details page through a VIEW intent. On a device with no
     * app for that URI, the ActivityNotFoundException is caught and the tap does nothing.
     */
    private void setupAdClick() {
        TextView txt_song_name = rootView.findViewById(R.id.txt_song_name);
        TextView txt_song_artist = rootView.findViewById(R.id.txt_song_artist);

        LinearLayout ll_ads_layout = rootView.findViewById(R.id.ads_layout);
        ll_ads_layout.setOnClickListener(v -> {
            try {
                startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("market://details?id=")));
            } catch (ActivityNotFoundException e) {
            }


        });
    }


}
