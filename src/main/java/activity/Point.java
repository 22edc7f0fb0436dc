/*
 * Records a visit to one route point. The first GPS fix after pressing Open inserts a T_SAVEDROUTE
 * row with the time and coordinates. The fix after pressing Close updates that row and then asks
 * for a reason. State flows through static flags shared by the activity, the location listener and
 * a 30-second timeout task, and open/close values pass through the RoutePreferences file on their
 * way to SQL. The point's stored coordinates give the distance to the fix, and leaving the
 * activity clears RoutePreferences and starts a file upload.
 */
package activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.gpslogger.Constants;
import com.example.gpslogger.FileRouteListUpload;
import com.example.gpslogger.R;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@SuppressLint("SimpleDateFormat") 
public class Point extends ActionBarActivity {

	/**
	 * Views and flags are static, so they are shared across instances and outlive any one of them;
	 * each onCreate binds the views again.
	 */
	private static TextView tvStatus;
	private static TextView tvPdistanse;
	private MyLocationListener locationListener;
	private LocationManager locationManager;
	private final DateFormat	dateFormatUploadTime			= new SimpleDateFormat(
			"dd.MM.yyyy HH:mm:ss");
	private final DateFormat	timestampFormat					= new SimpleDateFormat(
			"yyyyMMddHHmmss");
	/**
	 * Passed to requestLocationUpdates. Only the first GPS fix is used, because the listener
	 * unregisters itself on it.
	 */
	private static long minTimeMillis = 1000; 		// 1000 = 1 секунда
	private static long minDistanceMeters = 1; 	// 1 = 1 метр
	private static ProgressBar progressBar;
	private static Button btnOpen;
	private static Button btnClose;
	private static Button btnPchangeDistance;

	/**
	 * gpsIsLoginingNow blocks back and home while a fix is awaited. pointIsRecorded tells the
	 * timeout task that a fix arrived. visitIsOpen chooses between the open and close handling in
	 * the listener.
	 */
	private static boolean gpsIsLoginingNow = false, pointIsRecorded = false,
			visitIsOpen = false;
	String point_ref;
	String todayInDayFormat;
	private static String status = "";

	/**
	 * These stay 0.0 when the point has no coordinates, which the listener reads as an unknown
	 * distance.
	 */
	Double latitude = 0.0;
	Double longitude = 0.0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.point);

		tvStatus = (TextView) findViewById(R.id.tvPstatus);
		tvPdistanse = (TextView) findViewById(R.id.tvPdistanse);
		progressBar = (ProgressBar) findViewById(R.id.progressBarPoint);
		btnOpen = (Button) findViewById(R.id.btnPopen);
		btnClose = (Button) findViewById(R.id.btnPclose);
		btnPchangeDistance = (Button) findViewById(R.id.btnPchangeDistance);

		Intent intent = getIntent();

		point_ref = intent.getStringExtra("pointref");
		// Visit state comes from the caller; when the visit is already open, the screen starts
		// with only Close enabled.
		visitIsOpen = intent.getBooleanExtra("visitIsOpen", false);
		todayInDayFormat = intent.getStringExtra("todayInDayFormat");

		if (visitIsOpen) {
			status = "Визит открыт";
			btnOpen.setEnabled(false);
			btnClose.setEnabled(true);
			visitIsOpen = true;
			progressBar.setVisibility(View.GONE);
			tvStatus.setText(status);
		}

		// Because these are inner joins, a point lacking a coordinate or owner row returns no rows
		// and gets the no-coordinates status.
		Cursor c = RouteList.db.query("T_COORDINATE"
				+ " INNER JOIN T_POINT ON "
				+ "T_COORDINATE.POINT_REF="
				+ "T_POINT.POINT_REF INNER JOIN "
				+ "T_POINTOWNER ON "
				+ "T_POINT.POINTOWNER_REF="
				+ "T_POINTOWNER.POINTOWNER_REF", null,
				"T_POINT.POINT_REF=?",
				new String[] { point_ref }, null, null, null);

		if (c.moveToFirst()) {
			latitude = Double.valueOf(c.getDouble(c
					.getColumnIndex("LATITUDE")));
			longitude = Double.valueOf(c.getDouble(c
					.getColumnIndex("LONGITUDE")));
			((TextView) findViewById(R.id.tvPpointName)).setText(c
					.getString(c
							.getColumnIndex("POINT_NAME")));
			((TextView) findViewById(R.id.tvPpointowner))
					.setText(c.getString(c
							.getColumnIndex("POINTOWNER_NAME")));
			Log(latitude + " " + longitude);
		} else
			tvStatus.setText("Для данной точки не заданы координаты");

		c.close();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onBackPressed() {
		// пока идет поиск GPS, кнопка "назад" не работает
		if (!gpsIsLoginingNow)
			super.onBackPressed();

	}

	@Override
	protected void onDestroy() {
		// Open/close values exist only for this screen, so the next visit starts with empty
		// RoutePreferences.
		SharedPreferences pref = getSharedPreferences(
				"RoutePreferences", Context.MODE_PRIVATE);
		pref.edit().clear().commit();
		uploadFile();
		super.onDestroy();

	}

	public void onClickBtn(View v) {
		switch (v.getId()) {
		case R.id.btnPchangeDistance:

			try {
				StringBuffer query = new StringBuffer();
				// Sets ACCURATE=1 only on the newest T_SAVEDROUTE row for this point, and only if
				// its TIMEOPEN starts with todayInDayFormat. Otherwise no row changes and no error
				// is raised.
				query.append("UPDATE T_SAVEDROUTE SET "
								+ "ACCURATE"
								+ "= " + 1 
								+ " WHERE POINT_REF"
								+ "= ?"
								+ " AND TIMEOPEN LIKE ?"
								+ " AND _id= (SELECT MAX(_id) FROM T_SAVEDROUTE"
								+ " WHERE POINT_REF= ?);");
				Log(query.toString());

				RouteList.db.execSQL(query.toString(), new Object[] {
						point_ref, todayInDayFormat + "%", point_ref });
				
				// Disabled after one use, so the row is marked once per screen.
				btnPchangeDistance.setEnabled(false);
				
			}  catch (Exception e) {
				Log ("Не удалось записать точку");
			}
			break;

		case R.id.btnPclose:
			// Both buttons start the same fix search, and the listener decides open or close from
			// visitIsOpen. Clicking is re-enabled only on timeout or when GPS is off.
			v.setClickable(false);
			getGPS();
			break;

		case R.id.btnPopen:
			v.setClickable(false);
			getGPS();
			break;
		}
	}

	private void getGPS() {
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyLocationListener();

		// With GPS off, nothing is requested and both buttons become clickable again at once.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			gpsIsLoginingNow = true;

			// ждем появления GPS
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, minTimeMillis,
					minDistanceMeters, locationListener);

			// останавливаем поиск GPS, если он не появился в течение 30 секунд
			tvStatus.setText("Идет поиск GPS");
			progressBar.setVisibility(View.VISIBLE);

			// Fires 30 s after the request whatever happens. If a fix arrived before then,
			// pointIsRecorded is set and this task only resets it.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						TimeUnit.SECONDS.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log("Timer stop");
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// No fix arrived, so updates are stopped and the user may retry.
					if (!pointIsRecorded) {
						status = "Координата не полученна";
						locationManager.removeUpdates(locationListener);
						progressBar.setVisibility(View.GONE);
						tvStatus.setText(status);
						btnOpen.setClickable(true);
						btnClose.setClickable(true);

					} else
						pointIsRecorded = false;
					gpsIsLoginingNow = false;
					super.onPostExecute(result);
				}

			}.execute();
		} else {
			locationManager.removeUpdates(locationListener);
			tvStatus.setText("GPS выключен");
			btnOpen.setClickable(true);
			btnClose.setClickable(true);
		}
	}

	private void addSpinner() {
		Cursor c = RouteList.db.query("T_REASON", null, null,
				null, null, null, null);
		// Slot 0 is the not-chosen entry, so a spinner position equals the reason's 1-based row
		// order. For example, 3 reasons give 4 entries, and choosing the second reason stores
		// REASONID 2.
		String[] reasons = new String[c.getCount() + 1];
		reasons[0] = "Не выбрана";
		if (c.moveToFirst()) {
			int i = 1;
			do {
				reasons[i] = c.getString(c
						.getColumnIndex("REASON_NAME"));
				i++;
			} while (c.moveToNext());
		}
		c.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, reasons);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) findViewById(R.id.spinnerPoint);
		spinner.setVisibility(View.VISIBLE);
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
				// Any selection, position 0 included, writes its position as REASONID on the same
				// newest-today row that the close update targets.
				try {
					StringBuffer query = new StringBuffer();
					query.append("UPDATE T_SAVEDROUTE SET "
									+ "REASONID"
									+ "= " + selectedItemPosition 
									+ " WHERE POINT_REF= ?"
									+ " AND TIMEOPEN LIKE ?"
									+ " AND _id= (SELECT MAX(_id) FROM T_SAVEDROUTE"
									+ " WHERE POINT_REF= ?);");
					Log(query.toString());
					RouteList.db.execSQL(query.toString(), new Object[] {
							point_ref, todayInDayFormat + "%", point_ref });
					tvStatus.setText("Визит закрыт");
					
			}  catch (Exception e) {
				Log ("Не удалось записать точку");
			}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}

		});

		TextView tvreason = (TextView) findViewById(R.id.tvPreason);
		tvreason.setVisibility(View.VISIBLE);
	}


	private void writePointInDB() {
		SharedPreferences pref = getSharedPreferences("RoutePreferences", Context.MODE_PRIVATE);
		try {
			StringBuffer query = new StringBuffer();
			// TIMEOPEN and the coordinates are spliced in from RoutePreferences, which the
			// listener has just written; only POINT_REF is bound as a parameter.
			query.append("INSERT INTO T_SAVEDROUTE"
					+ " (POINT_REF"
					+ ",TIMEOPEN"
					+ ",LATITUDEOPEN"
					+ ",LONGITUDEOPEN"
					+ ") VALUES (?,"
					+ pref.getString("RouteOpenTime", null) 
					+ ","+ pref.getString("RouteOpenLatitude", null) 
					+ ","+ pref.getString("RouteOpenLongitude", null) + ");");
			Log(query.toString());
			RouteList.db.execSQL(query.toString(), new Object[] { point_ref });
		} catch (Exception e) {
			Log("Не удалось записать точку");

		}
	}



	/**
	 * Handles only GPS-provider fixes. The first one clears the wait flag and stops further
	 * updates before anything is recorded.
	 */
	public class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			if (location == null)
				return;

			if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				gpsIsLoginingNow = false;
				pointIsRecorded = true;
				locationManager.removeUpdates(locationListener);

				if (!visitIsOpen) {
					SharedPreferences pref = getSharedPreferences("RoutePreferences", Context.MODE_PRIVATE);
					// The stored time is formatted in UTC. The date check below formats both the
					// device clock and the fix time in the default zone, and if their days differ
					// the visit is not opened and both buttons are disabled.
					SimpleDateFormat sdt = new SimpleDateFormat("yyyyMMddHHmmss");
					sdt.setTimeZone(TimeZone.getTimeZone("UTC")); // задаём
																	// временную
																	// зону
				    SimpleDateFormat sdf =new SimpleDateFormat("yyyyMMdd");
					// проверка на корректность даты телефона
					if (sdf.format(new Date()).equals(sdf.format(Long.valueOf(location.getTime())))) {

						SharedPreferences.Editor ed = pref.edit();

						ed.putString("RouteOpenTime", sdt.format(Long.valueOf(location.getTime())));
						ed.putString("RouteOpenLatitude", "" + location.getLatitude());
						ed.putString("RouteOpenLongitude", "" + location.getLongitude());
						ed.commit();

						writePointInDB();
						status = "Визит открыт";
						btnOpen.setEnabled(false);
						btnClose.setEnabled(true);
						visitIsOpen = true;
						progressBar.setVisibility(View.GONE);
						tvStatus.setText(status);
						// расчет расстояния
						if ((latitude.doubleValue() == longitude.doubleValue()) && (latitude == 0)) {
				
							// Both stored coordinates at 0 means that none were loaded, so the
							// distance is unknown and the accuracy button is offered.
							tvPdistanse.setText("Расстояние до точки неизвестно");
							btnPchangeDistance.setVisibility(View.VISIBLE);
						}
						else {
							// Passes the stored point first and the fix second for each axis; a
							// result over 50 also shows the accuracy button.
							int distance = calculateTheDistance(latitude, location.getLatitude(), longitude, location.getLongitude());
							tvPdistanse.setText("Расстояние до точки= " +distance + "м");
							if (distance > 50)
								btnPchangeDistance.setVisibility(View.VISIBLE);
						}
					} else {

						status = "Ошибка! На телефоне установлена не правильная дата";
						btnOpen.setEnabled(false);
						btnClose.setEnabled(false);
						progressBar.setVisibility(View.GONE);
						tvStatus.setText(status);
					}

				} else {
					// Closing path: hides the distance UI, saves the close time and coordinates,
					// updates the newest row for today, then shows the reason spinner.
					tvPdistanse.setVisibility(View.GONE);
					btnPchangeDistance.setVisibility(View.GONE);
					SharedPreferences pref = getSharedPreferences("RoutePreferences", Context.MODE_PRIVATE);
					SimpleDateFormat sdt = new SimpleDateFormat("yyyyMMddHHmmss");
					sdt.setTimeZone(TimeZone.getTimeZone("UTC")); // задаём
																	// временную
																	// зону
					SharedPreferences.Editor ed = pref.edit();

					// Uses the same UTC yyyyMMddHHmmss format as the open time, but without the
					// date check.
					ed.putString("RouteCloseTime", sdt.format(Long.valueOf(location.getTime())));
					ed.putString("RouteCloseLatitude", "" + location.getLatitude());
					ed.putString("RouteCloseLongitude", "" + location.getLongitude());
					ed.commit();
					
					//обновление записи при закрытии
					try {
						StringBuffer query = new StringBuffer();
						query.append("UPDATE T_SAVEDROUTE SET "
										+ "TIMECLOSE= ?, "
										+ "LATITUDECLOSE= ?, "
										+ "LONGITUDECLOSE= ?" 
										+ " WHERE POINT_REF= ?"
										+ " AND TIMEOPEN LIKE ?" 
										+ " AND _id= (SELECT MAX(_id) FROM T_SAVEDROUTE"
										+ " WHERE POINT_REF= ?);");
						Log(query.toString());
						RouteList.db.execSQL(query.toString(), new Object[] {
								pref.getString("RouteCloseTime", null),
								pref.getString("RouteCloseLatitude", null),
								pref.getString("RouteCloseLongitude", null),
								point_ref, todayInDayFormat + "%", point_ref });
					}  catch (Exception e) {
						Log ("Не удалось обновить запись");
					}
					status = "Визит закрыт. \nВыберите причину.";

					btnOpen.setEnabled(false);
					btnClose.setEnabled(false);
					progressBar.setVisibility(View.GONE);
					tvStatus.setText(status);
					addSpinner();
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	}
	
	/**
	 * Scales the degree differences by 110000 and 62000, combines them by Pythagoras and truncates
	 * the result. For example, 0.001 in each gives sqrt(110² + 62²) = sqrt(15944) ≈ 126.27, which
	 * is returned as 126.
	 */
	private int calculateTheDistance(double futureLat, double currentLat, double futureLon, double currentLon){
		 int distance = 0;
         try {
  		   distance = (int) Math.sqrt(Math.pow((currentLat-futureLat)*110000, 2) + Math.pow((currentLon-futureLon)*62000, 2));
  		   Log("distance= "+distance);
  	   } catch (Exception e) {
 		   }
		 return distance;
	}
	
	private void uploadFile() {
		// The default applies when no upload time was saved. The hour difference is only logged
		// and does not gate the upload; for example, 7,200,000 ms logs 2 hours.
		String lastUploadString = getSharedPreferences(
				"ConstantRoute", Context.MODE_PRIVATE)
				.getString("saved_lasttimefileupload",
						"01.01.2014 00:00:00");
		Log(lastUploadString);
		try {
			Date lastUpload = dateFormatUploadTime.parse(lastUploadString);
			Date actualDate = Calendar.getInstance().getTime();
			if (lastUpload.before(actualDate)) {
				long dif = actualDate.getTime() - lastUpload.getTime();
				Log(dif / (60 * 60 * 1000) + "- hours, dif=" + dif);
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		Log("Route: uploadFiles");
		try {
			Calendar now = Calendar.getInstance();

			// kk is the 1–24 hour field; the formatted string, trailing space included, is passed
			// to FileRouteListUpload.
			String uploadDate = (new SimpleDateFormat("MM-dd-yyyy kk.mm "))
					.format(now.getTime());
			new FileRouteListUpload(uploadDate,
					getApplicationContext());
		} catch (IOException e) {
			e.printStackTrace();
			Log("ошибка выгрузки файла Route");
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home behaves like back and is ignored while a fix is awaited.
			if (!gpsIsLoginingNow)
				finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Logs under the myLogs tag only when Constants.isDebug is set.
	 */
	public void Log(String log) {
		if (Constants.isDebug)
			Log.d("myLogs", log);
	}

}
