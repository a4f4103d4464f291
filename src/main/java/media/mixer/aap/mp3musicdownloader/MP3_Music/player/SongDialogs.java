/*
 * Static helpers behind the per-song actions: a bottom-sheet playlist picker, a create-playlist
 * dialog, a song-details dialog, sharing, and setting a ringtone. showPlaylistDialog loads
 * playlists into the shared static list and builds one row per playlist through addPlaylistItem,
 * plus a final create row. Tapping a row dismisses the shared bottomDialog, then either opens
 * showCreatePlaylistDialog or dispatches on the action code to MediaLibrary or
 * insertSongsIntoPlaylist. PlaylistDatabase is opened before queries and closed when done.
 * setAsRingtone relies on checkWriteSettingsPermission and findAudioId to choose between inserting
 * and updating a MediaStore row.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import media.mixer.aap.mp3musicdownloader.MP3_Music.dialog.BaseBottomDialog;
import media.mixer.aap.mp3musicdownloader.MP3_Music.dialog.BottomDialogBuilder;
import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.view.CircleImageView;
import media.mixer.aap.mp3musicdownloader.R;

public class SongDialogs {

    /**
     * Static and replaced on each showPlaylistDialog call, so the bindView callback reads
     * whichever list was loaded last.
     */
    public static ArrayList<Song> playlists = new ArrayList<>();

    /**
     * Held statically so the row click handler in addPlaylistItem can dismiss the sheet; null
     * until the first showPlaylistDialog.
     */
    public static BaseBottomDialog bottomDialog;
    public static PlaylistCallback callback;

    /**
     * Writes the static callback, so each construction replaces it for every user of this class.
     */
    public SongDialogs(PlaylistCallback callback){
        this.callback = callback;
    }

    /**
     * Splits millis into hours, minutes and seconds. For example, 3,725,000 gives 1 hour, 2
     * minutes and 5 seconds, returned as "1:02:05", while 65,000 gives "01:05" with no hour part.
     * Minutes are always two digits; hours are not padded.
     */
    public static String formatDuration(long millis) {
        try {
            long hour = millis / (60 * 60 * 1000);
            long minute = (millis - hour * (60 * 60 * 1000))
                    / (60 * 1000);
            String minuteString = (minute < 10) ? "0" + minute : "" + minute;
            long second = (millis - hour * (60 * 60 * 1000) - minute
                    * (60 * 1000)) / 1000;
            String secondString = "" + second + "";
            // For non-negative input the seconds stay below 60 after whole hours and minutes are
            // removed, so the substring branch never shortens a value, and a single digit gets a
            // leading zero.
            if (secondString.length() < 2) {
                secondString = "0" + secondString;
            } else {
                secondString = secondString.substring(0, 2);
            }
            if (hour > 0) {
                return hour + ":" + minuteString + ":" + secondString;
            } else {
                return minuteString + ":" + secondString;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks up the MediaStore _ID of the row whose DATA column equals the exact path. Returns null
     * for a null path, for no match, or when the query throws.
     */
    public static String findAudioId(Context context, String path) {
        String id = null;
        if (path != null) {
            try {
                Cursor cursor = context.getContentResolver()
                        .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.MediaColumns._ID},
                                MediaStore.MediaColumns.DATA + " = ?",
                                new String[]{path}, null);

                // Only the first matching row is used if several share the path.
                if (cursor != null && cursor.moveToFirst()) {
                    id = cursor.getString(cursor
                            .getColumnIndex(MediaStore.MediaColumns._ID));
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return id;
    }

    /**
     * Builds the picker sheet from create_playlist. action selects what the tapped playlist
     * receives (0 song, 1 artist, 2 album, 3 folder), as dispatched in addPlaylistItem.
     */
    public static void showPlaylistDialog(final Activity activity, FragmentManager fragmentManager,
                                          final Song song, final int action){
        playlists.clear();
        playlists = MediaLibrary.getPlaylists(activity);
        bottomDialog = BottomDialogBuilder
                .create(fragmentManager)
                .setViewListener(new BottomDialogBuilder.DialogViewListener() {
                    @Override
                    public void bindView(View v) {
                        LinearLayout lytPlaylist = (LinearLayout) v.findViewById(R.id.lyt_playlist);
                        for (int i = 0; i < playlists.size(); i++) {
                            // Each row's label is the playlist name taken from getArtist of the
                            // Song objects returned by getPlaylists, and the click handler reads
                            // that label back as the target playlist.
                            addPlaylistItem(activity, lytPlaylist, playlists.get(i).getArtist(),song,action);
                        }
                        // This row is recognised by its text, so a real playlist named "Create new
                        // Playlist" in any letter case would open the create dialog instead.
                        addPlaylistItem(activity,lytPlaylist,"Create new Playlist",song,action);
                    }
                })
                .setLayoutRes(R.layout.create_playlist)
                .setDimAmount(0.5f)
                .setTag("BottomDialog")
                .show();
    }

    /**
     * Copies every song of a folder into a playlist and skips songs already in it. It opens its
     * own PlaylistDatabase and closes both the cursor and the database at the end.
     */
    public static void insertSongsIntoPlaylist(Context context, String folderName, String playlist) {
        PlaylistDatabase playlistDatabase = new PlaylistDatabase(context);
        playlistDatabase.open();
        boolean addStatus = false;
        ArrayList detail = new ArrayList<Song>();
        Cursor cursor = playlistDatabase.getFolderSongs(folderName);

        // An empty folder cursor skips the loop and shows no toast.
        if (cursor.moveToFirst()) {
            do {
                if(cursor.getCount()>0) {
                    Song song = new Song();
                    String addTopPlayListIs = cursor.getString(0) + "  || " + cursor.getString(1) + "  ||    " + cursor.getString(2) +
                            "   ||   " + cursor.getString(3) + "   " + cursor.getString(4) + "  || " + cursor.getString(5) + "  || " + cursor.getString(6);
                    song.setTitle(cursor.getString(1));
                    song.setPath(cursor.getString(3));
                    song.setArtist(cursor.getString(4));
                    // Column 7 must hold a numeric string; otherwise Long.parseLong throws
                    // NumberFormatException out of this method.
                    song.setDuration(Long.parseLong(cursor.getString(7)));
                    song.setFolderName(cursor.getString(6));
                    // The duplicate check matches on column 6, stored as folderName, within the
                    // target playlist; a hit leaves the playlist unchanged.
                    Cursor cursorValidate = playlistDatabase.findPlaylistSong(song.getFolderName(), playlist);
                    if (cursorValidate.getCount() > 0) {
                        cursorValidate.close();
                        addStatus = false;
                    } else {
                        // Copies the source row column for column, except that the target playlist
                        // name takes the place of column 5.
                        playlistDatabase.insertPlaylistSong(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), playlist, cursor.getString(6), cursor.getString(7), cursor.getString(8));
                        cursorValidate.close();
                        addStatus = true;
                    }
                    detail.add(song);
                }

            } while (cursor.moveToNext());
            String msg = addStatus ? folderName + " added into " + playlist : "already Inserted";
            // A duplicate message gets a short toast and an insertion message a long one.
            Toast.makeText(context, msg, msg.equals("already Inserted") ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();

        }
        cursor.close();
        playlistDatabase.close();
    }


    /**
     * Shows a full-screen details dialog: album art loaded with Glide behind a disk placeholder,
     * text fields from the song, and the file size when the file at getFolderName exists.
     */
    public static void showSongDetails(Context context, Song songs) {
        final Dialog dialogs = new Dialog(context, R.style.Theme_AppCompat_Dialog);
        dialogs.setContentView(R.layout.songdetail);
        TextView tvTitle = dialogs.findViewById(R.id.text);
        TextView tvArtist = dialogs.findViewById(R.id.path);
        TextView tvAlbum = dialogs.findViewById(R.id.width);
        TextView tvDuration = dialogs.findViewById(R.id.height);
        TextView tvSize = dialogs.findViewById(R.id.mimetype);
        TextView tvPath = dialogs.findViewById(R.id.date);

        LinearLayout layout_bg=dialogs.findViewById(R.id.dialog_layout);
        CircleImageView song_image=dialogs.findViewById(R.id.song_image);

        try {
            long albumId = songs.getDuration();

            Glide.with(context).load("content://media/external/audio/albumart/" + albumId)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.disk_player))
                    .into( song_image);
        }catch (Exception e) {
            // Album art is optional; the details are shown without it.
        }

        ImageView btnCloseSongDetails = dialogs.findViewById(R.id.btn_close);
        tvTitle.setText("" + songs.getTitle());
        tvArtist.setText("" + songs.getPath());
        tvAlbum.setText("" + songs.getArtist());
        tvDuration.setText(formatDuration(songs.getSize()) + " min");

        // getFolderName holds the file path here and in setAsRingtone; a missing file leaves the
        // size field as the layout set it.
        File s = new File(songs.getFolderName());
        if (s.exists()) {
            double bytes = s.length();
            double kilobytes = (bytes / 1024);
            // Sizes of 1 MB and up show in MB. For example, 1,572,864 bytes is 1,536 KB and shows
            // as "1.5 MB", while 512,000 bytes shows as "500 KB".
            if (kilobytes >= 1024) {
                tvSize.setText("" + (new DecimalFormat("##.##").format(kilobytes / 1024)) + " MB");
            } else {
                tvSize.setText(" " + (new DecimalFormat("##.##").format(kilobytes)) + " KB");
            }
        }
        tvPath.setText("" + songs.getFolderName());
        dialogs.show();


        btnCloseSongDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogs.dismiss();
            }
        });

        // Removing the window background drops the default dialog frame, so the layout's own
        // background shows.
        dialogs.getWindow().setBackgroundDrawable(null);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int deviceWidth = displayMetrics.widthPixels;
        int deviceHeight = displayMetrics.heightPixels;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialogs.getWindow().getAttributes());
        // The factor 1.00 sizes the window to the full display width and height in pixels.
        layoutParams.width = (int) (deviceWidth * 1.00f);
        layoutParams.height = (int) (deviceHeight * 1.00f);
        dialogs.getWindow().setAttributes(layoutParams);
    }
/**
 * Returns true below Android 6.0, where no runtime grant exists. From 6.0 it returns
 * Settings.System.canWrite; when that is false, it opens the system write-settings screen for this
 * package and still returns false, so the caller must try again after the user grants access.
 */
public static boolean checkWriteSettingsPermission(Context context){
    boolean permission = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        permission = Settings.System.canWrite(context);
        if (!permission) {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }
    return permission;
}
    /**
     * Shows the name dialog and returns at once, before the user acts; saving happens in the
     * button listener.
     */
    public static String showCreatePlaylistDialog(final Activity activity) {
        final PlaylistDatabase database=new  PlaylistDatabase(activity);
        AlertDialog.Builder builder;
        // From Android 6.0 the builder gets the Alert_Dialog theme through a ContextThemeWrapper;
        // older versions use the activity's own theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Alert_Dialog));
        } else {
            builder = new AlertDialog.Builder(activity);
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        @SuppressLint("InflateParams")
        View dialogView = inflater.inflate(R.layout.dialog_layout, null);
        final EditText edt = dialogView.findViewById(R.id.edt_playlist_name);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancle);
        Button btnSave = dialogView.findViewById(R.id.btn_save);
        builder.setView(dialogView);
        final String[] result = new String[1];
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = edt.getText().toString();
                // matches("") is true only for an empty string, so a name made of spaces passes
                // and is stored.
                if (name.matches("")) {
                    edt.setError("Enter Playlylist name");
                    return;
                } else {
                    database.open();
                    // Names are unique: an existing name only shows a toast, and the dialog is
                    // dismissed without inserting.
                    Cursor cursor=database.queryPlaylistByName(name);
                    if (cursor.getCount()>0){
                        Toast.makeText(activity,"Already created",Toast.LENGTH_LONG).show();
                        cursor.close();
                        database.close();
                    }else {
                        cursor.close();
                        database.insertPlaylist(name);
                        database.close();
                        NowPlaying.currentQuery=name;
                        onPlaylistsUpdated(activity);
                    }
                }
                // An empty name returns above, so the dialog stays open with its error.
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        return result[0];
    }

    /**
     * Inflates one picker row under parent. Its click handler dismisses the shared bottomDialog
     * first, then acts on the row's text.
     */
    private static void addPlaylistItem(final Activity activity,LinearLayout parent,String categoryName, final Song song, final int action) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.item_playlist_name, parent, false);
        final TextView textView = (TextView) v.findViewById(R.id.txt_playlist_name);
        textView.setText(""+ categoryName);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomDialog != null) {
                    bottomDialog.dismiss();
                }

                String selectPlaylist= textView.getText().toString();
                if (selectPlaylist.equalsIgnoreCase("Create new Playlist")){
                    showCreatePlaylistDialog(activity);
               new  SongDialogs(new PlaylistCallback() {

           });
                }else{
                    // Action 0 passes song.getAlbum() together with the Song. Actions 1 and 2 pass
                    // song.getArtist() to the artist and album helpers, and 3 treats
                    // song.getArtist() as the folder name. Any other action does nothing.
                    if (action==0){
                        MediaLibrary.addSongToPlaylist(activity, song.getAlbum(), selectPlaylist, song);
                    }else if (action==2){
                        MediaLibrary.addAlbumToPlaylist(activity, song.getArtist(),selectPlaylist);
                    }else if (action==1){
                        MediaLibrary.addArtistToPlaylist(activity, song.getArtist(),selectPlaylist);
                    }
                    else if (action==3){
                        SongDialogs.insertSongsIntoPlaylist(activity, song.getArtist(), selectPlaylist);
                    }
                }

            }
        });
        parent.addView(v);
    }


    /**
     * Sends the file through a chooser, with a store-link text and the app name as subject.
     */
    public static void shareAudio(Context context, String path) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");

        // The authority must match a FileProvider declared in the manifest, and getUriForFile
        // throws IllegalArgumentException for a path outside that provider's configured roots.
        Uri u = FileProvider.getUriForFile(context, "cheeseing.llc.provider", new File(path));
        shareIntent.putExtra(Intent.EXTRA_STREAM, u);
        String app_name = "Download  From PlayStore " + " http://play.google.com/store/apps/details?id=" + context.getPackageName();
        shareIntent.putExtra(Intent.EXTRA_TEXT, app_name);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
        // NEW_TASK because the context may not be an Activity.
        context.startActivity(Intent.createChooser(shareIntent, "Share Audio Clip").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

    }

    /**
     * Marks the song's file as a ringtone in MediaStore and makes it the default. Without
     * write-settings permission it only opens the settings screen, and it does nothing when the
     * path is not an existing file.
     */
    public static void setAsRingtone(Context context, Song song) {
        if(checkWriteSettingsPermission(context)) {
            File k = new File(song.getFolderName());

            if (k != null && k.isFile()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA,
                        k.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, song.getTitle());
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

                // A null id means MediaStore has no row for this path, so a new row is inserted;
                // otherwise the existing row is updated by _ID.
                String currentId = findAudioId(context,
                        k.getAbsolutePath());

                Uri ringtoneUri;
                if (currentId == null) {
                    Uri uri = MediaStore.Audio.Media
                            .getContentUriForPath(k.getAbsolutePath());
                    Uri newUri = context.getContentResolver().insert(uri, values);
                    ringtoneUri = newUri;

                } else {
                    context.getContentResolver().update(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                            MediaStore.MediaColumns._ID + " = ?",
                            new String[]{findAudioId(context,
                                    k.getAbsolutePath())});

                    ringtoneUri = Uri.parse(String.format("content://media/external/audio/media/%1$s", currentId));

                }
                // This is the call that needs the write-settings permission checked at the top.
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                Toast.makeText(context, "Ringtone set", Toast.LENGTH_LONG).show();
            }
        }
    }

    // Called after a new playlist is created; nothing needs refreshing here.
    public static void onPlaylistsUpdated(Activity activity) {
    }

    /**
     * Declares no methods; the static callback field holds an instance of it.
     */
    public interface PlaylistCallback {
    }
}
