/*
 * Checks the Chart screen against the Robolectric environment and the stub server. Helpers build a
 * fully set-up Chart and write rows straight into the GPS log database that the screen reads. The
 * tests cover the day list with its plot and help text, the new-version button, which appears once
 * a server version is stored, the APK download buttons, and launching the order client.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.gpslogger.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stub.StubServer;

public class ChartTest extends AppTest {

    static Chart chart() {
        // setup runs create, start and resume, so the screen has loaded its data before the test
        // reads it.
        return Robolectric.buildActivity(Chart.class).setup().get();
    }

    static String text(Chart chart, int id) {
        return ((TextView) chart.findViewById(id)).getText().toString();
    }

    static void logGps(String timestamp, int status) {
        // Opens the app's database file by name and closes it after the insert, so no handle
        // outlives the call.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("GPSLOGGERDB", Context.MODE_PRIVATE, null);
        ContentValues values = new ContentValues();
        // Timestamps take the form yyyyMMddHHmmss; the day list below is built from their first
        // eight digits.
        values.put("GMTTIMESTAMP", timestamp);
        values.put("STATUS", status);
        db.insertOrThrow("LOCATION_POINTS", null, values);
        db.close();
    }

    @Test
    public void showsTheAppTheDaysOfTheGpsLogTheirPlotsAndTheLastUpload() throws Exception {
        // With an empty log, the day spinner holds a single placeholder item.
        assertEquals("Нет точек", ((Spinner) chart().findViewById(R.id.spinnerMain)).getAdapter().getItem(0));
        logGps("20261214081500", 1);
        logGps("20261214093000", 3);
        logGps("20261215101000", 2);
        logGps("20261215111000", 1);
        // The screen reads the last upload time from this preference, so no real upload is needed.
        RuntimeEnvironment.getApplication().getSharedPreferences("Constant", Context.MODE_PRIVATE).edit()
                .putString("saved_lasttimefileupload", "15.12.2026 11:20:00").commit();

        Chart chart = chart();
        assertEquals("Версия программы: 1", text(chart, R.id.tv));
        assertTrue(text(chart, R.id.tvIMEI).endsWith(" ABI:" + Build.CPU_ABI));
        Spinner days = (Spinner) chart.findViewById(R.id.spinnerMain);
        // Four rows on two days give two entries, with the newest day first.
        assertEquals(2, days.getAdapter().getCount());
        assertEquals("20261215", days.getAdapter().getItem(0));
        assertEquals("20261214", days.getAdapter().getItem(1));
        assertEquals(View.VISIBLE, chart.findViewById(R.id.demoViewMain).getVisibility());
        assertTrue(text(chart, R.id.tvHelpMain).contains("3: Отправленные точки"));
        ((ToggleButton) chart.findViewById(R.id.toggleButtonMain)).setChecked(true);
        assertTrue(text(chart, R.id.tvHelpMain).contains("5: Координата  не полученна,GPS отключен"));
        // The last upload time is shown only after this button is clicked.
        chart.findViewById(R.id.imageButtonMain).performClick();
        assertEquals("Последняя отправка данных: 15.12.2026 11:20:00", text(chart, R.id.tvLastFileUpload));
    }

    @Test
    public void newVersionButtonShowsOnTheNextResumeWhenTheServerHasAnother() throws Exception {
        // The activity is only created, not resumed, so the button can be checked before the
        // resume that looks at the stored server version.
        ActivityController<Chart> controller = Robolectric.buildActivity(Chart.class).create();
        View getNewVersion = controller.get().findViewById(R.id.btnMgetNewVersion);
        assertEquals(View.GONE, getNewVersion.getVisibility());
        // The server version is fetched in the background and stored under serv_ver; the test
        // waits for it before resuming.
        waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("serv_ver", Context.MODE_PRIVATE).contains("serv_ver"));
        controller.start().resume();
        assertEquals(View.VISIBLE, getNewVersion.getVisibility());
    }

    @Test
    public void downloadButtonsSaveTheApkToTheSdCardAndOpenTheInstaller() throws Exception {
        Chart chart = chart();
        // The client APK depends on the CPU ABI: a name containing 86 picks the x86 build, and
        // anything else picks the ARM build.
        String abiApk = Build.CPU_ABI.contains("86") ? "order-client-x86.apk" : "order-client-arm.apk";
        chart.findViewById(R.id.buttonGet1C).performClick();
        // Without a mounted SD card, the button shows a toast and downloads nothing.
        assertEquals("SD-карта не доступна!", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[] buttons = {R.id.buttonGet1C, R.id.buttonGet1C2, R.id.btnMgetNewVersion};
        String[] apks = {abiApk, abiApk, "GPSLogger.apk"};
        for (int i = 0; i < buttons.length; i++) {
            chart.findViewById(buttons[i]).performClick();
            // The installer is started from onPostExecute, so the test waits until an activity is
            // queued.
            waitFor(() -> shadowOf(chart).peekNextStartedActivity() != null);
            Intent installer = shadowOf(chart).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", installer.getType());
            File apk = new File(installer.getData().getPath());
            assertEquals(new File(Environment.getExternalStorageDirectory(), "appFile/" + apks[i]), apk);
            // The saved bytes must equal the stub server's file of the same name.
            assertEquals(new String(Files.readAllBytes(StubServer.DATA.resolve(apks[i]))), new String(Files.readAllBytes(apk.toPath())));
            // Each APK is deleted so that later loop rounds and tests never see a stale file.
            apk.delete();
        }
    }

    @Test
    public void runButtonLaunchesTheOrderClientOnceInstalled() {
        Chart chart = chart();
        chart.findViewById(R.id.buttonRun).performClick();
        // While the client is not installed, the button starts nothing.
        assertNull(shadowOf(chart).getNextStartedActivity());

        ComponentName orderClient = new ComponentName("mob.c1.zakaz.tdvkt.ru", "mob.c1.zakaz.tdvkt.ru.Start");
        // Registers the client activity with a launcher filter so that the package manager can
        // resolve a launch intent for it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(orderClient);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(orderClient, launcher);
        chart.findViewById(R.id.buttonRun).performClick();
        assertEquals(orderClient, shadowOf(chart).getNextStartedActivity().getComponent());
    }
}
