/*
 * Lists the points that share the owner ref of the T_POINTOWNER row whose _id arrives as
 * "pointownerid", sorted by name, from RouteList's shared database. A tap starts Point for the
 * picked point's POINT_REF with no open visit, passing on the caller's todayInDayFormat, then sets
 * RESULT_OK and finishes. The cursor behind the list lives as long as the screen.
 */
package activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.gpslogger.R;

/**
 * Lists the points of the owner picked in PointOwner. Picking one opens Point for it and returns
 * RESULT_OK, so PointOwner closes as well.
 */
public class AddPointInRouteList extends ActionBarActivity {

    /**
     * The adapter reads from this cursor for as long as the list is shown, so it is closed only in
     * onDestroy.
     */
    Cursor cursor;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addpointinroutelist);
        final String todayInDayFormat = getIntent().getStringExtra("todayInDayFormat");
        long pointOwnerId = getIntent().getLongExtra("pointownerid", -1);

        // The subquery turns the row _id into its POINTOWNER_REF; with the default -1 it yields
        // NULL, the comparison is never true, and the list stays empty.
        cursor = RouteList.db.query("T_POINT", null,
                "POINTOWNER_REF = (SELECT POINTOWNER_REF FROM T_POINTOWNER WHERE _id = ?)",
                new String[] {String.valueOf(pointOwnerId)}, null, null, "POINT_NAME");
        ListView lvAddPoint = (ListView) findViewById(R.id.lvAddPoint);
        // SimpleCursorAdapter needs an _id column, which the cursor has because the query asks for
        // all columns with null.
        lvAddPoint.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[] {"POINT_NAME"}, new int[] {android.R.id.text1}, 0));
        lvAddPoint.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is the adapter's cursor moved to the tapped row, so POINT_REF is read
                // from that row.
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                Intent i = new Intent(AddPointInRouteList.this, Point.class);
                i.putExtra("pointref", c.getString(c.getColumnIndex("POINT_REF")));
                i.putExtra("visitIsOpen", false);
                i.putExtra("todayInDayFormat", todayInDayFormat);
                startActivity(i);
                // Set before finish so that the caller receives RESULT_OK and closes as well.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        cursor.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:   finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
