/*
 * Groups the device's audio files by parent folder and lists one row per folder with its song
 * count. A background task walks every MediaStore audio row and records each existing file not yet
 * stored into the PlaylistDatabase folder-song table. The first song seen in each distinct parent
 * path becomes that folder's row. Each folder's count is then taken from the stored songs through
 * getSongsInFolder. On the main thread the rows are sorted by folder name and an adapter is set,
 * and tapping a row passes that folder's stored songs to FolderSongActivity.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import media.mixer.aap.mp3musicdownloader.R;
import media.mixer.aap.mp3musicdownloader.MP3_Music.activity.FolderSongActivity;
import media.mixer.aap.mp3musicdownloader.MP3_Music.adapter.FolderAdapter;
import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.NowPlaying;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.PlaylistDatabase;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.SongDialogs;
import media.mixer.aap.mp3musicdownloader.MP3_Music.view.fastscrollrecyclerview.AlphabetIndexFastScrollRecyclerView;

public class FolderFragment extends Fragment {

    /**
     * Assigned in onAttach only when the context is an Activity.
     */
    Activity activity;
    private AlphabetIndexFastScrollRecyclerView folderRecyclerView;
    private ProgressBar progressBar;
    private TextView emptyText;
    private View rootView;
    /**
     * One Song per folder row. Title and artist hold the folder's last path segment, folderName
     * holds the full parent path, and duration holds the album id of the first song seen there.
     * Filled by loadFolders and sorted by title in showFolders.
     */
    private ArrayList<Song> folders = new ArrayList<>();

    /**
     * Opens a PlaylistDatabase and reads the rows getFolderSongs returns for folderName, mapping
     * each to a Song. It closes the cursor and then the database before returning. A null or empty
     * cursor yields an empty list.
     */
    public static ArrayList<Song> getSongsInFolder(Context context, String folderName) {
        PlaylistDatabase localSongDatabase = new PlaylistDatabase(context);
        localSongDatabase.open();

        ArrayList<Song> songList = new ArrayList<>();

        Cursor cursor = localSongDatabase.getFolderSongs(folderName);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (cursor.getCount() > 0) {
                    // there is at least one row in result
                    do {
                        Song localSong = new Song();

                        // Columns are read by position, so the mapping depends on the column order
                        // getFolderSongs returns. Column 5 is not read.
                        localSong.setAlbum(cursor.getString(0));
                        localSong.setTitle(cursor.getString(1));
                        localSong.setSize(cursor.getString(2));
                        localSong.setPath(cursor.getString(3));
                        localSong.setArtist(cursor.getString(4));
                        localSong.setFolderName(cursor.getString(6));
                        // Long.parseLong throws NumberFormatException when column 7 is null or not
                        // a whole number.
                        localSong.setDuration(Long.parseLong(cursor.getString(7)));
                        localSong.setGenre(cursor.getString(8));
                        songList.add(localSong);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }
        // Closed after the cursor, including when the cursor was null.
        localSongDatabase.close();

        return songList;
    }

    /**
     * Must run after inflation, since it reads views from rootView; the spinner and empty text
     * start hidden.
     */
    private void initViews() {

        folderRecyclerView = (AlphabetIndexFastScrollRecyclerView) rootView.findViewById(R.id.all_song_recyclerview);
        folderRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressView);
        progressBar.setVisibility(View.GONE);

        emptyText = (TextView) rootView.findViewById(R.id.txt_no_music);
        emptyText.setVisibility(View.GONE);
    }

    private void setupAdsLayout() {

        TextView txt_ad_title = (TextView) rootView.findViewById(R.id.txt_song_name);
        TextView txt_ad_desc = (TextView) rootView.findViewById(R.id.txt_song_artist);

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

        // Inflated with attachToRoot false; the fragment manager attaches the returned view.
        rootView = inflater.inflate(R.layout.fragment_folder, container, false);

        // Must precede the task, whose onPreExecute shows progressBar.
        initViews();

        LoadFoldersTask loadFoldersTask = new LoadFoldersTask();
        // The empty array is ignored by fetchFolders.
        loadFoldersTask.execute(new String[0]);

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
     * Scans every MediaStore audio row ordered by title, so each folder's row comes from the
     * alphabetically first song in it. Paths already in the database count toward a folder without
     * a file check, while new paths are stored only if the file exists. It returns null on success
     * and the folders collected so far if anything throws. The caller ignores the return value and
     * reads the folders field instead.
     */
    public ArrayList<Song> loadFolders(Context context) {
        try {
            PlaylistDatabase playlistDatabase = new PlaylistDatabase(context);
            playlistDatabase.open();

            Uri localSongStorage = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String sel = null;  // this is where we would put any WHERE clauses

            Cursor cursor = context.getContentResolver().query(localSongStorage, null, sel, null,
                    MediaStore.Audio.Media.TITLE + " ASC");

            String songTitle;
            String songPath;
            String songArtist;
            String songAlbum;
            long songDuration;
            String songFolderName;
            String songFolderPath;
            long songAlbumId;
            String id, file_size;
            Song song;
            // Parent paths already given a row. Example: /music/a/x.mp3 and /music/a/y.mp3 share
            // /music/a, so only one row titled "a" is added.
            ArrayList<String> foldersPath = new ArrayList<>();
            ArrayList<String> arrayList = new ArrayList<>();

            // moveToNext on a fresh cursor moves to the first row, so an empty result skips the
            // loop. A null cursor throws here, and the outer catch returns the current folders.
            while (cursor.moveToNext()) {
                song = new Song();
                songTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                songArtist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                songAlbum = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                songDuration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                songPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                songAlbumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

                id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                file_size = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));

                // getParent returns null for a path with no parent; the substring below then
                // throws and the outer catch ends the scan.
                final File fil = new File(new File(songPath).getAbsolutePath());
                songFolderPath = fil.getParent();
                song.setFolderName(songFolderPath);
                // Takes the text after the last slash. Example: "/storage/emulated/0/Music" gives
                // "Music".
                songFolderName = songFolderPath.substring(songFolderPath.lastIndexOf("/") + 1);
                song.setTitle(songFolderName);
                song.setArtist(songFolderName);
                song.setDuration(songAlbumId);
                song.setTrackNumber(0);

                // A match means an earlier scan already stored this path.
                Cursor checkIfIsLocal = playlistDatabase.findFolderSongByPath(songPath);
                // Checking whether the song is already stored in the database.
                if (checkIfIsLocal.getCount() > 0) {
                    if (foldersPath != null && !foldersPath.contains(songFolderPath)) {
                        foldersPath.add(songFolderPath);
                        folders.add(song);
                    } else if (foldersPath == null) {
                        folders.add(song);
                    }
                    checkIfIsLocal.close();
                } else {
                    // Missing files are neither stored nor given a folder row.
                    final File file = new File(songPath);
                    if (file.exists() && file.isFile()) {
                        if (foldersPath != null && !foldersPath.contains(songFolderPath)) {
                            foldersPath.add(songFolderPath);
                            folders.add(song);
                        } else if (foldersPath == null) {
                            folders.add(song);
                        }
                        // Duration and album id are converted to strings for storage.
                        playlistDatabase.insertFolderSong(id, songTitle, String.valueOf(songDuration),
                                songArtist, songAlbum, songFolderName, songPath, String.valueOf(songAlbumId),
                                file_size);
                    }
                    checkIfIsLocal.close();
                }
            }

            cursor.close();
            // The count is taken after the scan has stored every row, so it holds all the songs
            // stored for that folder name (taken before, a first scan counted 0 for each folder).
            for (Song folder : folders) {
                // Queries by the folder's short name held in artist. Each call opens its own
                // database connection, once per folder.
                folder.setSongCount(String.valueOf((getSongsInFolder(getActivity(), folder.getArtist())).size()));
            }
            playlistDatabase.close();
            return null;

        } catch (Exception e) {
            // On any exception the rows gathered so far stay in folders and are still shown.
            return folders;
        }

    }

    /**
     * Each position indexes folders after showFolders has sorted it, which is the same order the
     * adapter received.
     */
    class FolderItemListener implements FolderAdapter.FolderClickListener {

        @Override
        public void onMenuClick(int position) {
            SongDialogs.showPlaylistDialog(getActivity(), getFragmentManager(), folders.get(position), 3);
        }

        @Override
        public void onItemClick(int position) {
            NowPlaying.isRepeating = true;

            FolderSongActivity activity1 = new FolderSongActivity();
            // Re-reads this folder's songs from the database at click time, keyed by the row's
            // short folder name.
            activity1.setSongs(getSongsInFolder(getActivity(), folders.get(position).getArtist()));

            Intent i = new Intent(getActivity(), FolderSongActivity.class);
            // The intent carries only the folder's display name.
            i.putExtra("name", folders.get(position).getTitle());
            startActivity(i);
        }
    }

    /**
     * Raw AsyncTask with the same flow: spinner in onPreExecute, database scan in doInBackground,
     * and sorting plus the adapter in onPostExecute on the main thread.
     */
    private class LoadFoldersTask extends AsyncTask {

        protected String fetchFolders(String... urls) {
            loadFolders(getActivity());
            return null;
        }

        protected void showFolders(String result) {
            // The compareTo ordering is case-sensitive, so "Zoo" sorts before "music".
            Collections.sort(folders, new Comparator<Song>() {
                @Override
                public int compare(Song o1, Song o2) {
                    return o1.getTitle().compareTo(o2.getTitle());
                }
            });
            folderRecyclerView.setAdapter(new FolderAdapter(getActivity(), (ArrayList<Song>) folders, new FolderItemListener()));
            progressBar.setVisibility(View.GONE);
            // The empty text appears only when the scan produced no folder rows.
            if (folders.size() == 0) {
                emptyText.setText("No Folder");
                emptyText.setVisibility(View.VISIBLE);
            }
            setupAdsLayout();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchFolders((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            showFolders((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
