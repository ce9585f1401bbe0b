// Stand-in for the Baidu ad SDK (com.baidu.mobads.*): a download that observers watch.
package com.baidu.mobads.openad.interfaces.download;

public interface IOAdDownloader {
    DownloadStatus getState();

    enum DownloadStatus {
        DOWNLOADING, COMPLETED, ERROR
    }
}
