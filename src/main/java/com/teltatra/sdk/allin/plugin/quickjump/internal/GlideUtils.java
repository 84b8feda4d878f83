package com.teltatra.sdk.allin.plugin.quickjump.internal;

import android.content.Context;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.SafeKeyGenerator;
import com.bumptech.glide.load.model.GlideUrl;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;

import java.io.File;
import java.security.MessageDigest;

/**
 * Glide helpers of the quick-jump images: freeing the memory cache and asking whether an image is
 * already in the default disk cache (to decide whether a loading spinner is worth showing).
 */
public class GlideUtils {
    private static final String TAG = "quick_jump";

    private static final SafeKeyGenerator SAFE_KEY_GENERATOR = new SafeKeyGenerator();

    /**
     * Clears Glide's memory cache. Glide requires the main thread for this.
     */
    public static void clearMemory() {
        Context context = AllinBaseManager.getInstance().getContext();
        if (context == null) {
            return;
        }
        try {
            Glide.get(context).clearMemory();
        } catch (Exception e) {
            Flog.e(TAG, "glide clearMemory failed: " + e.getMessage());
        }
    }

    /**
     * Whether the original bytes of url sit in Glide's default disk cache (the files Glide keeps
     * under DiskCacheStrategy.ALL). Only looks for the file, so it is cheap on the main thread.
     */
    public static boolean isImageCached(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            File cacheDir = new File(context.getCacheDir(), DiskCache.Factory.DEFAULT_DISK_CACHE_DIR);
            String safeKey = SAFE_KEY_GENERATOR.getSafeKey(new SourceDataKey(new GlideUrl(url)));
            // DiskLruCache keeps an entry's single value in "<key>.0".
            return new File(cacheDir, safeKey + ".0").exists();
        } catch (Exception e) {
            Flog.e(TAG, "isImageCached failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * The key Glide files the source data of a URL under: the URL's key followed by the empty
     * signature, which adds nothing.
     */
    private static final class SourceDataKey implements Key {
        private final GlideUrl sourceKey;

        SourceDataKey(GlideUrl sourceKey) {
            this.sourceKey = sourceKey;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            sourceKey.updateDiskCacheKey(messageDigest);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SourceDataKey && sourceKey.equals(((SourceDataKey) o).sourceKey);
        }

        @Override
        public int hashCode() {
            return sourceKey.hashCode();
        }
    }
}
