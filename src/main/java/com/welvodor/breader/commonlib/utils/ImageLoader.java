/*
 * Loads images through Glide, either straight into an ImageView with a fixed placeholder and error
 * image, or decoded to a Bitmap that is handed to a callback. It also exposes four ImageLoadConfig
 * presets that share crop type 0, cross-fade, the same placeholder and error image, result disk
 * caching and normal priority, and differ only in circle, crop or cache settings.
 */
package com.welvodor.breader.commonlib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.welvodor.breader.commonlib.R;

/**
 * 类功能描述：图片加载工具
 */

public class ImageLoader {

    public static ImageLoadConfig defaultConfig = new ImageLoadConfig.Builder()
            .setCropType(0)
            .setCrossFade(true)
            .setPlaceHolderResId(R.mipmap.bk_history_item_bg)
            .setErrorResId(R.mipmap.bk_history_item_bg)
            .setDiskCache(ImageLoadConfig.DiskCache.RESULT)
            .setPriority(ImageLoadConfig.LoadPriority.NORMAL)
            .build();

    public static ImageLoadConfig circleConfig = new ImageLoadConfig.Builder()
            .setCropType(0)
            .setCrossFade(true)
            .setCircle(true)
            .setPlaceHolderResId(R.mipmap.bk_history_item_bg)
            .setErrorResId(R.mipmap.bk_history_item_bg)
            .setDiskCache(ImageLoadConfig.DiskCache.RESULT)
            .setPriority(ImageLoadConfig.LoadPriority.NORMAL)
            .build();

    public static ImageLoadConfig cropConfig = new ImageLoadConfig.Builder()
            .setCropType(0)
            .setCrossFade(true)
            .setCrop(true)
            .setPlaceHolderResId(R.mipmap.bk_history_item_bg)
            .setErrorResId(R.mipmap.bk_history_item_bg)
            .setDiskCache(ImageLoadConfig.DiskCache.RESULT)
            .setPriority(ImageLoadConfig.LoadPriority.NORMAL)
            .build();

    /**
     * Starts from a builder parsed from defaultConfig, then sets memory-cache skipping and disk
     * cache NONE on top of it.
     */
    public static ImageLoadConfig noDiskCacheConfig = ImageLoadConfig.parseBuilder(defaultConfig)
            .setSkipMemoryCache(true).setDiskCache(ImageLoadConfig.DiskCache.NONE).build();

    /**
     * 显示图片
     */
    public static void loadImage(ImageView imageView, String url) {
        // The request is bound to the view's own context, and the same bk_history_item_bg image
        // shows both while loading and when the load fails.
        Glide.with(imageView.getContext()).load(url)
                .placeholder(R.mipmap.bk_history_item_bg)
                .error(R.mipmap.bk_history_item_bg).into(imageView);
    }

    /**
     * 加载图片为Bitmap对象
     */
    public static void loadBitmap(Context context, final Object model, final ImageLoadCallback callback) {
        // A null model fails at once without starting Glide. The callback is optional throughout,
        // so passing null for it only loads the image and drops the result.
        if (null == model) {
            if (callback != null)
                callback.onFailure();
            return;
        }
        // asBitmap yields a decoded Bitmap instead of a drawable. Disk caching is off and
        // animation is skipped, so each call decodes again and the result arrives as a plain
        // Bitmap.
        Glide.with(context).load(model).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                if (callback != null)
                    callback.onSuccess(resource);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // Runs SimpleTarget's own failure handling before reporting the failure to the
                // caller.
                super.onLoadFailed(e, errorDrawable);
                if (callback != null)
                    callback.onFailure();

            }
        });
    }

    /**
     * 加载图片回调接口
     */
    public interface ImageLoadCallback {
        /**
         * Receives the decoded Bitmap on success. onFailure carries no reason and covers both a
         * null model and a failed Glide load.
         */
        public void onSuccess(Bitmap bitmap);

        public void onFailure();
    }
}
