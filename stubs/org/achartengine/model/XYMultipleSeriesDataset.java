// Stand-in for the achartengine chart library (org.achartengine), which no package registry serves:
// the series one chart draws.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<TimeSeries> series = new ArrayList<TimeSeries>();

    public void addSeries(TimeSeries s) {
        series.add(s);
    }

    public int getSeriesCount() { return series.size(); }
    public TimeSeries getSeriesAt(int index) { return series.get(index); }
}
