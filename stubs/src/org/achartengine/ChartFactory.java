/*
 * Replacement written for this project for the achartengine charting library, which is not
 * available from a package registry. It holds only what the statistics screen calls, and really
 * draws the bar chart and the pie chart from the series and renderers it is given.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.PieChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Makes the views that show a chart.
 */
public class ChartFactory {

    /** A view that draws the series of the dataset as bars, styled by the renderer. */
    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        // The type is ignored here; bars always stand side by side, as with DEFAULT.
        return new GraphicalView(context, new BarChart(dataset, renderer));
    }

    /** A view that draws one slice per category of the series, styled by the renderer. */
    public static GraphicalView getPieChartView(Context context, CategorySeries series, DefaultRenderer renderer) {
        return new GraphicalView(context, new PieChart(series, renderer));
    }
}
