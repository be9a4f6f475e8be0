/*
 * Replacement written for this project for the achartengine charting library, which is not
 * available from a package registry. It holds only what the statistics screen calls, and really
 * draws the bar chart and the pie chart from the series and renderers it is given.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Points (x, y), in the order they were added.
 */
public class XYSeries {

    private final List<Double> xs = new ArrayList<>();
    private final List<Double> ys = new ArrayList<>();

    /**
     * This stub drops the title; achartengine keeps it for getTitle().
     */
    public XYSeries(String title) {
    }

    public void add(double x, double y) {
        xs.add(x);
        ys.add(y);
    }

    public int getItemCount() {
        return xs.size();
    }

    public double getX(int index) {
        return xs.get(index);
    }

    public double getY(int index) {
        return ys.get(index);
    }
}
