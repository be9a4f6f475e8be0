/*
 * Image view that always measures as a square, taking the width allowed by its parent as both of
 * its sides.
 */
package com.teltano.esouvenirs.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RectangleImageView extends ImageView {

    public RectangleImageView(Context context) {
        super(context);
    }

    public RectangleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RectangleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The height is replaced by the measured width, so a view measured 300 pixels wide is also
        // 300 pixels tall, whatever the height spec asks for.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

}
