// Stand-in for the AFreeChart chart library (not served by any registry): the series of a chart.
package org.afree.data.xy;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesCollection {

    private final List<XYSeries> series = new ArrayList<>();

    public void addSeries(XYSeries xySeries) {
        series.add(xySeries);
    }

    public List<XYSeries> getSeries() {
        return series;
    }
}
