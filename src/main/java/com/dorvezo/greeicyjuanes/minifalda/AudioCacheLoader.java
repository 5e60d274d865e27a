/*
 * Loads a saved cache file on the IntentService worker thread. read decodes the JSON into a fresh
 * map sized by defaultCacheSize. The map is registered before the broadcast goes out, so a
 * receiver of LOADED can already fetch it from AudioCacheService.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files into a new AudioCacheMap, registers
 * it under that name (AudioCacheService.putCache) and broadcasts LOADED, or FILE_NOT_FOUND or
 * ERROR, with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILENAME");
        String result;
        try {
            final AudioCacheMap map = read(this, fileName);
            if (null != map) {
                AudioCacheService.putCache(fileName, map);
                result = "LOADED";
            } else {
                result = "FILE_NOT_FOUND";
            }
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // Receivers match on the action suffix. putExtras copies every extra of the request, so
        // all the sender's values come back unchanged.
        Intent i = new Intent("com.dorvezo.greeicyjuanes.minifalda.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Returns null when there is no such file.
     */
    static AudioCacheMap read(final Context context, final String fileName) throws IOException, JSONException {
        final File file = context.getFileStreamPath(fileName);
        // A missing path or a directory gives null, which the caller turns into FILE_NOT_FOUND
        // rather than ERROR.
        if (!file.isFile()) {
            return null;
        }
        // The bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
        // across two 8192-byte reads isn't broken.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // The map has no delete listener. If the file lists more items than defaultCacheSize, the
        // oldest are evicted during putJson and their downloaded files are deleted with no report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.putJson(bytes.toString("UTF-8"));
        return map;
    }
}
