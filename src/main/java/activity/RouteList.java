/*
 * Shows today's route: the points scheduled for the current weekday, plus any other point visited
 * today, each coloured by its visit state. It opens the route database into a static handle that
 * other screens also read. It then builds a list of maps from two queries and hands that same list
 * to a custom adapter. Each resume and each return from a child screen clears the list and reloads
 * it for the current day. While one point has an open visit, taps on other points are refused and
 * the add button is disabled.
 */
package activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.gpslogger.Constants;
import com.example.gpslogger.FileDownload;
import com.example.gpslogger.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import util.DBRoute;

@SuppressLint("SimpleDateFormat")
public class RouteList extends Activity implements FileDownload.onDatabaseUpdateListener {

    MyCustomAdapter mcAdapter;
    String todayInDayFormat;
    /**
     * Shared with other screens, such as PointOwner's loader; set in initDatabase.
     */
    public static SQLiteDatabase db;
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place and never
     * replaced.
     */
    ArrayList<Map<String, Object>> pointList;
    private final String ATTRIBUTE_POINTOWNERNAME = "pointownername";
    private final String ATTRIBUTE_POINTREF = "pointref";
    private final String ATTRIBUTE_POINTNAME = "pointname";
    private final String ATTRIBUTE_TIMEOPEN = "timeopen";
    private final String ATTRIBUTE_TIMECLOSE = "timeclose";
    private final String ATTRIBUTE_VISITISOPEN = "visitIsOpen";
    private final String ATTRIBUTE_VISITED = "visited";
    /**
     * The header shows only the weekday name.
     */
    private final DateFormat weekdayFormat = new SimpleDateFormat("EEEE ");
    /**
     * Builds the day key that is matched against the start of TIMEOPEN values to find today's
     * visits.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    TextView tvDate;

    private DBRoute dbRoute;

    Button btnAdd;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.routelist);

        final Calendar c = Calendar.getInstance();
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvDate.setText(weekdayFormat.format(c.getTime()));
        todayInDayFormat = dateFormat.format(c.getTime());
        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so subtracting one gives Sunday 0,
        // Monday 1, up to Saturday 6; these are the values matched against T_ROUTE.DAYINWEEK.
        int dayInWeekNum = c.get(Calendar.DAY_OF_WEEK) - 1;

        pointList = new ArrayList<>();

        // The database and todayInDayFormat must both be set before the points query, because it
        // uses both.
        initDatabase();
        getPointsOnDate(dayInWeekNum);

        btnAdd = (Button) findViewById(R.id.btnAddPoint);
        // With 99999 as the excluded index every row is checked, so the button is disabled while
        // any visit is open.
        btnAdd.setEnabled(!haveOpenPoints(99999));
        ListView lvChart = (ListView) findViewById(R.id.listViewChart);
        mcAdapter = new MyCustomAdapter(pointList);
        lvChart.setAdapter(mcAdapter);
        lvChart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(RouteList.this, Point.class);
                // The tap is refused only when some other row has an open visit, so the point
                // holding the open visit can itself still be opened.
                if (!haveOpenPoints(position)) {
                    i.putExtra("pointref", pointList.get(position).get(ATTRIBUTE_POINTREF).toString());
                    i.putExtra("visitIsOpen", (Boolean) pointList.get(position).get(ATTRIBUTE_VISITISOPEN));
                    i.putExtra("todayInDayFormat", todayInDayFormat);
                    startActivityForResult(i, 1);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Завершите предыдущий визит", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    public void onClickBtn(View v) {
        switch (v.getId() ) {
            case R.id.btnDownloadPoint:
                // Starts a download that reports back to this activity as its listener.
                new FileDownload("https://tracker.example:4343/track.php?tab=", this);
                break;
            case R.id.btnAddPoint:
                Intent i = new Intent(this, PointOwner.class);
                i.putExtra("todayInDayFormat", todayInDayFormat);
                // Started without a result; onResume refreshes the list when the user comes back.
                startActivity(i);
                break;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads after any child screen returns, whatever its result.
        eventDatabaseUpdate();
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initDatabase() {
        dbRoute = new DBRoute(this, "ROUTEDB", 1);
        db = dbRoute.getWritableDatabase();
    }

    private void getPointsOnDate(int dayInWeekNum) {
        Map<String, Object> m;
        // Today's day key sits in the LEFT JOIN condition, not in the WHERE clause, so route
        // points with no visit today still appear, with null times.
        String SQL = "T_POINT INNER JOIN T_ROUTE ON T_POINT.POINT_REF=T_ROUTE.POINT_REF" +
                " INNER JOIN T_POINTOWNER ON T_POINT.POINTOWNER_REF=T_POINTOWNER.POINTOWNER_REF" +
                " LEFT JOIN T_SAVEDROUTE ON T_POINT.POINT_REF=T_SAVEDROUTE.POINT_REF AND T_SAVEDROUTE.TIMEOPEN LIKE '"+ todayInDayFormat +"%'";
        String[] tableSQLsavedText = new String[] {
                "T_POINT.POINT_REF",
                "T_POINT.POINT_NAME",
                "T_POINTOWNER.POINTOWNER_NAME",
                "T_ROUTE.DAYINWEEK",
                "T_SAVEDROUTE.TIMEOPEN",
                "T_SAVEDROUTE.TIMECLOSE",
                "MAX(T_SAVEDROUTE._id)"
        };
        // Grouping by POINT_REF gives one row per point even when it has several visits today.
        // With MAX(_id) SQLite takes the times from the latest of those visits, the open one if any.
        Cursor cursor = db.query(SQL, tableSQLsavedText,"T_ROUTE.DAYINWEEK = ?", new String[] {dayInWeekNum + "" }, "T_POINT.POINT_REF", null, "T_ROUTE.NUMBERINDAY");
        if (cursor.moveToFirst()) {
            int idPoint = cursor.getColumnIndex("POINT_REF");
            int textPoint = cursor.getColumnIndex("POINT_NAME");
            int textPointOwner = cursor.getColumnIndex("POINTOWNER_NAME");
            int textTimeOpen = cursor.getColumnIndex("TIMEOPEN");
            int textTimeClose = cursor.getColumnIndex("TIMECLOSE");
            do {
                m = new HashMap<>();
                m.put(ATTRIBUTE_POINTREF, cursor.getString(idPoint));
                m.put(ATTRIBUTE_POINTNAME, cursor.getString(textPoint));
                m.put(ATTRIBUTE_POINTOWNERNAME, cursor.getString(textPointOwner));
                m.put(ATTRIBUTE_TIMEOPEN, cursor.getString(textTimeOpen));
                m.put(ATTRIBUTE_TIMECLOSE, cursor.getString(textTimeClose));
                // A visit is open when it has an opening time but no closing time, and visited
                // when both times are set. A point with neither gets false for both flags and is
                // drawn white.
                if (cursor.getString(textTimeOpen) != null && cursor.getString(textTimeClose) == null) {
                    m.put(ATTRIBUTE_VISITISOPEN, true);
                } else {
                    m.put(ATTRIBUTE_VISITISOPEN, false);
                }
                if (cursor.getString(textTimeOpen) != null && cursor.getString(textTimeClose) != null) {
                    m.put(ATTRIBUTE_VISITED, true);
                } else {
                    m.put(ATTRIBUTE_VISITED, false);
                }

                pointList.add(m);
            } while (cursor.moveToNext());
        } else
            Log("null rows ");
        cursor.close();
        // Must run after the route rows are in place, because it skips points that are already
        // listed.
        addPoints();
    }

    private boolean haveOpenPoints(int indPoint) {
        // Returns true when any row other than indPoint has an open visit. Example: with rows 0
        // and 1 and only row 1 open, indPoint 1 gives false and indPoint 0 gives true.
        Boolean haveOpenPoints = false;
        for (int i = 0; i < pointList.size(); i++) {
            if (indPoint != i) {
                if ((Boolean) pointList.get(i).get(ATTRIBUTE_VISITISOPEN)) haveOpenPoints = true;
            }
        }
        return haveOpenPoints;
    }

    /**
     * Appends points with a visit opened today that are not already in the list, one row per
     * point with the times of its latest visit.
     */
    private void addPoints() {
        // The day filter sits in the join of T_SAVEDROUTE with T_POINT, so only visits opened
        // today reach the grouping.
        String SQL = "T_SAVEDROUTE INNER JOIN T_POINT ON T_SAVEDROUTE.POINT_REF=T_POINT.POINT_REF" +
                " AND T_SAVEDROUTE.TIMEOPEN LIKE '"+ todayInDayFormat +"%'" +
                " INNER JOIN  T_POINTOWNER ON T_POINT.POINTOWNER_REF=T_POINTOWNER.POINTOWNER_REF";
        String[] tableSQLpoint = new String[] {
                "T_SAVEDROUTE.POINT_REF",
                "T_POINT.POINT_NAME",
                "T_POINTOWNER.POINTOWNER_NAME",
                "T_SAVEDROUTE.TIMEOPEN",
                "T_SAVEDROUTE.TIMECLOSE",
                "MAX(T_SAVEDROUTE._id)"
        };
        Map<String, Object> m;
        int idPoint, textPoint, textPointOwner, textTimeOpen, textTimeClose, index;
        // No ORDER BY is given, so the appended rows come in no set order, after the route rows.
        Cursor cursor = db.query(SQL, tableSQLpoint,null, null, "T_SAVEDROUTE.POINT_REF", null, null);
        if (cursor.moveToFirst()) {
            do {
                boolean foundPointInList = false;
                // For each result row, a linear search by point ref over the list as it stands,
                // including rows appended earlier in this loop.
                for (index = 0; index < pointList.size(); index++) {
                    if (pointList.get(index).get(ATTRIBUTE_POINTREF).toString().equals(cursor.getString(cursor.getColumnIndex("POINT_REF")))) {
                        foundPointInList = true;
                        break;
                    }
                }
                if (!foundPointInList) {

                    idPoint = cursor.getColumnIndex("POINT_REF");
                    textPoint = cursor.getColumnIndex("POINT_NAME");
                    textTimeOpen = cursor.getColumnIndex("TIMEOPEN");
                    textTimeClose = cursor.getColumnIndex("TIMECLOSE");
                    textPointOwner = cursor.getColumnIndex("POINTOWNER_NAME");
                    m = new HashMap<>();
                    m.put(ATTRIBUTE_POINTOWNERNAME, cursor.getString(textPointOwner));
                    m.put(ATTRIBUTE_POINTREF, cursor.getString(idPoint));
                    m.put(ATTRIBUTE_POINTNAME, cursor.getString(textPoint));
                    m.put(ATTRIBUTE_TIMEOPEN, cursor.getString(textTimeOpen));
                    m.put(ATTRIBUTE_TIMECLOSE, cursor.getString(textTimeClose));
                    if (cursor.getString(textTimeOpen) != null && cursor.getString(textTimeClose) == null) {
                        m.put(ATTRIBUTE_VISITISOPEN, true);
                    } else {
                        m.put(ATTRIBUTE_VISITISOPEN, false);
                    }
                    if (cursor.getString(textTimeOpen) != null && cursor.getString(textTimeClose) != null) {
                        m.put(ATTRIBUTE_VISITED, true);
                    } else {
                        m.put(ATTRIBUTE_VISITED, false);
                    }

                    pointList.add(m);
                }}
            while (cursor.moveToNext());
        }
        cursor.close();
    }

    protected void onResume() {
        eventDatabaseUpdate();
        // Checked again after the reload, since a visit may have been opened or closed on another
        // screen.
        btnAdd.setEnabled(!haveOpenPoints(99999));
        super.onResume();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Closing the helper closes the handle that initDatabase opened.
        dbRoute.close();
    }

    /**
     * Adapter over the shared point list; each item's id is simply its position.
     */
    class MyCustomAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        ArrayList<Map<String, Object>> objects;

        MyCustomAdapter(ArrayList<Map<String, Object>> results) {
            objects = results;
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return objects.size();
        }
        public Object getItem(int position) {
            return objects.get(position);
        }
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            protected TextView tvIPpoint;
            protected TextView tvIPpointowner;
        }
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Only new rows are inflated and get a holder for their two text views; recycled rows
            // reuse the holder stored in their tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.itempoint, parent, false);
                holder = new ViewHolder();
                holder.tvIPpoint = (TextView) convertView.findViewById(R.id.tvIPpoint);
                holder.tvIPpointowner = (TextView) convertView.findViewById(R.id.tvIPpointowner);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Map<String, Object> item = objects.get(position);
            holder.tvIPpoint.setText(item.get(ATTRIBUTE_POINTNAME).toString());
            holder.tvIPpointowner.setText(item.get(ATTRIBUTE_POINTOWNERNAME).toString());
            // Green for a finished visit, yellow for an open one, white otherwise; the loaders
            // never set both flags to true.
            if ((Boolean) item.get(ATTRIBUTE_VISITED)) {
                holder.tvIPpointowner.setBackgroundColor(Color.GREEN);
            } else {
                if ((Boolean) item.get(ATTRIBUTE_VISITISOPEN)) {
                    holder.tvIPpointowner.setBackgroundColor(Color.YELLOW);
                } else
                    holder.tvIPpointowner.setBackgroundColor(Color.WHITE);
            }
            return convertView;
        }
    }

    public void eventDatabaseUpdate() {
        final Calendar c = Calendar.getInstance();
        // Recomputes the weekday, the header and the day key on each call, so the list follows the
        // device clock.
        int dayInWeekNum = c.get(Calendar.DAY_OF_WEEK) - 1;

        tvDate.setText(weekdayFormat.format(c.getTime()));
        todayInDayFormat = dateFormat.format(c.getTime());
        // Clearing before the reload keeps repeated calls from duplicating rows. Notifying
        // afterwards makes the adapter redraw from the refilled list.
        pointList.clear();
        getPointsOnDate(dayInWeekNum);
        mcAdapter.notifyDataSetChanged();
    }

    public void Log(String message) {
        // Debug-only logging to logcat.
        if (Constants.isDebug) {
            Log.d("myLogs", message);
        }
    }

}
