/*
 * Attaches an android.media.audiofx.Visualizer to an audio session and draws 60 bars around a
 * circle from each waveform capture. setPlayer starts capture. The listener keeps the newest bytes
 * and calls invalidate(), and onDraw reads them; nothing is drawn before the first capture
 * arrives. release() frees the Visualizer.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the waveform of an audio session as bars standing out around a circle.
 */
public class CircleBarVisualizer extends View {

    private static final int BAR_COUNT = 60;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Visualizer visualizer;
    private byte[] bytes;

    public CircleBarVisualizer(Context context) {
        super(context);
        init();
    }

    public CircleBarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * Captures the waveform of the given audio session; each capture is stored and redrawn.
     */
    public void setPlayer(int audioSessionId) {
        visualizer = new Visualizer(audioSessionId);
        // Index 1 of getCaptureSizeRange() is the largest capture size the device allows.
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // Captures at half the maximum rate with waveform capture on and FFT capture off, so
        // onFftDataCapture is never called.
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                bytes = waveform;
                invalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);
    }

    public void release() {
        if (visualizer != null) {
            visualizer.release();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bytes == null || bytes.length == 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The circle takes a third of the smaller side, and the bars use the rest of the space up
        // to the edge. A 600 px view gives a radius of 200 and bars of at most 100.
        float radius = Math.min(getWidth(), getHeight()) / 3f;
        float maxBar = Math.min(getWidth(), getHeight()) / 2f - radius;
        for (int i = 0; i < BAR_COUNT; i++) {
            // Waveform samples are unsigned 8-bit with silence at 128.
            int sample = bytes[i * bytes.length / BAR_COUNT] & 0xFF;
            // A sample of 192 or 64 gives half the longest bar; a sample of 128 gives no bar.
            float length = maxBar * Math.abs(sample - 128) / 128f;
            // Bars are 6 degrees apart. They start at the right and, since y grows downward, go
            // clockwise.
            double angle = 2 * Math.PI * i / BAR_COUNT;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            canvas.drawLine(cx + cos * radius, cy + sin * radius,
                    cx + cos * (radius + length), cy + sin * (radius + length), paint);
        }
    }
}
