// Stand-in for the achartengine chart library (org.achartengine), which no package registry serves:
// how one series is drawn (colour, points, line width, value labels).
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private int color = Color.BLUE;
    /**
     * The point style starts as null in this stub, unlike achartengine, whose XYSeriesRenderer
     * starts with PointStyle.POINT.
     */
    private PointStyle pointStyle;
    private boolean fillPoints;
    private boolean displayChartValues;
    private float chartValuesTextSize = 10;
    private float lineWidth = 1;

    public void setColor(int color) { this.color = color; }
    public void setPointStyle(PointStyle style) { this.pointStyle = style; }
    public void setFillPoints(boolean fill) { this.fillPoints = fill; }
    public void setDisplayChartValues(boolean display) { this.displayChartValues = display; }
    public void setChartValuesTextSize(float size) { this.chartValuesTextSize = size; }
    public void setLineWidth(float width) { this.lineWidth = width; }

    public int getColor() { return color; }
    public PointStyle getPointStyle() { return pointStyle; }
    public boolean isFillPoints() { return fillPoints; }
    public boolean isDisplayChartValues() { return displayChartValues; }
    public float getChartValuesTextSize() { return chartValuesTextSize; }
    public float getLineWidth() { return lineWidth; }
}
