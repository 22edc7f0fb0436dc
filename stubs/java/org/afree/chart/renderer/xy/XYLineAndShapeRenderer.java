// Stand-in for the AFreeChart chart library (not served by any registry): each series' colour and
// whether its points are joined by lines (they are unless turned off).
package org.afree.chart.renderer.xy;

import org.afree.graphics.SolidColor;

import java.util.HashMap;
import java.util.Map;

public class XYLineAndShapeRenderer {

    private final Map<Integer, Boolean> linesVisible = new HashMap<>();
    private final Map<Integer, SolidColor> paints = new HashMap<>();

    public void setSeriesLinesVisible(int series, boolean visible) {
        linesVisible.put(series, visible);
    }

    public boolean getSeriesLinesVisible(int series) {
        // An unset series counts as joined here; the library returns a Boolean that is null when
        // unset.
        return !Boolean.FALSE.equals(linesVisible.get(series));
    }

    public void setSeriesPaintType(int series, SolidColor paint) {
        paints.put(series, paint);
    }

    public SolidColor getSeriesPaintType(int series) {
        return paints.get(series);
    }
}
