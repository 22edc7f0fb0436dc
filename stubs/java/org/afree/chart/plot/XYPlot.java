// Stand-in for the AFreeChart chart library (not served by any registry): the data, axes and
// renderer of an XY chart. Crosshairs and zero baselines are accepted but not drawn.
package org.afree.chart.plot;

import org.afree.chart.axis.NumberAxis;
import org.afree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.afree.data.xy.XYSeriesCollection;

public class XYPlot {

    private final XYSeriesCollection dataset;
    private final NumberAxis domainAxis = new NumberAxis();
    private final NumberAxis rangeAxis = new NumberAxis();
    private XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();

    public XYPlot(XYSeriesCollection dataset) {
        this.dataset = dataset;
    }

    public XYSeriesCollection getDataset() {
        return dataset;
    }

    public NumberAxis getDomainAxis() {
        return domainAxis;
    }

    public NumberAxis getRangeAxis() {
        return rangeAxis;
    }

    public XYLineAndShapeRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(XYLineAndShapeRenderer renderer) {
        this.renderer = renderer;
    }

    public void setDomainCrosshairVisible(boolean visible) {
    }

    public void setDomainCrosshairLockedOnData(boolean locked) {
    }

    public void setRangeCrosshairVisible(boolean visible) {
    }

    public void setRangeCrosshairLockedOnData(boolean locked) {
    }

    public void setDomainZeroBaselineVisible(boolean visible) {
    }

    public void setRangeZeroBaselineVisible(boolean visible) {
    }
}
