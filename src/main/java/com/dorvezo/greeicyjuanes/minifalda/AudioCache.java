/*
 * Wrapper interface for the audio cache; it only nests the listener that AudioCacheMap calls on
 * status and progress changes.
 */
package com.dorvezo.greeicyjuanes.minifalda;

/**
 * The audio download cache, as AudioCacheService keeps it.
 */
public interface AudioCache {
    /**
     * Told of each status set on an item of an AudioCacheMap; fileName is the item's key.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }
}
