/*
 * Fetches five tables over HTTP on a background thread, then rewrites them in RouteList's database
 * and reports back on the main thread. The database is touched only after every download has
 * finished. Each table is cleared and then refilled from its lines. The transaction commits only
 * if every insert succeeds. On success the context, which must implement onDatabaseUpdateListener,
 * is told; otherwise the message of the IOException or SQLException is shown as a toast.
 */
package com.example.gpslogger;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import activity.RouteList;

/**
 * Downloads the tables that the phone only reads, each from url + table name, as UTF-8 text: the
 * column names on the first line, then one row a line, fields separated by ';'. All tables are
 * replaced in one transaction, so a failed download leaves the old data. The context is the
 * screen that shows the toasts and is told of the update.
 */
public class FileDownload {

    /**
     * Sets the download and rewrite order; the LinkedHashMap keeps this order when the rows are
     * inserted.
     */
    private static final String[] TABLES = {"T_POINTOWNER", "T_POINT", "T_ROUTE", "T_COORDINATE", "T_REASON"};

    public interface onDatabaseUpdateListener {
        void eventDatabaseUpdate();
    }

    public FileDownload(final String url, final Context context) {
        // Cast up front, so a context that does not implement the listener throws
        // ClassCastException here, before any download starts.
        final onDatabaseUpdateListener listener = (onDatabaseUpdateListener) context;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Map<String, List<String>> tables = new LinkedHashMap<>();
                SQLiteDatabase db = RouteList.db;
                try {
                    for (String table : TABLES) {
                        tables.put(table, readLines(url + table));
                    }
                    db.beginTransaction();
                    try {
                        for (Map.Entry<String, List<String>> table : tables.entrySet()) {
                            db.delete(table.getKey(), null, null);
                            List<String> lines = table.getValue();
                            // The first line is the header; readLines never returns an empty list,
                            // so get(0) always has a line.
                            String[] columns = lines.get(0).split(";");
                            for (String line : lines.subList(1, lines.size())) {
                                // The -1 limit keeps trailing empty fields: "a;;" gives three
                                // fields, whereas the default split would give one.
                                String[] fields = line.split(";", -1);
                                ContentValues values = new ContentValues();
                                // Only positions present in both arrays are stored. For example, a
                                // 3-column header with a 2-field line puts 2 values and leaves the
                                // third column out, and fields beyond the header are dropped.
                                for (int i = 0; i < columns.length && i < fields.length; i++) {
                                    values.put(columns[i], fields[i]);
                                }
                                db.insertOrThrow(table.getKey(), null, values);
                            }
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        // Without setTransactionSuccessful, endTransaction rolls back, so a failed
                        // insert brings back the rows that were deleted.
                        db.endTransaction();
                    }
                } catch (IOException | SQLException e) {
                    return e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String error) {
                if (error == null) {
                    listener.eventDatabaseUpdate();
                } else {
                    Toast.makeText(context, "Ошибка загрузки маршрута: " + error, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private static List<String> readLines(String url) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped, so a trailing newline adds no empty row, and a response
                // of only blank lines counts as no data.
                if (!line.isEmpty()) lines.add(line);
            }
        }
        if (lines.isEmpty()) throw new IOException("no data at " + url);
        return lines;
    }
}
