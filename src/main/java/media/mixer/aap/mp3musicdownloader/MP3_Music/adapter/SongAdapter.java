/*
 * Supplies RecyclerView rows for a list of songs, showing each song's title and path. A row's
 * equalizer is driven by shared player state: bind compares the row's folder name with that of the
 * song at NowPlaying.currentIndex in NowPlaying.currentPlaylist, then checks MusicPlayerService
 * and the NowPlaying flags. A row click calls the listener and then rebinds all rows, so every
 * equalizer is worked out again from the state as it stands after the listener runs. First-letter
 * title sections are built only for lists of more than ten songs.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * compareTo always returns 0, and getSectionForPosition always returns 0.
 */
public class SongAdapter extends RecyclerView.Adapter implements SectionIndexer, Comparable {
    SongAdapterListener listener;
    /**
     * This is the list passed to the constructor, kept by reference.
     */
    private ArrayList<Song> songs;
    private ArrayList<Integer> sectionPositions;
    /**
     * Takes no Context, because binding loads no images.
     */
    public SongAdapter(ArrayList<Song> songslist, SongAdapterListener listener) {
        this.songs = new ArrayList<>();
        this.songs = songslist;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSongViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSongViewHolder((SongViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public Object[] getSections() {
        List<String> sections = new ArrayList<>();
        // Ten songs or fewer give an empty array and leave sectionPositions unchanged. Titles
        // "alive", "Angel", "Bones" give A at 0 and B at 2.
        if (songs.size() > 10) {
            sectionPositions = new ArrayList<>();
            for (int i = 0, size = songs.size(); i < size; i++) {
                // An empty title throws StringIndexOutOfBoundsException from charAt(0).
                String section = String.valueOf(songs.get(i).getTitle().charAt(0)).toUpperCase();
                if (!sections.contains(section)) {
                    sections.add(section);
                    sectionPositions.add(i);
                }
            }
        }

        return sections.toArray(new String[0]);
    }

    public int getPositionForSection(int sectionIndex) {
        // sectionIndex must index the array from the last getSections call that stored positions.
        return sectionPositions.get(sectionIndex);
    }

    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public int compareTo(Object o) {
        return 0;
    }

    public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType) {
        return new SongViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_all_song, parent, false));
    }

    public void bindSongViewHolder(SongViewHolder holder, int position) {


        Song song = songs.get(position);
        holder.songName.setText(song.getTitle() + "");
        // The second text view shows the song's file path; appending "" turns a null path into the
        // text "null".
        holder.songArtist.setText(song.getPath() + "");
        // paths are compared ignoring case. Any exception, such as an empty playlist or
        // currentIndex past its end, hides the equalizer.
        try
        {
            // the equalizer is only shown on the row of the current song
            if(!songs.get(position).getFolderName().toString().equalsIgnoreCase(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getFolderName().toString()))
            {
                // A non-current row stops its bars and then falls through to the INVISIBLE line
                // below.
                holder.equalizerView.stopBars();
            }
            else if(MusicPlayerService.getInstance() == null || MusicPlayerService.getInstance().getMediaPlayer() == null)
            {
                // If there is no service instance or no media player, the current row is also
                // stopped and hidden.
                holder.equalizerView.stopBars();
            }
            else
            {
                // reached only for the current song with a player; both paths return before the
                // INVISIBLE line, so before a start this row's visibility is not set here.
                if(NowPlaying.isStarted)
                {
                    // When NowPlaying.isStarted is true, the bars animate only while
                    // NowPlaying.isPlaying is false. With isStarted true and isPlaying false, the
                    // row is made visible, animated, and the method returns.
                    holder.equalizerView.setVisibility(View.VISIBLE);
                    if (!NowPlaying.isPlaying)
                    {
                        holder.equalizerView.animateBars();
                        return;
                    }
                }
                // Reached when isStarted is false or isPlaying is true; the bars stop, and only
                // the started case has set visibility.
                holder.equalizerView.stopBars();
                return;
            }
            // Only rows that are not current, or that have no player, arrive here.
            holder.equalizerView.setVisibility(View.INVISIBLE);
        }
        catch(Exception e)
        {

            // Hides the bars but does not stop their animation.
            holder.equalizerView.setVisibility(View.INVISIBLE);
        }

    }

    public interface SongAdapterListener {
        void onMenuClick(int position);

        void onItemClick(int position);
    }

    public class SongViewHolder extends RecyclerView.ViewHolder {
        public TextView songName;
        public TextView songArtist;
        public ImageView menuImage;
        public EqualizerView equalizerView;
        /**
         * Finds the four child views once for each holder when it is created.
         */
        public SongViewHolder(View itemView) {
            super(itemView);
            songName = (TextView) itemView.findViewById(R.id.txt_song_name);
            songArtist = (TextView) itemView.findViewById(R.id.txt_song_artist);
            menuImage = (ImageView) itemView.findViewById(R.id.menu_image);
            equalizerView = (EqualizerView) itemView.findViewById(R.id.equalizer_view);

            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    listener.onItemClick(getAdapterPosition());
                    // Runs after the listener, so a change the listener makes to NowPlaying is
                    // shown on every bound row, including the previous current song.
                    SongAdapter.this.notifyDataSetChanged();
                }
            });

            // menu clicks only notify the listener; item clicks also call notifyDataSetChanged()
            // afterwards.
            menuImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The position is unchecked and may be RecyclerView.NO_POSITION.
                    listener.onMenuClick(getAdapterPosition());
                }
            });
        }
    }
}
