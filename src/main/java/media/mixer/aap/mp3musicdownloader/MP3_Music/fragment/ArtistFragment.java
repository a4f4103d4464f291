/*
 * Lists the device's music artists in a fast-scroll list, keeping only artists with at least one
 * song file still present on disk. When the view is created, a background task queries the
 * MediaStore artists table in name order. For each artist it runs a second query over that
 * artist's songs, stores them in the static artistSongs map keyed by artist name, and adds one
 * Song row per artist to artists. Back on the main thread the task sets an adapter over artists
 * and shows the empty text when none were kept. Tapping a row passes that artist's list from
 * artistSongs to FolderSongActivity and opens it.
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
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import media.mixer.aap.mp3musicdownloader.R;
import media.mixer.aap.mp3musicdownloader.MP3_Music.activity.FolderSongActivity;
import media.mixer.aap.mp3musicdownloader.MP3_Music.adapter.ArtistAdapter;
import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.NowPlaying;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.SongDialogs;
import media.mixer.aap.mp3musicdownloader.MP3_Music.view.CircleImageView;
import media.mixer.aap.mp3musicdownloader.MP3_Music.view.fastscrollrecyclerview.AlphabetIndexFastScrollRecyclerView;

public class ArtistFragment extends Fragment {
    /**
     * Static, so it is shared by every instance and outlives the view. It is filled by
     * loadSongsForArtist and read by ArtistItemListener.onItemClick, so an artist's entry exists
     * only once the load task has reached that artist.
     */
    public static HashMap<String, ArrayList<Song>> artistSongs = new HashMap<>();
    /**
     * Assigned in onAttach only when the context is an Activity; otherwise it stays null.
     */
    Activity activity;
    private AlphabetIndexFastScrollRecyclerView songRecyclerView;
    private ProgressBar progressBar;
    private TextView emptyText;
    private View rootView;
    /**
     * One Song per kept artist. It is filled by appending from loadArtists on the worker thread,
     * and both the adapter and the click listener read it by position.
     */
    private ArrayList<Song> artists = new ArrayList<>();

    /**
     * Reads views out of rootView, so it must run after inflation. The spinner and empty text both
     * start hidden until the load task changes them.
     */
    private void initViews() {
        songRecyclerView = (AlphabetIndexFastScrollRecyclerView) rootView.findViewById(R.id.all_song_recyclerview);
        songRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressView);
        progressBar.setVisibility(View.GONE);
        emptyText = (TextView) rootView.findViewById(R.id.txt_no_music);
        emptyText.setVisibility(View.GONE);
    }

    private void setupAdsLayout() {
        CircleImageView imgUrl = (CircleImageView) rootView.findViewById(R.id.albumimage);
        TextView txt_ad_title = (TextView) rootView.findViewById(R.id.txt_artist_name);
        TextView txt_ad_desc = (TextView) rootView.findViewById(R.id.txt_total_song);
        LinearLayout adsLayout = (LinearLayout) rootView.findViewById(R.id.ads_layout);
        adsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=")));
                } catch (ActivityNotFoundException anfe) {

                }

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false; the fragment manager attaches the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_artist, container, false);

        // Must come before the task starts, because onPreExecute and showArtists use the views
        // this sets.
        initViews();

        LoadArtistsTask loadArtistsTask = new LoadArtistsTask();
        // The empty array reaches doInBackground, but fetchArtists ignores its arguments.
        loadArtistsTask.execute(new String[0]);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    /**
     * Queries MediaStore audio rows whose ARTIST equals artistName, passed as a selection argument
     * so quotes in names need no escaping. It builds a Song from each row and keeps only rows
     * whose DATA path is an existing regular file. The kept list goes into artistSongs under
     * artistName, and the method returns how many were kept. Example: 5 rows where 2 files were
     * deleted returns 3 and stores a 3-element list.
     */
    public int loadSongsForArtist(Context context, String artistName) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Audio.Media.ARTIST + " = ?",
                new String[]{artistName},
                null);

        int totalSong = 0;
        cursor.moveToFirst();
        ArrayList<Song> songList = new ArrayList<>();
        String _albumName;
        String _artistName;
        String _songName;
        long _duration;
        String _data;
        long _albumId;
        String id;
        String file_size;
        do {
            _songName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            _artistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            _albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));

            _duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            _data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            _albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            // SIZE is looked up with getColumnIndexOrThrow, so a cursor without that column throws
            // IllegalArgumentException here.
            file_size = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));

            Song songData = new Song();
            songData.setTitle(_songName);
            songData.setGenre(file_size);
            songData.setArtist(_albumName);
            songData.setPath(_artistName);
            songData.setSize(_duration);
            songData.setFolderName(_data);
            songData.setDuration(_albumId);
            songData.setAlbum(id);
            songData.setTrackNumber(0);
            {
                // Only songs whose file still exists on disk are counted.
                if (!TextUtils.isEmpty(_data)) {
                    File file = new File(_data);
                    if (file.exists() && file.isFile()) {
                        songList.add(songData);
                        totalSong++;
                    }

                }

            }

        } while (cursor.moveToNext());

        // This put runs even when songList is empty, so every queried artist name becomes a key.
        artistSongs.put(artistName, songList);
        cursor.close();
        return totalSong;
    }

    /**
     * Queries the MediaStore artists table sorted by artist name ascending, which gives the row
     * order the list and click positions follow. It costs one extra songs query per artist through
     * loadSongsForArtist. An artist is added to artists only when that call returns a non-zero
     * count. It returns the artists field itself.
     */
    public ArrayList<Song> loadArtists(Context context) {

        Cursor cursor = context.getContentResolver().
                query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Artists.ARTIST + " ASC");
        cursor.moveToFirst();
        if (cursor != null && cursor.getCount() > 0) {
            do {
                // The indexes are looked up again on every row; getColumnIndexOrThrow throws if
                // the artists table lacks any of these columns.
                int _id = cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID);
                int artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST);
                int numberOfTrackColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);

                Song song = new Song();
                song.setDuration(_id);
                song.setArtist(cursor.getString(artistColumn));
                song.setSongCount(cursor.getString(artistColumn));
                song.setPath(cursor.getString(_id));
                song.setTrackNumber(0);

                // This call also fills artistSongs for this artist name, which onItemClick later
                // reads.
                int totalSong = loadSongsForArtist(context, cursor.getString(artistColumn));


                if (totalSong != 0) {
                    // Replaces the artist name stored in the song count field just above with the
                    // kept song count.
                    song.setSongCount(String.valueOf(totalSong));
                    artists.add(song);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return artists;
    }

    /**
     * Maps adapter callbacks to actions. Each position indexes artists, so it matches the order in
     * which loadArtists added rows.
     */
    class ArtistItemListener implements ArtistAdapter.SongClickListener {

        @Override
        public void onMenuClick(int position) {
            SongDialogs.showPlaylistDialog(getActivity(), getFragmentManager(), artists.get(position), 1);
        }

        @Override
        public void onItemClick(int position) {
            NowPlaying.isRepeating = true;

            FolderSongActivity activity1 = new FolderSongActivity();
            // Looks up the song list in artistSongs by the row's artist name. The intent below
            // carries only that name.
            activity1.setSongs(artistSongs.get(artists.get(position).getArtist()));

            Intent i = new Intent(getActivity(), FolderSongActivity.class);
            i.putExtra("name", artists.get(position).getArtist());
            startActivity(i);
        }
    }

    /**
     * Raw AsyncTask. onPreExecute shows the spinner on the main thread, and doInBackground runs
     * the MediaStore queries on a worker thread. onPostExecute builds the adapter back on the main
     * thread; both of the last two cast Object to String and delegate.
     */
    private class LoadArtistsTask extends AsyncTask {

        protected String fetchArtists(String... urls) {
            loadArtists(getActivity());
            // Always null; showArtists does not use its argument.
            return null;
        }

        protected void showArtists(String result) {
            // The adapter is created only once loading has finished, so it sees the full artists
            // list.
            songRecyclerView.setAdapter(new ArtistAdapter(getActivity(), artists, new ArtistItemListener()));
            progressBar.setVisibility(View.GONE);
            if (artists.size() == 0) {
                emptyText.setText("No Artist");
                emptyText.setVisibility(View.VISIBLE);
            }
            // The ads row listener is attached only after the load completes.
            setupAdsLayout();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchArtists((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            showArtists((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
