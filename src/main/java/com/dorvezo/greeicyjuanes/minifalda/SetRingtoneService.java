/*
 * Runs on the IntentService worker thread, one intent at a time: onHandleIntent reads the extras,
 * getDirectory maps the sound type to a public folder, copyTrack streams the track there,
 * addToMediaStore registers the copy, and the content URI it returns becomes the system default.
 * Every exception on that path, including an unknown type or a null result from the media store,
 * lands in the same catch, so each non-null intent ends in one local broadcast.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared folder of a sound type, adds it to the media store as that
 * type and makes it the system default for it. The screens start it with AUDIO_ITEM,
 * AUDIO_FOLDER and RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
 * TYPE_ALARM); the result is broadcast locally as RINGTONE_SET, or ERROR with MESSAGE.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.dorvezo.greeicyjuanes.minifalda.SetRingtoneService.";
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";
    private static final String MESSAGE = PREFIX + "MESSAGE";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE; an unknown one fails later, in getDirectory.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try
        {
            // getDirectory is evaluated before copyTrack is entered, so an invalid type throws
            // before any stream is opened or any file is written.
            File file = copyTrack(item, folder, getDirectory(type));
            Uri uri = addToMediaStore(file, item, type);
            // insert gives null when the provider refuses the row; throwing here sends that case
            // down the ERROR path.
            if (uri == null)
                throw new IOException("Could not add " + file + " to the media store");
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET);
        }
        catch (Exception e)
        {
            result = new Intent(ERROR);
            // String.valueOf turns a null message, such as a NullPointerException from a missing
            // item may carry, into the text "null", so the MESSAGE extra is always present.
            result.putExtra(MESSAGE, String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Any value other than the three handled types, such as RingtoneManager.TYPE_ALL, throws
     * IllegalArgumentException, which onHandleIntent reports as ERROR.
     */
    private static String getDirectory(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * An asset lies under the playlist's folder in assets/, an http(s) address is downloaded and
     * anything else is a file path. The copy keeps the track's file name.
     */
    private File copyTrack(AudioItem item, String folder, String directory) throws IOException
    {
        String url = item.url;
        InputStream in;
        // A null or empty folder means the url is a path at the root of assets; otherwise folder
        // "a" and url "b.mp3" open "a/b.mp3".
        if (item.isAsset())
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + url : url);
        else if (Playlist.isHttp(url))
            in = new URL(url).openConnection().getInputStream();
        else
            in = new FileInputStream(url);

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs is tried only when the folder is missing; a folder that can't be created ends the
        // job before the output file is opened.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Could not create " + dir);
        String name = Uri.parse(url).getLastPathSegment();
        File file = new File(dir, name != null && name.length() > 0 ? name : "track");
        try
        {
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
        return file;
    }

    private Uri addToMediaStore(File file, AudioItem item, int type)
    {
        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Exactly one of the three flags is true, the one matching type, since getDirectory has
        // already rejected every other value; IS_MUSIC is false so the copy is not listed as
        // music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // An earlier entry for the same file is replaced.
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The delete matches the DATA column against the copy's absolute path and has to run
        // before the insert that adds the fresh row.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return getContentResolver().insert(table, values);
    }
}
