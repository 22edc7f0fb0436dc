/*
 * Checks both ends of the news flow. On one end, MainActivity shows stored news and registers in
 * the background. On the other, a push broadcast passes through GcmBroadcastReceiver to
 * GcmIntentService. The service is then run directly on the handed-over intent, and the test
 * checks the news text fetched from the stub server and the notification that opens the news tab.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.example.gpslogger.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

import stub.StubServer;

public class NewsTest extends AppTest {

    final Application app = RuntimeEnvironment.getApplication();

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void showsTheSavedNewsAndRegistersForPushMessages() throws Exception {
        prefs("keynews").edit().putString("keynews", "Новый прайс-лист").commit();
        MainActivity news = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Новый прайс-лист", ((TextView) news.findViewById(R.id.tvNews)).getText().toString());
        // Registration runs on the background pool, so the test waits until the id appears in the
        // MainActivity preferences.
        waitFor(() -> !prefs("MainActivity").getString("registration_id", "").isEmpty());
    }

    @Test
    public void pushMessageNotifiesWithTheNewsTabAndFetchesTheNews() throws Exception {
        // A stored registration id lets the service proceed without registering.
        prefs("MainActivity").edit().putString("registration_id", "reg-1").commit();
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "news"));
        // Idling delivers the broadcast, and its receiver then queues the service start that is
        // read next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent handed = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), handed.getComponent().getClassName());

        String news = new String(Files.readAllBytes(StubServer.DATA.resolve("mess.txt")), "UTF-8");
        // onHandleIntent is called on the test thread, so everything it does has finished by the
        // time it returns.
        Robolectric.buildService(GcmIntentService.class, handed).create().get().onHandleIntent(handed);
        // The news is saved before the service lets the wake lock go.
        assertEquals(news, prefs("keynews").getString("keynews", ""));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("АБВ", shadowOf(notification).getContentTitle().toString());
        // The notification's pending intent opens Main with the tab extra naming the news tab.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        assertEquals("tag3", opens.getStringExtra("tab"));
    }
}
