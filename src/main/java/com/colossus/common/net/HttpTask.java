package com.colossus.common.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP file download, run on the caller's (background) thread.
 */
public class HttpTask {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Told of the bytes received so far; total is -1 when the server does not say.
     */
    public interface ProgressListener {
        void onProgress(long received, long total);
    }

    /**
     * Downloads url to destPath, writing a ".tmp" file beside it first and renaming it when the
     * whole body has arrived. Returns false on any failure or a status other than 200, leaving no
     * partial file. listener may be null.
     */
    public boolean onStartSyncTaskGetFile(String url, String destPath, ProgressListener listener) {
        File dest = new File(destPath);
        File temp = new File(destPath + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            long total = conn.getContentLengthLong();
            long received = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    received += len;
                    if (listener != null) {
                        listener.onProgress(received, total);
                    }
                }
            }
            if (total >= 0 && received != total) {
                temp.delete();
                return false;
            }
            dest.delete();
            return temp.renameTo(dest);
        } catch (Exception e) {
            e.printStackTrace();
            temp.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
