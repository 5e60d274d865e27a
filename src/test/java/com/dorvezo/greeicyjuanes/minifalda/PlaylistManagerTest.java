/*
 * Starts each of the three playlist-manager IntentServices with action intents whose names are
 * built from the screen name, then polls the main looper until the matching local broadcast
 * arrives, because the work runs on the service's worker thread. Results are read back through
 * each manager's static playlist and status accessors, whose names differ per class, so share,
 * shared and status choose among them by screen name. An HTTP server on a free local port serves
 * the remote playlists. tearDown stops it, clears TestArrays and empties all three static
 * playlists, so no test sees another's state.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The three playlist managers' LOAD, SAVE, EXPAND and CANCEL, sent as intents. The track arrays
 * that EXPAND reads are the test's (TestArrays), the remote playlists come from an HTTP server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every action, broadcast and extra name starts with this package prefix.
     */
    private static final String P = "com.dorvezo.greeicyjuanes.minifalda.";
    private static final String X = P + "PlaylistManager.extra.";
    private static final String[] SCREENS = {"Audio578028", "Audio578034", "Audio605584"};

    /**
     * Started in place of the real manager, so that getResources goes through TestArrays.wrap
     * while actions and broadcasts keep the real screen's names; managerOf picks these classes.
     */
    public static class Manager28 extends Audio578028_PlaylistManager {
        @Override
        public Resources getResources() {
            return TestArrays.wrap(super.getResources());
        }
    }

    public static class Manager34 extends Audio578034_PlaylistManager {
        @Override
        public Resources getResources() {
            return TestArrays.wrap(super.getResources());
        }
    }

    public static class Manager84 extends Audio605584_PlaylistManager {
        @Override
        public Resources getResources() {
            return TestArrays.wrap(super.getResources());
        }
    }

    private HttpServer server;
    private String base;
    private Application app;
    /**
     * Counted down when /slow.m3u is first requested, so the cancel test knows that an expand is
     * blocked mid-fetch.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * The receiver appends every broadcast as it is delivered, and await removes what it matches
     * while holding this list's lock, so each broadcast is consumed only once.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is read from the server once it has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handlers read base when a request arrives, after base is set below. This list has a
        // relative "one.mp3" with a duration of 123 and an absolute live entry with a duration of
        // -1.
        server.createContext("/list.m3u", ex -> reply(ex, "#EXTM3U\n#EXTINF:123,One\none.mp3\n\n#EXTINF:-1,Radio\n" + base + "/live\n"));
        server.createContext("/list.pls", ex -> reply(ex, "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/two.mp3\nTitle1=Two\nLength1=200\n"));
        // Waits 700 ms before replying, long enough for the cancel test to queue intents and
        // cancel; when interrupted it returns without sending any reply.
        server.createContext("/slow.m3u", ex -> {
            slowStarted.countDown();
            try {
                Thread.sleep(700);
            } catch (InterruptedException e) {
                return;
            }
            reply(ex, "late.mp3\n");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // One receiver listens for all five broadcast kinds of all three screens.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String screen : SCREENS) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
        TestArrays.ARRAYS.clear();
        for (String screen : SCREENS) {
            // Passing null clears each manager's static playlist, which
            // missingNameOrPlaylistEndsInError needs so that its save and expand find nothing.
            share(screen, null);
        }
    }

    private static void reply(HttpExchange ex, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The content length is the UTF-8 byte count, not the character count.
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Any screen name other than the first two goes to Audio605584's manager.
     */
    private static void share(String screen, Playlist p) {
        if (screen.equals("Audio578028")) {
            Audio578028_PlaylistManager.setSharedPlaylist(p);
        } else if (screen.equals("Audio578034")) {
            Audio578034_PlaylistManager.setCurrentPlaylist(p);
        } else {
            Audio605584_PlaylistManager.setLoadedPlaylist(p);
        }
    }

    private static Playlist shared(String screen) {
        return screen.equals("Audio578028") ? Audio578028_PlaylistManager.getSharedPlaylist()
                : screen.equals("Audio578034") ? Audio578034_PlaylistManager.getCurrentPlaylist()
                : Audio605584_PlaylistManager.getLoadedPlaylist();
    }

    private PlaylistManagerStatus status(String screen) {
        return screen.equals("Audio578028") ? Audio578028_PlaylistManager.readStatus(app)
                : screen.equals("Audio578034") ? Audio578034_PlaylistManager.getStatus(app)
                : Audio605584_PlaylistManager.readStatus(app);
    }

    private static Class<? extends IntentService> managerOf(String screen) {
        return screen.equals("Audio578028") ? Manager28.class : screen.equals("Audio578034") ? Manager34.class : Manager84.class;
    }

    private static Intent action(String screen, String action) {
        return new Intent(P + screen + ".PlaylistManager.action." + action);
    }

    private ServiceController<? extends IntentService> start(String screen, Intent intent) {
        // create() and then startCommand with start id 1 queue the intent for the worker; later
        // commands to the same controller use ids 2 to 5.
        return Robolectric.buildService(managerOf(screen), intent).create().startCommand(0, 1);
    }

    /** Waits for the manager's broadcast and returns it. */
    private Intent await(String screen, String broadcast) throws Exception {
        // Idles the main looper on each pass so LocalBroadcastManager delivers what is pending,
        // then sleeps 10 ms and fails after 10 seconds. The first match is removed, so repeated
        // waits for one name return successive broadcasts in the order they arrived.
        String name = P + screen + ".PlaylistManager.broadcast." + broadcast;
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (received) {
                for (Intent i : received) {
                    if (name.equals(i.getAction())) {
                        received.remove(i);
                        return i;
                    }
                }
            }
            assertTrue("no " + broadcast + " from " + screen, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * A playlist with a name, description and author but no tracks; the cancel test later checks
     * for a size of 0 to show that it was never replaced.
     */
    private static Playlist compact(String id) {
        Playlist.Expander e = new Playlist.Expander(id, "Name " + id);
        e.description = "About " + id;
        e.author = "Me";
        return e.build();
    }

    /**
     * All four arrays go under Audio578028's resource ids, whatever the screen, and the ids are
     * passed as extras, so one set serves all three managers. URLs starting with "http" get the
     * type "remote_playlist" and anything else "asset", so {"a.ogg", base + "/list.m3u"} gives
     * {"asset", "remote_playlist"}. The titles are reused as descriptions.
     */
    private static Intent expandExtras(Intent intent, String... files) {
        String[] titles = new String[files.length], types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Title " + i;
            types[i] = files[i].startsWith("http") ? "remote_playlist" : "asset";
        }
        TestArrays.ARRAYS.put(R.array.Audio578028_track_files, files);
        TestArrays.ARRAYS.put(R.array.Audio578028_track_titles, titles);
        TestArrays.ARRAYS.put(R.array.Audio578028_track_descriptions, titles);
        TestArrays.ARRAYS.put(R.array.Audio578028_track_types, types);
        return intent.putExtra(X + "FILES_RES_ID", R.array.Audio578028_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio578028_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio578028_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio578028_track_types);
    }

    @Test
    public void eachManagerSavesAndLoadsBackTheSharedPlaylist() throws Exception {
        for (String screen : SCREENS) {
            Playlist.Expander e = new Playlist.Expander(screen, "List");
            e.author = "Author";
            e.ownerClass = P + screen;
            // Two tracks: a local asset, and a remote file that must come back cacheable after
            // loading.
            Playlist saved = e.expand(new String[]{"a.ogg", base + "/b.mp3"}, new String[]{"A", "B"},
                    new String[]{"", "Bee"}, new String[]{"asset", "remote_file"}).build();
            share(screen, saved);
            // SAVE writes the shared playlist to the named file, and the PLAYLIST_SAVED broadcast
            // carries that name back.
            start(screen, action(screen, "SAVE").putExtra(X + "FILENAME", screen + ".json"));
            assertEquals(screen + ".json", await(screen, "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
            assertEquals(PlaylistManagerStatus.SAVED, status(screen));

            // Clearing the shared playlist first means whatever is read afterwards can only come
            // from the saved file.
            share(screen, null);
            // A maximum age of 60000 ms makes the file just written count as fresh, which gives
            // status FRESH.
            start(screen, action(screen, "LOAD").putExtra(X + "FILENAME", screen + ".json").putExtra(X + "MAX_AGE_MILLISECS", 60000L));
            assertEquals(screen, await(screen, "PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
            Playlist loaded = shared(screen);
            assertTrue(loaded.matches(saved));
            assertEquals("List", loaded.name);
            assertEquals("Author", loaded.author);
            assertEquals(P + screen, loaded.ownerClass);
            assertEquals("Bee", loaded.getItem(1).description);
            assertTrue(loaded.getItem(1).isCacheable());
            assertEquals(PlaylistManagerStatus.FRESH, status(screen));
        }
    }

    @Test
    public void eachManagerExpandsRemotePlaylistsAndSaves() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        AudioService service = Robolectric.setupService(AudioService.class);
        for (String screen : SCREENS) {
            share(screen, compact(screen));
            // the player waits for this playlist to play its second track
            service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.PLAYLIST_ID", screen).putExtra(P + "extra.TRACK_INDEX", 1), 0, 0);
            // The four files expand to five tracks: a.ogg stays as it is, list.m3u yields two (One
            // and the live Radio), list.pls yields one (Two), and missing.m3u, which has no
            // handler on the server, stays one unexpanded entry, so 1 + 2 + 1 + 1 = 5.
            Intent expand = expandExtras(action(screen, "EXPAND"), "a.ogg", base + "/list.m3u", base + "/list.pls", base + "/missing.m3u")
                    .putExtra(X + "FILENAME", screen + ".json").putExtra(X + "SAVE_AFTER_EXPANDING", true);
            start(screen, expand);
            assertEquals(screen, await(screen, "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
            Playlist p = shared(screen);
            assertEquals("Name " + screen, p.name);
            assertEquals("About " + screen, p.description);
            assertEquals("Me", p.author);
            assertEquals(5, p.size());
            assertEquals("a.ogg", p.getUri(0));
            assertTrue(p.getItem(0).isAsset());
            // The relative "one.mp3" is resolved against the URL of the list it came from.
            assertEquals(base + "/one.mp3", p.getUri(1));
            assertEquals("One", p.getItem(1).title);
            assertTrue(p.getItem(1).isCacheable());
            assertEquals(base + "/live", p.getUri(2));
            // The -1 duration in the #EXTINF line marks this entry as live.
            assertTrue(p.getItem(2).streamInfo.isLive());
            assertEquals("Two", p.getItem(3).title);
            // a playlist that can't be fetched stays as it was
            assertEquals(base + "/missing.m3u", p.getUri(4));
            assertEquals(AudioItem.Type.REMOTE_PLAYLIST, p.getItem(4).streamInfo);
            // Once expanded, the player that was waiting on this playlist plays index 1, which is
            // now one.mp3.
            assertEquals(base + "/one.mp3", service.getCurrentItem().url);
            // SAVE_AFTER_EXPANDING sends PLAYLIST_SAVED after PLAYLIST_EXPANDED and leaves the
            // file in the app's files directory.
            await(screen, "PLAYLIST_SAVED");
            assertTrue(app.getFileStreamPath(screen + ".json").exists());
        }
    }

    @Test
    public void oldFileIsStaleAndMissingFileNotFound() throws Exception {
        String screen = "Audio578034";
        share(screen, compact(screen));
        start(screen, action(screen, "SAVE").putExtra(X + "FILENAME", "old.json"));
        await(screen, "PLAYLIST_SAVED");
        // After a 20 ms sleep the file is older than the 10 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(20);
        start(screen, action(screen, "LOAD").putExtra(X + "FILENAME", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", await(screen, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        // A missing file is reported as NOT_FOUND even without a maximum age.
        start(screen, action(screen, "LOAD").putExtra(X + "FILENAME", "none.json"));
        assertEquals("NOT_FOUND", await(screen, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
    }

    @Test
    public void missingNameOrPlaylistEndsInError() throws Exception {
        // LOAD without a file name, SAVE with no shared playlist and EXPAND with no shared
        // playlist each end in an ERROR broadcast with their own status.
        start("Audio578028", action("Audio578028", "LOAD"));
        assertEquals("ERROR_LOADING", await("Audio578028", "ERROR").getStringExtra(X + "STATUS"));
        start("Audio578034", action("Audio578034", "SAVE").putExtra(X + "FILENAME", "x.json"));
        assertEquals("ERROR_SAVING", await("Audio578034", "ERROR").getStringExtra(X + "STATUS"));
        start("Audio605584", expandExtras(action("Audio605584", "EXPAND"), "a.ogg"));
        assertEquals("ERROR_EXPANDING", await("Audio605584", "ERROR").getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelEndsRunningExpandAndQueuedLoad() throws Exception {
        String screen = "Audio578028";
        share(screen, compact(screen));
        // Queues EXPAND, LOAD, EXPAND and SAVE on one manager. The worker takes them one at a
        // time, so while the first expand waits on /slow.m3u the other three stay queued.
        ServiceController<? extends IntentService> manager = start(screen, expandExtras(action(screen, "EXPAND"), base + "/slow.m3u"));
        manager.withIntent(action(screen, "LOAD").putExtra(X + "FILENAME", "any.json")).startCommand(0, 2);
        manager.withIntent(expandExtras(action(screen, "EXPAND"), base + "/slow.m3u")).startCommand(0, 3);
        manager.withIntent(action(screen, "SAVE").putExtra(X + "FILENAME", "any.json")).startCommand(0, 4);
        // The latch shows that the slow fetch has begun, so the first expand is really running
        // when CANCEL arrives.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        assertTrue(Audio578028_PlaylistManager.isExpanding(app));
        assertTrue(Audio578028_PlaylistManager.isLoadingOrExpanding(app));
        // Expected result: the running expand reports CANCELLED_EXPANDING, the queued load
        // CANCELLED_LOADING and the queued expand CANCELLED_EXPANDING, while the SAVE queued after
        // them still runs.
        manager.withIntent(action(screen, "CANCEL")).startCommand(0, 5);
        assertEquals("CANCELLED_EXPANDING", await(screen, "ERROR").getStringExtra(X + "STATUS"));
        assertEquals("CANCELLED_LOADING", await(screen, "ERROR").getStringExtra(X + "STATUS"));
        // an expand queued behind the cancel is reported once, as cancelled
        assertEquals("CANCELLED_EXPANDING", await(screen, "ERROR").getStringExtra(X + "STATUS"));
        await(screen, "PLAYLIST_SAVED");
        // The three awaits above removed the cancel broadcasts they matched, so any ERROR still
        // delivered at this point would be an extra report.
        synchronized (received) {
            for (Intent i : received) {
                assertFalse(i.getAction().endsWith("ERROR"));
            }
        }
        // Once the cancel has been handled, neither a load nor an expand is reported as running.
        assertFalse(Audio578028_PlaylistManager.isLoadingOrExpanding(app));
        assertEquals(0, shared(screen).size()); // still the compact playlist
    }
}
