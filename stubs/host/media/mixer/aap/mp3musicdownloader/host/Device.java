/*
 * Stands in for what a device does around the app, on Robolectric: puts a music folder into
 * external storage (<ext>/Music), lets the media library (MediaLibraryProvider) scan it, tells
 * the MediaPlayer each file's real duration, grants every permission the manifest asks for (as a
 * person tapping Allow), starts the services the app asks to start, and starts the app from its
 * manifest's launcher entry. Call setUp first in each test.
 */
package media.mixer.aap.mp3musicdownloader.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class Device {
    /** The media library, scanned. */
    public static MediaLibraryProvider library;
    /** The services started so far, one controller each. */
    public static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /** Puts musicFolder's files into <ext>/Music and makes the device ready; returns <ext>/Music. */
    public static File setUp(File musicFolder) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        try (Stream<Path> walk = Files.walk(musicFolder.toPath(), FileVisitOption.FOLLOW_LINKS)) {
            for (Path from : (Iterable<Path>) walk::iterator) {
                Path to = music.toPath().resolve(musicFolder.toPath().relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Every requested permission is granted before the app asks, normal and dangerous alike,
        // so no runtime permission dialog ever shows; on Android 6 and later a person grants each
        // dangerous permission when the app requests it.
        if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
        services.clear();
        // This device is offline: web requests (the app's photoset) go to a closed port of this machine.
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "9");
        }
        // A new device: FileProvider's cached roots belong to the previous test's storage.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        library = Robolectric.setupContentProvider(MediaLibraryProvider.class, "media");
        library.scan(music);
        // The player learns each file's duration, by path and by its content:// uri.
        Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_data", "duration"}, null, null, null)) {
            while (c.moveToNext()) {
                ShadowMediaPlayer.MediaInfo mediaInfo = new ShadowMediaPlayer.MediaInfo(c.getInt(2), 0);
                media.put(DataSource.toDataSource(c.getString(1)), mediaInfo);
                media.put(DataSource.toDataSource(app, ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0))), mediaInfo);
            }
        }
        // A source with no scanned file still gets a default MediaInfo, so the player takes it; a
        // device's MediaPlayer cannot play a path with no file behind it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> media.getOrDefault(source, new ShadowMediaPlayer.MediaInfo()));
        return music;
    }

    /** Starts the activity of the manifest's launcher entry, as a person tapping the app's icon. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(main, intent).setup().get();
    }

    /** Creates and starts each service the app asked to start since the last call. */
    public static void startServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> running = controller(cls);
            if (running != null) {
                // Every start passes flags 0 and start id 1, a second start of a running service
                // too; Android gives each start request a new, rising start id, which
                // stopSelf(int) compares against.
                running.withIntent(intent).startCommand(0, 1);
            } else {
                services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
            }
        }
    }

    /** The running service of that class, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = controller(cls);
        return controller == null ? null : cls.cast(controller.get());
    }

    private static ServiceController<? extends Service> controller(Class<? extends Service> cls) {
        for (ServiceController<? extends Service> controller : services) {
            if (controller.get().getClass() == cls) return controller;
        }
        return null;
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of every TextView shown under view (buttons too), in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(texts(group.getChildAt(i)));
        }
        return texts;
    }

    /** Draws the shown activity's window into a PNG file (needs @GraphicsMode(NATIVE)); returns the file. */
    public static File savePicture(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
