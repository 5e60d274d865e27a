/*
 * Writes a registered cache map to the app's private storage when asked and reports the result by
 * local broadcast. It runs as a foreground service with its own notification id.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.putCache) to the file of
 * that name in the app's private files, then broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started as a foreground service
        startForeground(1001, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        // When no map is registered the result is ERROR and the file is left untouched, so an
        // unloaded cache never overwrites a saved one.
        if (null != map) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
            }
        }
        Intent i = new Intent("com.dorvezo.greeicyjuanes.minifalda.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is echoed back, unlike the loader and the updater, which copy every
        // request extra.
        i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    static void write(final Context context, final String fileName, final AudioCacheMap map) throws IOException, JSONException {
        final byte[] bytes = map.toJson().getBytes("UTF-8");
        // MODE_PRIVATE replaces any existing file. The JSON is built before the file is opened, so
        // a toJson failure leaves the old file intact.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
