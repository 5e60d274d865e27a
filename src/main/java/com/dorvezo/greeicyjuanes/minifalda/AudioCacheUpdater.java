/*
 * Records a finished download. It takes the cache map for the given file from AudioCacheService,
 * else from the file on disk, else a fresh empty map. It then marks the key downloaded and
 * rewrites the file, running as a foreground service.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, in its
 * registered map if there is one, and writes the file. Broadcasts SAVED or ERROR carrying the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started as a foreground service
        startForeground(1002, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Other actions are dropped and no broadcast is sent for them.
        if (!"com.dorvezo.greeicyjuanes.minifalda.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.KEY");
        final String path = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            // A map read from the file or newly made is not registered with AudioCacheService, so
            // the change reaches only the file.
            if (null == map) {
                map = AudioCacheLoader.read(this, fileName);
            }
            if (null == map) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // The file name and downloaded flag are set before setStatus, so a status listener on
            // a registered map already sees the item complete.
            map.setFileName(key, AudioCacheService.baseName(path));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is rewritten, including items that were loaded from the file and left
            // unchanged.
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent i = new Intent("com.dorvezo.greeicyjuanes.minifalda.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
