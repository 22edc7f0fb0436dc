/*
 * Shows the GPS points stored in the local LOCATION_POINTS table as a per-day scatter chart of
 * status against hour of day. It also displays the app version and device identifiers, compares
 * the installed version with one fetched in the background, and offers buttons that start APK
 * downloads. onCreate builds the list of distinct days in spinnerItems and wires the spinner and
 * toggle. Those two controls then call plotSimpleGraph or plotDetailedGraph with the selected
 * index, and both methods query the shared db by that day's prefix. onResume refreshes the upload
 * status labels from preferences and runs the version comparison.
 */
package activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.example.gpslogger.Constants;
import com.example.gpslogger.FileDownloadApp;
import com.example.gpslogger.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.afree.chart.AFreeChart;
import org.afree.chart.ChartFactory;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.demo.DemoView;
import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.plot.XYPlot;
import org.afree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.afree.data.xy.XYSeries;
import org.afree.data.xy.XYSeriesCollection;
import org.afree.graphics.SolidColor;

@SuppressLint("SimpleDateFormat")
public class Chart   extends Activity implements CompoundButton.OnCheckedChangeListener {
	Spinner spinner ;
	/**
	 * Day keys in yyyyMMdd form, newest first, filled by getDaysFromDB; a spinner position indexes
	 * this array directly and the plot methods use the entry as a LIKE prefix.
	 */
	String [] spinnerItems;
	ToggleButton toggleButton ;
	/**
	 * Opened in onCreate and closed in onDestroy; every query in this activity goes through it.
	 */
	private SQLiteDatabase db;
	/**
	 * Replaced with a fresh collection on every plot, so series from a previously shown day never
	 * carry over.
	 */
	XYSeriesCollection xySC;
	
	
	/**
	 * Parses only the first eight characters of GMTTIMESTAMP, so all points of one day map to the
	 * same midnight Date.
	 */
	private final DateFormat dateFormat  = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Matches the stored saved_lasttimefileupload string; plotSimpleGraph parses both the full
	 * value and its first ten characters with this format.
	 */
	private final DateFormat dateFormatUploadTime =new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	private final static int Pref_Mode = MODE_PRIVATE;
	/**
	 * The order of steps matters: prog_ver is saved here before onResume calls comp_ver, and
	 * spinnerItems must exist before the adapter is built from it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chart);
		String myIMEI = "";
		//1. Получаем версию программы и проверяем наличие больей версии на сервере
		GetServerVersion(); 
		
		//2. Получаем версию нашей программы и получаем IMEI устройства
		int VersionCode = 0;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				VersionCode = pi.versionCode;
				myIMEI = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
		};
		
		//3. Выводим версию нашей программы
		TextView tv = (TextView) findViewById(R.id.tv); 
	    tv.setText("Версия программы: "+VersionCode);
	    //4.Сохраняем номер версии программы
		SharedPreferences progVer = getSharedPreferences("prog_ver", Pref_Mode);
		// Stored so that comp_ver can read the installed version back from preferences and compare
		// it as a string.
		SharedPreferences.Editor editorVer = progVer.edit();
		editorVer.putInt ("prog_ver", VersionCode);
		editorVer.commit();
	
		//5. Выводим IMEI устройства
		String myABI = Build.CPU_ABI ;
		((TextView) findViewById(R.id.tvIMEI)).setText("IMEI: "+myIMEI+" ABI:"+myABI);
		
		//6. Открываем/создаём БД
		db =  openOrCreateDatabase("GPSLOGGERDB", 
				MODE_PRIVATE, null);
		// The schema is created if absent so that the queries below work on a fresh install;
		// plotting reads only STATUS and GMTTIMESTAMP.
		db.execSQL("CREATE TABLE IF NOT EXISTS LOCATION_POINTS (" +
				"_id integer primary key autoincrement, " +
				"GMTTIMESTAMP VARCHAR, " +
				"LATITUDE REAL, " +
				"LONGITUDE REAL," +
				"ALTITUDE REAL, " +
				"ACCURACY REAL, " +
				"SPEED REAL, " +
				"BEARING REAL, " +
				"STATUS INTEGER);");
		//8. Получаем уникальные значения дней в бд
		getDaysFromDB();
		//9. Созраняем уникальные дни в адаптер
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, 
		        android.R.layout.simple_spinner_item, spinnerItems);
		 spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 Log("count in spinner "+spinnerArrayAdapter.getCount());
		//10. Задаём адаптер для spinner
		toggleButton = (ToggleButton) findViewById(R.id.toggleButtonMain);
		// The toggle switches between the two chart modes; onCheckedChanged redraws the currently
		// selected day.
		toggleButton.setOnCheckedChangeListener(this);
		spinner = (Spinner) findViewById(R.id.spinnerMain);
		spinner.setAdapter(spinnerArrayAdapter);
		// Selecting index 0, the newest day, fires onItemSelected once the listener is attached,
		// which draws the first chart.
		spinner.setSelection(0);
		
		spinner.setOnItemSelectedListener(new  AdapterView.OnItemSelectedListener() 

		{

		    @Override
		    public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) 
		    {
		    	// The toggle state picks the chart mode, so changing the day keeps the current
		    	// mode.
		    	if (toggleButton.isChecked()){
		    		plotDetailedGraph(selectedItemPosition);
		    	}else
		    		plotSimpleGraph(selectedItemPosition);
		    }

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	
	/**
	 * Dispatches by view id; the download cases differ only in the source passed to
	 * FileDownloadApp.
	 */
	public void onclickbtn(View v) {
	    switch (v.getId()) {
	     

	    // Refreshes the status labels first and then replots the selected day with the current
	    // mode.
	    case R.id.imageButtonMain:
	    	refreshData();
	    	if (toggleButton.isChecked()){
	    		plotDetailedGraph(spinner.getSelectedItemPosition());
	    	}else
	    		plotSimpleGraph(spinner.getSelectedItemPosition());
	    break;
	    case R.id.buttonGet1C:
	    	File appFile = new File(Environment
	    			.getExternalStorageDirectory().toString() + "/appFile");
	    	// The appFile folder on external storage is created before the mount check, so mkdirs
	    	// can run even when storage is unavailable.
	    	if (!appFile.exists()) {
	    		Log("Папка appFile не создана");
	    		   appFile.mkdirs();
			    }
	    	if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) { 
	    	
	    		// An ABI string containing "86", such as x86 or x86_64, selects the x86 build;
	    		// every other ABI gets the arm build.
	    		if (android.os.Build.CPU_ABI.contains("86")){
	    			new FileDownloadApp("https://downloads.example:4343/order-client-x86.apk", Chart.this );
	    		}else{
	    			new FileDownloadApp("https://downloads.example:4343/order-client-arm.apk", Chart.this );}
	    	}else {
	    		Toast.makeText(this, "SD-карта не доступна!", Toast.LENGTH_LONG).show();
	    	}
	     break;
	     
	    case R.id.buttonGet1C2:
		    	File appFile2 = new File(Environment
		    			.getExternalStorageDirectory().toString() + "/appFile");
		    	if (!appFile2.exists()) {
		    		Log("Папка appFile не создана");
		    		appFile2.mkdirs();
				    }
		    	if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
		    		if (android.os.Build.CPU_ABI.contains("86")){
		    			new FileDownloadApp("http://mirror.example/order-client-x86.apk", Chart.this );
		    		}else{
		    			new FileDownloadApp("http://mirror.example/order-client-arm.apk", Chart.this );}
		    	}else {
		    		Toast.makeText(this, "SD-карта не доступна!", Toast.LENGTH_LONG).show();
		    	}
		     break;
	    // This button is made visible only by comp_ver when the versions differ.
	    case R.id.btnMgetNewVersion:
	    	File appFilem = new File(Environment
	    			.getExternalStorageDirectory().toString() + "/appFile");
	    	if (!appFilem.exists()) {
	    		Log("Папка appFile не создана");
	    		   appFilem.mkdirs();
			    }
	    	if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) { 
	    	
	    		new FileDownloadApp("https://downloads.example:4343/GPSLogger.apk", Chart.this );
	    	}else {
	    		Toast.makeText(this, "SD-карта не доступна!", Toast.LENGTH_LONG).show();
	    	}
	     break;
	    case R.id.buttonRun:
	        // getLaunchIntentForPackage returns null when that package is not installed, so the
	        // button then does nothing.
	        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("mob.c1.zakaz.tdvkt.ru");
	        if (LaunchIntent != null) startActivity(LaunchIntent);
	     break;
	    
	    }
	  }	

	

	/**
	 * Works in two passes over the same cursor, which is ordered by _id descending. The first pass
	 * counts the days and the second fills spinnerItems. A new day is counted only when a row's
	 * date is strictly before the previous row's date, so the method relies on dates never
	 * increasing as _id decreases. Example: rows dated D2, D2, D1, D1 give u = 2 and spinnerItems
	 * = {D2, D1}.
	 */
	private void getDaysFromDB(){
		int u=1;
		Cursor c = db.rawQuery("SELECT _id, status,gmttimestamp FROM LOCATION_POINTS order by _id desc",null);
		
		// An empty table takes the else branch, which makes a single placeholder entry.
		if (c.moveToFirst()) {
			Date lastdate;
			try {
				lastdate = dateFormat.parse(c.getString(2).substring(0,8));
			
		    do {
		    	// Equal dates leave u unchanged, and u starts at 1 for the newest day.
		    	if (dateFormat.parse(c.getString(2).substring(0,8)).before(lastdate)){
		    		u++;
		    	}	
		    	lastdate =dateFormat.parse(c.getString(2).substring(0,8));
		   	    	
		      } while (c.moveToNext());
		    // Sized from the first pass, so the second pass must see the same rows in the same
		    // order.
		    spinnerItems = new String [u];
			
		    if (c.moveToFirst()) {
		    	lastdate =dateFormat.parse(c.getString(2).substring(0,8));
		    	u=0;
		    	// The newest row's day fills slot 0; the loop below fills later slots only on a
		    	// date change.
		    	spinnerItems [0] = c.getString(2).substring(0,8);
		    	do {
		    		if (dateFormat.parse(c.getString(2).substring(0,8)).before(lastdate)){
		    			u++;
		    			Log(dateFormat.parse(c.getString(2).substring(0,8)).toLocaleString()+" "
		    					+ "lastdate: "+lastdate.toLocaleString());	
		    			spinnerItems [u] =c.getString(2).substring(0,8);
		    			
		    	    }
		    		lastdate =dateFormat.parse(c.getString(2).substring(0,8));
		    	
		      } while (c.moveToNext());
		    }
			} catch (ParseException e) {
			e.printStackTrace();
			}
		    
		}else {
			// Because the placeholder is not a date prefix, the LIKE query in the plot methods
			// matches no rows and no chart is drawn.
			spinnerItems = new String[1];
			spinnerItems [0] = "Нет точек";
			}
		c.close();
		

	}
	
	
	/**
	 * Redraws the same selected day whenever the mode changes.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			plotDetailedGraph(spinner.getSelectedItemPosition());
		}else
			plotSimpleGraph(spinner.getSelectedItemPosition());
	}
	
	//подробнее	
	protected void plotDetailedGraph(Integer position) {	
		
		// The trailing % makes the parameter match every timestamp that starts with the day key.
		Cursor c = db.rawQuery("SELECT _id, status,gmttimestamp,LATITUDE,LONGITUDE FROM LOCATION_POINTS where gmttimestamp like ? order by _id desc",new String[]{spinnerItems [position]+"%"});		
		if (c.moveToFirst()) {	
			DemoView demo = (DemoView) findViewById(R.id.demoViewMain);
			demo.setVisibility(View.VISIBLE);
			// add each type of dataset and renderer
			XYSeries xy1 = new XYSeries("cтатус 1", true, false);
			// Each status 1 to 5 gets its own series, so each can have its own colour and legend
			// entry.
			XYSeries xy2 = new XYSeries(" 2", true, false);
			XYSeries xy3 = new XYSeries(" 3", true, false);
			XYSeries xy4 = new XYSeries(" 4", true, false);
			XYSeries xy5 = new XYSeries(" 5", true, false);
			// A new collection is built on each call; the chart below takes this one.
			xySC = new XYSeriesCollection();
			do{
				
			switch (c.getInt(1)){
			// The x value is hours plus minutes over 60, taken from characters 8 to 12 of the
			// timestamp. Example: "09" and "30" give 9.5, and statuses 1 and 2 are shifted by +3
			// to 12.5. Math.random()/1000 adds less than 0.001, which keeps x values distinct
			// because these series reject duplicate x values.
			case 1: xy1.add(Double.parseDouble(c.getString(2).substring(8,10))+Double.parseDouble(c.getString(2).substring(10,12))/60+Math.random()/1000+3, 1);break;
			case 2: xy2.add(Double.parseDouble(c.getString(2).substring(8,10))+Double.parseDouble(c.getString(2).substring(10,12))/60+Math.random()/1000+3, 2);break;
			// Statuses 3 to 5 take no +3 shift. Any status outside 1 to 5 matches no case and is
			// dropped.
			case 3: xy3.add(Double.parseDouble(c.getString(2).substring(8,10))+Double.parseDouble(c.getString(2).substring(10,12))/60+Math.random()/1000, 3);break;
			case 4: xy4.add(Double.parseDouble(c.getString(2).substring(8,10))+Double.parseDouble(c.getString(2).substring(10,12))/60+Math.random()/1000, 4);break;
			case 5: xy5.add(Double.parseDouble(c.getString(2).substring(8,10))+Double.parseDouble(c.getString(2).substring(10,12))/60+Math.random()/1000, 5);break;			
			}
			Log.v("sky","id "+c.getInt(0) +" t"+c.getString(2)+" LATITUDE "+c.getString(3)+" LONGITUDE "+c.getString(4)+" status "+c.getInt(1));
			}while (c.moveToNext());
			
			xySC.addSeries(xy1);
			xySC.addSeries(xy2);
			xySC.addSeries(xy3);
			xySC.addSeries(xy4);
			xySC.addSeries(xy5);
			// The collection order fixes the series indices 0 to 4 that the renderer calls below
			// refer to.
			AFreeChart chart = ChartFactory.createXYLineChart("",   "Время", "Статус", xySC, PlotOrientation.VERTICAL, true, true, false);
			
			XYPlot plot = (XYPlot) chart.getPlot();
		    plot.setDomainCrosshairVisible(true);
		    plot.setDomainCrosshairLockedOnData(true);
		    plot.setRangeCrosshairVisible(true);
		    plot.setRangeCrosshairLockedOnData(true);
		    plot.setDomainZeroBaselineVisible(true);
		    plot.setRangeZeroBaselineVisible(true);

			XYLineAndShapeRenderer render = new XYLineAndShapeRenderer();
			// Hiding lines draws each series as separate point shapes rather than a line joining
			// the points.
			render.setSeriesLinesVisible(0, false);
			render.setSeriesLinesVisible(1, false);
			render.setSeriesLinesVisible(2, false);
			render.setSeriesLinesVisible(3, false);
			render.setSeriesLinesVisible(4, false);
			
			// Indices follow the addSeries order, so status 1 is green, statuses 2 and 4 are
			// yellow, and statuses 3 and 5 are red.
			render.setSeriesPaintType(0, new SolidColor(Color.GREEN));
			render.setSeriesPaintType(1, new SolidColor(Color.YELLOW));
			render.setSeriesPaintType(2, new SolidColor(Color.RED));
			render.setSeriesPaintType(3, new SolidColor(Color.YELLOW));
			render.setSeriesPaintType(4, new SolidColor(Color.RED));
			 
			plot.setRenderer(render);

			NumberAxis range = (NumberAxis) plot.getRangeAxis();
			NumberAxis domain = (NumberAxis) plot.getDomainAxis();
			domain.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			range.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			// The x axis is fixed to hours 8 to 18, so points outside that window are not visible.
			domain.setRange(8.0, 18);
			// The 0.3 margin around statuses 1 to 5 keeps the top and bottom rows of points off
			// the plot edges.
			range.setRange(0.7, 5.3);
	      
			demo.setChart(chart);
			}
		c.close();
		TextView tvHelp = (TextView) findViewById(R.id.tvHelpMain);
		tvHelp.setText("Статусы: \n" +
				"\t1: GPS- координата \n" +
				"\t2: Network- координата, GPS включен \n" +
				"\t3: Координата  не полученна, GPS включен\n" +
				"\t4: Network- координата, GPS отключен\n" +
				"\t5: Координата  не полученна,GPS отключен ");
	}
	
	/**
	 * Collapses the statuses into two point series, plus a third series that marks the span up to
	 * the last upload.
	 */
	protected void plotSimpleGraph(Integer position) {	
		Cursor c = db.rawQuery("SELECT _id, status,gmttimestamp,LATITUDE,LONGITUDE FROM LOCATION_POINTS where gmttimestamp like ? order by _id desc",new String[]{spinnerItems [position]+"%"});		
		if (c.moveToFirst()) {
			SharedPreferences lastloadinfo =  getSharedPreferences("Constant", MODE_PRIVATE);
			String SavedLastTimeFileUpload = lastloadinfo.getString("saved_lasttimefileupload", "");
			Date LastTimeFileUpload;
			// The upload marker series; it stays empty when no upload time is saved or the upload
			// is before the selected day.
			XYSeries xy4 = new XYSeries(" 3 ", true, false);
			if (!SavedLastTimeFileUpload.isEmpty())
				try {
					
				// Takes the dd.MM.yyyy part and appends midnight, so it can be compared with the
				// row's day, which is also parsed at midnight.
				LastTimeFileUpload = dateFormatUploadTime.parse(SavedLastTimeFileUpload.substring(0, 10)+" 00:00:00");
				Date inputDate = dateFormat.parse(c.getString(2).substring(0,8));
				// The first cursor row is the newest point, and every row in the cursor shares the
				// same day prefix.
				if (LastTimeFileUpload.equals(inputDate)) {
					Date LastTimeUploadTime = dateFormatUploadTime.parse(SavedLastTimeFileUpload);
					// On the upload day the marker runs from 8.0 to the upload time. Example:
					// 14:45 gives 14 + 45/60 = 14.75.
					xy4.add(8.0 , 3);
					xy4.add(Double.parseDouble(LastTimeUploadTime.getHours()+"")+
							Double.parseDouble(LastTimeUploadTime.getMinutes()+"")/60, 3);
				}else{ if (LastTimeFileUpload.after(inputDate)){
					xy4.add(8.0 , 3);
					xy4.add(18.0 , 3);
				}};
			} catch (ParseException e) {
				e.printStackTrace();
			}
			DemoView demo = (DemoView) findViewById(R.id.demoViewMain);
			demo.setVisibility(View.VISIBLE);
			// add each type of dataset and renderer
			XYSeries xy1 = new XYSeries("cтатус 1", true, false);
			XYSeries xy2 = new XYSeries(" 2", true, false);
			
			
			xySC = new XYSeriesCollection();
			do{
				
			// Statuses 1 and 2 both go into xy1 at y = 1 and y = 2 with the +3 shift. Every other
			// status goes into xy2 at y = 2 without it.
			if (c.getInt(1)==1) {
				xy1.add(Double.parseDouble(c.getString(2).substring(8,10))+Double.parseDouble(c.getString(2).substring(10,12))/60+Math.random()/1000+3, 1);
			} else if (c.getInt(1)==2){ 
				xy1.add(Double.parseDouble(c.getString(2).substring(8,10))+Double.parseDouble(c.getString(2).substring(10,12))/60+Math.random()/1000+3, 2);				
			}else{
				xy2.add(Double.parseDouble(c.getString(2).substring(8,10))+Double.parseDouble(c.getString(2).substring(10,12))/60+Math.random()/1000, 2);			
			}
			}while (c.moveToNext());
			
			xySC.addSeries(xy1);
			xySC.addSeries(xy2);
			// The marker is index 2; its lines are never hidden, so it draws as a blue horizontal
			// segment at y = 3.
			xySC.addSeries(xy4);
			AFreeChart chart = ChartFactory.createXYLineChart("",   "Время", "Статус", xySC, PlotOrientation.VERTICAL, true, true, false);			
			XYPlot plot = (XYPlot) chart.getPlot();
		    plot.setDomainCrosshairVisible(true);
		    plot.setDomainCrosshairLockedOnData(true);
		    plot.setRangeCrosshairVisible(true);
		    plot.setRangeCrosshairLockedOnData(true);
		    plot.setDomainZeroBaselineVisible(true);
		    plot.setRangeZeroBaselineVisible(true);
		    
			XYLineAndShapeRenderer render = new XYLineAndShapeRenderer();
			// Only indices 0 and 1 are hidden, which leaves the marker at index 2 drawn as a line.
			render.setSeriesLinesVisible(0, false);
			render.setSeriesLinesVisible(1, false);
			 
			render.setSeriesPaintType(0, new SolidColor(Color.GREEN));
			render.setSeriesPaintType(1, new SolidColor(Color.RED));
			render.setSeriesPaintType(2, new SolidColor(Color.BLUE));
			 
			plot.setRenderer(render);

			NumberAxis range = (NumberAxis) plot.getRangeAxis();
			NumberAxis domain = (NumberAxis) plot.getDomainAxis();
			domain.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			range.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			domain.setRange(8.0, 18);
			// The range covers y from 1 to 3, that is the point rows and the marker.
			range.setRange(0.7, 3.3);
			
			demo.setChart(chart);
			}
		c.close();
		TextView tvHelp = (TextView) findViewById(R.id.tvHelpMain);
		tvHelp.setText("Статусы: \n" +
				"\t1: GPS- координата полученна \n" +
				"\t2: GPS- координата не полученна \n" +
				"\t3: Отправленные точки  ");
	}
	
	/**
	 * Shows the last GPS time, last upload time and last upload error saved under "Constant"
	 * preferences; a missing key shows as empty text.
	 */
	private void refreshData() {
		SharedPreferences lastloadinfo =  getSharedPreferences("Constant", MODE_PRIVATE);
		TextView tvLastGetGPS= (TextView) findViewById(R.id.tvLastGetGPS);
		tvLastGetGPS.setText(lastloadinfo.getString("saved_lasttimegetgps", ""));
		TextView tvLastFileUpload = (TextView) findViewById(R.id.tvLastFileUpload);
		tvLastFileUpload.setText("Последняя отправка данных: "+lastloadinfo.getString("saved_lasttimefileupload", ""));
		TextView tvLastUploadError = (TextView) findViewById(R.id.tvLastUploadError);
		tvLastUploadError.setText(lastloadinfo.getString("saved_lastuploaderror", ""));
	}
	

	/**
	 * Compares the saved server version string with the installed version code converted to a
	 * string. The update button appears only when both are non-empty, non-zero and different.
	 * Example: server "57" and installed 56 show it.
	 */
	private void comp_ver (){
		SharedPreferences progVer = getSharedPreferences("serv_ver", Pref_Mode);
		String savedServVer = progVer.getString("serv_ver", "");
		// If the key is missing, getInt returns 0, which the check below treats as unknown.
		String prog_ver  =""+getSharedPreferences("prog_ver", Pref_Mode).getInt("prog_ver", 0);
		//сравниваем версию сервера с версией на устройстве
		if (!savedServVer.equals(prog_ver) && !savedServVer.equals("")&& !savedServVer.equals("0") && !prog_ver.equals("0")&& !prog_ver.equals("")){
			//Если версии на сервере и на устройстве различаются, то выводим кнопку для обновления
			View btM = findViewById(R.id.btnMgetNewVersion);
			btM.setVisibility(View.VISIBLE);
			
		}
	}
	//Получаем с сервера код версии программы
	public void GetServerVersion(){
		//1. Переключаемся в внутренний поток
		 new AsyncTask<Void, Void,String>() {
			 public void onPreExecute () {
			 }
			 // The request runs off the main thread. Any IOException is swallowed, which leaves
			 // the previously saved server version in place.
			 protected String doInBackground(Void... arg0) {
				try {
					//2.Подключаемся к серверу
		            URL url = new URL("http://downloads.example/getglv.php");
			        URLConnection connection = url.openConnection();
					InputStreamReader ir =new InputStreamReader(connection.getInputStream());
					//3. Читаем полученную версию программы
					StringBuilder bs = new  StringBuilder();
					char[] buffer = new char[40000];
					int sz = 0;
					// read returns -1 at end of stream, which ends the loop; a zero-length read
					// appends nothing.
					while (sz>=0) {
						   sz = ir.read(buffer, 0, buffer.length);
						   if (sz>0) bs.append(buffer, 0, sz);
						  }
					ir.close();
					String servVer  = bs.toString();
					//4. Сохрраняем полученное значение, если не пустое
					if (!servVer.isEmpty()) {
						// The whole response body is stored as-is. Because onResume can run
						// comp_ver before this finishes, the comparison may use the value saved on
						// an earlier launch.
						SharedPreferences savedservVer = getSharedPreferences("serv_ver", Pref_Mode);
						SharedPreferences.Editor editorVer = savedservVer.edit();
						editorVer.putString ("serv_ver", servVer);
						editorVer.commit();}
						
						} catch (IOException e) {
						
					}
				// Nothing is returned and there is no onPostExecute, so the result reaches the
				// activity only through preferences.
				return null;
					}
		 }.execute(null, null, null);
		
	};
	
    /**
     * Closes the database that every query in this activity uses; no plotting may happen after
     * this.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
       					db.close();
    }
    
	/**
	 * Runs on every return to the activity, so the labels and the update button reflect
	 * preferences written while it was paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshData();
		comp_ver();
	}
	
	/**
	 * Writes to the debug log only when Constants.isDebug is set; otherwise it does nothing.
	 */
	public void Log(String msg) {
		if (Constants.isDebug) {
			Log.d("myLogs", msg);
		}
	}



}
