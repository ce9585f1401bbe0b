package com.baidu.mobads.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.baidu.mobads.openad.interfaces.download.IOAdDownloader;

import java.util.Observable;
import java.util.Observer;

/**
 * Watches one ad download and hands the result to the cache that created it; every other download
 * state is ignored.
 */
class ImageDownloadObserver implements Observer {
   final String imageUrl;
   final ImageView imageView;
   final ImageCache cache;

   ImageDownloadObserver(ImageCache imageCache, String imageUrl, ImageView imageView) {
      this.cache = imageCache;
      this.imageUrl = imageUrl;
      this.imageView = imageView;
   }

   @Override
   public void update(Observable observable, Object object) {
      // Once the download has finished, load the image into the view and cache it
      if (((IOAdDownloader)observable).getState() == IOAdDownloader.DownloadStatus.COMPLETED) {
         Bitmap bitmap = ImageCache.showDownloadedFile(this.cache, ImageCache.getCacheKey(this.imageUrl), this.imageView);
         // Only a non-null bitmap is kept in memory.
         if (bitmap != null) {
            ImageCache.putInMemory(this.cache, this.imageUrl, bitmap);
         }
      }
   }
}
