/*
 * Creates all six tables when the database file is first made. Each table has an autoincrement _id
 * primary key, as cursor adapters need. Rows link to each other through the text POINT_REF and
 * POINTOWNER_REF columns, not through _id. onUpgrade does nothing, so raising the version keeps
 * the existing tables unchanged.
 */
package util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The route database: the tables downloaded from the tracker server (owners, points, the weekly
 * route, coordinates, reasons) and T_SAVEDROUTE, the visits made on the phone.
 */
public class DBRoute extends SQLiteOpenHelper {

    public DBRoute(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Shared prefix that opens each column list with the _id column; each statement appends
        // its own columns and the closing parenthesis.
        String id = "(_id integer primary key autoincrement, ";
        db.execSQL("CREATE TABLE T_POINTOWNER " + id + "POINTOWNER_REF text, POINTOWNER_NAME text);");
        db.execSQL("CREATE TABLE T_POINT " + id + "POINT_REF text, POINT_NAME text, POINTOWNER_REF text);");
        db.execSQL("CREATE TABLE T_ROUTE " + id + "POINT_REF text, DAYINWEEK integer, NUMBERINDAY integer);");
        db.execSQL("CREATE TABLE T_COORDINATE " + id + "POINT_REF text, LATITUDE real, LONGITUDE real);");
        db.execSQL("CREATE TABLE T_REASON " + id + "REASON_NAME text);");
        // One row holds both the open and the close time and position, plus an integer REASONID.
        db.execSQL("CREATE TABLE T_SAVEDROUTE " + id + "POINT_REF text, TIMEOPEN text, TIMECLOSE text, "
                + "LATITUDEOPEN real, LONGITUDEOPEN real, LATITUDECLOSE real, LONGITUDECLOSE real, "
                + "ACCURATE integer, REASONID integer);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
