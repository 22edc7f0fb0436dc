/*
 * Handles incoming cloud messages on a worker thread. For a regular data message that carries
 * extras, it posts a fixed notification that opens the news tab of Main. It then downloads news
 * from a server and stores the body in shared preferences. The download sends the device id and
 * the stored registration id as query parameters and blocks until it finishes, so the wake lock
 * held for the intent is released only after saving. Every intent, whatever its type, ends with
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package activity;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.example.gpslogger.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class GcmIntentService extends IntentService {
	
	/**
	 * The id is fixed, so each new message replaces the previous notification instead of adding
	 * another one.
	 */
	public static final int NOTIFICATION_ID = 1;
	
    public static final String TAG = "GCM Demo";
    private static final String KEY_NEWS = "keynews";
    private static final String KEY_REGID = "registration_id";
    private static final int PREF_MODE = Context.MODE_PRIVATE;
    /**
     * The registration id is read from the preferences file named after MainActivity's simple
     * class name, not from the file that holds the news.
     */
    private static final String PREF_NAME = MainActivity.class.getSimpleName();

    
	
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "IntentService onHandleIntent");

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
		// Intents with no extras, or with a message type other than a plain message, skip straight
		// to the wake-lock release below.
		if (!extras.isEmpty()) { 
			// Если данные пришли и это обычное сообщение
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.d(TAG, "Message type");
				sendNotification("Received: " + extras.toString());
				Log.d(TAG, "Received: " + extras.toString());
				getnews();
			}
		}
		// Runs on every path, including empty or ignored messages; it releases the wake lock that
		// was taken when the intent came through the wakeful receiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	private void sendNotification(String msg) {
		NotificationManager mNotificationManager = (NotificationManager) 
		this.getSystemService(Context.NOTIFICATION_SERVICE);
		// The extra tab=tag3 is the value that Main.ChangeActiveTab checks in order to open on the
		// news tab.
		Intent notificationIntent = new Intent(this, Main.class);
		notificationIntent.putExtra("tab", "tag3");
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with flags 0 means that repeated calls get back the same matching
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, 
		notificationIntent, 0);
		// Title and text are fixed strings. The vibration pattern waits 10 ms and then vibrates
		// for 500 ms. Auto-cancel removes the notification when it is tapped.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("АБВ")
				.setContentText("Сообщение")
				.setAutoCancel(true)
				.setVibrate(new long[]{10, 500});
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		Log.d(TAG, "Notification sent");
	}
	/**
	 * Saves the downloaded body under KEY_NEWS in a preferences file that is also named KEY_NEWS.
	 * The method returns only after the task has finished or failed.
	 */
	private void getnews() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void...voids ) {
				String message = "";
				String regid = getRegistrationId();			 

				// An empty registration id is still sent, as an empty regid parameter.
				String url = "http://messages.example/mess.php?imei="+getimei()+"&regid="+regid;
				try {
					URL myURL = new URL(url);
					URLConnection myConnection = myURL.openConnection();
					InputStreamReader inputStream = new InputStreamReader(myConnection.getInputStream());
					StringBuilder builder = new StringBuilder();
					char[] buffer = new char[40000];
					int read = 0;
					// read returns -1 at end of stream, which ends the loop, and a zero-length
					// read just loops again. For example, a 90,000-char body takes at least three
					// reads of up to 40,000 chars.
					while (read>=0){
						read=inputStream.read(buffer, 0, buffer.length);
						if (read>0){
							builder.append(buffer, 0, read);
						}
					}
					inputStream.close();
					message = builder.toString();
					// An empty response keeps the previously stored news. Failures are only
					// logged, and the task always returns null.
					if (!message.isEmpty()){
						SharedPreferences settings = getSharedPreferences(KEY_NEWS, PREF_MODE);
						SharedPreferences.Editor prefEditor = settings.edit();
						prefEditor.putString(KEY_NEWS, message);
						prefEditor.commit();				
					}
				}catch (IOException e) {
					Log.i(TAG, "Err: " + e.getMessage());
				}
				return null;
			}
			@Override
			protected void onPostExecute(String msg) {
			}
		};
		// Waits for the download, so the service and its wake lock end only once the news is saved.
		try {
			task.execute(null,null,null).get();
		} catch (Exception e) {
			Log.i(TAG, "Err: " + e.getMessage());
		}
	}
	
	/**
	 * The device id comes from TelephonyManager and is sent as the imei parameter of the news
	 * request.
	 */
	private String getimei() {
		// Получаем imei телефона
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	/**
	 * Returns the saved id, or an empty string when none is stored.
	 */
	private String getRegistrationId() {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, PREF_MODE);
		String registrationId = prefs.getString(KEY_REGID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		return registrationId;
	}
}
