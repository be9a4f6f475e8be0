/*
 * Replacement written for this project for the achartengine charting library, which is not
 * available from a package registry. It holds only what the statistics screen calls, and really
 * draws the bar chart and the pie chart from the series and renderers it is given.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.text.NumberFormat;

/**
 * A chart that draws itself in a rectangle of a canvas.
 */
public abstract class AbstractChart {

    /** Draws the chart in the rectangle (x, y, x + width, y + height). */
    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

    /** A value as a label: no decimals for a whole number, otherwise at most one. */
    static String formatValue(double value) {
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(1);
        format.setGroupingUsed(false);
        return format.format(value);
    }
}
