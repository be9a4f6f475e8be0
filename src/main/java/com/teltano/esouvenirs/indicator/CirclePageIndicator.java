/*
 * Draws a horizontal row of circles, one per page of the attached ViewPager's adapter, with the
 * current page's circle in its own color and every circle outlined. setViewPager links the pager:
 * it reads the current page, listens for page selection, and asks for a new measure and draw.
 * onMeasure and onDraw derive the geometry from the same radius, stroke width and gap, so the
 * width asked for matches the row that is drawn centred. Without a pager or adapter the count is
 * 0: the view asks only for its padding and draws nothing.
 */
package com.teltano.esouvenirs.indicator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.teltano.esouvenirs.R;

/**
 * Row of small circles under a ViewPager, one per page, the circle of the current page filled.
 */
public class CirclePageIndicator extends View {

    private ViewPager viewPager;
    /**
     * An index past the last page fills no circle.
     */
    private int currentPage = 0;

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private float gap;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(res.getColor(R.color.indicator_page));
        currentPaint.setStyle(Paint.Style.FILL);
        currentPaint.setColor(res.getColor(R.color.indicator_current));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(res.getColor(R.color.indicator_stroke));
        strokePaint.setStrokeWidth(res.getDimension(R.dimen.indicator_stroke_width));
        radius = res.getDimension(R.dimen.indicator_radius);
        gap = res.getDimension(R.dimen.indicator_gap);
        int padding = res.getDimensionPixelSize(R.dimen.indicator_padding);
        // The default vertical padding applies only when the layout sets neither top nor bottom
        // padding.
        if (getPaddingTop() == 0 && getPaddingBottom() == 0) {
            setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
        }
    }

    /**
     * Follows the pager: its page count (read at each drawing, so a new adapter is taken into
     * account) and the page it settles on.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        currentPage = viewPager.getCurrentItem();
        // Only page selection is followed; scroll offsets are ignored, so the filled circle jumps
        // once the page settles.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentItem(position);
            }
        });
        // A layout pass is needed as well as a redraw, because the page count sets the width.
        requestLayout();
        invalidate();
    }

    /** Fills the circle of the given page. */
    public void setCurrentItem(int item) {
        currentPage = item;
        invalidate();
    }

    private int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        float stroke = strokePaint.getStrokeWidth();
        // Each circle takes its diameter plus one stroke width, since the outline sits half
        // outside the radius on each side. With radius 4, stroke 1, gap 6, three pages and no
        // padding: 3 × 9 + 2 × 6 = 39 px wide, 9 px high.
        int wantedWidth = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + count * (2 * radius + stroke) + Math.max(0, count - 1) * gap);
        int wantedHeight = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + stroke);
        // resolveSize lets an exact size from the parent win and caps the wanted size at an
        // AT_MOST limit.
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float stroke = strokePaint.getStrokeWidth();
        float step = 2 * radius + stroke + gap;
        float rowWidth = count * (2 * radius + stroke) + (count - 1) * gap;
        // Centres the row within the padded area; a row wider than the view starts left of the
        // padding and its ends are cut off.
        float left = getPaddingLeft()
                + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f;
        float cy = getPaddingTop()
                + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // With the numbers above and a 39 px view, left is 0 and the centres are 4.5, 19.5 and
            // 34.5; the last outline ends at 39.
            float cx = left + stroke / 2f + radius + i * step;
            canvas.drawCircle(cx, cy, radius, i == currentPage ? currentPaint : pagePaint);
            // The outline is drawn after the fill so it stays visible on top of it.
            canvas.drawCircle(cx, cy, radius, strokePaint);
        }
    }
}
