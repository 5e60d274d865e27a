/*
 * Holds one cache entry's file name, download flag, state, size and progress. It has no behaviour,
 * so callers keep these fields consistent themselves.
 */
package com.dorvezo.greeicyjuanes.minifalda;

/**
 * One entry of the audio cache: the downloaded file's name in the cache directory, whether it is
 * downloaded, its status, its size and the saved playback progress.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Starts as an empty name, not null.
     */
    public String fileName = "";
    public boolean downloaded;
    public CacheState status = CacheState.NONE;
    public int size;
    public int progress;

    /**
     * A new item with no file, not downloaded, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
