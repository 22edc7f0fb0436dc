/*
 * Walks the add-point flow against the stub server. The route screen's add button opens
 * PointOwner, an owner row opens AddPointInRouteList, and a point row opens Point. Each helper
 * builds the next activity from the intent the previous one queued, because Robolectric only
 * records started activities. The main test then checks that opening a visit on the picked point
 * puts it into today's route list once the route screen resumes.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.example.gpslogger.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

public class AddPointTest extends AppTest {

    /**
     * Waits for two owner rows because the owner list fills from the downloaded data.
     */
    static PointOwner owners(RouteList routeList) throws Exception {
        routeList.findViewById(R.id.btnAddPoint).performClick();
        PointOwner owners = Robolectric.buildActivity(PointOwner.class, shadowOf(routeList).getNextStartedActivity()).setup().get();
        ListView list = (ListView) owners.findViewById(R.id.lvPointOwner);
        waitFor(() -> list.getAdapter().getCount() == 2);
        return owners;
    }

    static AddPointInRouteList pointsOf(PointOwner owners, int ownerRow) {
        // PointOwner starts the point list for a result, so its intent is taken from the
        // for-result queue.
        shadowOf((ListView) owners.findViewById(R.id.lvPointOwner)).performItemClick(ownerRow);
        ShadowActivity.IntentForResult started = shadowOf(owners).getNextStartedActivityForResult();
        return Robolectric.buildActivity(AddPointInRouteList.class, started.intent).setup().get();
    }

    @Test
    public void unscheduledPointIsPickedByOwnerAndItsVisitJoinsTodaysRoute() throws Exception {
        ActivityController<RouteList> route = downloadedRoute();
        PointOwner owners = owners(route.get());
        assertEquals(Arrays.asList("ИП Иванов", "ООО Ромашка"), rows((ListView) owners.findViewById(R.id.lvPointOwner), R.id.tvIPOname));

        AddPointInRouteList points = pointsOf(owners, 1);
        ListView pointList = (ListView) points.findViewById(R.id.lvAddPoint);
        assertEquals(Arrays.asList("Киоск у рынка", "Магазин Южный", "Павильон Вокзал"), rows(pointList, android.R.id.text1));
        shadowOf(pointList).performItemClick(2);
        Intent toPoint = shadowOf(points).getNextStartedActivity();
        // The third row in name order is the point whose ref in the stub data is 105.
        assertEquals("105", toPoint.getStringExtra("pointref"));
        assertFalse(toPoint.getBooleanExtra("visitIsOpen", true));
        assertEquals(route.get().todayInDayFormat, toPoint.getStringExtra("todayInDayFormat"));
        assertTrue(points.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(points).getResultCode());
        // Robolectric does not deliver results by itself, so RESULT_OK is fed back by hand to
        // check that PointOwner then finishes.
        shadowOf(owners).receiveResult(new Intent(owners, AddPointInRouteList.class), Activity.RESULT_OK, null);
        assertTrue(owners.isFinishing());

        Point point = Robolectric.buildActivity(Point.class, toPoint).setup().get();
        // Opens a visit with a fixed GPS position at the current time.
        PointTest.clickWithFix(point, R.id.btnPopen, 55.77, 37.64, System.currentTimeMillis());
        // The route screen is paused and resumed so that it rereads its list and shows the new
        // visit.
        route.pause().resume();
        assertTrue(rows((ListView) route.get().findViewById(R.id.listViewChart), R.id.tvIPpoint).contains("Павильон Вокзал"));
    }

    @Test
    public void upClosesEachList() throws Exception {
        PointOwner owners = owners(downloadedRoute().get());
        AddPointInRouteList points = pointsOf(owners, 0);
        // Calls the handler directly with a fake home item, since no action bar is clicked.
        points.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(points.isFinishing());
        owners.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(owners.isFinishing());
    }
}
