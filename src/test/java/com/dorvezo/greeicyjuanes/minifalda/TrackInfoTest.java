/*
 * Checks the track-info dialog that both screens open from the context menu. Each test starts a
 * screen with either its own tracks or a one-track playlist, which is set on that screen's
 * playlist manager and announced by a PLAYLIST_LOADED broadcast. The test then selects group 6 and
 * polls until an AlertDialog shows. File and asset tags come from ShadowMediaMetadataRetriever
 * entries; a live stream's status comes from a local HTTP server serving 7.html. The static
 * playlists and the DataSource transform are reset after each test because they outlive it.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info from each screen's context menu: tags of a file track, the SHOUTcast 7.html of a
 * live stream served on 127.0.0.1, and a stream whose page is missing.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;

    @Before
    public void bindPlayer() {
        TestServices.bindAudioService();
    }

    @After
    public void tearDown() {
        // Clears the file-descriptor transform and the managers' static playlists, which would
        // otherwise carry over into the next test.
        DataSource.reset();
        Audio578028_PlaylistManager.setSharedPlaylist(null);
        Audio578034_PlaylistManager.setCurrentPlaylist(null);
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts a server on 127.0.0.1 that serves 7.html with the given body, or no page for null. */
    private String streamUrl(String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        if (page != null) {
            // With a page, only /7.html answers. With null no context exists, and every request
            // gets a 404.
            server.createContext("/7.html", exchange -> {
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        // The returned URL names /stream; the screen must find 7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Starts the screen and hands it a one-track playlist as its manager does. */
    private static <T extends Activity> T screenWith(Class<T> screen, String url, String type) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        Playlist playlist = new Playlist.Expander("test", "test")
                .expand(new String[] { url }, new String[] { "Item title" }, new String[] { "Item text" }, new String[] { type })
                .build();
        // The broadcast action is the package name, the screen's simple name,
        // ".PlaylistManager.broadcast." and PLAYLIST_LOADED.
        String prefix = "com.dorvezo.greeicyjuanes.minifalda." + screen.getSimpleName() + ".PlaylistManager.broadcast.";
        if (screen == Audio578028.class) {
            Audio578028_PlaylistManager.setSharedPlaylist(playlist);
        } else {
            Audio578034_PlaylistManager.setCurrentPlaylist(playlist);
        }
        // Local broadcasts are posted, so the idle below is what delivers this one and lets the
        // screen take the playlist.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(prefix + "PLAYLIST_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Picks Track info (group 6) for the first track and waits for the info dialog. */
    private static Dialog trackInfo(Activity activity) throws InterruptedException {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // The info may arrive only after real threads finish, so this idles and sleeps 10 ms up to
        // 500 times, about five seconds, before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing AlertDialog counts; any other latest dialog keeps the loop waiting.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no info dialog");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view reads as null, so assertNull means the dialog hid that field.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void fileAndAssetTracksShowTheirTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        Dialog dialog = trackInfo(screenWith(Audio578028.class, "/music/song.mp3", "file"));
        assertEquals("Tag title", text(dialog, R.id.title_text));
        // No artist tag was added, so the artist line is hidden.
        assertNull(text(dialog, R.id.artist_text));

        // Audio578034's own first track, an asset read through its descriptor: the screen keeps
        // the item's title and shows the tag as the description
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every descriptor maps to the key "asset", so metadata stored for that key answers the
        // screen's read of its asset.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset tag");
        Activity screen = Robolectric.buildActivity(Audio578034.class).setup().get();
        dialog = trackInfo(screen);
        // The title stays the screen's own first title from its resource array.
        assertEquals(screen.getResources().getStringArray(R.array.Audio578034_track_titles)[0], text(dialog, R.id.title_text));
        assertEquals("Asset tag", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        // The status line has seven comma fields. 3 and 5 fill the listeners text, 1 in the second
        // field gives the online status, and 128 is the bitrate. Everything after the sixth comma,
        // its comma included, is the song.
        String url = streamUrl("<html><body>3,1,9,100,5,128,Some song, live</body></html>");
        for (Class<? extends Activity> screen : new Class[] { Audio578028.class, Audio578034.class }) {
            Dialog dialog = trackInfo(screenWith(screen, url, "live_stream"));
            String sep = System.getProperty("line.separator");
            // The title view shows the item title, a blank line and then the song, joined with the
            // platform line separator.
            assertEquals("Item title" + sep + sep + "Some song, live", text(dialog, R.id.title_text));
            Activity a = dialog.getOwnerActivity();
            String shoutcast = text(dialog, R.id.shoutcast_text);
            assertTrue(shoutcast, shoutcast.startsWith(a.getString(R.string.metadata_status_online)));
            assertTrue(shoutcast, shoutcast.contains(a.getString(R.string.metadata_bitrate, 128)));
            assertTrue(shoutcast, shoutcast.contains(a.getString(R.string.metadata_current_listeners, 3, 5)));
            assertEquals("Item text", text(dialog, R.id.description_text));
        }
    }

    @Test
    public void missingStatusPageShowsTheItemOnly() throws Exception {
        String url = streamUrl(null);
        Audio578028 first = screenWith(Audio578028.class, url, "live_stream");
        Dialog dialog = trackInfo(first);
        assertEquals("Item title", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // After the page fails, the screen records the stream URL in lastBadHtml.
        assertEquals(url, first.lastBadHtml);

        Audio578034 second = screenWith(Audio578034.class, url, "live_stream");
        dialog = trackInfo(second);
        assertEquals("Item title", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(url, second.lastBadHtml);
    }

    @Test
    public void statusLineWithTooFewFieldsOrNoNumberIsRejected() {
        // Six fields are too few, and a second field that is not a number is rejected; both return
        // null.
        assertNull(AudioInfoLoadTask.parse("<body>3,1,9,100,5,128</body>"));
        assertNull(AudioInfoLoadTask.parse("<body>3,up,9,100,5,128,Song</body>"));
    }
}
