package com.teltano.esouvenirs.showCase;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teltano.esouvenirs.R;

/**
 * One step of a guided tour: a dark veil over the whole activity with a clear hole around the
 * control it explains, the explanation text next to the hole, and a button that closes the step.
 * While it is shown the screen underneath gets no touch.
 *
 * Built and shown with the Builder (a single tooltip), or built by a MaterialShowcaseSequence.
 * When the control is missing or not on screen, the text is shown in the middle with no hole.
 */
public class MaterialShowcaseView extends FrameLayout {

    private View target;
    private long delay = 0;
    private Runnable onHidden;

    private final View content;
    private final TextView contentText;
    private final TextView dismissButton;

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final int holePadding;
    private final float holeCorner;
    private final int contentMargin;
    private final int contentMaxWidth;

    /** Hole around the target, in this view's coordinates; null when there is none. */
    private Rect hole;

    /**
     * The main looper, so a delayed show adds the view on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingShow;
    /**
     * Set once and never reset: a hidden step cannot be shown again; build a new one instead.
     */
    private boolean hidden = false;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The target may be laid out or moved after this view was added: follow it.
            Rect newHole = computeHole();
            // Only a changed hole causes a new layout; without this check the layout that
            // requestLayout starts would fire the listener again, without end.
            if (newHole == null ? hole != null : !newHole.equals(hole)) {
                hole = newHole;
                requestLayout();
                invalidate();
            }
        }
    };

    MaterialShowcaseView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default; the veil is drawn there.
        setWillNotDraw(false);
        setClickable(true);

        Resources res = context.getResources();
        maskPaint.setColor(res.getColor(R.color.showcase_mask));
        maskPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(res.getColor(R.color.showcase_hole_border));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(res.getDimension(R.dimen.showcase_hole_border_width));
        // Both shapes are added clockwise, so the default winding rule would fill the hole;
        // EVEN_ODD leaves the overlap unpainted.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        holePadding = res.getDimensionPixelSize(R.dimen.showcase_hole_padding);
        holeCorner = res.getDimension(R.dimen.showcase_hole_corner);
        contentMargin = res.getDimensionPixelSize(R.dimen.showcase_content_margin);
        contentMaxWidth = res.getDimensionPixelSize(R.dimen.showcase_content_max_width);

        // Not attached at inflation, then added, so it gets this FrameLayout's params; it is
        // placed by onLayout, not by gravity.
        content = LayoutInflater.from(context).inflate(R.layout.showcase_content, this, false);
        addView(content);
        contentText = (TextView) content.findViewById(R.id.showcase_content_text);
        dismissButton = (TextView) content.findViewById(R.id.showcase_dismiss_button);
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    void setTarget(View target) {
        this.target = target;
    }

    void setContentText(CharSequence text) {
        contentText.setText(text);
    }

    void setDismissText(CharSequence text) {
        dismissButton.setText(text);
    }

    void setDelay(long delay) {
        this.delay = delay;
    }

    /** Called once, when this step is hidden (the sequence then shows its next step). */
    void setOnHiddenListener(Runnable onHidden) {
        this.onHidden = onHidden;
    }

    /**
     * Puts this view over the activity's window after the delay.
     */
    void show(final Activity activity) {
        // A step hidden while its show was pending must not appear afterwards.
        if (hidden) {
            return;
        }
        // Kept so hide can cancel it before the delay ends.
        pendingShow = new Runnable() {
            @Override
            public void run() {
                // Cleared when it runs, so a later hide has nothing to cancel.
                pendingShow = null;
                ((ViewGroup) activity.getWindow().getDecorView()).addView(MaterialShowcaseView.this,
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        };
        if (delay > 0) {
            handler.postDelayed(pendingShow, delay);
        } else {
            // With no delay the view is added at once, before show returns.
            pendingShow.run();
        }
    }

    /**
     * Closes this step: removes it from the screen (or cancels its pending appearance) and tells
     * the owner. Calling it again does nothing.
     */
    public void hide() {
        if (hidden) {
            return;
        }
        // Set before removing the view and calling onHidden, so a hide reached again from either
        // returns at once.
        hidden = true;
        if (pendingShow != null) {
            handler.removeCallbacks(pendingShow);
            pendingShow = null;
        }
        // No parent when hide comes before the delayed show has run.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // Runs even when the step never appeared, so a sequence still moves on to its next step.
        if (onHidden != null) {
            onHidden.run();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The target is followed only while attached; removing the listener on detach stops a
        // closed step from tracking it.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    /** Touches never reach the screen underneath; only the dismiss button reacts. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed, inside the hole too; the dismiss button, a child, gets its
        // clicks first.
        return true;
    }

    /**
     * @return the target's bounds, with some padding, in this view's coordinates, or null when the
     * target is missing, not shown or not laid out yet
     */
    private Rect computeHole() {
        if (target == null || !target.isShown() || target.getWidth() == 0 || target.getHeight() == 0
                || getWindowToken() == null || target.getWindowToken() != getWindowToken()) {
            return null;
        }
        int[] targetPos = new int[2];
        int[] myPos = new int[2];
        target.getLocationInWindow(targetPos);
        getLocationInWindow(myPos);
        // Example: target 50x40 at (100, 300) in the window, this view at (0, 0), padding 8: the
        // hole is (92, 292, 158, 348).
        int left = targetPos[0] - myPos[0];
        int top = targetPos[1] - myPos[1];
        return new Rect(left - holePadding, top - holePadding,
                left + target.getWidth() + holePadding, top + target.getHeight() + holePadding);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Capped by contentMaxWidth and by the margins: width 1080, margin 32, max 600 gives 600;
        // width 400 gives 336.
        int contentWidth = Math.max(0, Math.min(contentMaxWidth, width - 2 * contentMargin));
        content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(Math.max(0, height - 2 * contentMargin), MeasureSpec.AT_MOST));
    }

    /**
     * The text goes below the hole when the hole is in the upper half of the screen, above it
     * otherwise, and in the middle of the screen when there is no hole; it stays on screen.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Recomputed at each layout so the text follows the target.
        hole = computeHole();
        int width = r - l;
        int height = b - t;
        int cw = content.getMeasuredWidth();
        int ch = content.getMeasuredHeight();
        int x;
        int y;
        if (hole == null) {
            x = (width - cw) / 2;
            y = (height - ch) / 2;
        } else {
            x = hole.centerX() - cw / 2;
            // Centre above half the height: the text goes below the hole, where there is more
            // room.
            if (hole.centerY() < height / 2) {
                y = hole.bottom + contentMargin;
            } else {
                y = hole.top - contentMargin - ch;
            }
        }
        // Keeps the content inside the margins; content wider than the space left is pinned to the
        // left margin.
        x = Math.max(contentMargin, Math.min(x, width - contentMargin - cw));
        y = Math.max(contentMargin, Math.min(y, height - contentMargin - ch));
        content.layout(x, y, x + cw, y + ch);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is a field reused by every draw, so it is emptied first.
        maskPath.reset();
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (hole != null) {
            RectF holeF = new RectF(hole);
            maskPath.addRoundRect(holeF, holeCorner, holeCorner, Path.Direction.CW);
            canvas.drawPath(maskPath, maskPaint);
            // The border is drawn over the veil, around the hole.
            canvas.drawRoundRect(holeF, holeCorner, holeCorner, borderPaint);
        } else {
            canvas.drawPath(maskPath, maskPaint);
        }
    }

    /**
     * Builds one step for a target; show() puts it on screen at once.
     */
    public static class Builder {

        private final Activity activity;
        private View target;
        private CharSequence contentText;
        private CharSequence dismissText;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTarget(View target) {
            this.target = target;
            return this;
        }

        public Builder setDismissText(CharSequence dismissText) {
            this.dismissText = dismissText;
            return this;
        }

        public Builder setContentText(CharSequence contentText) {
            this.contentText = contentText;
            return this;
        }

        /**
         * Package-private: only code of this package builds a step without showing it, as a
         * sequence does.
         */
        MaterialShowcaseView build() {
            MaterialShowcaseView view = new MaterialShowcaseView(activity);
            view.setTarget(target);
            view.setContentText(contentText);
            view.setDismissText(dismissText);
            return view;
        }

        /**
         * A single tooltip, shown at once: no delay and no onHidden.
         */
        public MaterialShowcaseView show() {
            MaterialShowcaseView view = build();
            view.show(activity);
            return view;
        }
    }
}
