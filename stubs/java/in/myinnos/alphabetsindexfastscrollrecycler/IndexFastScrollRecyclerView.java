/*
 * Stand-in for the alphabet index fast-scroll RecyclerView (in.myinnos alphabetsindexfastscrollrecycler),
 * which no registry here serves: a RecyclerView that draws the sections of its adapter (a
 * SectionIndexer) as a bar on its right edge and scrolls to a section's first row when the bar is
 * touched. Only the setters the app calls.
 */
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.RecyclerView;

public class IndexFastScrollRecyclerView extends RecyclerView {

    private final Paint mBarPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mBarWidth;

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarPaint.setColor(Color.WHITE);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        setIndexTextSize(12);
    }

    /** Text size of the index letters, in sp. */
    public void setIndexTextSize(int size) {
        mTextPaint.setTextSize(size * getResources().getDisplayMetrics().scaledDensity);
        mBarWidth = mTextPaint.getTextSize() * 2;
        invalidate();
    }

    /** A colour as Color.parseColor reads it, e.g. "#ff333333". */
    public void setIndexBarTextColor(String color) {
        mTextPaint.setColor(Color.parseColor(color));
        invalidate();
    }

    public void setIndexBarColor(String color) {
        mBarPaint.setColor(Color.parseColor(color));
        invalidate();
    }

    private Object[] getSections() {
        return getAdapter() instanceof SectionIndexer ? ((SectionIndexer) getAdapter()).getSections() : new Object[0];
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Object[] sections = getSections();
        if (sections.length == 0) {
            return;
        }
        float left = getWidth() - mBarWidth;
        canvas.drawRect(left, 0, getWidth(), getHeight(), mBarPaint);
        float step = (float) getHeight() / sections.length;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), left + mBarWidth / 2,
                    step * i + (step + mTextPaint.getTextSize()) / 2, mTextPaint);
        }
    }

    private boolean isOnIndexBar(MotionEvent event) {
        return getHeight() > 0 && getSections().length > 0 && event.getX() >= getWidth() - mBarWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isOnIndexBar(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isOnIndexBar(event)) {
            return super.onTouchEvent(event);
        }
        int count = getSections().length;
        int section = Math.max(0, Math.min(count - 1, (int) (event.getY() * count / getHeight())));
        scrollToPosition(((SectionIndexer) getAdapter()).getPositionForSection(section));
        return true;
    }
}
