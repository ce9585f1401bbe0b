/*
 * Runs one download off the main thread: doInBackground saves the first URL to a file, progress
 * fractions pass through publishProgress to onProgressUpdate on the main thread, and onPostExecute
 * hands over the file only on success.
 */
package com.welvodor.breader.commonlib.advertisement.download;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.colossus.common.CommonLib;
import com.colossus.common.net.HttpTask;
import com.welvodor.breader.commonlib.advertisement.callback.DownloadCallback;

import java.io.File;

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
        // Only urls[0] is used; when the URL's path has no last segment, e.g. a bare host,
        // TextUtils.isEmpty sends the name to "download".
        String name = Uri.parse(urls[0]).getLastPathSegment();
        File file = new File(CommonLib.appContext.getFilesDir(), TextUtils.isEmpty(name) ? "download" : name);
        boolean done = new HttpTask().onStartSyncTaskGetFile(urls[0], file.getPath(), new HttpTask.ProgressListener() {
            @Override
            public void onProgress(long received, long total) {
                // Skipping unknown or zero totals avoids dividing by zero; e.g. 512 of 2048 bytes
                // publishes 0.25.
                if (total > 0) {
                    publishProgress((float) received / total);
                }
            }
        });
        // A failed download yields null, which onPostExecute treats as nothing to report.
        return done ? file : null;
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        if (callback != null) {
            callback.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(File file) {
        // Failures bring no callback at all, so the caller only learns of one by never getting
        // onComplete.
        if (file != null && callback != null) {
            callback.onComplete(file);
        }
    }
}
