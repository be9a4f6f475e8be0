/*
 * Replacement written for this project for the achartengine charting library, which is not
 * available from a package registry. It holds only what the statistics screen calls, and really
 * draws the bar chart and the pie chart from the series and renderers it is given.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * Style of one series of an XY chart. Line width, point style, point stroke width and bounding
 * points are for line charts and are ignored: the bar chart draws each point as a bar of the
 * series colour.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {

    public void setLineWidth(float lineWidth) {
    }

    public void setDisplayBoundingPoints(boolean display) {
    }

    public void setPointStyle(PointStyle style) {
    }

    public void setPointStrokeWidth(float width) {
    }
}
