/*
 * Decodes album art from a content URI through the content resolver into a Bitmap, returning null
 * on any failure other than running out of memory. On OutOfMemoryError it raises inSampleSize by
 * one and tries again, so a sample size of 1 becomes 2, which halves width and height.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileDescriptor;

public class ArtworkLoader {
    public static Bitmap loadBitmap(Context context, Uri albumArtUri, BitmapFactory.Options bitmapOpionts) {
        // Null options start at sample size 1, full resolution; options passed in are changed in
        // place by the retry.
        if (bitmapOpionts == null) {
            bitmapOpionts = new BitmapFactory.Options();
            bitmapOpionts.inSampleSize = 1;
        }
        try {
            AssetFileDescriptor albumFileDescriptor = context.getContentResolver().openAssetFileDescriptor(albumArtUri, "r");
            FileDescriptor fileDescriptor = albumFileDescriptor.getFileDescriptor();
            return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bitmapOpionts);
        } catch (OutOfMemoryError error) {
            // Out of memory: decode again with a larger sample size
            bitmapOpionts.inSampleSize += 1;
            return loadBitmap(context, albumArtUri, bitmapOpionts);
        } catch (Exception ex) {
        }
        return null;
    }
}
