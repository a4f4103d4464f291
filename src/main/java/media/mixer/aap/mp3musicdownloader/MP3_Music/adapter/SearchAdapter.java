/*
 * Backs the search results list. songs holds the rows shown, and originalSongs is the list
 * getFilter hands to a SongFilter along with a reference to this adapter; both fields start as the
 * caller's list. Each bind reads NowPlaying and MusicPlayerService to set the row's equalizer. A
 * row tap calls notifyDataSetChanged() after onSongClick, so all rows rebind against the new
 * playback state. getSections must run before getPositionForSection.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.util.ArrayList;
import java.util.List;

import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.NowPlaying;
import media.mixer.aap.mp3musicdownloader.MP3_Music.service.MusicPlayerService;
import media.mixer.aap.mp3musicdownloader.R;

/**
 * Shows songs with title and path. The fast-scroll sections are the first letters of titles.
 */
public class SearchAdapter extends RecyclerView.Adapter implements Filterable, SectionIndexer, Comparable {

    /**
     * Public and replaceable. Once getFilter has run, a new list here does not reach the filter,
     * which keeps the list it was built with.
     */
    public ArrayList<Song> originalSongs = new ArrayList<>();
    /**
     * Public. getItemCount and binding read whatever list this points to at that moment, so a
     * replacement shows after a notify call.
     */
    public ArrayList<Song> songs = new ArrayList<>();
    SongClickListener listener;
    /**
     * Null until the first getFilter call.
     */
    SongFilter filter;
    private ArrayList<Integer> sectionPositions;

    public SearchAdapter(ArrayList<Song> songs, SongClickListener songClickListener) {
        this.songs = songs;
        listener = songClickListener;
        // Both fields point at the same list object. The filter is built on originalSongs.
        this.originalSongs = songs;
    }

    public int getItemCount() {
        return songs.size();
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSongViewHolder(parent, viewType);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds only for holders built by createSongViewHolder.
        bindSongViewHolder((SongViewHolder) holder, position);
    }

    public void bindSongViewHolder(SongViewHolder viewHolder, int position) {
        // RecyclerView passes a position below getItemCount(), so it can index songs directly.
        Song song = songs.get(position);
        viewHolder.nameText.setText(song.getTitle() + "");
        // The artist name (held in path) is shown in the artist text view.
        viewHolder.artistText.setText(song.getPath() + "");
        // Any exception here, such as an empty NowPlaying.currentPlaylist or a null folder name,
        // hides the equalizer.
        try {
            // The equalizer is shown only on the row of the current song.
            if (!songs.get(position).getFolderName().toString().equalsIgnoreCase(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getFolderName().toString())) {
                // Rows other than the current song get their bars stopped here and are then hidden
                // by the INVISIBLE line below. Matching compares getFolderName() values, ignoring
                // case.
                viewHolder.equalizerView.stopBars();
            } else if (MusicPlayerService.getInstance() != null && MusicPlayerService.getInstance().getMediaPlayer() != null) {
                // On the current row with a live player, animateBars() is called only after a start and
                // not playing. Both branches return before the INVISIBLE line below, so visibility is not reset to
                // INVISIBLE.
                if (NowPlaying.isStarted) {
                    // Shown once playback has started, whether or not NowPlaying.isPlaying is
                    // true.
                    viewHolder.equalizerView.setVisibility(View.VISIBLE);
                    if (!NowPlaying.isPlaying) {
                        viewHolder.equalizerView.animateBars();
                        return;
                    }
                }
                // Reached before a start, or after a start while NowPlaying.isPlaying is true.
                viewHolder.equalizerView.stopBars();
                return;
            } else {
                // This is the current song's row while no service or media player exists yet.
                // Below, it is hidden like any other row.
                viewHolder.equalizerView.stopBars();
            }
            // Reached only for rows other than the current song, or when there is no service or
            // player.
            viewHolder.equalizerView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {

            // Catching every Exception keeps a bad playback state from failing the bind.
            viewHolder.equalizerView.setVisibility(View.INVISIBLE);
        }
    }

    public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType) {
        // Every row is inflated from item_all_song, so every holder this adapter binds is a
        // SongViewHolder.
        return new SongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_all_song, parent, false));
    }

    public int compareTo(Object another) {
        // Every SearchAdapter compares equal to any object, so a stable sort leaves a list of them
        // in its existing order.
        return 0;
    }

    public Filter getFilter() {
        // Created on first use and reused afterwards, always bound to originalSongs.
        if (this.filter == null) {
            // Passing this gives the filter a reference to the adapter it serves.
            this.filter = new SongFilter(this.originalSongs, this);
        }
        return this.filter;
    }

    /**
     * sectionPositions is set only by getSections on a list longer than 10 songs. Entry n is the
     * index of the first title starting with section n.
     */
    public int getPositionForSection(int sectionIndex) {
        return this.sectionPositions.get(sectionIndex);
    }

    public int getSectionForPosition(int i) {
        // Always section 0, so the index cannot tell which letter a row belongs to.
        return 0;
    }

    /**
     * Lists of 10 songs or fewer get an empty array, and sectionPositions keeps its previous
     * value. Sections follow first appearance, not alphabetical order: for titles "Bee", "Axe",
     * "Bat" the sections are B, A at positions 0, 1.
     */
    public Object[] getSections() {
        List<String> sectionList = new ArrayList();
        String SectionString;
        if (this.songs.size() > 10) {
            // Rebuilt on each call that passes the size check, so its positions match the current
            // songs list, including filtered results.
            this.sectionPositions = new ArrayList();
            int size = this.songs.size();
            for (int i = 0; i < size; i++) {
                // An empty title throws StringIndexOutOfBoundsException here.
                SectionString = String.valueOf(((Song) this.songs.get(i)).getTitle().charAt(0)).toUpperCase();
                if (!sectionList.contains(SectionString)) {
                    sectionList.add(SectionString);
                    this.sectionPositions.add(i);
                }
            }
        }
        return sectionList.toArray(new String[0]);
    }

    /**
     * Both methods receive adapter positions, which index songs as it stands at tap time.
     */
    public interface SongClickListener {
        void onSongClick(int i);

        void onMenuClick(int i);
    }

    public class SongViewHolder extends RecyclerView.ViewHolder {
        public TextView artistText;
        public EqualizerView equalizerView;
        public ImageView menuImage;
        public TextView nameText;

        public SongViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.txt_song_name);
            artistText = (TextView) itemView.findViewById(R.id.txt_song_artist);
            menuImage = (ImageView) itemView.findViewById(R.id.menu_image);
            equalizerView = (EqualizerView) itemView.findViewById(R.id.equalizer_view);
            // These listeners are attached once per holder, not on each bind.
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The position indexes songs, the rows now shown, so the same row number can
                    // name a different song after the search text changes.
                    listener.onSongClick(getAdapterPosition());
                    // Rebinding every row after the listener moves the equalizer to the song just
                    // chosen.
                    SearchAdapter.this.notifyDataSetChanged();
                }
            });
            menuImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Unlike row taps, menu taps do not rebind the rows.
                    listener.onMenuClick(getAdapterPosition());
                }
            });
        }
    }
}
