/*
 * Lists point owners from the shared route database and lets the user pick one to add a point to
 * today's route. A loader queries T_POINTOWNER through the static database handle opened by
 * RouteList, so RouteList must have opened it first. The results go to a cursor adapter bound to
 * the list. Tapping an owner starts AddPointInRouteList with that row's id and the day key this
 * screen received, and a RESULT_OK reply closes this screen as well.
 */
package activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.gpslogger.Constants;
import com.example.gpslogger.R;

public class PointOwner extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Bound to the list with no cursor at first; the loader callbacks swap cursors in and out.
     */
    SimpleCursorAdapter scAdapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pointowner);
        // Day key passed in by RouteList; this screen only forwards it to the next one.
        final String todayInDayFormat = getIntent().getStringExtra("todayInDayFormat");


        String[] from = new String[] {"POINTOWNER_NAME"};
        int[] to = new int[] {R.id.tvIPOname};

        scAdapter = new SimpleCursorAdapter(this, R.layout.itempointowner, null, from, to, 0);
        ListView lvPointOwner = (ListView) findViewById(R.id.lvPointOwner);
        lvPointOwner.setAdapter(scAdapter);
        // Loader 0 calls onCreateLoader, and its cursor reaches the adapter through
        // onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
        lvPointOwner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(PointOwner.this, AddPointInRouteList.class);
                // For a cursor adapter the id is the row's _id column, so the owner's database row
                // id is sent on.
                i.putExtra("pointownerid", id);
                i.putExtra("todayInDayFormat", todayInDayFormat);
                startActivityForResult(i, 1);
            }
        });

       getSupportActionBar().setHomeButtonEnabled(true);
       getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK closes this screen and returns the user to the route list; any other
        // result leaves the owner list open.
        switch (resultCode) {
            case Activity.RESULT_OK:
                finish();
                break;
        }
    }

    static class CustomCursorLoader extends CursorLoader {
        public CustomCursorLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // Every column, one row per POINTOWNER_REF, sorted by name; the null projection also
            // brings the _id column the adapter needs.
            return RouteList.db.query("T_POINTOWNER", null, null, null, "POINTOWNER_REF", null, "POINTOWNER_NAME" );
        }
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CustomCursorLoader(PointOwner.this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        scAdapter.swapCursor(cursor);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor before the loader releases it.
        scAdapter.swapCursor(null);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes this screen.
            case android.R.id.home:   finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    public void Log(String message) {
        // Writes to logcat only when the debug flag is set.
        if (Constants.isDebug) {
            Log.d("myLogs", message);
        }
    }

}
