/*
 * Holds image loading options as a fixed snapshot of a mutable Builder. build copies the builder
 * into the config, and parseBuilder hands back a fresh copy, so later setter calls on either
 * builder never change a config that is already built. Copying uses Object.clone, a shallow field
 * copy, which is enough because every Builder field is a primitive or an enum constant.
 */
package com.welvodor.breader.commonlib.utils;

/**
 * Image load options (crop, fade, circle, placeholder and error images, cache and priority),
 * built with a Builder.
 */
public class ImageLoadConfig {
    private final Builder options;

    private ImageLoadConfig(Builder builder) {
        // Copying here keeps this config fixed while the caller goes on using the same builder,
        // for example to build a second config with one option changed.
        options = builder.copy();
    }

    /**
     * A builder holding the given config's options.
     */
    public static Builder parseBuilder(ImageLoadConfig config) {
        return config.options.copy();
    }

    public enum DiskCache {
        RESULT, NONE
    }

    public enum LoadPriority {
        NORMAL
    }

    public static class Builder implements Cloneable {
        private int cropType;
        private boolean crossFade;
        private boolean circle;
        private boolean crop;
        private int placeHolderResId;
        private int errorResId;
        /**
         * Defaults are a RESULT disk cache and NORMAL priority; the int options start at 0 and the
         * boolean options at false.
         */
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

        private Builder copy() {
            try {
                return (Builder) clone();
            } catch (CloneNotSupportedException e) {
                // Builder implements Cloneable, so clone cannot throw here; the catch exists only
                // to satisfy the checked exception.
                throw new AssertionError(e);
            }
        }
    }
}
