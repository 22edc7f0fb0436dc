/*
 * Shows the news text stored under "keynews" on every resume, so news saved while the tab was away
 * appears when the user comes back. On create, if no registration id is stored in this class's own
 * preferences, an AsyncTask registers with GoogleCloudMessaging off the main thread and commits
 * the id. A failed registration is only logged, so the next onCreate tries again.
 */
package activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.example.gpslogger.Constants;
import com.example.gpslogger.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * The news tab. It shows the news that GcmIntentService saves and registers the phone for push
 * messages once, keeping the registration id where GcmIntentService reads it.
 */
public class MainActivity extends Activity {

    /** Project number of the push-message sender. */
    private static final String SENDER_ID = "gpslogger-news";
    /**
     * Serves as both the preference file name and the key for the news text.
     */
    private static final String KEY_NEWS = "keynews";
    private static final String KEY_REGID = "registration_id";
    private static final int PREF_MODE = Context.MODE_PRIVATE;
    /**
     * The preference file for the registration id is named after this class.
     */
    private static final String PREF_NAME = MainActivity.class.getSimpleName();

    TextView tvNews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news);
        tvNews = (TextView) findViewById(R.id.tvNews);
        if (getSharedPreferences(PREF_NAME, PREF_MODE).getString(KEY_REGID, "").isEmpty()) {
            registerInBackground();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        tvNews.setText(getSharedPreferences(KEY_NEWS, PREF_MODE).getString(KEY_NEWS, ""));
    }

    private void registerInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // register blocks on the network, which is why it runs in doInBackground and
                    // not on the main thread.
                    String regid = GoogleCloudMessaging.getInstance(MainActivity.this).register(SENDER_ID);
                    SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, PREF_MODE).edit();
                    editor.putString(KEY_REGID, regid);
                    // commit writes before returning; it runs on the background thread, and the
                    // empty check in onCreate relies on the id being stored.
                    editor.commit();
                    Log("Registered: " + regid);
                } catch (IOException e) {
                    Log("Registration failed: " + e.getMessage());
                }
                return null;
            }
        }.execute();
    }

    /**
     * Writes under the "myLogs" tag only while Constants.isDebug is true.
     */
    public void Log(String message) {
        if (Constants.isDebug) {
            Log.d("myLogs", message);
        }
    }
}
