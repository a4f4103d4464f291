/*
 * Supplies RecyclerView rows for a list of folder entries, each a Song, and reuses the album row
 * layout. Each row shows the entry's name and its getSongCount value. An artwork load is started,
 * but the image view is then hidden. Row and menu-icon clicks send the adapter position to the
 * FolderClickListener. First-letter sections are built from titles only when there are more than
 * ten entries, and getPositionForSection depends on an earlier getSections call having filled
 * sectionPositions.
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

import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.R;

/**
 * compareTo treats all objects as equal, and getSectionForPosition answers 0 for every position.
 */
public class FolderAdapter extends RecyclerView.Adapter implements SectionIndexer, Comparable {
    FolderClickListener listener;
    private Context context;
    /**
     * This is the list object passed to the constructor, not a copy, so the caller's changes
     * appear after a notify call.
     */
    private ArrayList<Song> folders;
    /**
     * First adapter index of each section letter; it stays null until getSections sees more than
     * ten folders.
     */
    private ArrayList<Integer> sectionPositions;

    public FolderAdapter(Context context, ArrayList<Song> folders, FolderClickListener listener) {
        this.folders = new ArrayList<>();
        this.context = context;
        this.folders = folders;
        this.listener = listener;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFolderViewHolder((FolderViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    public Object[] getSections() {
        List<String> sections = new ArrayList<>();
        // Ten folders or fewer give an empty array and leave the previous positions in place. For
        // titles "music", "Movies", "Pics" the sections are M at 0 and P at 2.
        if (folders.size() > 10) {
            sectionPositions = new ArrayList<>();
            for (int i = 0, size = folders.size(); i < size; i++) {
                // Sections here use the title, while rows display the name; an empty title makes
                // charAt(0) throw.
                String section = String.valueOf(folders.get(i).getTitle().charAt(0)).toUpperCase();
                if (!sections.contains(section)) {
                    sections.add(section);
                    sectionPositions.add(i);
                }
            }
        }

        return sections.toArray(new String[0]);
    }

    public int getPositionForSection(int sectionIndex) {
        // Valid only for indexes into the last section array that was built.
        return sectionPositions.get(sectionIndex);
    }

    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public int compareTo(Object o) {
        return 0;
    }

    public FolderViewHolder createFolderViewHolder(ViewGroup parent, int viewType) {
        return new FolderViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_album_layout, parent, false));
    }

    public void bindFolderViewHolder(FolderViewHolder holder, int position) {

        Song song = folders.get(position);
        try {
            // The entry's getDuration value is used directly as the id at the end of the album-art
            // URI.
            long albumId = song.getDuration();
            Glide.with(context).load("content://media/external/audio/albumart/" + albumId).apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.disk_player)).into(holder.albumImage);
            // Hiding the view right after the load starts means folder rows show no artwork, even
            // though Glide still loads into it.
            holder.albumImage.setVisibility(View.GONE);
            holder.artistName.setText(song.getName());
            // For example, a folder whose count is 12 shows "12 Song".
            holder.noSongText.setText(song.getSongCount() + " Song");
        } catch (IndexOutOfBoundsException e) {

        }

    }

    public interface FolderClickListener {
        void onMenuClick(int position);

        void onItemClick(int position);
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public TextView artistName;
        public ImageView menuImage;
        public ImageView albumImage;
        public TextView noSongText;

        /**
         * Binds the shared layout's views once, and the text view with id txt_no_song becomes
         * noSongText.
         */
        public FolderViewHolder(View itemView) {
            super(itemView);
            noSongText = (TextView) itemView.findViewById(R.id.txt_no_song);
            artistName = (TextView) itemView.findViewById(R.id.txt_artist_name);
            menuImage = (ImageView) itemView.findViewById(R.id.image_menu);
            albumImage = (ImageView) itemView.findViewById(R.id.albumimage);

            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The position comes from getAdapterPosition and may be
                    // RecyclerView.NO_POSITION during a pending layout.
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
