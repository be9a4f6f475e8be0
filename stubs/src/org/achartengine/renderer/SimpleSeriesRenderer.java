/*
 * Replacement written for this project for the achartengine charting library, which is not
 * available from a package registry. It holds only what the statistics screen calls, and really
 * draws the bar chart and the pie chart from the series and renderers it is given.
 */
package org.achartengine.renderer;

import android.graphics.Color;

/**
 * Style of one series (or of one slice of a pie chart): its colour, and whether its values are
 * written on the chart.
 */
public class SimpleSeriesRenderer {

    private int color = Color.BLUE;
    private boolean displayChartValues = false;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setDisplayChartValues(boolean display) {
        this.displayChartValues = display;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }
}
