/*
 * Stands in for the download manager of a device running this app: the app targets SDK 28, so
 * it keeps legacy external storage, and DownloadManager.Request.setDestinationInExternalPublicDir
 * takes any folder (Android's own code makes the folder; the "standard directories only" check is
 * for apps targeting 29 or more, or without legacy storage). Robolectric's ShadowRequest applies
 * that check to every app, and its Environment.getExternalStoragePublicDirectory resolves a type
 * with a leading slash ("/img_purchase/") against the host's root: the folder is built here as
 * Android builds it, new File(<external storage>, type). Named in
 * src/test/resources/robolectric.properties (shadows=).
 */
package media.mixer.aap.mp3musicdownloader.host;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@Implements(DownloadManager.Request.class)
public class LegacyStorageDownloads extends ShadowDownloadManager.ShadowRequest {
    @RealObject
    private DownloadManager.Request request;

    @Implementation
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirType);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Unable to create directory: " + dir.getAbsolutePath());
        }
        setDestinationFromBase(dir, subPath);
        return request;
    }
}
