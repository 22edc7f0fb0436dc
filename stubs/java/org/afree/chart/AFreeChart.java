// Stand-in for the AFreeChart chart library (not served by any registry): a chart and its plot.
package org.afree.chart;

import org.afree.chart.plot.XYPlot;

public class AFreeChart {

    private final XYPlot plot;

    public AFreeChart(XYPlot plot) {
        this.plot = plot;
    }

    public XYPlot getPlot() {
        return plot;
    }
}
