/*
 * Base class for the tests that need the stub servers and real background work. Every AsyncTask
 * goes to a cached thread pool that is made fresh for each test. Main-thread work such as
 * onPostExecute runs only when the main looper is idled, and waitFor does that between its checks.
 * Subclasses build screens through the static helpers after startHost has run.
 */
package activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.example.gpslogger.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * The host's part for the tests: the stub servers, background work that runs in parallel (so a
 * visit's 30 s GPS timer does not hold up the uploads and downloads behind it) and ends with the
 * test, and waiting for that work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    ExecutorService background;

    @Before
    public void startHost() throws Exception {
        StubServer.start();
        // A cached pool gives each waiting task its own thread, so a long task never delays the
        // ones queued after it.
        background = Executors.newCachedThreadPool();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Ends what is still running, such as the GPS timer, and lets it report within this test. */
    @After
    public void stopBackground() throws Exception {
        background.shutdownNow();
        // The wait is bounded at five seconds so a stuck task cannot hang the suite; idling
        // afterwards runs the main-thread callbacks that the ended tasks posted.
        background.awaitTermination(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 15 s and idles the main looper each time, so posted results
        // can change the condition being checked.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Today's route screen after its download button has filled the database from the stub. */
    static ActivityController<RouteList> downloadedRoute() throws InterruptedException {
        ActivityController<RouteList> controller = Robolectric.buildActivity(RouteList.class).setup();
        controller.get().findViewById(R.id.btnDownloadPoint).performClick();
        // The download runs in the background, so this polls until the screen's pointList is no
        // longer empty.
        waitFor(() -> !controller.get().pointList.isEmpty());
        return controller;
    }

    /** The text that each row of the list shows in the given view. */
    static List<String> rows(ListView listView, int textViewId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter with no recycled view, and the text of
            // the given child is read.
            rows.add(((TextView) listView.getAdapter().getView(i, null, listView).findViewById(textViewId)).getText().toString());
        }
        return rows;
    }
}
