/*
 * Replacement written for this project for the achartengine charting library, which is not
 * available from a package registry. It holds only what the statistics screen calls, and really
 * draws the bar chart and the pie chart from the series and renderers it is given.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.TreeSet;

/**
 * Bar chart: each point (x, y) of a series is a bar at x, from the bottom of the Y axis up to y,
 * in the colour of the series. Below the plot are the X labels, on its left the Y labels.
 */
public class BarChart extends AbstractChart {

    /** How the bars of several series share a place: DEFAULT puts them side by side. */
    public enum Type {
        /**
         * Only DEFAULT is here; achartengine also has STACKED.
         */
        DEFAULT
    }

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;

    /**
     * achartengine's constructor also takes a Type; this one has none and always puts bars side by
     * side.
     */
    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        // Axis ranges: the renderer's, otherwise those of the data.
        double xMin = renderer.getXAxisMin();
        double xMax = renderer.getXAxisMax();
        double yMin = renderer.getYAxisMin();
        double yMax = renderer.getYAxisMax();
        TreeSet<Double> xValues = new TreeSet<>();
        double dataYMin = Double.POSITIVE_INFINITY;
        double dataYMax = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                xValues.add(series.getX(i));
                dataYMin = Math.min(dataYMin, series.getY(i));
                dataYMax = Math.max(dataYMax, series.getY(i));
            }
        }
        if (xValues.isEmpty()) {
            xValues.add(0d);
            dataYMin = 0;
            dataYMax = 0;
        }
        if (Double.isNaN(xMin)) xMin = xValues.first();
        if (Double.isNaN(xMax)) xMax = xValues.last();
        if (Double.isNaN(yMin)) yMin = Math.min(0, dataYMin);
        if (Double.isNaN(yMax)) yMax = dataYMax;
        if (xMax <= xMin) xMax = xMin + 1;
        if (yMax <= yMin) yMax = yMin + 1;
        double xStep = niceStep(xMax - xMin);
        double yStep = niceStep(yMax - yMin);

        // Plot area: room for the Y labels on the left and the X labels below.
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setStyle(Paint.Style.FILL);
        float textSize = renderer.getLabelsTextSize();
        float pad = textSize / 2;
        float yLabelsWidth = 0;
        for (double v = firstTick(yMin, yStep); v <= yMax + yStep / 1000; v += yStep) {
            yLabelsWidth = Math.max(yLabelsWidth, paint.measureText(formatValue(v)));
        }
        float xLabelWidth = paint.measureText(formatValue(xMax));
        int left = (int) (x + yLabelsWidth + 2 * pad);
        int top = (int) (y + textSize);
        int right = (int) (x + width - xLabelWidth / 2 - pad);
        int bottom = (int) (y + height - textSize - 2 * pad);
        if (right <= left || bottom <= top) {
            return;
        }
        Rect plot = new Rect(left, top, right, bottom);

        // Margins around the plot.
        paint.setColor(renderer.getMarginsColor());
        canvas.drawRect(x, y, x + width, plot.top, paint);
        canvas.drawRect(x, plot.bottom, x + width, y + height, paint);
        canvas.drawRect(x, plot.top, plot.left, plot.bottom, paint);
        canvas.drawRect(plot.right, plot.top, x + width, plot.bottom, paint);

        if (renderer.isShowGrid()) {
            paint.setColor(renderer.getAxesColor());
            paint.setStrokeWidth(1);
            for (double v = firstTick(yMin, yStep); v <= yMax + yStep / 1000; v += yStep) {
                float py = toY(v, yMin, yMax, plot);
                canvas.drawLine(plot.left, py, plot.right, py, paint);
            }
            for (double v = firstTick(xMin, xStep); v <= xMax + xStep / 1000; v += xStep) {
                float px = toX(v, xMin, xMax, plot);
                canvas.drawLine(px, plot.top, px, plot.bottom, paint);
            }
        }

        // Bars: each x value gets a place as wide as the smallest gap between two x values (at most
        // one label step), shared by the series side by side (Type.DEFAULT); the bar spacing is
        // the room left between bars, in bar widths.
        double gap = xStep;
        Double previous = null;
        for (Double value : xValues) {
            if (previous != null && value - previous < gap) {
                gap = value - previous;
            }
            previous = value;
        }
        float place = (float) (gap * plot.width() / (xMax - xMin));
        int seriesCount = Math.max(1, dataset.getSeriesCount());
        float barWidth = (float) (place / (1 + renderer.getBarSpacing()) / seriesCount);
        canvas.save();
        canvas.clipRect(plot);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                float center = toX(series.getX(i), xMin, xMax, plot);
                float barLeft = center - barWidth * seriesCount / 2 + s * barWidth;
                float barTop = toY(series.getY(i), yMin, yMax, plot);
                paint.setColor(seriesRenderer.getColor());
                canvas.drawRect(barLeft, barTop, barLeft + barWidth, plot.bottom, paint);
                if (seriesRenderer.isDisplayChartValues()) {
                    paint.setColor(renderer.getLabelsColor());
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(formatValue(series.getY(i)), barLeft + barWidth / 2, barTop - pad / 2, paint);
                }
            }
        }
        canvas.restore();

        // Axes and their labels.
        paint.setColor(renderer.getAxesColor());
        paint.setStrokeWidth(2);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);

        paint.setColor(renderer.getYLabelsColor());
        paint.setTextAlign(Paint.Align.RIGHT);
        for (double v = firstTick(yMin, yStep); v <= yMax + yStep / 1000; v += yStep) {
            canvas.drawText(formatValue(v), plot.left - pad, toY(v, yMin, yMax, plot) + textSize / 3, paint);
        }
        paint.setColor(renderer.getXLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        for (double v = firstTick(xMin, xStep); v <= xMax + xStep / 1000; v += xStep) {
            canvas.drawText(formatValue(v), toX(v, xMin, xMax, plot), plot.bottom + pad + textSize, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private static float toX(double value, double min, double max, Rect plot) {
        return (float) (plot.left + (value - min) / (max - min) * plot.width());
    }

    private static float toY(double value, double min, double max, Rect plot) {
        return (float) (plot.bottom - (value - min) / (max - min) * plot.height());
    }

    /** A round step (1, 2 or 5 times a power of ten) giving about eight labels over the range. */
    private static double niceStep(double range) {
        double rough = range / 8;
        double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
        double n = rough / magnitude;
        double nice = n <= 1 ? 1 : n <= 2 ? 2 : n <= 5 ? 5 : 10;
        return nice * magnitude;
    }

    private static double firstTick(double min, double step) {
        // + 0.0 turns -0.0 into 0.0, so the first label never reads "-0".
        return Math.ceil(min / step - 1e-9) * step + 0.0;
    }
}
