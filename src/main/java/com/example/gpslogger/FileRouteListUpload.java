/*
 * Works in two stages. The constructor first dumps T_SAVEDROUTE, ordered by _id, into a file in
 * app storage on the calling thread. Only after that does it start an AsyncTask that POSTs the
 * file. Dump failures surface as the constructor's IOException, while upload failures are only
 * logged under "myLogs". The upload time is stored only when the server answers HTTP 200.
 */
package com.example.gpslogger;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import activity.RouteList;

/**
 * Writes the saved visits (T_SAVEDROUTE) to a file named with the given date, in the text form of
 * FileDownload, and sends it to the tracker server in the background. A successful upload is
 * recorded in prefs ConstantRoute, key saved_lasttimefileupload.
 */
public class FileRouteListUpload {

    private static final String URL_UPLOAD = "https://tracker.example:4343/track.php?tab=T_SAVEDROUTE";

    public FileRouteListUpload(String date, final Context context) throws IOException {
        // The same date gives the same file name, so a repeated call overwrites the earlier dump.
        final File file = new File(context.getFilesDir(), "Route " + date + ".txt");
        try (Cursor c = RouteList.db.query("T_SAVEDROUTE", null, null, null, null, null, "_id");
             Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            // The header line of column names matches the first line that FileDownload expects.
            out.write(TextUtils.join(";", c.getColumnNames()) + "\n");
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (i > 0) out.write(";");
                    // A NULL column is written as an empty field, so every row keeps one separator
                    // between columns: a row with _id 7 and all else null becomes "7" followed by
                    // nine ';'.
                    if (!c.isNull(i)) out.write(c.getString(i));
                }
                out.write("\n");
            }
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(URL_UPLOAD).openConnection();
                    // setDoOutput makes the connection send a request body, which turns the
                    // request into a POST.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                    try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
                    }
                    // getResponseCode waits for the server's reply, which comes after the try
                    // block above has closed the body stream.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        context.getSharedPreferences("ConstantRoute", Context.MODE_PRIVATE).edit()
                                .putString("saved_lasttimefileupload",
                                        new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()))
                                .commit();
                    }
                } catch (IOException e) {
                    Log.i("myLogs", "Route upload failed: " + e.getMessage());
                }
                return null;
            }
        }.execute();
    }
}
