/*
 * Robolectric tests that drive AudioCacheService through onStartCommand and direct calls, and
 * check the outcome through its local broadcasts, its item states and the files on disk. setUp
 * serves AUDIO from three paths, registers one receiver that records every broadcast action
 * without the package prefix, and builds the service; runStarted plays the system's part for the
 * services it starts; waitFor loops over runStarted and the main looper until an action is
 * recorded. Actions pile up within a test, so a test clears the list before waiting again for one
 * it has already seen.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AudioCacheService's jobs, driven by its intents and calls; the services it starts are run as
 * the system would, and the audio comes from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Stripped from each received action, so actions holds names like
     * "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String P = "com.dorvezo.greeicyjuanes.minifalda.";
    /**
     * Its length must stay a multiple of the 1000-byte block that reply writes, or the last write
     * runs past the end.
     */
    private static final byte[] AUDIO = new byte[20000];

    private HttpServer server;
    private String base;
    private Application app;
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private AudioCacheService service;
    private BroadcastReceiver receiver;
    /**
     * The first FileDownloader built by runStarted; later start intents go to this same instance.
     */
    private FileDownloader downloader;
    /**
     * Written by the receiver and polled by waitFor; the synchronized list makes each add and
     * contains atomic.
     */
    private final List<String> actions = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        // Byte i holds i mod 256, so a lost, repeated or shifted block fails assertArrayEquals.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> reply(ex, "audio/mpeg", 0));
        server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", 0));
        // Twenty 1000-byte blocks with 200 ms after each take about 4 s, long enough to cancel
        // after the first PROGRESS and well inside waitFor's 10 s.
        server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", 200));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // An intent filter matches only intents whose categories it lists, so DEFAULT is added to
        // also catch broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        for (String a : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + a);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction().substring(P.length()));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = newService();
    }

    /** The broadcast manager outlives a test, so its receivers are taken off. */
    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> c : controllers) {
            // Services a test destroyed itself were removed from the list, so none is destroyed
            // twice.
            c.destroy();
        }
    }

    private AudioCacheService newService() {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(c);
        return c.get();
    }

    /** Serves AUDIO; with a delay, one block per delay. */
    private static void reply(HttpExchange ex, String type, int delay) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A fixed length of AUDIO.length bytes is announced, so the client knows the full size up
        // front.
        ex.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < AUDIO.length; i += 1000) {
                out.write(AUDIO, i, 1000);
                // Flushing before the sleep sends each block at once, so the client sees the bytes
                // arrive block by block instead of all at the end.
                if (delay > 0) {
                    out.flush();
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /** Starts the services that the cache service asked for, as the system would. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        Intent i;
        // Each call pops one start request recorded by the shadow, so the loop drains them all.
        while (null != (i = shadowOf(app).getNextStartedService())) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            if (cls == FileDownloader.class && null != downloader) {
                // Flags 0 and start id 2 go straight to the running downloader, so later requests
                // reach the instance that holds the running download.
                downloader.onStartCommand(i, 0, 2);
            } else if (cls != AudioCacheService.class) {
                ServiceController<? extends Service> c = Robolectric.buildService(cls, i).create().startCommand(0, 1);
                if (cls == FileDownloader.class) {
                    downloader = (FileDownloader) c.get();
                }
            }
        }
    }

    private void waitFor(String action) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!actions.contains(action)) {
            assertTrue("no " + action + " in " + actions, System.currentTimeMillis() < end);
            runStarted();
            Thread.sleep(10);
            // Idling the main looper runs what was posted to it, including the local broadcasts,
            // before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * An explicit intent naming AudioCacheService, with the address in the FROM_URI extra.
     */
    private Intent command(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    private String download(String uri) throws Exception {
        service.onStartCommand(command("DOWNLOAD", uri), 0, 1);
        waitFor("AudioCache.broadcast.DOWNLOADED");
        return service.getLocalPath(uri);
    }

    private static byte[] read(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void downloadLandsInCacheAndPlaysThenAnswersAlreadyInCache() throws Exception {
        String uri = base + "/song.mp3";
        // Expected to be sent once the download finishes with autoplay on; its action is checked
        // below.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(command("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        waitFor("AudioCache.broadcast.DOWNLOADED");

        String path = service.getLocalPath(uri);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(AUDIO, read(path));
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).status);
        List<String> order = new ArrayList<>(actions);
        // retainAll keeps the four download actions in arrival order and drops the rest; many
        // PROGRESS entries may sit between the first two and the last two.
        order.retainAll(List.of("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADED"));
        assertEquals("FileDownloader.broadcast.DOWNLOADING", order.get(0));
        assertEquals("FileDownloader.broadcast.PROGRESS", order.get(1));
        assertEquals(List.of("FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADED"), order.subList(order.size() - 2, order.size()));
        // Local broadcasts don't reach this list, so its first entry is the autoplay
        // PendingIntent.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached address returns true and answers ALREADY_IN_CACHE instead
        // of starting a download.
        assertTrue(service.download(uri, false, false, null));
        waitFor("AudioCache.broadcast.ALREADY_IN_CACHE");
        // nothing is downloading any more, so the service leaves the foreground
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        service.onStartCommand(command("DOWNLOAD", uri), 0, 1);
        // Waiting for the first PROGRESS makes sure the slow download is running when it is
        // cancelled.
        waitFor("FileDownloader.broadcast.PROGRESS");
        service.cancelDownload(uri);
        waitFor("FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).status);
        assertFalse(service.isDownloaded(uri));
        // The partial file must be gone, not just marked cancelled.
        assertFalse(new File(service.getLocalPath(uri)).exists());
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        String uri = base + "/song.mp3";
        String path = download(uri);
        service.onStartCommand(command("DELETE", uri), 0, 2);
        waitFor("AudioCache.broadcast.DELETED");
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void savedCacheLoadsBackWithItsItems() throws Exception {
        String uri = base + "/song.mp3";
        // an entry made before the first cache name is kept in that cache
        service.setDownloaded(uri, true);
        service.setCurrentCache("saved_cache.dat");
        waitFor("AudioCache.broadcast.ERROR"); // no such file yet
        // Set after the switch, so the saved file must hold both the earlier downloaded flag and
        // this progress.
        service.setProgress(uri, 4321);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        waitFor("AudioCache.broadcast.SAVED");
        assertTrue(app.getFileStreamPath("saved_cache.dat").exists());

        // a new service that has not seen the map reads it from the file
        controllers.remove(0).destroy();
        // putCache with null drops the in-memory map kept for that name, forcing a read from the
        // file.
        AudioCacheService.putCache("saved_cache.dat", null);
        // Cleared so the ERROR and SAVED from the first service can't satisfy the waits below.
        actions.clear();
        AudioCacheService loaded = newService();
        // a load of a name that isn't current is ignored, and doesn't block that name's next load
        loaded.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "saved_cache.dat"), 0, 1);
        waitFor("AudioCacheLoader.broadcast.LOADED");
        assertFalse(actions.contains("AudioCache.broadcast.LOADED"));
        AudioCacheService.putCache("saved_cache.dat", null);
        loaded.setCurrentCache("saved_cache.dat");
        waitFor("AudioCache.broadcast.LOADED");
        assertTrue(loaded.isDownloaded(uri));
        // Both the flag set before the first cache name and the progress set after it survive the
        // round trip.
        assertEquals(4321, loaded.getItem(uri).progress);
    }

    @Test
    public void downloadOfFormerCacheIsRecordedInItsFile() throws Exception {
        String uri = base + "/song.mp3";
        service.setCurrentCache("first_cache.dat");
        service.requestDownload(uri);
        // the cache file changes before the download ends
        service.setCurrentCache("second_cache.dat");
        waitFor("AudioCache.broadcast.DOWNLOADED");
        // The item is gone from the current cache, yet first_cache.dat, read straight from disk,
        // records it as downloaded.
        assertFalse(service.hasItem(uri));
        assertTrue(AudioCacheLoader.read(app, "first_cache.dat").isDownloaded(uri));
    }

    @Test
    public void itemPushedOutLosesItsFile() throws Exception {
        String uri = base + "/song.mp3";
        String path = download(uri);
        // defaultCacheSize() new QUEUED entries on top of the downloaded one are expected to push
        // it out.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setStatus(base + "/other" + i + ".mp3", CacheItem.CacheState.QUEUED);
        }
        waitFor("AudioCache.broadcast.DELETED");
        assertFalse(service.hasItem(uri));
        assertFalse(new File(path).exists());
    }

    @Test
    public void refusedMimeTypeAndMissingAddressEndInError() throws Exception {
        String page = base + "/page.mp3";
        // The server labels this response text/html, which the service is expected to refuse.
        service.onStartCommand(command("DOWNLOAD", page), 0, 1);
        waitFor("AudioCache.broadcast.ERROR");
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getLocalPath(page)).exists());

        actions.clear();
        // No server context matches this path, so the JDK server answers 404.
        String missing = base + "/missing.mp3";
        service.onStartCommand(command("DOWNLOAD", missing), 0, 2);
        waitFor("AudioCache.broadcast.ERROR");
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).status);
        assertFalse(service.isDownloaded(missing));
    }
}
