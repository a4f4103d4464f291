/*
 * Builds the MediaStore album-art content URI for an album ID and checks it by opening and
 * decoding the image. It returns the URI when decoding succeeds and null when the decoder yields
 * no bitmap. When no descriptor comes back, or a FileNotFoundException or Error is caught, it
 * returns the built URI unchecked.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.player;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

public class AlbumArtHelper {
    public static Uri getAlbumArtUri(Context context, Long albumId) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        Uri uri = null;

        try {
            uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
            ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (fd != null) {
                Bitmap image = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
                if (image != null) {
                    return uri;
                } else {
                    return null;
                }

            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (Error err) {

        }

        return uri;
    }
}
