// Stand-in for the achartengine chart library (org.achartengine), which no package registry serves:
// the settings of one chart (title, margins, axis ranges, labels, grid) and its series renderers.
// The stand-in view neither zooms, pans nor reports clicks, so those settings are only kept.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    private String chartTitle = "";
    private float chartTitleTextSize = 15;
    private float axisTitleTextSize = 12;
    private float labelsTextSize = 10;
    private int axesColor = Color.LTGRAY;
    private int marginsColor = Color.TRANSPARENT;
    private int[] margins = new int[] {20, 30, 10, 20};
    private int xLabels = 5;
    private int yLabels = 5;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private float yLabelsPadding;
    private float yLabelsVerticalPadding;
    /**
     * Left at 0 unless set, so a chart whose axis ranges are never set draws only its margins and
     * title; achartengine instead takes unset ranges from the series' data.
     */
    private double xMin, xMax, yMin, yMax;
    private boolean showGrid;
    private boolean showLegend = true;
    private boolean zoomButtonsVisible, zoomEnabled, externalZoomEnabled, clickEnabled, panX, panY;
    private float zoomRate = 1;
    private double[] panLimits, zoomLimits;
    private int selectableBuffer;
    private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();

    public void setChartTitle(String title) { this.chartTitle = title; }
    public void setChartTitleTextSize(float size) { this.chartTitleTextSize = size; }
    public void setAxisTitleTextSize(float size) { this.axisTitleTextSize = size; }
    public void setLabelsTextSize(float size) { this.labelsTextSize = size; }
    public void setAxesColor(int color) { this.axesColor = color; }
    public void setMarginsColor(int color) { this.marginsColor = color; }
    /** Top, left, bottom, right, in pixels. */
    public void setMargins(int[] margins) { this.margins = margins; }
    public void setXLabels(int count) { this.xLabels = count; }
    public void setYLabels(int count) { this.yLabels = count; }
    public void setXLabelsAlign(Paint.Align align) { this.xLabelsAlign = align; }
    public void setYLabelsAlign(Paint.Align align) { this.yLabelsAlign = align; }
    public void setYLabelsPadding(float padding) { this.yLabelsPadding = padding; }
    public void setYLabelsVerticalPadding(float padding) { this.yLabelsVerticalPadding = padding; }
    public void setXAxisMin(double min) { this.xMin = min; }
    public void setXAxisMax(double max) { this.xMax = max; }
    public void setYAxisMin(double min) { this.yMin = min; }
    public void setYAxisMax(double max) { this.yMax = max; }
    public void setShowGrid(boolean show) { this.showGrid = show; }
    public void setShowLegend(boolean show) { this.showLegend = show; }
    public void setZoomButtonsVisible(boolean visible) { this.zoomButtonsVisible = visible; }
    public void setZoomEnabled(boolean enabled) { this.zoomEnabled = enabled; }
    public void setExternalZoomEnabled(boolean enabled) { this.externalZoomEnabled = enabled; }
    public void setZoomRate(float rate) { this.zoomRate = rate; }
    public void setZoomLimits(double[] limits) { this.zoomLimits = limits; }
    public void setPanLimits(double[] limits) { this.panLimits = limits; }
    public void setPanEnabled(boolean x, boolean y) { this.panX = x; this.panY = y; }
    public void setClickEnabled(boolean enabled) { this.clickEnabled = enabled; }
    public void setSelectableBuffer(int buffer) { this.selectableBuffer = buffer; }
    public void addSeriesRenderer(XYSeriesRenderer renderer) { renderers.add(renderer); }

    public String getChartTitle() { return chartTitle; }
    public float getChartTitleTextSize() { return chartTitleTextSize; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public int getAxesColor() { return axesColor; }
    public int getMarginsColor() { return marginsColor; }
    public int[] getMargins() { return margins; }
    public int getXLabels() { return xLabels; }
    public int getYLabels() { return yLabels; }
    public Paint.Align getXLabelsAlign() { return xLabelsAlign; }
    public Paint.Align getYLabelsAlign() { return yLabelsAlign; }
    public float getYLabelsPadding() { return yLabelsPadding; }
    public float getYLabelsVerticalPadding() { return yLabelsVerticalPadding; }
    public double getXAxisMin() { return xMin; }
    public double getXAxisMax() { return xMax; }
    public double getYAxisMin() { return yMin; }
    public double getYAxisMax() { return yMax; }
    public boolean isShowGrid() { return showGrid; }
    public int getSeriesRendererCount() { return renderers.size(); }
    public XYSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }
}
