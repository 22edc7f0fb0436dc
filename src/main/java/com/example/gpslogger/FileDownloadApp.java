/*
 * Saves the file at the URL on a background thread, copying it in 8 KB chunks. Back on the main
 * thread it either starts an ACTION_VIEW intent typed as an Android package archive for the saved
 * file, or shows a toast naming the URL. A failed copy deletes the partial file, so no
 * half-written APK is left for the installer.
 */
package com.example.gpslogger;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads an APK into the SD card's appFile folder under the URL's file name, then opens the
 * installer for it.
 */
public class FileDownloadApp {

    public FileDownloadApp(final String url, final Context context) {
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                // The file name is the URL's last path segment. The appFile folder is not created
                // here, so it must already exist for the output stream to open.
                File file = new File(Environment.getExternalStorageDirectory() + "/appFile",
                        Uri.parse(url).getLastPathSegment());
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at end of stream, so the loop ends there; every chunk is
                    // written with its actual length.
                    for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
                    return file;
                } catch (IOException e) {
                    file.delete();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File file) {
                if (file == null) {
                    Toast.makeText(context, "Не удалось скачать " + url, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                context.startActivity(intent);
            }
        }.execute();
    }
}
