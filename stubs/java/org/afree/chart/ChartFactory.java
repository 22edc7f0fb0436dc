// Stand-in for the AFreeChart chart library (not served by any registry). Titles, labels, legend
// and tooltips are not drawn.
package org.afree.chart;

import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.plot.XYPlot;
import org.afree.data.xy.XYSeriesCollection;

public class ChartFactory {

    public static AFreeChart createXYLineChart(String title, String xAxisLabel, String yAxisLabel,
            XYSeriesCollection dataset, PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls) {
        // Orientation is ignored here, unlike the library, which applies it to the plot.
        return new AFreeChart(new XYPlot(dataset));
    }
}
