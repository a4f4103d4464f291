/*
 * Supplies RecyclerView rows for a list of album entries, each a Song. Each row shows the entry's
 * name and the number of songs that AlbumFragment.albumSongs maps to that name, with artwork
 * loaded by Glide from a MediaStore album-art URI. Clicks on a row and on its menu icon pass the
 * adapter position to the AlbumAdapterListener. The SectionIndexer methods build first-letter
 * sections only when there are more than ten entries, and getPositionForSection reads positions
 * stored by an earlier getSections call.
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

import media.mixer.aap.mp3musicdownloader.MP3_Music.fragment.AlbumFragment;
import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.R;

/**
 * compareTo reports every pair as equal, and getSectionForPosition maps every position to section
 * 0.
 */
public class AlbumAdapter extends RecyclerView.Adapter implements SectionIndexer, Comparable {
    AlbumAdapterListener listener;
    /**
     * Holds the caller's list object itself, because the constructor assigns the argument straight
     * to this field.
     */
    private ArrayList<Song> albums;
    /**
     * Adapter index of the first entry in each section, parallel to the array that getSections
     * returns; it stays null until getSections runs with more than ten entries.
     */
    private ArrayList<Integer> sectionPositions;

    private Context context;

    public AlbumAdapter(Context context, ArrayList<Song> albums, AlbumAdapterListener listener) {
        this.albums = new ArrayList<>();
        this.context = context;
        this.albums = albums;
        this.listener = listener;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAlbumViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAlbumViewHolder((AlbumViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    public Object[] getSections() {
        List<String> sections = new ArrayList<>();
        // With ten entries or fewer this returns an empty array and leaves sectionPositions as it
        // was. With more, names "abba", "Aqua", "Blur" at positions 0 to 2 give sections A and B
        // with positions 0 and 2.
        if (albums.size() > 10) {
            sectionPositions = new ArrayList<>();
            for (int i = 0, size = albums.size(); i < size; i++) {
                // An empty name makes charAt(0) throw StringIndexOutOfBoundsException.
                String section = String.valueOf(albums.get(i).getName().charAt(0)).toUpperCase();
                if (!sections.contains(section)) {
                    sections.add(section);
                    sectionPositions.add(i);
                }
            }
        }

        return sections.toArray(new String[0]);
    }

    public int getPositionForSection(int sectionIndex) {
        // sectionIndex must be within the array from the last getSections call that filled
        // sectionPositions.
        return sectionPositions.get(sectionIndex);
    }

    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public int compareTo(Object o) {
        return 0;
    }

    public AlbumViewHolder createAlbumViewHolder(ViewGroup parent, int viewType) {
        return new AlbumViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_album_layout, parent, false));
    }

    public void bindAlbumViewHolder(AlbumViewHolder holder, int position) {

        Song album = albums.get(position);
        try {
            // Finds this album's songs by looking up its name as the key.
            ArrayList<Song> songslist = AlbumFragment.albumSongs.get(album.getName());

            // The first song's getDuration value becomes the id at the end of the album-art URI,
            // so an empty song list throws here before any view is touched.
            long albumId = songslist.get(0).getDuration();
            // The disk_player drawable is shown while Glide loads the image.
            Glide.with(context).load("content://media/external/audio/albumart/" + albumId).apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.disk_player)).into(holder.albumImage);
            holder.artistName.setText(album.getName());
            // For example, a list of three songs shows "3 Song".
            holder.songCount.setText(songslist.size() + " Song");


        } catch (IndexOutOfBoundsException e) {
            // album without songs: leave the row as it is
        }

    }

    public interface AlbumAdapterListener {
        void onMenuClick(int position);

        void onItemClick(int position);
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        public TextView artistName;
        public TextView songCount;
        public ImageView menuImage;
        public ImageView albumImage;

        /**
         * Looks up the four child views once per holder, so binding can reuse them without
         * searching the layout again.
         */
        public AlbumViewHolder(View itemView) {
            super(itemView);
            artistName = (TextView) itemView.findViewById(R.id.txt_artist_name);
            menuImage = (ImageView) itemView.findViewById(R.id.image_menu);
            albumImage = (ImageView) itemView.findViewById(R.id.albumimage);
            songCount = (TextView) itemView.findViewById(R.id.txt_no_song);

            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is
                    // pending, and it is passed on unchecked.
                    listener.onItemClick(getAdapterPosition());
                }
            });

            menuImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    listener.onMenuClick(getAdapterPosition());
                }
            });
        }
    }
}
