/*
 * Feeds artist rows to a RecyclerView and to the letter index beside it. onCreateViewHolder and
 * onBindViewHolder only delegate to createArtistViewHolder and bindArtistViewHolder, which fill in
 * the name, the song count and the cover. The index must call getSections before
 * getPositionForSection, because only getSections fills sectionPositions. Row taps and menu taps
 * go out through the SongClickListener as adapter positions. The adapter never changes its own
 * list.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import media.mixer.aap.mp3musicdownloader.MP3_Music.fragment.ArtistFragment;
import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.view.CircleImageView;
import media.mixer.aap.mp3musicdownloader.R;

/**
 * lists artists: each Song is one artist row, and its songs come from ArtistFragment.artistSongs
 * keyed by getName().
 */
public class ArtistAdapter extends RecyclerView.Adapter implements SectionIndexer, Comparable {
    /**
     * Both holder click listeners call this with no null check, so it must be set before any row
     * can be tapped.
     */
    SongClickListener listener;
    /**
     * Used only to start Glide loads while binding.
     */
    private Context context;
    private ArrayList<Song> artists;
    /**
     * Null until getSections runs on more than 10 artists. Entry n is the first position of
     * section n.
     */
    private ArrayList<Integer> sectionPositions;

    /**
     * the adapter keeps the caller's list, not a copy, so later changes to it change what is
     * shown.
     */
    public ArtistAdapter(Context context, ArrayList<Song> artists, SongClickListener listener) {
        this.artists = new ArrayList<>();
        this.context = context;
        this.artists = artists;
        this.listener = listener;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createArtistViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindArtistViewHolder((ArtistViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // Counts artist rows, not songs, and follows the size of the caller's list at each layout.
        return artists.size();
    }

    /**
     * one section per distinct upper-cased first letter of getName(), built only for more than 10
     * artists. Only the first position of each letter is kept, so the list should be sorted by
     * name. Names must be non-empty.
     */
    public Object[] getSections() {
        List<String> sections = new ArrayList<>();
        if (artists.size() > 10) {
            sectionPositions = new ArrayList<>();
            for (int i = 0, size = artists.size(); i < size; i++) {
                // Example: the names "Blue", "bar" and "Stone" give B at 0 and S at 2, because
                // "bar" upper-cases to the B already listed.
                String section = String.valueOf(artists.get(i).getName().charAt(0)).toUpperCase();
                if (!sections.contains(section)) {
                    sections.add(section);
                    sectionPositions.add(i);
                }
            }
        }

        // With 10 artists or fewer the array is empty, so no index is drawn, and sectionPositions
        // keeps whatever an earlier call stored.
        return sections.toArray(new String[0]);
    }

    /**
     * valid only after getSections has run on more than 10 artists, with sectionIndex below the
     * section count.
     */
    public int getPositionForSection(int sectionIndex) {
        return sectionPositions.get(sectionIndex);
    }

    /**
     * every position reports section 0.
     */
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * every adapter compares equal to any object.
     */
    @Override
    public int compareTo(Object o) {
        return 0;
    }

    public ArtistViewHolder createArtistViewHolder(ViewGroup parent, int viewType) {
        return new ArtistViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_artist_layout, parent, false));
    }

    public void bindArtistViewHolder(ArtistViewHolder holder, int position) {
        // Only getName() of this row's Song is used here. The count and the cover come from the
        // map entry for that name.
        Song song = artists.get(position);

        try {
            // artistSongs must hold a list for each artist name; only an empty list is caught
            // below.
            ArrayList<Song> songslist = ArtistFragment.artistSongs.get(song.getName());

            long albumId = songslist.get(0).getDuration();
            // Glide loads the image into the circular view without blocking, and shows disk_player
            // while the request is pending.
            Glide.with(context).load("content://media/external/audio/albumart/" + albumId).apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.disk_player)).into(holder.albumImage);
            // The name is set only after the lookup above succeeds. A recycled holder whose lookup
            // throws therefore keeps the previous artist's name and count.
            holder.artistName.setText(song.getName());
            // always singular: 12 songs read "12 Song".
            holder.songCount.setText(songslist.size() + " Song");


        } catch (IndexOutOfBoundsException e) {
            // artist without songs: leave the row as it is
        }


    }

    public interface SongClickListener {
        void onMenuClick(int position);

        void onItemClick(int position);
    }

    /**
     * The views are found and the listeners attached once for each inflated row, so binding only
     * changes content.
     */
    public class ArtistViewHolder extends RecyclerView.ViewHolder {
        public TextView artistName;
        public TextView songCount;
        public ImageView menuImage;
        public CircleImageView albumImage;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            artistName = (TextView) itemView.findViewById(R.id.txt_artist_name);
            menuImage = (ImageView) itemView.findViewById(R.id.image_menu);
            albumImage = (CircleImageView) itemView.findViewById(R.id.albumimage);
            // this layout's count view is txt_total_song, unlike the album row's txt_no_song.
            songCount = (TextView) itemView.findViewById(R.id.txt_total_song);

            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The position is read when the tap happens, so it matches the row's current
                    // place. It is RecyclerView.NO_POSITION (-1) for a row that is no longer
                    // bound.
                    listener.onItemClick(getAdapterPosition());
                }
            });

            // The menu icon has its own listener, so a tap on it reports onMenuClick only, not
            // onItemClick as well.
            menuImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    listener.onMenuClick(getAdapterPosition());
                }
            });
        }
    }
}
