// Stand-in for the AFreeChart chart library (not served by any registry): a named list of points.
package org.afree.data.xy;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

    private final boolean autoSort;
    private final List<double[]> items = new ArrayList<>();

    public XYSeries(String key, boolean autoSort, boolean allowDuplicateXValues) {
        // Duplicate x values are always kept here; the library can reject them.
        this.autoSort = autoSort;
    }

    public void add(double x, double y) {
        int index = items.size();
        while (autoSort && index > 0 && items.get(index - 1)[0] > x) index--;
        items.add(index, new double[] {x, y});
    }

    public List<double[]> getItems() {
        return items;
    }
}
