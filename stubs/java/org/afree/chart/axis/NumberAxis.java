// Stand-in for the AFreeChart chart library (not served by any registry): an axis with its range
// and the step between its ticks.
package org.afree.chart.axis;

public class NumberAxis {

    private double lower = 0, upper = 1, tickUnit = 0;

    /** Ticks on whole numbers. */
    public static double createIntegerTickUnits() {
        // Here this is a fixed step of 1; the library returns a TickUnitSource of whole-number
        // units.
        return 1;
    }

    public void setStandardTickUnits(double tickUnit) {
        this.tickUnit = tickUnit;
    }

    public void setRange(double lower, double upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public double getLowerBound() {
        return lower;
    }

    public double getUpperBound() {
        return upper;
    }

    public double getTickUnit() {
        return tickUnit;
    }
}
