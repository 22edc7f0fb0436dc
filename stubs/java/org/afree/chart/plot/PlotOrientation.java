// Stand-in for the AFreeChart chart library (not served by any registry).
package org.afree.chart.plot;

public enum PlotOrientation {
    /**
     * Only VERTICAL exists here; the library also has HORIZONTAL.
     */
    VERTICAL
}
