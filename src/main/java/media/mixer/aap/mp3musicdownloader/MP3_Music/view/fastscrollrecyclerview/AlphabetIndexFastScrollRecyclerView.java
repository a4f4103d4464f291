/*
 * Draws the adapter's sections down the right edge of the list and turns touches there into
 * scrolls. draw() spreads the letters evenly over the padded height. onInterceptTouchEvent claims
 * a down inside the strip, and onTouchEvent then scrolls on that down and on each move until an up
 * or a cancel clears indexTouched. Sections are fetched again on every draw and every touch, so
 * the index follows the adapter's current list.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.view.fastscrollrecyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

/**
 * A RecyclerView with a letter index along its right edge, taken from its adapter's
 * SectionIndexer.getSections(). Touching a letter scrolls the list to getPositionForSection of it.
 * An adapter that is no SectionIndexer, or gives no sections (lists of 10 rows or fewer), gets no
 * index.
 */
public class AlphabetIndexFastScrollRecyclerView extends RecyclerView {

    private final Paint indexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 20 dp, which is 60 px on a screen of density 3. It sets the width of both the touch strip
     * and the letter column.
     */
    private final float indexWidth;
    /**
     * Set by a down in the strip, so later moves keep scrolling even after they leave the strip.
     */
    private boolean indexTouched = false;

    public AlphabetIndexFastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public AlphabetIndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        indexWidth = 20 * density;
        indexPaint.setColor(Color.GRAY);
        indexPaint.setTextSize(12 * density);
        indexPaint.setTextAlign(Paint.Align.CENTER);
    }

    private Object[] getSections() {
        if (getAdapter() instanceof SectionIndexer) {
            Object[] sections = ((SectionIndexer) getAdapter()).getSections();
            if (sections != null) {
                return sections;
            }
        }
        // An empty array means no index; draw and isInIndex both check for it.
        return new Object[0];
    }

    private float getSectionHeight(int sectionCount) {
        // Example: a height of 1000 with no padding and 14 sections gives about 71.4 px per
        // letter.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) sectionCount;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Object[] sections = getSections();
        if (sections.length == 0) {
            return;
        }
        float sectionHeight = getSectionHeight(sections.length);
        float x = getWidth() - indexWidth / 2;
        // ascent is negative and descent positive, so this is the offset from the text's middle to
        // its baseline. Subtracting it centres each letter on its slot.
        float baseline = (indexPaint.descent() + indexPaint.ascent()) / 2;
        for (int i = 0; i < sections.length; i++) {
            // This is the middle of slot i. With 71.4 px slots, letter 0 centres at 35.7 and
            // letter 6 near 464.
            float y = getPaddingTop() + sectionHeight * (i + 0.5f) - baseline;
            canvas.drawText(String.valueOf(sections[i]), x, y, indexPaint);
        }
    }

    private boolean isInIndex(MotionEvent ev) {
        // Only x is checked, so a touch at any height along the strip counts.
        return ev.getX() >= getWidth() - indexWidth && getSections().length > 0;
    }

    /**
     * Scrolls to the first row of the letter under the touch.
     */
    private void scrollToSection(float y) {
        Object[] sections = getSections();
        if (sections.length == 0) {
            return;
        }
        // Example: y = 464 with 71.4 px slots gives section 6.
        int section = (int) ((y - getPaddingTop()) / getSectionHeight(sections.length));
        // A touch in the top padding or past the last slot picks the first or the last letter.
        section = Math.max(0, Math.min(sections.length - 1, section));
        // getSections is non-empty only when the adapter is a SectionIndexer, so the cast holds
        // here.
        int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
        // An offset of 0 puts the row at the top of the list, whereas scrollToPosition alone only
        // brings it into view.
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A touch on the index goes to onTouchEvent rather than to the row beneath it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isInIndex(ev)) {
            // Returning true sends this gesture to onTouchEvent instead of to the row under the
            // finger.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isInIndex(ev)) {
                    indexTouched = true;
                    scrollToSection(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (indexTouched) {
                    scrollToSection(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (indexTouched) {
                    // Clears the flag so the next gesture starts outside index mode.
                    indexTouched = false;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
