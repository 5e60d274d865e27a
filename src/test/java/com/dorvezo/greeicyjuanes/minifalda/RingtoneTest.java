/*
 * Checks the context-menu actions both screens offer on a track: setting it as ringtone,
 * notification or alarm sound, refusing that for a live stream, and sharing it. MediaStoreStandIn
 * is registered under the media authority so the rows SetRingtoneService inserts can be read back.
 * The tests grant or refuse the write-settings app op and the storage permission. They pick menu
 * entries by calling onContextItemSelected with a RoboMenuItem whose group chooses the action and
 * whose id chooses the track. SetRingtoneService intents are drained from the started services and
 * run by hand through onHandleIntent, and each screen's playlist field is read by reflection.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Set as ringtone / notification / alarm sound and share, from each screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of SetRingtoneService's extra and broadcast names, for example SERVICE +
     * "RINGTONE_TYPE".
     */
    private static final String SERVICE = "com.dorvezo.greeicyjuanes.minifalda.SetRingtoneService.";

    /** Stand-in for the system's media store: keeps the inserted rows and tells their type. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Inserted rows keyed by the path of the returned URI, so a default-sound URI can be
         * looked up by its path whatever authority it names.
         */
        final Map<String, ContentValues> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) {
            // Returns the MIME type stored with the row, or null for a path that was never
            // inserted.
            ContentValues row = rows.get(uri.getPath());
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids count up from the map size: the first insert into a table URI returns that URI
            // with /1 appended, the second with /2.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row.getPath(), values);
            return row;
        }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private Context context;
    private MediaStoreStandIn mediaStore;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // With external storage mounted, the service can copy the sound into the public
        // directories checked below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Creates the provider and registers it under the media store authority, so inserts
        // through the content resolver land in its rows.
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // RingtoneManager adds the user to the address it stores.
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, mediaStore);
        // The screens bind the audio service when they start and need a binder.
        TestServices.bindAudioService();
    }

    private void grantWriteSettings(int mode) {
        // Sets the write-settings app op for this app. MODE_ALLOWED lets the screens go straight
        // on; MODE_ERRORED makes them ask for the settings page first, as the last test shows.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), mode);
    }

    private Activity start(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void select(Activity activity, int group, int track) {
        // The item's id is the track index and its group is the action: 1 ringtone, 2
        // notification, 3 alarm and 4 share in these tests.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /** The SetRingtoneService intent among the services started so far, or null. */
    private static Intent ringtoneService(Activity activity) {
        Intent intent;
        // Takes started services in order and skips any from other components, so each call
        // returns the next SetRingtoneService intent.
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static Playlist playlistOf(Activity activity) {
        // Reads the screen's private field named playlist, which both screens must have.
        return ReflectionHelpers.getField(activity, "playlist");
    }

    @Test
    public void eachSoundTypeBecomesTheDefaultFromBothScreens() throws Exception {
        // Granting both up front means neither the settings page nor a permission request gets in
        // the way.
        grantWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final List<String> broadcasts = new ArrayList<>();
        // Collects each RINGTONE_SET local broadcast; two screens times three types should give
        // six.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(SERVICE + "RINGTONE_SET"));
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] marks = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        for (Class<? extends Activity> screen : List.of(Audio578028.class, Audio578034.class)) {
            Activity activity = start(screen);
            // Track 1 must be an asset, so its bytes can be compared with the file the service
            // writes.
            AudioItem track = playlistOf(activity).getItem(1);
            assertTrue(track.isAsset());
            for (int g = 0; g < 3; g++) {
                // Group g + 1 maps to types[g]: 1 ringtone, 2 notification, 3 alarm.
                select(activity, g + 1, 1);
                Intent intent = ringtoneService(activity);
                assertEquals(types[g], intent.getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
                SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
                // Called directly, so the copy and the insert finish on this thread before the
                // checks; the idle then delivers the broadcast.
                service.onHandleIntent(intent);
                shadowOf(Looper.getMainLooper()).idle();

                // The stored default URI names the media store with a user prefix, but its path
                // still finds the row inserted above.
                Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[g]);
                ContentValues row = mediaStore.rows.get(sound.getPath());
                assertNotNull(screen.getSimpleName() + " type " + types[g], row);
                // The row carries the flag for this type, for example IS_ALARM for the alarm
                // sound.
                assertTrue(row.getAsBoolean(marks[g]));
                File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
                // The copy lands in the public directory that matches the type.
                assertEquals(Environment.getExternalStoragePublicDirectory(dirs[g]), copy.getParentFile());
                try (InputStream asset = context.getAssets().open("audio/" + track.url)) {
                    // The copy must hold the same bytes as the asset under audio/ named by the
                    // track URL.
                    assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
                }
            }
        }
        assertEquals(6, broadcasts.size());
    }

    @Test
    public void liveStreamIsRefused() {
        grantWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends Activity> screen : List.of(Audio578028.class, Audio578034.class)) {
            Activity activity = start(screen);
            // Marking track 0 as a live stream makes the alarm request (group 3) stop before any
            // service starts; it shows a toast naming the alarm sound instead.
            playlistOf(activity).getItem(0).streamInfo = AudioItem.Type.LIVE_STREAM;
            select(activity, 3, 0);
            assertNull(ringtoneService(activity));
            assertEquals(context.getString(R.string.unable_to_set_live_stream, context.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shareSendsTheTrackText() {
        for (Class<? extends Activity> screen : List.of(Audio578028.class, Audio578034.class)) {
            Activity activity = start(screen);
            AudioItem track = playlistOf(activity).getItem(0);
            // With album, artist and year set, the shared text is listening_to filled with the
            // title plus " (Live, Band, 1999)".
            track.album = "Live";
            track.artist = "Band";
            track.year = "1999";
            select(activity, 4, 0);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(context.getString(R.string.listening_to, track.title + " (Live, Band, 1999)"),
                    sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /** Write-settings page first (request 50), then the storage request, which is refused. */
    @Test
    public void refusedStoragePermissionSetsNothing() {
        // With the app op errored, choosing notification (group 2) for track 0 first shows a
        // confirm dialog. Its positive button opens the write-settings page for a result.
        grantWriteSettings(AppOpsManager.MODE_ERRORED);
        Activity activity = start(Audio578034.class);
        select(activity, 2, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", page.getAction());

        // The app op is allowed before the result comes back, so the screen goes on to request
        // storage with request code 2.
        grantWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Denying that request must leave SetRingtoneService unstarted.
        activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(ringtoneService(activity));
    }
}
