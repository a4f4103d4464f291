/*
 * Lists the device's albums from the MediaStore, keeping only albums with at least one existing
 * audio file, and opens an album's songs on tap. onCreateView starts LoadAlbumsTask, whose
 * background step runs queryAlbums. That calls countSongsInAlbum once per distinct album name,
 * which fills the static albumSongs map as a side effect. onPostExecute then binds the albums list
 * to an AlbumAdapter, and the click handler reads albumSongs back by the album name stored in each
 * row's artist field. queryAlbums reads through the activity saved in onAttach, so attachment must
 * come before the background step.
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

import media.mixer.aap.mp3musicdownloader.MP3_Music.activity.FolderSongActivity;
import media.mixer.aap.mp3musicdownloader.MP3_Music.adapter.AlbumAdapter;
import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.NowPlaying;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.SongDialogs;
import media.mixer.aap.mp3musicdownloader.MP3_Music.view.SquareImageView;
import media.mixer.aap.mp3musicdownloader.MP3_Music.view.fastscrollrecyclerview.AlphabetIndexFastScrollRecyclerView;
import media.mixer.aap.mp3musicdownloader.R;

public class AlbumFragment extends Fragment {
    /**
     * Shared by all instances: maps an album title to the Song list built for it by the latest
     * countSongsInAlbum call for that title; a title whose files are all missing maps to an empty
     * list.
     */
    public static HashMap<String, ArrayList<Song>> albumSongs = new HashMap<>();
    Activity activity;
    /**
     * Filled on the background thread and read on the UI thread only from onPostExecute onward;
     * the click handler indexes it by adapter position.
     */
    private ArrayList<Song> albums = new ArrayList<>();
    public AlphabetIndexFastScrollRecyclerView recyclerView;
    private View rootView;
    private ProgressBar progressBar;
    private TextView noMusicText;

    /**
     * Despite its name, id is matched against the album title column. Rows with an empty
     * path, or whose path is not an existing regular file, are not counted.
     */
    public static int countSongsInAlbum(Context context, String id) {
        // Any media row whose album column equals the title matches, whatever its artist, so
        // same-titled albums by different artists are counted together.
        Cursor musicCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "album = ?", new String[]{id}, null);
        ArrayList<Song> arrayList = new ArrayList<>();
        int count = 0;
        musicCursor.moveToFirst();
        do {
            String thisTitle = musicCursor.getString(musicCursor.getColumnIndex("title"));
            String thisArtist = musicCursor.getString(musicCursor.getColumnIndex("artist"));
            String thisAlbum = musicCursor.getString(musicCursor.getColumnIndex("album"));
            long thisDuration = musicCursor.getLong(musicCursor.getColumnIndex("duration"));
            String songPath = musicCursor.getString(musicCursor.getColumnIndex("_data"));
            long albumid = musicCursor.getLong(musicCursor.getColumnIndex("album_id"));
            String mediaId = musicCursor.getString(musicCursor.getColumnIndex("_id"));
            String size = musicCursor.getString(musicCursor.getColumnIndexOrThrow("_size"));
            // Values go to setters by this mapping, not by column name: album to artist, artist to
            // path, duration to size, the _data file path to folderName, album_id to duration, _id
            // to album, and _size as a string to genre; a row with album X and artist Y gives
            // getArtist() X and getPath() Y.
            Song song = new Song();
            song.setTitle(thisTitle);
            song.setGenre(size);
            song.setArtist(thisAlbum);
            song.setPath(thisArtist);
            song.setSize(thisDuration);
            song.setFolderName(songPath);
            song.setDuration(albumid);
            song.setAlbum(mediaId);
            song.setTrackNumber(0);
            // A song is counted and kept only if _data is non-empty and names an existing regular
            // file, so count equals arrayList.size().
            if (!TextUtils.isEmpty(songPath)) {
                File file = new File(songPath);
                if (file.exists() && file.isFile()) {
                    count++;
                    arrayList.add(song);
                }
            }
        } while (musicCursor.moveToNext());
        musicCursor.close();
        // Replaces any earlier list stored under the same title.
        albumSongs.put(id, arrayList);
        return count;
    }

    private void initRecyclerView() {
        this.recyclerView = (AlphabetIndexFastScrollRecyclerView) this.rootView.findViewById(R.id.all_song_recyclerview);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        this.progressBar = (ProgressBar) this.rootView.findViewById(R.id.progressView);
        // Both views stay hidden until LoadAlbumsTask changes them.
        this.progressBar.setVisibility(View.GONE);
        this.noMusicText = (TextView) this.rootView.findViewById(R.id.txt_no_music);
        this.noMusicText.setVisibility(View.GONE);
    }

    private void initHeader() {
        SquareImageView albumImage = (SquareImageView) this.rootView.findViewById(R.id.albumimage);
        TextView artistNameText = (TextView) this.rootView.findViewById(R.id.txt_artist_name);
        TextView totalSongText = (TextView) this.rootView.findViewById(R.id.txt_total_song);
        ((LinearLayout) this.rootView.findViewById(R.id.ads_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no activity handles the intent, the exception is caught and the click does
                // nothing.
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id="));
                    AlbumFragment.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_album, container, false);
        initRecyclerView();
        // The empty argument array is never read by the task.
        new LoadAlbumsTask().execute(new String[0]);
        return this.rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    /**
     * Runs on the background thread from LoadAlbumsTask. Results are added to the albums field,
     * which is not cleared first, and that same list is returned. The album cursor comes from the
     * attached activity, so onAttach(Context) must have run first.
     */
    public ArrayList<Song> queryAlbums(Context context) {
        ArrayList<String> list = new ArrayList<>();
        // Rows come back sorted by album name ascending, so the adapter lists them alphabetically.
        Cursor musicCursor = this.activity.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, "album ASC");
        musicCursor.moveToFirst();
        if (musicCursor == null || musicCursor.getCount() <= 0) {
            musicCursor.close();
            return this.albums;
        }
        // Example: rows A by P, A by Q, and B whose files are all missing. The first A is counted
        // and added. The second A is skipped without a count. B is recorded in list but left out
        // because its count is 0.
        do {
            int albumCol = musicCursor.getColumnIndexOrThrow("album");
            int artistCol = musicCursor.getColumnIndexOrThrow("artist");
            int albumArt = musicCursor.getColumnIndexOrThrow("album_art");
            int mcScolumn = musicCursor.getColumnIndexOrThrow("numsongs");
            Song song = new Song();
            // Same placement as countSongsInAlbum: the album name goes into artist and the artist
            // into path, and the click handler uses getArtist() as the albumSongs key.
            song.setAlbumId(musicCursor.getLong(musicCursor.getColumnIndexOrThrow("_id")));
            song.setArtist(musicCursor.getString(albumCol));
            song.setPath(musicCursor.getString(artistCol));
            song.setTrackNumber(0);
            // Each album name is counted once; albums without playable files are skipped
            if (list != null && !list.contains(musicCursor.getString(albumCol))) {
                int numSongs = countSongsInAlbum(context, musicCursor.getString(albumCol));
                song.setSongCount(String.valueOf(numSongs));
                list.add(musicCursor.getString(albumCol));
                if (numSongs == 0) {
                    // continue inside a do-while jumps to the moveToNext() condition, so a skipped
                    // row still advances the cursor.
                    continue;
                }
            } else if (list != null) {
                continue;
            } else {
                list.add(musicCursor.getString(albumCol));
                int numSongs2 = countSongsInAlbum(context, musicCursor.getString(albumCol));
                song.setSongCount(String.valueOf(numSongs2));
                if (numSongs2 == 0) {
                    continue;
                }
            }
            // songCount holds the file-backed count as a string.
            this.albums.add(song);
        } while (musicCursor.moveToNext());
        musicCursor.close();
        return this.albums;
    }

    class AlbumClickHandler implements AlbumAdapter.AlbumAdapterListener {
        AlbumClickHandler() {
        }

        @Override
        public void onItemClick(int position) {
            NowPlaying.isRepeating = true;
            // The row's artist field holds the album name, the key countSongsInAlbum stored under,
            // so this passes that album's file-backed songs; the same name goes to the activity as
            // the name extra.
            new FolderSongActivity().setSongs(albumSongs.get(((Song) AlbumFragment.this.albums.get(position)).getArtist()));
            Intent intent = new Intent(AlbumFragment.this.getActivity(), FolderSongActivity.class);
            intent.putExtra("name", ((Song) AlbumFragment.this.albums.get(position)).getArtist());
            AlbumFragment.this.startActivity(intent);
        }

        @Override
        public void onMenuClick(int num) {
            // Hands the album row itself to the playlist dialog, not its song list.
            SongDialogs.showPlaylistDialog(AlbumFragment.this.getActivity(), AlbumFragment.this.getFragmentManager(), (Song) AlbumFragment.this.albums.get(num), 2);
        }
    }

    private class LoadAlbumsTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AlbumFragment.this.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // The return value is ignored; onPostExecute, which runs after this returns, reads the
            // albums field instead.
            AlbumFragment.this.queryAlbums(AlbumFragment.this.getActivity());
            return null;
        }

        @Override
        protected void onPostExecute(String caption) {
            // The adapter is created only after loading completes, so it wraps the filled list.
            AlbumFragment.this.recyclerView.setAdapter(new AlbumAdapter(AlbumFragment.this.getActivity(), AlbumFragment.this.albums, new AlbumClickHandler()));
            AlbumFragment.this.progressBar.setVisibility(View.GONE);
            if (AlbumFragment.this.albums.size() == 0) {
                AlbumFragment.this.noMusicText.setText("No Album");
                AlbumFragment.this.noMusicText.setVisibility(View.VISIBLE);
            }
            // The ads row's click listener is set only at this point, after loading.
            AlbumFragment.this.initHeader();
        }
    }
}
