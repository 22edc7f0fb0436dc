// Stand-in for the AFreeChart chart library (not served by any registry): a plain colour.
package org.afree.graphics;

public class SolidColor {

    private final int color;

    public SolidColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
