/*
 * Robolectric tests of the Point screen. Each test builds a Point from a downloaded route, presses
 * its buttons while the shadow LocationManager supplies GPS fixes, and then checks the status
 * texts, the widgets and the newest T_SAVEDROUTE row in RouteList.db. clickWithFix fixes the order
 * of steps: enable the provider, click, deliver the fix, then idle the main looper so the screen's
 * callbacks have run before anything is asserted. The last test also checks that leaving the
 * screen uploads the visits to StubServer.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.gpslogger.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import stub.StubServer;

public class PointTest extends AppTest {

    /**
     * A fix at exactly these coordinates reads as 0 m in openingAVisitRecordsTheFixAndTheDistance,
     * so they match the coordinates the downloaded route holds for point 101.
     */
    static final double LATITUDE_101 = 55.7558, LONGITUDE_101 = 37.6173;

    /**
     * Builds and sets up (create, start, resume) a Point with the extras a route row passes: the
     * point reference, a closed visit and RouteList's todayInDayFormat. The RouteList comes from
     * downloadedRoute(), so the route is in RouteList.db before Point reads it.
     */
    static ActivityController<Point> point(String pointRef) throws Exception {
        RouteList routeList = downloadedRoute().get();
        Intent intent = new Intent(routeList, Point.class).putExtra("pointref", pointRef)
                .putExtra("visitIsOpen", false).putExtra("todayInDayFormat", routeList.todayInDayFormat);
        return Robolectric.buildActivity(Point.class, intent).setup();
    }

    /**
     * The application's LocationManager, which the app under test also uses. shadowOf on it
     * switches providers on or off and injects fixes.
     */
    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Clicks the button, then gives the GPS fix it waits for. */
    static void clickWithFix(Point point, int button, double latitude, double longitude, long time) {
        // The provider has to be on before the click. With it off, the click only shows "GPS
        // выключен" and asks for no fix, as gpsOffOrAWrongPhoneDateOpensNoVisit shows.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        point.findViewById(button).performClick();
        // The fix is simulated after the click, so it arrives while the screen is waiting for one.
        // Its time is set from the argument, which lets a test send a fix with a wrong date.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(time);
        shadowOf(locationManager()).simulateLocation(fix);
        // Runs the main-thread work the fix posted, so the status, the distance and the database
        // row are in place when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String status(Point point) {
        return ((TextView) point.findViewById(R.id.tvPstatus)).getText().toString();
    }

    static String savedRoute(String column) {
        // Reads one column of the newest T_SAVEDROUTE row, the highest _id. If the table is empty,
        // stringForQuery throws SQLiteDoneException and the test fails.
        return DatabaseUtils.stringForQuery(RouteList.db, "SELECT " + column + " FROM T_SAVEDROUTE ORDER BY _id DESC LIMIT 1", null);
    }

    @Test
    public void showsThePointAndItsOwnerAndClosesOnUp() throws Exception {
        Point point = point("101").get();
        assertEquals("Магазин Центральный", ((TextView) point.findViewById(R.id.tvPpointName)).getText().toString());
        assertEquals("ИП Иванов", ((TextView) point.findViewById(R.id.tvPpointowner)).getText().toString());
        // A RoboMenuItem with android.R.id.home stands for the action-bar Up button, and handling
        // it must finish the activity.
        point.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(point.isFinishing());

        // This Point is built from pointref "104" alone. Point 104 has no coordinates, so the
        // screen reports that as soon as it opens.
        Point withoutCoordinates = Robolectric.buildActivity(Point.class,
                new Intent(point, Point.class).putExtra("pointref", "104")).setup().get();
        assertEquals("Для данной точки не заданы координаты", status(withoutCoordinates));
    }

    @Test
    public void openingAVisitRecordsTheFixAndTheDistance() throws Exception {
        Point point = point("101").get();
        // The fix lies exactly on point 101 and carries the current time. The result is a 0 m
        // distance, a hidden "far" button and an enabled Close button.
        clickWithFix(point, R.id.btnPopen, LATITUDE_101, LONGITUDE_101, System.currentTimeMillis());
        assertEquals("Визит открыт", status(point));
        assertEquals("Расстояние до точки= 0м", ((TextView) point.findViewById(R.id.tvPdistanse)).getText().toString());
        assertEquals(View.GONE, point.findViewById(R.id.btnPchangeDistance).getVisibility());
        assertTrue(point.findViewById(R.id.btnPclose).isEnabled());
        assertEquals("101", savedRoute("POINT_REF"));
        // TIMEOPEN is stored as yyyyMMddHHmmss, so its first eight characters must equal today's
        // yyyyMMdd.
        assertTrue(savedRoute("TIMEOPEN").startsWith(new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis())));
        assertEquals(LATITUDE_101, Double.parseDouble(savedRoute("LATITUDEOPEN")), 1e-9);
    }

    @Test
    public void farOrUnknownDistanceOffersTheFarFromPointButton() throws Exception {
        Point far = point("101").get();
        // This fix is 0.001° of latitude north of point 101. The check below accepts either 109 or
        // 110 metres, so it does not depend on exactly how the distance is rounded.
        clickWithFix(far, R.id.btnPopen, LATITUDE_101 + 0.001, LONGITUDE_101, System.currentTimeMillis());
        assertTrue(((TextView) far.findViewById(R.id.tvPdistanse)).getText().toString().matches("Расстояние до точки= 1(09|10)м"));
        View farButton = far.findViewById(R.id.btnPchangeDistance);
        assertEquals(View.VISIBLE, farButton.getVisibility());
        // Pressing the far button sets ACCURATE to 1 on the visit just opened and disables the
        // button, so it can only be pressed once.
        farButton.performClick();
        assertEquals("1", savedRoute("ACCURATE"));
        assertFalse(farButton.isEnabled());

        // Point 104 has no coordinates, so a fix gives "unknown" rather than a number, and the far
        // button is offered just as it is for a far fix.
        Point unknown = Robolectric.buildActivity(Point.class, new Intent(far, Point.class)
                .putExtra("pointref", "104").putExtra("todayInDayFormat", far.todayInDayFormat)).setup().get();
        clickWithFix(unknown, R.id.btnPopen, LATITUDE_101, LONGITUDE_101, System.currentTimeMillis());
        assertEquals("Расстояние до точки неизвестно", ((TextView) unknown.findViewById(R.id.tvPdistanse)).getText().toString());
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.btnPchangeDistance).getVisibility());
    }

    @Test
    public void gpsOffOrAWrongPhoneDateOpensNoVisit() throws Exception {
        Point point = point("101").get();
        // GPS is off and no fix is sent, so the click can only report that GPS is off.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        point.findViewById(R.id.btnPopen).performClick();
        assertEquals("GPS выключен", status(point));

        // The fix is dated two days back: 2·24·3600·1000 = 172,800,000 ms before now. The screen
        // rejects it as a wrong phone date.
        clickWithFix(point, R.id.btnPopen, LATITUDE_101, LONGITUDE_101, System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        assertEquals("Ошибка! На телефоне установлена не правильная дата", status(point));
        // Neither the click with GPS off nor the fix with the wrong date may write a visit row.
        assertEquals(0, DatabaseUtils.queryNumEntries(RouteList.db, "T_SAVEDROUTE"));
    }

    @Test
    public void noFixBeforeTheTimerEndsIsReported() throws Exception {
        Point point = point("101").get();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is on this time, but no fix follows, so the screen stays in its searching state
        // until its timer ends.
        point.findViewById(R.id.btnPopen).performClick();
        assertEquals("Идет поиск GPS", status(point));
        stopBackground(); // the 30 s timer ends now, with no fix
        assertEquals("Координата не полученна", status(point));
        // Once the search has failed, the Open button accepts clicks again, so the user can retry.
        assertTrue(point.findViewById(R.id.btnPopen).isClickable());
    }

    @Test
    public void closingAVisitWritesTheCloseAndThePickedReason() throws Exception {
        Point point = point("101").get();
        clickWithFix(point, R.id.btnPopen, LATITUDE_101, LONGITUDE_101, System.currentTimeMillis());
        // The close fix is 0.0001° north of the open fix, so LATITUDECLOSE can be told apart from
        // LATITUDEOPEN in the row.
        clickWithFix(point, R.id.btnPclose, LATITUDE_101 + 0.0001, LONGITUDE_101, System.currentTimeMillis());
        assertTrue(savedRoute("TIMECLOSE").startsWith(new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis())));
        assertEquals(LATITUDE_101 + 0.0001, Double.parseDouble(savedRoute("LATITUDECLOSE")), 1e-9);

        Spinner reasons = (Spinner) point.findViewById(R.id.spinnerPoint);
        // The reason spinner only appears after the visit is closed.
        assertEquals(View.VISIBLE, reasons.getVisibility());
        assertEquals("Нет заказа", reasons.getAdapter().getItem(2));
        // In this data, picking position 2 ("Нет заказа") stores REASONID "2". The idle below lets
        // the posted selection callback run before the row is read.
        reasons.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", savedRoute("REASONID"));
        assertEquals("Визит закрыт", status(point));
    }

    @Test
    public void leavingThePointUploadsTheVisits() throws Exception {
        // StubServer writes a POSTed T_SAVEDROUTE to this file. The file is deleted first, so a
        // leftover from an earlier run cannot pass the test.
        Path upload = StubServer.UPLOADS.resolve("T_SAVEDROUTE.txt");
        Files.deleteIfExists(upload);
        ActivityController<Point> controller = point("101");
        clickWithFix(controller.get(), R.id.btnPopen, LATITUDE_101, LONGITUDE_101, System.currentTimeMillis());
        // Pausing, stopping and destroying the activity stands for leaving the screen, which must
        // start the upload of the visits.
        controller.pause().stop().destroy();
        String lastUpload = "saved_lasttimefileupload";
        // The last-upload time in the ConstantRoute preferences marks the upload as finished, so
        // the test waits for that key to appear.
        waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("ConstantRoute", Context.MODE_PRIVATE).contains(lastUpload));
        // parse throws ParseException if the stored time is not in dd.MM.yyyy HH:mm:ss, including
        // the "" default, and that fails the test.
        new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(RuntimeEnvironment.getApplication()
                .getSharedPreferences("ConstantRoute", Context.MODE_PRIVATE).getString(lastUpload, ""));
        // The uploaded table is text: a header line with the column names, then rows whose fields
        // are separated by ";". Row one must be the visit to 101.
        String[] lines = new String(Files.readAllBytes(upload), "UTF-8").split("\n");
        assertTrue(lines[0].contains("POINT_REF"));
        assertTrue(lines[1].contains(";101;"));
    }
}
