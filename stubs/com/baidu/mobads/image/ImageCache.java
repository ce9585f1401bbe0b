// Stand-in for the Baidu ad SDK (com.baidu.mobads.*): the ad image cache. displayImage downloads an
// image into the app's cache folder on a worker thread; the project's ImageDownloadObserver, which
// it creates, then shows the file in the ImageView and hands the bitmap back to the memory cache.
package com.baidu.mobads.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.baidu.mobads.openad.interfaces.download.IOAdDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;

public class ImageCache {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final File dir;
    private final LruCache<String, Bitmap> memory = new LruCache<>(20);

    public ImageCache(Context context) {
        dir = new File(context.getCacheDir(), "ad_images");
    }

    public void displayImage(String url, ImageView imageView) {
        Bitmap cached = memory.get(getCacheKey(url));
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        Downloader downloader = new Downloader(url, new File(dir, getCacheKey(url)));
        downloader.addObserver(new ImageDownloadObserver(this, url, imageView));
        downloader.start();
    }

    static String getCacheKey(String url) {
        return Integer.toHexString(url.hashCode());
    }

    /** Shows the downloaded file of this key in the view. */
    static Bitmap showDownloadedFile(ImageCache cache, String key, ImageView imageView) {
        Bitmap bitmap = BitmapFactory.decodeFile(new File(cache.dir, key).getPath());
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        return bitmap;
    }

    /** Keeps the bitmap in memory under the URL's key. */
    static Bitmap putInMemory(ImageCache cache, String url, Bitmap bitmap) {
        return cache.memory.put(getCacheKey(url), bitmap);
    }

    static class Downloader extends Observable implements IOAdDownloader {
        private final String url;
        private final File file;
        private volatile DownloadStatus state = DownloadStatus.DOWNLOADING;

        Downloader(String url, File file) {
            this.url = url;
            this.file = file;
        }

        @Override
        public DownloadStatus getState() {
            return state;
        }

        void start() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    state = download() ? DownloadStatus.COMPLETED : DownloadStatus.ERROR;
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            setChanged();
                            notifyObservers();
                        }
                    });
                }
            }).start();
        }

        private boolean download() {
            try {
                file.getParentFile().mkdirs();
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
