// Stand-in for the AFreeChart chart library (not served by any registry): a view that draws an XY
// chart, each series' points in its colour (joined where the renderer shows lines) inside the axis
// ranges, with the axes and their ticks.
package org.afree.chart.demo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.afree.chart.AFreeChart;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.plot.XYPlot;
import org.afree.data.xy.XYSeries;
import org.afree.graphics.SolidColor;

import java.util.List;

public class DemoView extends View {

    private static final float LEFT = 40, RIGHT = 16, TOP = 16, BOTTOM = 32;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AFreeChart chart;

    public DemoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(20);
    }

    public void setChart(AFreeChart chart) {
        this.chart = chart;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (chart == null) return;
        XYPlot plot = chart.getPlot();
        NumberAxis domain = plot.getDomainAxis(), range = plot.getRangeAxis();
        float width = getWidth() - LEFT - RIGHT, height = getHeight() - TOP - BOTTOM;

        paint.setColor(Color.BLACK);
        canvas.drawLine(LEFT, TOP, LEFT, TOP + height, paint);
        canvas.drawLine(LEFT, TOP + height, LEFT + width, TOP + height, paint);
        for (double x : ticks(domain)) {
            float px = LEFT + scale(x, domain, width);
            canvas.drawLine(px, TOP + height, px, TOP + height + 6, paint);
            canvas.drawText(String.valueOf((long) x), px - 8, TOP + height + 26, paint);
        }
        for (double y : ticks(range)) {
            float py = TOP + height - scale(y, range, height);
            canvas.drawLine(LEFT - 6, py, LEFT, py, paint);
            canvas.drawText(String.valueOf((long) y), 8, py + 7, paint);
        }

        canvas.save();
        canvas.clipRect(LEFT, TOP, LEFT + width, TOP + height);
        List<XYSeries> series = plot.getDataset().getSeries();
        for (int s = 0; s < series.size(); s++) {
            SolidColor color = plot.getRenderer().getSeriesPaintType(s);
            paint.setColor(color != null ? color.getColor() : Color.DKGRAY);
            float lastX = 0, lastY = 0;
            List<double[]> items = series.get(s).getItems();
            for (int i = 0; i < items.size(); i++) {
                float px = LEFT + scale(items.get(i)[0], domain, width);
                float py = TOP + height - scale(items.get(i)[1], range, height);
                canvas.drawCircle(px, py, 4, paint);
                if (i > 0 && plot.getRenderer().getSeriesLinesVisible(s)) canvas.drawLine(lastX, lastY, px, py, paint);
                lastX = px;
                lastY = py;
            }
        }
        canvas.restore();
    }

    private static float scale(double value, NumberAxis axis, float size) {
        return (float) ((value - axis.getLowerBound()) / (axis.getUpperBound() - axis.getLowerBound())) * size;
    }

    private static double[] ticks(NumberAxis axis) {
        double unit = axis.getTickUnit();
        if (unit <= 0) return new double[] {axis.getLowerBound(), axis.getUpperBound()};
        double first = Math.ceil(axis.getLowerBound() / unit) * unit;
        int count = (int) Math.floor((axis.getUpperBound() - first) / unit) + 1;
        double[] ticks = new double[Math.max(count, 0)];
        for (int i = 0; i < ticks.length; i++) ticks[i] = first + i * unit;
        return ticks;
    }
}
