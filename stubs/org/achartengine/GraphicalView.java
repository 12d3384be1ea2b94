// Stand-in for the achartengine chart library (org.achartengine), which no package registry serves:
// a plain renderer of a time chart. It fills the margins, writes the chart title, draws the axes,
// the grid and the axis labels, and draws each series as points joined by lines, keeping only the
// points inside the renderer's x and y axis ranges; every label is kept inside the view. It neither
// zooms nor pans.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final SimpleDateFormat dateFormat;
    private static final int LABELS_COLOR = Color.DKGRAY;
    private static final int GRID_COLOR = Color.GRAY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] m = renderer.getMargins();
        float labels = renderer.getLabelsTextSize();
        float top = m[0], left = m[1], bottom = getHeight() - m[2] - 2 * labels, right = getWidth() - m[3];
        double xMin = renderer.getXAxisMin(), xMax = renderer.getXAxisMax();
        double yMin = renderer.getYAxisMin(), yMax = renderer.getYAxisMax();

        // The margins take the margins colour; the plot area keeps the view's background.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getMarginsColor());
        canvas.drawRect(0, 0, getWidth(), top, paint);
        canvas.drawRect(0, bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, getWidth(), bottom, paint);

        paint.setColor(LABELS_COLOR);
        paint.setTextSize(renderer.getChartTitleTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(renderer.getChartTitle(), getWidth() / 2f, top / 2f + renderer.getChartTitleTextSize() / 2f, paint);
        if (right <= left || bottom <= top || xMax <= xMin || yMax <= yMin) return;

        // Grid and labels: xLabels steps along the time axis, yLabels steps along the value axis.
        paint.setTextSize(labels);
        int nx = Math.max(1, renderer.getXLabels()), ny = Math.max(1, renderer.getYLabels());
        paint.setTextAlign(renderer.getXLabelsAlign());
        float lastLabelEnd = -Float.MAX_VALUE;
        for (int i = 0; i <= nx; i++) {
            float x = left + (right - left) * i / nx;
            paint.setColor(GRID_COLOR);
            if (renderer.isShowGrid()) canvas.drawLine(x, top, x, bottom, paint);
            paint.setColor(LABELS_COLOR);
            // A time label that would overlap the one before it is left out.
            String label = dateFormat.format(new Date((long) (xMin + (xMax - xMin) * i / nx)));
            float start = labelStart(label, x);
            if (start > lastLabelEnd) {
                drawLabel(canvas, label, x, bottom + labels * 1.5f);
                lastLabelEnd = start + paint.measureText(label);
            }
        }
        paint.setTextAlign(renderer.getYLabelsAlign());
        for (int i = 0; i <= ny; i++) {
            float y = bottom - (bottom - top) * i / ny;
            paint.setColor(GRID_COLOR);
            if (renderer.isShowGrid()) canvas.drawLine(left, y, right, y, paint);
            paint.setColor(LABELS_COLOR);
            double v = yMin + (yMax - yMin) * i / ny;
            drawLabel(canvas, v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.getDefault(), "%.1f", v),
                    left - renderer.getYLabelsPadding(), y - renderer.getYLabelsVerticalPadding());
        }
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);

        for (int s = 0; s < dataset.getSeriesCount() && s < renderer.getSeriesRendererCount(); s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer r = renderer.getSeriesRendererAt(s);
            paint.setColor(r.getColor());
            paint.setStrokeWidth(r.getLineWidth());
            paint.setTextSize(r.getChartValuesTextSize());
            paint.setTextAlign(Paint.Align.CENTER);
            float lastX = 0, lastY = 0;
            boolean hasLast = false;
            for (int i = 0; i < series.getItemCount(); i++) {
                double xv = series.getX(i), yv = series.getY(i);
                if (xv < xMin || xv > xMax || yv < yMin || yv > yMax) continue;
                float x = (float) (left + (xv - xMin) * (right - left) / (xMax - xMin));
                float y = (float) (bottom - (yv - yMin) * (bottom - top) / (yMax - yMin));
                if (hasLast) canvas.drawLine(lastX, lastY, x, y, paint);
                if (r.getPointStyle() == PointStyle.CIRCLE) {
                    paint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                    canvas.drawCircle(x, y, Math.max(3f, r.getLineWidth() * 3), paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                if (r.isDisplayChartValues()) {
                    drawLabel(canvas, yv == Math.rint(yv) ? String.valueOf((long) yv) : String.valueOf(yv), x, y - r.getChartValuesTextSize() / 2);
                }
                lastX = x;
                lastY = y;
                hasLast = true;
            }
        }
    }

    /** Where a label anchored at x by the paint's alignment starts, moved so that all of it lies inside the view. */
    private float labelStart(String label, float x) {
        float width = paint.measureText(label);
        Paint.Align align = paint.getTextAlign();
        float start = align == Paint.Align.CENTER ? x - width / 2 : align == Paint.Align.RIGHT ? x - width : x;
        return Math.max(0, Math.min(start, getWidth() - width));
    }

    /** Draws a label anchored at (x, baseline) by the paint's alignment, kept inside the view. */
    private void drawLabel(Canvas canvas, String label, float x, float baseline) {
        Paint.Align align = paint.getTextAlign();
        float start = labelStart(label, x);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label, start, Math.max(-paint.ascent(), Math.min(baseline, getHeight() - paint.descent())), paint);
        paint.setTextAlign(align);
    }
}
