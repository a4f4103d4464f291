// Stand-in for the mini equalizer library (es.claucookie.miniequalizerlibrary), which no registry
// serves: three small bars in a song row; animateBars() sets them moving, stopBars() stops them.
package es.claucookie.miniequalizerlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class EqualizerView extends View {

    private final Paint paint = new Paint();
    private boolean animating = false;

    public EqualizerView(Context context) {
        super(context);
        paint.setColor(Color.GRAY);
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    /**
     * Redraws once; the bars change only when the view is drawn again for another reason, where
     * the library's view keeps them moving on its own.
     */
    public void animateBars() {
        animating = true;
        invalidate();
    }

    public void stopBars() {
        animating = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = getWidth() / 5f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            // Still bars stand at different heights; moving ones take their height from the clock
            // at each redraw.
            float level = animating ? 0.2f + 0.8f * Math.abs((float) Math.sin(time / 150.0 + i * 2)) : 0.3f + 0.3f * i;
            float left = barWidth * 2 * i;
            canvas.drawRect(left, getHeight() * (1 - level), left + barWidth, getHeight(), paint);
        }
    }
}
