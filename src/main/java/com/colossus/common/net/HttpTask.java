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
     * Downloads url to destPath. Returns false on any failure or a status other than 200; an error
     * while the body arrives deletes the partial file. listener may be null.
     */
    public boolean onStartSyncTaskGetFile(String url, String destPath, ProgressListener listener) {
        File dest = new File(destPath);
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
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    received += len;
                    if (listener != null) {
                        listener.onProgress(received, total);
                    }
                }
            } catch (Exception e) {
                dest.delete();
                throw e;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
