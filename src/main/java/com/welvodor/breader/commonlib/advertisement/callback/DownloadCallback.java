package com.welvodor.breader.commonlib.advertisement.callback;

import java.io.File;

/**
 * Progress (0..1) and the downloaded file of a DownloadTask, on the main thread.
 */
public interface DownloadCallback {
    void onProgress(float progress);

    void onComplete(File file);
}
