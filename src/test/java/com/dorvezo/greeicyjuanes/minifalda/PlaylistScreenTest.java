/*
 * Drives the two track-list screens under Robolectric and checks what they start. The first test
 * builds Audio578028, reads its rows, taps and long-presses the second row, and follows the
 * resulting PLAY service intent and share activity intent. The second builds Expandable34 over a
 * local HTTP server that serves an M3U list. It then plays the playlist manager's part by building
 * PlaylistManagerTest.Manager34 with each LOAD or EXPAND intent the screen starts, and waits on
 * the refresh item until the rows arrive. Robolectric only records started services, so each
 * intent is pulled off that queue and run by hand, in the order the screen sent it.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A screen's track list (rows, tap, long-press menu) and its way through the playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * Prefix the screens put before extra names, so P + "extra.TRACK_INDEX" is the full key read
     * from the PLAY intent.
     */
    private static final String P = "com.dorvezo.greeicyjuanes.minifalda.";

    /** Audio578034 reading the test's track arrays. */
    public static class Expandable34 extends Audio578034 {
        @Override
        public Resources getResources() {
            // TestArrays.wrap keeps one wrapper per base Resources, so getStringArray returns
            // whatever a test put in TestArrays.ARRAYS before the activity was built, and the real
            // arrays otherwise.
            return TestArrays.wrap(super.getResources());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the remote-playlist test starts a server; the other tests leave it null, which is why
     * tearDown checks it.
     */
    private HttpServer server;
    /**
     * Bound before each test so the screens' bindService gets a binder, and kept so the test can
     * feed PLAY intents to it directly.
     */
    private AudioService player;

    @Before
    public void bindPlayer() {
        player = TestServices.bindAudioService();
    }

    @After
    public void tearDown() {
        if (server != null) {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
        // ARRAYS is static and outlives the test; clearing it sends later screens back to the real
        // track arrays.
        TestArrays.ARRAYS.clear();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, such as broadcasts and service connections,
        // which otherwise stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The next service intent the screen started whose action ends with the given word. */
    private Intent started(String action) {
        Intent i;
        // Each call consumes started intents in order and drops the ones that do not match. With
        // LOAD and then PLAY queued, asking for PLAY discards LOAD, so ask for actions in the
        // order the screen started them.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getAction() != null && i.getAction().endsWith(action)) {
                return i;
            }
        }
        throw new AssertionError("no " + action + " started");
    }

    @Test
    public void listMarksCurrentTrackPlaysTappedRowAndOpensTrackMenu() {
        Audio578028 screen = Robolectric.buildActivity(Audio578028.class).setup().get();
        // Delivers the service binding and the playlist, so the rows exist before they are read.
        idle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        View first = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals("Tone A", text(first, android.R.id.text1));
        assertEquals("Two seconds at 440 Hz", text(first, android.R.id.text2));
        // The activated row marks the current track, which is index 0 until something else plays.
        assertTrue(first.isActivated());
        assertFalse(second.isActivated());

        second.performClick();
        // The tapped row's position, 1, travels as the track index; the default -1 would mean the
        // extra is absent.
        assertEquals(1, started("action.PLAY").getIntExtra(P + "extra.TRACK_INDEX", -1));

        assertTrue(second.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // The share entry is found by its title rather than by a fixed position, so reordering the
        // menu does not change which item is clicked.
        int share = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if (screen.getString(R.string.audio_context_menu_share).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                share = i;
            }
        }
        shadowOf(menu).clickOnItem(share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Tone E"));
    }

    @Test
    public void expandableScreenLoadsExpandsAndShowsTheRemoteEntries() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The list is held in a one-element array so the handler, which must capture an
        // effectively final value, serves the edited text later. The first entry's URL is
        // absolute. The second, jingle.mp3, is relative and must resolve against the list's URL to
        // base + "/jingle.mp3".
        String[] m3u = {"#EXTINF:-1,Station\n" + base + "/live\n#EXTINF:30,Jingle\njingle.mp3\n"};
        server.createContext("/radio.m3u", ex -> {
            byte[] body = m3u[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        TestArrays.ARRAYS.put(R.array.Audio578034_track_files, new String[]{base + "/radio.m3u"});
        TestArrays.ARRAYS.put(R.array.Audio578034_track_titles, new String[]{"Radio"});
        TestArrays.ARRAYS.put(R.array.Audio578034_track_descriptions, new String[]{"Live radio"});
        TestArrays.ARRAYS.put(R.array.Audio578034_track_types, new String[]{"remote_playlist"});

        Audio578034 screen = Robolectric.buildActivity(Expandable34.class).setup().get();
        idle();
        Intent load = started("action.LOAD");
        // The load request must carry a maximum age of 86400000 ms, which is 24 hours.
        assertEquals(86400000L, load.getLongExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        // nothing was saved yet: the manager answers NOT_LOADED and the screen asks for EXPAND
        Robolectric.buildService(PlaylistManagerTest.Manager34.class, load).create().startCommand(0, 1);
        Intent expand = null;
        // The manager answers on real threads, so the loop idles, sleeps 10 ms and peeks again for
        // up to 10 s. It takes other started services off the queue until an EXPAND sits at the
        // head.
        for (long end = System.currentTimeMillis() + 10000; expand == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            expand = shadowOf(app).peekNextStartedService();
            if (expand != null && !expand.getAction().endsWith("action.EXPAND")) {
                shadowOf(app).getNextStartedService();
                expand = null;
            }
        }
        assertNotNull(expand);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // While an expand is under way, the refresh item's action view stays expanded; it
        // collapses once the rows are in.
        assertTrue(refresh.isActionViewExpanded());

        // This run fetches the list over HTTP from the local server.
        Robolectric.buildService(PlaylistManagerTest.Manager34.class, expand).create().startCommand(0, 1);
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (long end = System.currentTimeMillis() + 10000; refresh.isActionViewExpanded() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
        }
        assertFalse(refresh.isActionViewExpanded());
        // The list now has two rows: Station at position 0, and the jingle at 1 with its relative
        // name turned into a full URL.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Station", ((TrackListAdapter) list.getAdapter()).getItem(0).title);
        assertEquals(base + "/jingle.mp3", ((TrackListAdapter) list.getAdapter()).getItem(1).url);

        // the jingle plays; a refresh that finds an entry added before it keeps it the marked row
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Tapping row 1 starts PLAY, and the bound service is then handed that intent directly.
        list.getChildAt(1).performClick();
        player.onStartCommand(started("action.PLAY"), 0, 1);
        // Adds news.mp3 before the jingle, so the order becomes Station 0, news 1, jingle 2.
        m3u[0] = m3u[0].replace("#EXTINF:30,Jingle", "news.mp3\n#EXTINF:30,Jingle");
        // Selecting refresh makes the screen start a fresh EXPAND, which the next line takes off
        // the queue.
        screen.onOptionsItemSelected(refresh);
        Robolectric.buildService(PlaylistManagerTest.Manager34.class, started("action.EXPAND")).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 10000; refresh.isActionViewExpanded() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
        }
        assertEquals(3, list.getAdapter().getItemCount());
        // The marked row follows the playing URL to position 2 instead of staying on the old index
        // 1.
        assertTrue(list.findViewHolderForAdapterPosition(2).itemView.isActivated());
        assertEquals(base + "/jingle.mp3", player.getCurrentItem().url);
        // The player's playlist also moved its current index to 2, while the jingle keeps playing.
        assertEquals(2, player.getPlaylist().getCurrentIndex());
    }
}
