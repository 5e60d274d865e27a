/*
 * Keeps per-URI cache state in an access-ordered LinkedHashMap, so every get or insert through put
 * or getItem moves that URI to the most recently used end. All public access is synchronized on
 * the map. Evictions happen inside removeEldestEntry whenever an insert pushes the size past the
 * limit. toJson and putJson convert the items to a JSON array and back in recency order, for
 * AudioCacheSaver and AudioCacheLoader.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by source URI, least recently used first. It holds at most maxSize items:
 * putting one more pushes out the least recently used, whose downloaded file is deleted and the
 * outcome told to deleteListener. Every status set is told to statusListener.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean ok);
    }

    /**
     * With maxSize 0, every insert is evicted at once, so EMPTY never keeps an item and its
     * getters return CacheItem.empty() values.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCache.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // true selects access order, which makes eldest the least recently used item rather than
        // the first inserted.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // maxSize is captured from the constructor. Example with maxSize 2 holding A then
                // B: getItem(A) makes B the eldest, so putting C raises the size to 3 and B is
                // removed.
                if (size() <= maxSize) {
                    return false;
                }
                // Only a downloaded item has a file to delete; its entry is dropped either way.
                if (eldest.getValue().downloaded) {
                    deleteFile(eldest.getKey(), pathOf(eldest.getValue()));
                }
                return true;
            }
        };
    }

    private void deleteFile(final String fromUri, final String path) {
        // deleteListener is read when the task reports back, so the listener set at that moment is
        // told, not the one set at eviction.
        new DeleteFileTask(new DeleteFileTask.Callback() {
            @Override
            public final void onFinished(boolean ok) {
                if (null != deleteListener) {
                    deleteListener.onDeleted(fromUri, path, ok);
                }
            }
        }).execute(new String[]{path});
    }

    /**
     * The cache directory, on external storage among the app's own files.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dorvezo.greeicyjuanes.minifalda/files/audio_cache").getAbsolutePath();
    }

    private String pathOf(final CacheItem item) {
        // An empty fileName gives an empty string instead of the directory path itself.
        return (item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "");
    }

    /**
     * The URI's last path segment, made safe for a file name and prefixed with the URI's hash so
     * that equal names from different addresses don't meet.
     */
    public String makeFileName(final String fromUri) {
        // The segment comes back decoded, so ".../My%20Song(1).mp3" becomes "My Song(1).mp3" and
        // then "My_Song_1_.mp3". A URI with no path segment gives only the hash and an underscore.
        String name = Uri.parse(fromUri).getLastPathSegment();
        name = (null != name ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
        return Integer.toHexString(fromUri.hashCode()) + "_" + name;
    }

    private CacheItem put(final String fromUri) {
        // items.get also marks the URI as most recently used. A new item is inserted only when the
        // URI is absent, and that insert may evict the eldest.
        CacheItem item = items.get(fromUri);
        if (null == item) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(final String fromUri) {
        // containsKey leaves the access order unchanged, unlike getItem.
        return items.containsKey(fromUri);
    }

    /**
     * Returns CacheItem.empty() for an unknown URI.
     */
    public synchronized CacheItem getItem(final String fromUri) {
        CacheItem item = items.get(fromUri);
        return (null != item ? item : CacheItem.empty());
    }

    public synchronized CacheItem.CacheState getStatus(final String fromUri) {
        return getItem(fromUri).status;
    }

    public synchronized boolean isDownloaded(final String fromUri) {
        return getItem(fromUri).downloaded;
    }

    public synchronized String getEntryName(final String fromUri) {
        return getItem(fromUri).fileName;
    }

    /**
     * The item's file in the cache directory, or "" while it has no file name.
     */
    public synchronized String getLocalPath(final String fromUri) {
        return pathOf(getItem(fromUri));
    }

    public synchronized void setFileName(final String fromUri, final String fileName) {
        put(fromUri).fileName = fileName;
    }

    public synchronized void setDownloaded(final String fromUri, final boolean downloaded) {
        put(fromUri).downloaded = downloaded;
    }

    public synchronized void setSize(final String fromUri, final int size) {
        put(fromUri).size = size;
    }

    public synchronized void setStatus(final String fromUri, final CacheItem.CacheState status) {
        put(fromUri).status = status;
        if (null != statusListener) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setStatusWithSize(final String fromUri, final int size, final CacheItem.CacheState status) {
        setSize(fromUri, size);
        setStatus(fromUri, status);
    }

    /**
     * The saved playback progress; told to statusListener like a status, so it gets saved.
     */
    public synchronized void setProgress(final String fromUri, final int progress) {
        CacheItem item = put(fromUri);
        item.progress = progress;
        if (null != statusListener) {
            statusListener.onStatusChanged(fromUri, item.status);
        }
    }

    /**
     * Takes in the other map's items; they replace this map's items of the same URI.
     */
    public synchronized void merge(final AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // Only the entry list is taken under other's lock; the inserts follow under this map's
        // lock alone. The CacheItem objects are shared, not copied, so later changes through
        // either map show in both. statusListener is not told, and the inserts can evict this
        // map's eldest items.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            items.put(entry.getKey(), entry.getValue());
        }
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Iteration follows access order, least recently used first, so putJson rebuilds the same
        // order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject o = new JSONObject();
            o.put("uri", entry.getKey());
            o.put("fileName", item.fileName);
            o.put("downloaded", item.downloaded);
            o.put("status", item.status.name());
            o.put("size", item.size);
            o.put("progress", item.progress);
            array.put(o);
        }
        return array.toString();
    }

    synchronized void putJson(final String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // A URI already present is updated in place, not duplicated, and statusListener isn't
            // called. A missing key throws JSONException and leaves the entries already read in
            // place.
            CacheItem item = put(o.getString("uri"));
            item.fileName = o.getString("fileName");
            item.downloaded = o.getBoolean("downloaded");
            item.status = CacheItem.CacheState.valueOf(o.getString("status"));
            item.size = o.getInt("size");
            item.progress = o.getInt("progress");
        }
    }
}
