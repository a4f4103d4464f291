/*
 * Narrows a song list by a case-insensitive substring match on titles for a SearchAdapter. As an
 * android.widget.Filter, performFiltering builds the result off the UI thread and publishResults
 * applies it on the UI thread. The adapter's songs field and the static filteredSongs are then set
 * to the same result list before the adapter redraws. Other code can read filteredSongs to see the
 * last published result.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.adapter;

import android.widget.Filter;

import java.util.ArrayList;

import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;

public class SongFilter extends Filter {
    public static ArrayList<Song> filteredSongs = new ArrayList<>();
    SearchAdapter adapter;
    ArrayList<Song> songs;

    public SongFilter(ArrayList<Song> songs, SearchAdapter adapter) {
        this.adapter = adapter;
        this.songs = songs;
    }

    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        if (constraint == null || constraint.length() <= 0) {
            filteredSongs = new ArrayList<>();
            // An empty or null query returns the original list object, so every song is shown
            // again.
            results.count = this.songs.size();
            results.values = this.songs;
        } else {
            // Both the query and each title are upper-cased, so "love" becomes "LOVE" and matches
            // the title "Lovely Day".
            constraint = constraint.toString().toUpperCase();
            ArrayList<Song> filters = new ArrayList<>();
            for (int i = 0; i < this.songs.size(); i++) {
                if (this.songs.get(i).getTitle().toUpperCase().contains(constraint)) {
                    filters.add(this.songs.get(i));
                }
            }
            results.count = filters.size();
            results.values = filters;
            filteredSongs = filters;
        }
        return results;
    }

    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Replaces the adapter's list rather than filling it, so with an empty query the adapter
        // holds this filter's source list itself.
        this.adapter.songs = (ArrayList) results.values;
        filteredSongs = new ArrayList<>();
        filteredSongs = this.adapter.songs;
        this.adapter.notifyDataSetChanged();
    }
}
