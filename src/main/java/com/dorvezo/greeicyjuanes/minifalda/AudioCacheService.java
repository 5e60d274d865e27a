/*
 * Android service that holds the in-memory map of audio entries for one named cache file at a time
 * and drives separate helper services that download files and load, save or update cache files.
 * Requests come in through the public methods (reached through the binder) or through start
 * intents. The nested receivers take LocalBroadcastManager results from the downloader, loader,
 * saver and updater, update the map, re-broadcast them as AudioCache events and release a counted
 * foreground notification. Maps are kept by file name in a static registry that outlives any one
 * service instance. Status changes make the cache dirty against the last save time, and a dirty
 * map is saved when the last foreground hold is released and on destroy.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose download this service started or saw start and that have not yet finished, been
     * cancelled or failed. The field is null whenever the set would be empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Both times come from System.currentTimeMillis(). Status changes and finished loads or merges
     * set lastChangeTime, and the saver's SAVED result sets lastSaveTime; isDirty compares the
     * two.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the cache file that the map in cache belongs to. An empty string means no name has
     * been chosen yet, and saves and updater requests are then skipped.
     */
    private String currentName = "";
    private String queuedLoadName = "";
    /**
     * Number of showForegroundNotification calls not yet matched by releaseForeground. Each
     * started download holds one, and the foreground state ends only when this count falls back to
     * zero.
     */
    private int foregroundCount;
    private AudioCache.StatusListener externalListener;
    LocalBroadcastManager broadcastManager;
    /**
     * Set on every map this service creates or adopts, so that deletions the map reports are
     * turned into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String fromUri, final String toPath, final boolean ok) {
            if (ok) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * This field must stay below deleteListener, because instance initializers run in textual
     * order; declared above it, the map would be built with a null listener.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Static registry of maps keyed by cache file name, shared by every instance of the service
     * and created on the first putCache.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Default cache size
     *
     * @return default cache size
     */
    static int defaultCacheSize() {
        // The value passed to every AudioCacheMap constructor in this service.
        return 1024;
    }

    /**
     * Installed as the status listener of the current map. Each change makes the cache dirty, is
     * re-broadcast with the state's enum name and the file, and is then passed on to
     * externalListener when one is set.
     */
    private AudioCache.StatusListener internalListener = new AudioCache.StatusListener() {
        @Override
        public final void onStatusChanged(final String fileName, final CacheItem.CacheState status) {
            // any status change marks the cache as changed since the last save
            lastChangeTime = System.currentTimeMillis();
            // broadcast the status change
            {
                Intent i = new Intent();
                i.setAction("com.dorvezo.greeicyjuanes.minifalda.AudioCache.broadcast.STATUS_CHANGE");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.STATUS", status.name());
                i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILE", fileName);
                broadcastManager.sendBroadcast(i);
            }
            if (null != externalListener) {
                externalListener.onStatusChanged(fileName, status);
            }
        }
    };

    private void showForegroundNotification(final Notification notification) {
        // The count goes up before startForeground, and startForeground always uses the same
        // notification id, so repeated calls keep one notification on screen while the count
        // records how many holders need it.
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ask the audio cache updater to mark a downloaded item in the given cache file.
     */
    private void startUpdater(final String fileName, final String key, final String path, Intent i) {
        // A missing cache name, key or path means there is no cache file to record the download
        // in, so nothing is started.
        if (null == fileName || fileName.isEmpty() || null == key || key.isEmpty() || null == path || path.isEmpty()) {
            return;
        }
        Intent updaterIntent = new Intent("com.dorvezo.greeicyjuanes.minifalda.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (null != i) {
            // Copies every extra of the downloader's broadcast, AUTOPLAY and AUTOPLAY_INTENT
            // included, so the updater can send them back in its SAVED result, where
            // AudioCacheUpdaterReceiver reads them.
            updaterIntent.putExtras(i.getExtras());
        }
        updaterIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.AUDIO_CACHE_FILENAME", fileName);
        updaterIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.KEY", key);
        updaterIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.PATH", path);
        // Started as a foreground service because the updater may run while the app is in the
        // background.
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    public static void putCache(final String fileName, final AudioCacheMap aMap) {
        // An empty name is never stored, so getCache("") always returns null.
        if (null == fileName || fileName.length() <= 0) {
            return;
        }
        if (null == caches) {
            // ConcurrentHashMap rejects null values, which is why a null map below removes the
            // name instead of storing it.
            caches = new ConcurrentHashMap<>();
        }
        if (null != caches) {
            if (null != aMap) {
                caches.put(fileName, aMap);
            } else {
                caches.remove(fileName);
            }

        }
    }

    public static AudioCacheMap getCache(final String fileName) {
        return (null != fileName && fileName.length() > 0 && null != caches ? caches.get(fileName) : null);
    }

    private static void markNotFound(final Context context, final String fileName) {
        if (null != fileName && fileName.length() > 0) {
            // The flag lives in private SharedPreferences under "notfound_" plus the name; for a
            // file "a.cache" the key is "notfound_a.cache". apply() writes it asynchronously, but
            // later reads in this process already see it.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_"+fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns true only when markNotFound has stored the flag for this name; loadAndMerge uses it
     * to skip files already known to be missing or already merged.
     */
    private static boolean isNotFound(final Context context, final String fileName) {
        if (null != fileName && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                return prefs.getBoolean("notfound_"+fileName, false);
            }
        }
        return false;
    }

    /**
     * Name of the save that is running, cleared by AudioCacheSaverReceiver when that save reports
     * SAVED, CANCELLED or ERROR.
     */
    private String pendingSaveName;
    private void startSave(final String fileName, final AudioCacheMap aCache) {
        if (null == fileName || fileName.length() <= 0 || null == aCache) {
            return;
        }
        // already being saved?
        if (fileName.equals(pendingSaveName)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheSaver.class);
        // The map is registered under fileName before the saver starts, so by the time the saver
        // runs it can be found by name through getCache.
        putCache(fileName, aCache);
        i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILENAME", fileName);
        pendingSaveName = fileName;
        ContextCompat.startForegroundService(this, i);
    }

    private void saveCache(final String fileName) {
        // Saves whatever map is current under the given name, which may differ from currentName
        // when a start intent names another file.
        startSave(fileName, cache);
    }

    /**
     * Send a command to the audio cache loader to load the specified cache.
     */
    private String pendingLoadName;
    /**
     * Like startSave, a repeat request for the name already loading is dropped. pendingLoadName is
     * cleared by the loader receiver once that load ends, whatever its outcome.
     */
    final void startLoad(final String fileName) {
        if (null == fileName || fileName.length() <= 0) {
            return;
        }
        // already being loaded?
        if (fileName.equals(pendingLoadName)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILENAME", fileName);
        pendingLoadName = fileName;
        startService(i);
        // A load started directly covers a queued load for the same name, so the queue is emptied
        // to keep the save receiver from starting it again.
        if (fileName.equals(queuedLoadName)) {
            queuedLoadName = "";
        }
    }

    /**
     * If no map is registered for fileName, an empty one, or with merge the current one, is
     * registered and a load is started. When LOADED arrives for this name, switchCurrent(fileName,
     * true) runs again and merges only if the registered map is then a different instance.
     */
    private void switchCurrent(final String fileName, final boolean merge) {
        AudioCacheMap newCache = getCache(fileName);
        if (null == newCache) {
            // Without merge, or with no map at all, the entries collected so far are left behind
            // and a new empty map is started; with merge, the current map is kept and becomes the
            // map for the new name.
            if (!merge || null == cache) {
                cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            }
            cache.statusListener = internalListener;
            putCache(fileName, cache);
            startLoad(fileName);
        } else {
            // Whichever map is adopted has both listeners rewired to this service, so its status
            // changes and deletions are broadcast from here.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = internalListener;
            if (merge && null != cache && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentName = fileName;
    }

    private boolean mergeCache(final String fileName) {
        // Merging a file into itself is refused, so loading the current name with MERGE_AND_DELETE
        // changes nothing.
        if (null != fileName && fileName.length() > 0 && !fileName.equals(currentName)) {
            AudioCacheMap newCache = getCache(fileName);
            if (null != newCache) {
                if (null != newCache) {
                    newCache.deleteListener = deleteListener;
                    newCache.statusListener = internalListener;
                    if (newCache != cache && null != cache) {
                        // The current map is merged into the loaded one and the loaded one then
                        // replaces it, so entries from both end up in the map that stays current.
                        newCache.merge(cache);
                    }
                    cache = newCache;
                    // store the merged map under the current cache name
                    putCache(currentName, cache);
                }
                // make sure no auxiliary file is left behind
                File file = getFileStreamPath(fileName);
                final String file_path = file.getAbsolutePath();
                if (file.exists()) {
                    new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public final void onFinished(boolean ok) {
                            // the result of the deletion is not checked
                        }
                    }).execute(new String[]{file_path});
                }
                // Flagging the name as not found keeps later loadAndMerge calls for it from
                // loading it again.
                markNotFound(this, fileName);
                if (null != fileName && fileName.length() > 0 && null != caches) {
                    caches.remove(fileName);
                }
                // A true result makes the loader receiver mark the cache dirty and broadcast
                // LOADED.
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the download is already pending, if a cached copy exists, or if a download
     * was started. Returns false when there is no cache, the URI is empty, or caching is disabled.
     * The foreground notification is shown before those checks and released when no download
     * starts.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent intent) {
        // A repeated request for a URI already downloading returns true at once and takes no
        // foreground hold, so the count stays matched to the downloads that will report back.
        if (isPending(fromUri)) {
            // call already in progress, just wait for the result...
            return true;
        }
        // show download notification
        {
            // The shared builder keeps whatever progress the last PROGRESS event set, while only
            // the text is cleared here.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The hold is taken before any check, so every path below that does not start a
            // download must call releaseForeground.
            showForegroundNotification(notification);
        }
        if (null != cache && null != fromUri && fromUri.length() > 0) {
            // already downloaded?
            if (!overwrite && cache.isDownloaded(fromUri)) {
                // whatever the current status, if a local copy exists use it
                String toPath = cache.getLocalPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    releaseForeground();
                    return true;
                }
            }
            // caching enabled?
            if (CachePreferences.isCacheEnabled()) {
                // QUEUED is set before the downloader starts, so cancelDownload can already cancel
                // the request before the downloader reports DOWNLOADING.
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                {
                    File file = new File(cache.getDirectory());
                    // Creates the cache directory and any missing parents; an existing directory
                    // is left as it is.
                    file.mkdirs();
                }
                {
                    String file_name = cache.makeFileName(fromUri);
                    // The entry's file name is stored before getLocalPath is read below, so
                    // TO_PATH is taken after the entry's file name is set.
                    cache.setFileName(fromUri, file_name);
                }
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI", fromUri);
                i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TO_PATH", cache.getLocalPath(fromUri));
                i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.AUTOPLAY", autoplay);
                // The current cache name travels with the download, and FileDownloaderReceiver
                // compares it with currentName to tell this cache's downloads from those of an
                // earlier cache file.
                i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.AUDIO_CACHE_FILENAME", currentName);
                i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TIMESTAMP", System.currentTimeMillis());
                if (null != intent) {
                    i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.AUTOPLAY_INTENT", intent);
                }
                i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.OVERWRITE", false);
                {
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    i.putStringArrayListExtra("com.dorvezo.greeicyjuanes.minifalda.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                }
                startService(i);
                // Marking the URI pending makes a repeat call return early at the top, and lets
                // the finished, cancelled and error receivers know to release the foreground hold
                // taken above.
                addPending(fromUri);
                return true;
            }
        }
        // Reached when there is no map, the URI is null or empty, or caching is disabled; the hold
        // taken above is returned and false reports that nothing was started.
        releaseForeground();
        return false;
    }

    /**
     * Registers the current map under its name and saves it before the service moves on to another
     * cache name.
     */
    private void putAndSave() {
        // put the current cache in our cache map
        putCache(currentName, cache);
        // save the current cache
        saveCache(currentName);
    }

    /**
     * Example: with currentName "a" and a map in use, setCurrentCache("b") saves "a" and then
     * switches to "b" without merging; with currentName empty, the entries gathered so far are
     * merged into "b" instead.
     */
    public final void setCurrentCache(final String fileName) {
        if (fileName.length() > 0) {
            if (null != cache) {
                // same filename -> exit
                if (fileName.equals(currentName)) {
                    return;
                }
                if (null != currentName && currentName.length() > 0) {
                    putAndSave();
                } else {
                    // there was no previous filename:
                    // merge the current entries into the map for the new filename
                    switchCurrent(fileName, true);
                    return;
                }
            }
            // Also reached when no map is in use at all, so a new or registered map for the name
            // is adopted.
            switchCurrent(fileName, false);
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. The result is handled
     * by AudioCacheLoaderReceiver and mergeCache, which fold its entries into the current map and
     * delete that file. Unlike startLoad, this does not touch pendingLoadName.
     */
    public final void loadAndMerge(final String fileName) {
        // empty fileName -> exit
        if (fileName.length() <= 0) {
            return;
        }
        // fileName marked as not found -> exit
        if (isNotFound(this, fileName)) {
            return;
        }
        // same filename as the current cache -> exit
        if (fileName.equals(currentName)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILENAME", fileName);
        i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.MERGE_AND_DELETE", true);
        startService(i);
    }

    public final String getCacheDirectory() {
        // An empty string is returned when no map is in use, as happens after onDestroy.
        return (null != cache ? cache.getDirectory() : "");
    }

    public final String getFilePath(final String fileName) {
        return new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    private void saveIfChanged() {
        // The save goes under currentName; when that is empty, startSave returns without saving.
        if (isDirty()) {
            saveCache(currentName);
        }
    }

    public final void setSize(final String fromUri, final int size) {
        // Like the other accessors below, this forwards to the current map and does nothing when
        // there is none.
        if (null != cache) {
            cache.setSize(fromUri, size);
        }
    }

    public final void setProgress(final String fromUri, final int progress) {
        if (null != cache) {
            cache.setProgress(fromUri, progress);
        }
    }

    /**
     * Set cache entry status
     *
     * @param id url of the entry
     * @param downloadedBytes size of the file in bytes
     * @param aStatus new status of the entry
     */
    public final void setStatusWithSize(final String id, final int downloadedBytes, final CacheItem.CacheState aStatus) {
        if (null != cache) {
            cache.setStatusWithSize(id, downloadedBytes, aStatus);
        }
    }

    public final void setStatus(final String id, CacheItem.CacheState aStatus) {
        if (null != cache) {
            cache.setStatus(id, aStatus);
        }
    }

    public final CacheItem getItem(final String fromUri) {
        if (null != cache) {
            return cache.getItem(fromUri);
        }
        // Callers get an empty item rather than null when no map is in use.
        return CacheItem.empty();
    }

    public final void setDownloaded(final String fromUri, final boolean downloaded) {
        if (null != cache) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    public final boolean hasItem(final String fromUri) {
        if (null != cache) {
            return cache.hasItem(fromUri);
        }
        return false;
    }

    public final boolean isDownloaded(final String key) {
        if (null != cache) {
            return cache.isDownloaded(key);
        }
        return false;
    }

    public final String getLocalPath(final String fromUri) {
        if (null != cache) {
            return cache.getLocalPath(fromUri);
        }
        return "";
    }

    public final String getEntryName(final String fromUri) {
        if (null != cache) {
            return cache.getEntryName(fromUri);
        }
        return "";
    }

    public final boolean deleteCachedFile(final String fromUri) {
        // Deletion runs only with caching enabled and only for entries marked downloaded; the
        // method then returns true at once, before any file deletion has finished.
        if (null != cache && null != fromUri && fromUri.length() > 0 && CachePreferences.isCacheEnabled()) {
            if (cache.isDownloaded(fromUri)) {
                final String path = cache.getLocalPath(fromUri);
                if (null != path && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The file is deleted in the background. Only after a successful delete is
                        // the entry marked not downloaded and set READY; a failure leaves the
                        // entry as it was and broadcasts an error naming the path.
                        new DeleteFileTask(new DeleteFileTask.Callback() {
                            @Override
                            public final void onFinished(boolean ok) {
                                if (ok) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(new String[]{path});
                    } else {
                        // If the file is already gone, the entry is reset at once and no DELETED
                        // broadcast is sent.
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sent both for deletions that the map reports through deleteListener and for files that
     * deleteCachedFile removes.
     */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent i = new Intent();
        {
            i.setAction("com.dorvezo.greeicyjuanes.minifalda.AudioCache.broadcast.DELETED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI", fromUri);
            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TO_PATH", toPath);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The ERROR action is shared by three senders: this one fills FILE and ERROR_MESSAGE,
     * broadcastError sends an empty FILE and no message, and the downloader receiver sends
     * FROM_URI with the downloader's message.
     */
    final void broadcastFileError(final String fileName, final String error) {
        Intent i = new Intent();
        {
            i.setAction("com.dorvezo.greeicyjuanes.minifalda.AudioCache.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.ERROR_MESSAGE", error);
            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILE", fileName);
        }
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent i = new Intent();
        {
            i.setAction("com.dorvezo.greeicyjuanes.minifalda.AudioCache.broadcast.DOWNLOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI", fromUri);
            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TO_PATH", toPath);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent i = new Intent();
        {
            i.setAction("com.dorvezo.greeicyjuanes.minifalda.AudioCache.broadcast.ALREADY_IN_CACHE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI", fromUri);
            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TO_PATH", toPath);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent once a loaded cache has been adopted or merged, carrying the file's name.
     */
    final void broadcastLoaded(final String fileName) {
        Intent i = new Intent();
        {
            i.setAction("com.dorvezo.greeicyjuanes.minifalda.AudioCache.broadcast.LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILENAME", fileName);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Used for both cancelled loads and cancelled saves, so receivers cannot tell the two apart by
     * action.
     */
    final void broadcastCancelled(final String fileName) {
        Intent i = new Intent();
        {
            i.setAction("com.dorvezo.greeicyjuanes.minifalda.AudioCache.broadcast.CANCELLED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILENAME", fileName);
        }
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastError() {
        Intent i = new Intent();
        {
            i.setAction("com.dorvezo.greeicyjuanes.minifalda.AudioCache.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILE", "");
        }
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, through which clients call the public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // obtain broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // get the notification manager and create android 8's notification channel
        {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id "audio_cache" must match the id used in getNotificationBuilder.
                // Low importance, no lights, vibration or badge, and a hidden lock-screen view
                // keep the download notification quiet.
                NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                mChannel.setShowBadge(false);
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        // replace a missing or empty cache map
        if (null == cache || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Status changes of the map become broadcasts only once this listener is set, so changes
        // made before onCreate are not broadcast.
        cache.statusListener = internalListener;
        // Each receiver is created and registered once; the null checks keep a second onCreate
        // from registering it twice.
        if (null == downloaderReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.dorvezo.greeicyjuanes.minifalda.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // create file downloader receiver
            downloaderReceiver = new FileDownloaderReceiver();
            // register downloader receiver
            if (null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (null == saverReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.dorvezo.greeicyjuanes.minifalda.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // create file saver receiver
            saverReceiver = new AudioCacheSaverReceiver();
            // register saver receiver
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // make sure the start save function is aware that we're not saving
                pendingSaveName = "";
            }
        }
        if (null == loaderReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.dorvezo.greeicyjuanes.minifalda.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // create file loader receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            // register loader receiver
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                pendingLoadName = "";
            }
        }
        if (null == updaterReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.dorvezo.greeicyjuanes.minifalda.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // create updater receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            // register updater receiver
            if (null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // make sure we unregister our broadcast receivers
        if (null != downloaderReceiver) {
            // Receivers are unregistered first, so no helper result touches this instance while it
            // shuts down.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A dirty map is handed to the saver one last time under currentName.
        saveIfChanged();
        // make sure the caches stop pointing to this service
        if (null != cache) {
            // The map can stay in the static registry after the service is gone, so its listeners
            // are cleared to stop it calling back into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START only brings the service up, for example so clients can bind to a running instance,
        // and does nothing else.
        if (action.equals("com.dorvezo.greeicyjuanes.minifalda.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.dorvezo.greeicyjuanes.minifalda.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILENAME");
            // A SAVE_CACHE or LOAD_CACHE intent without a file name acts on the current cache.
            if ((null == fileName || fileName.length() == 0) && null != currentName && currentName.length() > 0) {
                fileName = currentName;
            }
            // With ONLY_IF_CHANGED true, the save runs only when the cache is dirty; without it,
            // the save always runs.
            final boolean changedSinceLastSave = intent.getBooleanExtra("com.dorvezo.greeicyjuanes.minifalda.extra.ONLY_IF_CHANGED", false);
            // save unless only changes are to be saved and there are none
            if (!changedSinceLastSave || isDirty()) {
                // save now
                saveCache(fileName);
            }
        } else if (action.equals("com.dorvezo.greeicyjuanes.minifalda.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILENAME");
            if ((null == fileName || fileName.length() == 0) && null != currentName && currentName.length() > 0) {
                fileName = currentName;
            }
            startLoad(fileName);
        } else if (action.equals("com.dorvezo.greeicyjuanes.minifalda.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.dorvezo.greeicyjuanes.minifalda.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.dorvezo.greeicyjuanes.minifalda.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.dorvezo.greeicyjuanes.minifalda.extra.AUTOPLAY", false);
            final PendingIntent pendingIntent = intent.getParcelableExtra("com.dorvezo.greeicyjuanes.minifalda.extra.AUTOPLAY_INTENT");
            // Takes the same path as a direct call, including the foreground notification and the
            // pending check.
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.dorvezo.greeicyjuanes.minifalda.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // Every handled action returns START_NOT_STICKY, so the system does not restart the
        // service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    private void removePending(final String fromUri) {
        if (null != pendingDownloads) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                // An emptied set is dropped, so every reader has to check for null first.
                pendingDownloads = null;
            }
        }
    }

    private void addPending(final String fromUri) {
        if (null == pendingDownloads) {
            // ArraySet keeps a small set compact; adding a URI that is already there leaves a
            // single copy.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(final String fromUri) {
        return (null != pendingDownloads && null != fromUri && pendingDownloads.contains(fromUri));
    }

    /**
     * The same as download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean requestDownload(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    public final void cancelDownload(final String key) {
        // stop the download if any
        if (null != cache && null != key && key.length() > 0) {
            final CacheItem.CacheState status = cache.getStatus(key);
            // Only queued or downloading entries get a cancel request. The foreground hold is
            // released later, when the downloader's CANCELLED broadcast arrives.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent i = new Intent("com.dorvezo.greeicyjuanes.minifalda.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI", key);
                i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.AUDIO_CACHE_FILENAME", currentName); // filename of the current cache
                startService(i);
            }
        }
    }

    /**
     * Release and save if needed
     */
    private void releaseForeground() {
        // Example: two downloads raise the count to 2; the first to finish brings it to 1 and the
        // notification stays; the second brings it to 0, saves if dirty and removes the
        // notification. Clamping at 0 keeps extra releases from pushing the count below zero.
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Example: "/a/b/song.mp3" has its last '/' at index 4, so the name starts at 5 and is
     * "song.mp3". Backslashes are searched only when there is no '/', and a path ending in a
     * separator gives an empty string.
     */
    static String baseName(final String file_path) {
        String basename = "";
        if (null != file_path) {
            int slash_index = file_path.lastIndexOf('/');
            if (slash_index < 0) {
                slash_index = file_path.lastIndexOf('\\');
            }
            if (slash_index >= 0) {
                slash_index += 1;
                basename = file_path.substring(slash_index);
            } else {
                basename = file_path;
            }
        }
        return basename;
    }

    private boolean isDirty() {
        // Both times start at 0, so the cache is clean until the first change. Example: a change
        // at 1000 and a save at 1500 is clean; a new change at 2000 makes it dirty again.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so each notification starts from the settings of the last build;
        // callers change only the text and progress.
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A merge-and-delete result goes to mergeCache. A plain load is applied only if its
            // name is still current; otherwise it is ignored and only ends the pending load.
            if ("com.dorvezo.greeicyjuanes.minifalda.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILENAME");
                if (null != fileName && fileName.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.dorvezo.greeicyjuanes.minifalda.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentName)) {
                        // A plain load for the current name adopts the loaded map, merged with any
                        // entries gathered meanwhile, then marks the cache dirty and broadcasts
                        // LOADED.
                        switchCurrent(fileName, true);
                        if (fileName.equals(queuedLoadName)) {
                            queuedLoadName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        pendingLoadName = "";
                    } else if (fileName.equals(pendingLoadName)) {
                        pendingLoadName = "";
                    }
                }
            } else if ("com.dorvezo.greeicyjuanes.minifalda.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILENAME");
                // Cancellations of loads other than the pending one are not broadcast.
                if (null != fileName && fileName.equals(pendingLoadName)) {
                    broadcastCancelled(fileName);
                    pendingLoadName = "";
                }
            } else if ("com.dorvezo.greeicyjuanes.minifalda.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.dorvezo.greeicyjuanes.minifalda.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge file is flagged so that loadAndMerge stops requesting it; a
                    // missing plain load is reported as a generic error only if it is the pending
                    // one.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (null != fileName && fileName.equals(pendingLoadName)) {
                    broadcastError();
                    pendingLoadName = "";
                }
            } else if ("com.dorvezo.greeicyjuanes.minifalda.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.dorvezo.greeicyjuanes.minifalda.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (null != fileName && fileName.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvezo.greeicyjuanes.minifalda.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILENAME");
                // Only the result of the save still pending counts. Example: with "b" pending, a
                // SAVED for "a" is ignored and the cache stays dirty.
                if (null != fileName && fileName.equals(pendingSaveName)) {
                    // Recording the save time clears the dirty state for every change made before
                    // this moment.
                    lastSaveTime = System.currentTimeMillis();
                    {
                        Intent i = new Intent();
                        i.setAction("com.dorvezo.greeicyjuanes.minifalda.AudioCache.broadcast.SAVED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(i);
                    }
                    pendingSaveName = "";
                    // A load queued behind the save starts once the save ends, whether it
                    // succeeded, was cancelled or failed.
                    if (null != queuedLoadName && queuedLoadName.length() > 0) {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.dorvezo.greeicyjuanes.minifalda.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILENAME");
                if (null != fileName && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if (null != queuedLoadName && queuedLoadName.length() > 0) {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.dorvezo.greeicyjuanes.minifalda.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FILENAME");
                if (null != fileName && fileName.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (null != queuedLoadName && queuedLoadName.length() > 0) {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives broadcast info from AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The updater has recorded a download in another cache file; autoplay is sent first,
            // then DOWNLOADED is broadcast either way.
            if ("com.dorvezo.greeicyjuanes.minifalda.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fileKey = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.KEY");
                if (null != fileKey && fileKey.length() > 0) {
                    final String filePath = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.dorvezo.greeicyjuanes.minifalda.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvezo.greeicyjuanes.minifalda.extra.AUTOPLAY_INTENT");
                        if (null != autoplayIntent) {
                            try {
                                // A cancelled PendingIntent is ignored, and the download is still
                                // reported below.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException pce) {
                            }
                        }
                    }
                    // Only downloads pending in this service hold a foreground count, so only they
                    // are released here.
                    if (isPending(fileKey)) {
                        // remove pending status
                        removePending(fileKey);
                        // broadcast download complete
                        broadcastDownloaded(fileKey, filePath);
                        // release and save if needed
                        releaseForeground();
                    } else {
                        broadcastDownloaded(fileKey, filePath);
                    }
                }
            }  else if ("com.dorvezo.greeicyjuanes.minifalda.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fileKey = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.KEY");
                // Cancelled or failed updates just end the pending state and release the hold,
                // with no broadcast.
                if (null != fileKey && fileKey.length() > 0 && isPending(fileKey)) {
                    // remove pending status
                    removePending(fileKey);
                    // release and save if needed
                    releaseForeground();
                }
            } else if ("com.dorvezo.greeicyjuanes.minifalda.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fileKey = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.KEY");
                if (null != fileKey && fileKey.length() > 0 && isPending(fileKey)) {
                    // remove pending status
                    removePending(fileKey);
                    // release and save if needed
                    releaseForeground();
                }
            }
        }
    }

    /**
     * Receives broadcast info from FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The cache name that the download was started for. Events are handled when it matches
            // currentName, or when the current map already has an entry for the URI.
            final String associatedCacheName = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentDownloader = (null != associatedCacheName && associatedCacheName.equals(currentName));
            if ("com.dorvezo.greeicyjuanes.minifalda.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrentDownloader || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding the URI again is harmless because the set keeps one copy, and it
                        // covers downloads that this instance did not start itself.
                        addPending(fromUri);
                        // broadcast
                        {
                            Intent i = new Intent();
                            i.setAction("com.dorvezo.greeicyjuanes.minifalda.AudioCache.broadcast.DOWNLOADING");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI", fromUri);
                            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TO_PATH", toPath);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            }
            if ("com.dorvezo.greeicyjuanes.minifalda.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrentDownloader || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TO_PATH");
                        // The entry is marked downloaded before the status changes, so status
                        // listeners already see a downloaded item.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dorvezo.greeicyjuanes.minifalda.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvezo.greeicyjuanes.minifalda.extra.AUTOPLAY_INTENT");
                            if (null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException pce) {
                                }
                            }
                        }
                        // Whether to release must be read before removePending erases the pending
                        // mark.
                        boolean releaseAndSave = (isCurrentDownloader || isPending(fromUri));
                        removePending(fromUri);
                        // broadcast download complete
                        broadcastDownloaded(fromUri, toPath);
                        // release and save if needed
                        if (releaseAndSave) {
                            releaseForeground();
                        }
                    }
                    // Runs whether or not the current map had the item: a download started for
                    // another cache name is also recorded in that cache's file by the updater,
                    // which does nothing when that name is empty.
                    if (!isCurrentDownloader) {
                        // the download belongs to another cache file: let the updater record it there
                        final String toPath = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TO_PATH");
                        startUpdater(associatedCacheName, fromUri, toPath, intent);
                    }
                }

            } else if ("com.dorvezo.greeicyjuanes.minifalda.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrentDownloader || cache.hasItem(fromUri)) {
                        long downloadedSize = intent.getLongExtra("com.dorvezo.greeicyjuanes.minifalda.extra.PROGRESS_BYTES", 0);
                        long totalSize = intent.getLongExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TOTAL_BYTES", 0);
                        Notification notification;
                        {
                            String toPath = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TO_PATH");
                            String contentText = (null != toPath ? baseName(toPath) : "");
                            // Sizes are cast from long to int for the bar. Example: 1,250,000 of
                            // 5,000,000 bytes shows the bar a quarter full, with the file's base
                            // name as text.
                            notification = getNotificationBuilder()
                                    .setContentText(contentText)
                                    .setProgress((int) totalSize, (int) downloadedSize, false)
                                    .build();
                        }
                        // Posting with the startForeground id updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.dorvezo.greeicyjuanes.minifalda.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrentDownloader || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // As with DOWNLOADED, the release decision is taken before the pending
                        // mark is removed.
                        boolean release = (isCurrentDownloader || isPending(fromUri));
                        removePending(fromUri);
                        // release and save if needed
                        if (release) {
                            releaseForeground();
                        }
                    }
                }
            } else if ("com.dorvezo.greeicyjuanes.minifalda.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrentDownloader || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.ERROR_MESSAGE");
                        // A message from the downloader is sent on with the failed URI; without
                        // one, a generic ERROR with an empty file is sent.
                        if (null != errorMessage && errorMessage.length() > 0) {
                            // the error message is sent with the URI of the failed download
                            Intent i = new Intent();
                            i.setAction("com.dorvezo.greeicyjuanes.minifalda.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI", fromUri);
                            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        boolean release = (isCurrentDownloader || isPending(fromUri));
                        removePending(fromUri);
                        // release and save if needed
                        if (release) {
                            releaseForeground();
                        }
                    }
                }
            }
        }
    }
}
