/*
 * Robolectric tests of the route screen. They cover a download filling RouteList.db, today's route
 * list with its order, its colours and the points added to it, row clicks, and a failed download
 * that keeps the old data. visit() writes T_SAVEDROUTE rows straight into the database.
 * pause().resume() then makes the screen rebuild its list from those rows before the test reads
 * it.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.example.gpslogger.FileDownload;
import com.example.gpslogger.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class RouteListTest extends AppTest {

    /**
     * This is the first row of today's route, and in these tests it is the row for point 102.
     */
    static final String SCHEDULED_FIRST = "Магазин Северный";

    /**
     * Inserts one visit row. A null timeClose leaves the visit open. insertOrThrow throws
     * SQLException instead of failing silently.
     */
    static void visit(String pointRef, String timeOpen, String timeClose) {
        ContentValues values = new ContentValues();
        values.put("POINT_REF", pointRef);
        values.put("TIMEOPEN", timeOpen);
        values.put("TIMECLOSE", timeClose);
        RouteList.db.insertOrThrow("T_SAVEDROUTE", null, values);
    }

    @Test
    public void downloadFillsTheTablesAndRebuildsTodaysRouteInItsOrder() throws Exception {
        RouteList routeList = downloadedRoute().get();
        // The rows follow today's route order, and only the four points scheduled for today
        // appear.
        assertEquals(Arrays.asList(SCHEDULED_FIRST, "Магазин Центральный", "Киоск у рынка", "Магазин Южный"),
                rows((ListView) routeList.findViewById(R.id.listViewChart), R.id.tvIPpoint));
        // These counts are the number of rows in the stub data for each table.
        assertEquals(2, DatabaseUtils.queryNumEntries(RouteList.db, "T_POINTOWNER"));
        assertEquals(4, DatabaseUtils.queryNumEntries(RouteList.db, "T_COORDINATE"));
        assertEquals(3, DatabaseUtils.queryNumEntries(RouteList.db, "T_REASON"));
    }

    @Test
    public void todaysRouteColoursVisitsAndAddsUnscheduledPointsVisitedToday() throws Exception {
        ActivityController<RouteList> controller = downloadedRoute();
        RouteList routeList = controller.get();
        String today = routeList.todayInDayFormat;
        // 102 was visited and closed today, so its row is green. 103's visit was in 2000, not
        // today, so its row stays white. 105 is not scheduled but was visited today and is still
        // open, so it is added as a fifth, yellow row.
        visit("102", today + "080000", today + "083000");
        visit("103", "20000101090000", "20000101093000");
        visit("105", today + "070000", today + "073000");
        visit("105", today + "100000", null);
        // Pausing and resuming makes the screen reread the visits, which picks up the rows
        // inserted above.
        controller.pause().resume();

        ListView list = (ListView) routeList.findViewById(R.id.listViewChart);
        assertEquals(Arrays.asList(SCHEDULED_FIRST, "Магазин Центральный", "Киоск у рынка", "Магазин Южный", "Павильон Вокзал"),
                rows(list, R.id.tvIPpoint));
        int[] colours = {Color.GREEN, Color.WHITE, Color.WHITE, Color.WHITE, Color.YELLOW};
        for (int i = 0; i < colours.length; i++) {
            // getView with a null convertView inflates a fresh row. Its owner TextView's
            // background holds the row colour.
            TextView owner = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvIPpointowner);
            assertEquals(colours[i], ((ColorDrawable) owner.getBackground()).getColor());
        }
        // The date label shows the weekday name in the default locale, followed by a space.
        assertEquals(new SimpleDateFormat("EEEE ").format(new Date()), ((TextView) routeList.findViewById(R.id.tvDate)).getText().toString());
        assertFalse(routeList.findViewById(R.id.btnAddPoint).isEnabled());
    }

    @Test
    public void rowOpensItsPointUnlessAnotherVisitIsOpen() throws Exception {
        ActivityController<RouteList> controller = downloadedRoute();
        RouteList routeList = controller.get();
        String today = routeList.todayInDayFormat;
        // Point 101 now has a closed visit and an open one, so 101 is the visit that is currently
        // open.
        visit("101", today + "080000", today + "083000");
        visit("101", today + "090000", null);
        // As if the screen had been opened the day before and resumed after midnight.
        routeList.todayInDayFormat = "20000101";
        controller.pause().resume();
        ListView list = (ListView) routeList.findViewById(R.id.listViewChart);

        // Row 0 is point 102. While 101's visit is open, clicking it only shows a toast and starts
        // no activity.
        shadowOf(list).performItemClick(0);
        assertEquals("Завершите предыдущий визит", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(routeList).getNextStartedActivity());

        // Row 1 is point 101, the open visit itself. It opens Point with visitIsOpen set to true
        // and today's date.
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(routeList).getNextStartedActivity();
        assertEquals(Point.class.getName(), started.getComponent().getClassName());
        assertEquals("101", started.getStringExtra("pointref"));
        assertTrue(started.getBooleanExtra("visitIsOpen", false));
        assertEquals(today, started.getStringExtra("todayInDayFormat"));
    }

    @Test
    public void failedDownloadKeepsTheRouteAndSaysSo() throws Exception {
        RouteList routeList = downloadedRoute().get();
        // "missing" does not match T_[A-Z]+ in StubServer.handle, so the server answers 404 and
        // the download fails.
        new FileDownload("https://tracker.example:4343/track.php?tab=missing", routeList);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка загрузки маршрута"));
        // T_POINT keeps its 5 rows: the 4 scheduled points plus 105. The in-memory route keeps its
        // 4 points.
        assertEquals(5, DatabaseUtils.queryNumEntries(RouteList.db, "T_POINT"));
        assertEquals(4, routeList.pointList.size());
    }
}
