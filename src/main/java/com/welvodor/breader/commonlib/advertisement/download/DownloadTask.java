package com.welvodor.breader.commonlib.advertisement.download;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.colossus.common.CommonLib;
import com.welvodor.breader.commonlib.advertisement.callback.DownloadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the URL into the app's files folder, named after the URL's last path segment. The
 * callback gets the progress and, when the download succeeded, the file.
 */
public class DownloadTask extends AsyncTask<String, Float, File> {
    private DownloadCallback callback;

    public DownloadTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected File doInBackground(String... urls) {
        String name = Uri.parse(urls[0]).getLastPathSegment();
        File file = new File(CommonLib.appContext.getFilesDir(), TextUtils.isEmpty(name) ? "download" : name);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            long total = connection.getContentLength();
            long done = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (total > 0) {
                    publishProgress((float) done / total);
                }
            }
            out.close();
            in.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        if (callback != null) {
            callback.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file != null && callback != null) {
            callback.onComplete(file);
        }
    }
}
