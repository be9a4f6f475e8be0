/*
 * Replacement written for this project for the achartengine charting library, which is not
 * available from a package registry. It holds only what the statistics screen calls, and really
 * draws the bar chart and the pie chart from the series and renderers it is given.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * Pie chart: one slice per category, its angle in proportion to its value, in the colour of the
 * series renderer of the same rank. Each slice is labelled outside the pie with its category, and
 * with its value when its renderer displays chart values.
 */
public class PieChart extends AbstractChart {

    private final CategorySeries series;
    private final DefaultRenderer renderer;

    public PieChart(CategorySeries series, DefaultRenderer renderer) {
        this.series = series;
        this.renderer = renderer;
    }

    /**
     * Unlike achartengine, this stub never draws a title or legend, so the whole area goes to the
     * pie and its labels.
     */
    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        int count = series.getItemCount();
        double total = 0;
        for (int i = 0; i < count; i++) {
            total += series.getValue(i);
        }
        if (total <= 0) {
            return;
        }

        float textSize = renderer.getLabelsTextSize();
        float pad = textSize / 2;
        paint.setTextSize(textSize);
        String[] labels = new String[count];
        float labelsWidth = 0;
        for (int i = 0; i < count; i++) {
            SimpleSeriesRenderer slice = renderer.getSeriesRendererAt(i % renderer.getSeriesRendererCount());
            labels[i] = series.getCategory(i);
            if (slice.isDisplayChartValues()) {
                labels[i] += " (" + formatValue(series.getValue(i)) + ")";
            }
            labelsWidth = Math.max(labelsWidth, paint.measureText(labels[i]));
        }

        // The pie leaves room for the labels around it.
        float cx = x + width / 2f;
        float cy = y + height / 2f;
        float radius = Math.min(width / 2f - labelsWidth - 2 * pad, height / 2f - textSize - 2 * pad);
        radius = Math.max(radius, Math.min(width, height) / 6f);
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

        float start = -90;
        for (int i = 0; i < count; i++) {
            SimpleSeriesRenderer slice = renderer.getSeriesRendererAt(i % renderer.getSeriesRendererCount());
            float sweep = (float) (series.getValue(i) / total * 360);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(slice.getColor());
            canvas.drawArc(oval, start, sweep, true, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.WHITE);
            canvas.drawArc(oval, start, sweep, true, paint);

            double middle = Math.toRadians(start + sweep / 2);
            float cos = (float) Math.cos(middle);
            float sin = (float) Math.sin(middle);
            paint.setColor(renderer.getLabelsColor());
            canvas.drawLine(cx + radius * cos, cy + radius * sin,
                    cx + (radius + pad) * cos, cy + (radius + pad) * sin, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
            float labelX = cx + (radius + pad) * cos + (cos >= 0 ? pad / 2 : -pad / 2);
            float labelY = cy + (radius + pad) * sin + textSize / 3;
            canvas.drawText(labels[i], labelX, labelY, paint);

            start += sweep;
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
