package com.welvodor.breader.commonlib.utils;

/**
 * Image load options (crop, fade, circle, placeholder and error images, cache and priority),
 * built with a Builder.
 */
public class ImageLoadConfig {
    private int cropType;
    private boolean crossFade;
    private boolean circle;
    private boolean crop;
    private int placeHolderResId;
    private int errorResId;
    private DiskCache diskCache;
    private LoadPriority priority;
    private boolean skipMemoryCache;

    private ImageLoadConfig(Builder builder) {
        cropType = builder.cropType;
        crossFade = builder.crossFade;
        circle = builder.circle;
        crop = builder.crop;
        placeHolderResId = builder.placeHolderResId;
        errorResId = builder.errorResId;
        diskCache = builder.diskCache;
        priority = builder.priority;
        skipMemoryCache = builder.skipMemoryCache;
    }

    /**
     * A builder holding the given config's options.
     */
    public static Builder parseBuilder(ImageLoadConfig config) {
        Builder builder = new Builder();
        builder.cropType = config.cropType;
        builder.crossFade = config.crossFade;
        builder.circle = config.circle;
        builder.crop = config.crop;
        builder.placeHolderResId = config.placeHolderResId;
        builder.errorResId = config.errorResId;
        builder.diskCache = config.diskCache;
        builder.priority = config.priority;
        builder.skipMemoryCache = config.skipMemoryCache;
        return builder;
    }

    public enum DiskCache {
        RESULT, NONE
    }

    public enum LoadPriority {
        NORMAL
    }

    public static class Builder {
        private int cropType;
        private boolean crossFade;
        private boolean circle;
        private boolean crop;
        private int placeHolderResId;
        private int errorResId;
        private DiskCache diskCache = DiskCache.RESULT;
        private LoadPriority priority = LoadPriority.NORMAL;
        private boolean skipMemoryCache;

        public Builder setCropType(int cropType) {
            this.cropType = cropType;
            return this;
        }

        public Builder setCrossFade(boolean crossFade) {
            this.crossFade = crossFade;
            return this;
        }

        public Builder setCircle(boolean circle) {
            this.circle = circle;
            return this;
        }

        public Builder setCrop(boolean crop) {
            this.crop = crop;
            return this;
        }

        public Builder setPlaceHolderResId(int placeHolderResId) {
            this.placeHolderResId = placeHolderResId;
            return this;
        }

        public Builder setErrorResId(int errorResId) {
            this.errorResId = errorResId;
            return this;
        }

        public Builder setDiskCache(DiskCache diskCache) {
            this.diskCache = diskCache;
            return this;
        }

        public Builder setPriority(LoadPriority priority) {
            this.priority = priority;
            return this;
        }

        public Builder setSkipMemoryCache(boolean skipMemoryCache) {
            this.skipMemoryCache = skipMemoryCache;
            return this;
        }

        public ImageLoadConfig build() {
            return new ImageLoadConfig(this);
        }
    }
}
