/*
 * Shows the saved playlists in a ListView and opens a playlist's songs when one is tapped. Each
 * time the view is created or resumed, initViews replaces the static NowPlaying.queue with
 * MediaLibrary.getPlaylists and shows either the list or the "no playlist" text. A tap stores the
 * row's artist field under the "playlist" preference and reads it back to count that playlist's
 * rows in PlaylistDatabase. Only when there are songs does it pass MediaLibrary.getSavedSongs for
 * that name to FolderSongActivity. Views and values kept in static fields are shared by every
 * instance.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import media.mixer.aap.mp3musicdownloader.R;
import media.mixer.aap.mp3musicdownloader.MP3_Music.activity.FolderSongActivity;
import media.mixer.aap.mp3musicdownloader.MP3_Music.adapter.PlaylistAdapter;
import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.MediaLibrary;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.NowPlaying;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.PlaylistDatabase;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.PreferenceStore;

public class PlaylistFragment extends Fragment {
    View rootView;
    /**
     * Both this and artistName are set by onActivityResult and end up holding the values from the
     * last row read.
     */
    public static String songTitle;
    public static String artistName;
    public static PlaylistAdapter playlistAdapter;

    public static ListView list;
    public static TextView noplaylist;
    Uri data;
    /**
     * Assigned in onCreateView; the click handler uses it for the database and preferences.
     */
    public static Context appContext;
    public static String data_uri;
    ArrayList<Song> playlist = new ArrayList<>();
    String PREFS_NAME = "MyPref";

    /**
     * Handles only request code 10 with non-null data and does not check resCode. It queries the
     * returned URI for id, path, title and artist and walks every row, so the static fields keep
     * the last row's values.
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        if (reqCode == 10 && data != null) {
            data_uri = data.getDataString();
            this.data = Uri.parse(data_uri);
            Cursor cursor = getActivity().getContentResolver().query(this.data, new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST}, null, null, null);
            cursor.moveToFirst();
            int songCount = cursor.getCount();
            do {
                songTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                artistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
            }
            while (cursor.moveToNext());
            cursor.close();
        }
    }

    /**
     * Public no-argument constructor, which the framework uses to re-create the fragment.
     */
    public PlaylistFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.plylist_fragment, container, false);
        // Set before setupListClick, since the click handler reads appContext.
        appContext = getActivity();
        initViews();
        // Must follow initViews, which assigns list.
        setupListClick();
        return rootView;
    }


    public void initViews() {
        list = (ListView) rootView.findViewById(R.id.list_playlist);
        noplaylist = (TextView) rootView.findViewById(R.id.noplaylist);
        // Any previous queue is discarded here, so the list always reloads from
        // MediaLibrary.getPlaylists.
        NowPlaying.queue = new ArrayList<>();
        if (NowPlaying.queue.size() <= 0) {
            // Playlists come back as Song entries; the click handler reads each one's name from
            // getArtist.
            NowPlaying.queue = MediaLibrary.getPlaylists(getActivity());
        }
        if (NowPlaying.queue.size() != 0) {
            noplaylist.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            playlistAdapter = new PlaylistAdapter(getActivity(), R.layout.plylist_fragment, NowPlaying.queue, getFragmentManager());
            list.setAdapter(playlistAdapter);
        } else {
            noplaylist.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }

    /**
     * Position indexes NowPlaying.queue as last rebuilt by initViews. The name is saved to
     * preferences and then read back, so both getPlaylistSongs and getSavedSongs use the stored
     * value. The cursor and database are closed before the count is checked.
     */
    public void setupListClick() {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                PreferenceStore.savePreference(getActivity(), "playlist", NowPlaying.queue.get(position).getArtist());
                PlaylistDatabase database = new PlaylistDatabase(appContext);
                database.open();
                Cursor songs = database.getPlaylistSongs(PreferenceStore.getPreference(appContext, "playlist"));
                int songCount = songs.getCount();
                songs.close();
                database.close();
                // Tapping a playlist with no songs does nothing.
                if (songCount > 0) {

                    FolderSongActivity activity1 = new FolderSongActivity();
                    activity1.setSongs(MediaLibrary.getSavedSongs(appContext, PreferenceStore.getPreference(appContext, "playlist")));

                    Intent i = new Intent(getActivity(), FolderSongActivity.class);
                    i.putExtra("name", NowPlaying.queue.get(position).getArtist());
                    startActivity(i);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // initViews reloads playlists from MediaLibrary, so changes made on other screens show
        // when returning. On first display this runs after onCreateView, so getPlaylists is called
        // twice.
        initViews();
        if (NowPlaying.queue.size() != 0) {
            noplaylist.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            playlistAdapter = new PlaylistAdapter(getActivity(), R.layout.plylist_fragment, NowPlaying.queue, getFragmentManager());
            list.setAdapter(playlistAdapter);
        } else {
            noplaylist.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }
}
