/*
 * Answers only from the current external storage state, so a result can change between calls and
 * is best checked just before each cache read or write.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.os.Environment;

/**
 * Whether the audio cache, kept on external storage, can be used now.
 */
public final class CachePreferences {
    /**
     * Downloaded files can be read: external storage is mounted, read-only or not.
     */
    public static boolean isCacheReadable() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Files can be downloaded to and deleted from the cache: external storage is mounted writable.
     */
    public static boolean isCacheEnabled() {
        // MEDIA_MOUNTED_READ_ONLY fails here, though it passes isCacheReadable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
