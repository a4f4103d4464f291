/*
 * Stands in for the device's audio effects as the Visualizer reports them: a device captures
 * waveforms of 128 to 1024 bytes (Visualizer.getCaptureSizeRange()) at most 20 times a second
 * (Visualizer.getMaxCaptureRate(), in mHz: 20000). Robolectric answers these native calls with
 * null and 0; the rest of the Visualizer stays Robolectric's. Named in
 * src/test/resources/robolectric.properties (shadows=).
 */
package media.mixer.aap.mp3musicdownloader.host;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * Both answers are fixed; Android's Visualizer reads them from the device's native audio layer.
 */
@Implements(Visualizer.class)
public class AudioEffects extends ShadowVisualizer {
    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
