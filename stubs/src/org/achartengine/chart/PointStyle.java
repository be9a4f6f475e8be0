/*
 * Replacement written for this project for the achartengine charting library, which is not
 * available from a package registry. It holds only what the statistics screen calls, and really
 * draws the bar chart and the pie chart from the series and renderers it is given.
 */
package org.achartengine.chart;

/**
 * Shape of the marks on the points of a series.
 */
public enum PointStyle {
    /**
     * achartengine has several point shapes; this stub has only CIRCLE.
     */
    CIRCLE
}
