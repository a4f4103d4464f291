/*
 * Starts the app on Robolectric as a device would: the music folder (-Dmusic=<folder>, default
 * stubs/music) goes into external storage and is scanned, the launcher activity starts with the
 * services it asks for, and the home screen is printed as a person sees it (its texts, one a
 * line) and saved as target/home.png. Not a test (asserts nothing): mvn -q test -Dtest=Launcher
 */
package media.mixer.aap.mp3musicdownloader.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Device.setUp(new File(System.getProperty("music", "stubs/music")));
        Activity home = Device.launch();
        Device.startServices();
        // A person looks once the ad overlay is gone (the ad stand-in fails; the overlay hides 2 s later).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("Home screen:");
        for (String text : Device.texts(home.getWindow().getDecorView())) {
            System.out.println(text);
        }
        File png = Device.savePicture(home, new File("target/home.png"));
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
