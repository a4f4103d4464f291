/*
 * Lists playlists as rows showing a name and a song count, each with a menu icon that opens a
 * bottom dialog. In that dialog a delete icon dismisses it and opens a second confirmation dialog.
 * Confirming deletes the playlist from PlaylistDatabase by name, removes the row and refreshes the
 * list. The two dialogs are kept in the fields playlistDialog and songDialog, which the click
 * handlers set and dismiss in that order, so each handler relies on the field set by the step
 * before it.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import media.mixer.aap.mp3musicdownloader.MP3_Music.dialog.BaseBottomDialog;
import media.mixer.aap.mp3musicdownloader.MP3_Music.dialog.BottomDialogBuilder;
import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.PlaylistDatabase;
import media.mixer.aap.mp3musicdownloader.R;

public class PlaylistAdapter extends ArrayAdapter<Song> {

    Context context;
    /**
     * The same list is passed to the ArrayAdapter superclass, so removing an entry here changes
     * the rows shown once notifyDataSetChanged runs.
     */
    ArrayList<Song> songs;
    LayoutInflater inflater;
    /**
     * Reassigned on every getView call; each row keeps its own holder in its view tag.
     */
    PlaylistViewHolder holder;
    PlaylistDatabase database;
    BaseBottomDialog playlistDialog;
    private BaseBottomDialog songDialog;
    FragmentManager fragmentManager;

    public PlaylistAdapter(Context context, int resource, ArrayList<Song> songs, FragmentManager fragmentManager) {
        super(context, resource, songs);
        this.songs = songs;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        database = new PlaylistDatabase(context);
        this.fragmentManager = fragmentManager;
    }

    /**
     * Runs when the first dialog binds its view. The delete click dismisses playlistDialog, so
     * that field must already hold the dialog, as it does when the menu click assigns it.
     */
    private void showSongDeleteDialog(View v, final int position, final Song song) {
        TextView deleteIcon = (TextView) v.findViewById(R.id.delete_song_file);
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                playlistDialog.dismiss();
                songDialog = BottomDialogBuilder.create(fragmentManager)
                        .setViewListener(new BottomDialogBuilder.DialogViewListener() {
                            public void bindView(View contentView) {
                                bindDeleteDialog(contentView, position, song);
                            }
                        }).setLayoutRes(R.layout.dialog_delete).setDimAmount(0.5f).setTag("BottomDialog").show();
            }
        });
    }

    private void bindDeleteDialog(View view, final int position, final Song song) {
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        ((Button) view.findViewById(R.id.btn_delete)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens a fresh database handle, deletes by the entry's name and closes it again
                // before the in-memory list is touched.
                PlaylistDatabase database = new PlaylistDatabase(context);
                database.open();
                database.deletePlaylist(song.getName());
                database.close();
                // Removes by the position captured when the row was bound, and the refresh then
                // redraws the rows below it.
                songs.remove(position);
                notifyDataSetChanged();
                songDialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                songDialog.dismiss();
            }
        });
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is no recycled view; a recycled view brings its holder
        // back through the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_playlist_fragment, parent, false);
            holder = new PlaylistViewHolder();
            holder.playlistName = (TextView) convertView.findViewById(R.id.txt_ply_name);
            holder.songCount = (TextView) convertView.findViewById(R.id.txt_ply_no_song);
            holder.menuImage = (ImageView) convertView.findViewById(R.id.menu_image);
            convertView.setTag(holder);
        } else {
            holder = (PlaylistViewHolder) convertView.getTag();
        }
        final Song song = songs.get(position);
        // The count text comes from getSongCount, so 12 shows "12 songs".
        holder.songCount.setText(song.getSongCount() + " songs");

        holder.playlistName.setText(song.getName());
        // The listener is set again on every bind, so a recycled row's menu acts on its current
        // position and entry.
        holder.menuImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                playlistDialog = BottomDialogBuilder.create(fragmentManager)
                        .setViewListener(new BottomDialogBuilder.DialogViewListener() {
                            public void bindView(View contentView) {
                                showSongDeleteDialog(contentView, position, song);
                            }
                        }).setLayoutRes(R.layout.dialog_playlist_delete).setDimAmount(0.5f).setTag("BottomDialog").show();
            }
        });

        return convertView;
    }

    private class PlaylistViewHolder {
        TextView playlistName;
        ImageView menuImage;
        TextView songCount;
    }
}
