/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, driven by LOAD, EXPAND
 * and SAVE action intents, and reports each outcome through local broadcasts. Each stage records a
 * PlaylistManagerStatus both in a volatile field and in SharedPreferences, so static helpers such
 * as readStatus and isLoadingOrExpanding can report progress to other components without a
 * reference to the service. The result of a load is held in the static loadedPlaylist; EXPAND
 * builds a fuller playlist from it plus string-array resources and replaces it, and SAVE writes
 * whatever it holds. CANCEL is handled in onStartCommand on the main thread, so it can flag a
 * loader or expander that the worker thread is still running.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio605584_PlaylistManager
    extends IntentService
{
    /**
     * Assigned in onCreate; every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistManagerStatus status;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy set its state to CANCELLED from
     * the main thread.
     */
    private volatile Playlist.Loader playlistIo;
    private volatile Playlist.Expander expander;

    public static String getActionPrefix()
    {
        // The trailing dot matters: readStatus and saveStatus drop the last character of this
        // string to form the SharedPreferences file name.
        return "com.dorvezo.greeicyjuanes.minifalda.Audio605584.PlaylistManager.";
    }

    /**
     * Static so the playlist outlives this service instance, which is destroyed once its queue
     * empties; a later EXPAND or SAVE intent in the same process still finds it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set only by a CANCEL intent; checked after loading and before expanding.
     */
    private volatile boolean cancelled;


    public Audio605584_PlaylistManager()
    {
        super("Audio605584_PlaylistManager");
        // Only the field is set here; the persisted status keeps its previous value until the
        // first setStatus call.
        status = PlaylistManagerStatus.UNKNOWN;
    }


    /**
     *
     * @param context    The context in which to contruct the returned Intent
     * @param filename  The name of the Playlist file to load
     * @return the Intent
     */
    static Intent createLoadIntent(Context context,
                                   String filename)
    {
        // The action must match the string onHandleIntent compares against, prefix plus
        // "action.LOAD".
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                                   null,
                                   context,
                                   Audio605584_PlaylistManager.class);

        intent.putExtra(getExtraPrefix() + "FILENAME", filename);
        // A max age of 0 turns off the expiry check in loadPlaylist, which requires a value above
        // 0; the one-day default in onHandleIntent applies only when this extra is absent.
        intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Returns null when the load is cancelled, fails, is stale, or the file is missing or
     * unreadable; only the last three cases set a status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist rc = null;

        playlistIo = new Playlist.Loader();
        if (playlistIo != null)
        {
            try
            {
                // Captured before the load so the age is measured from when the request started,
                // not from when reading ended.
                final long START_MILLISECS = System.currentTimeMillis();

                playlistIo.load(this, filename);
                if (playlistIo.isCancelled() || playlistIo.hasFailed())
                    return rc;      // Stopped while loading - skip expiry check

                final long lastModified = playlistIo.timestampMillis;
                // Example: start 10,000,000 ms and last modified 9,000,000 ms give an age of
                // 1,000,000 ms, which is fresh under a one-day limit of 86,400,000; a modification
                // time in the future gives a negative age, and that is also treated as stale.
                final long age = START_MILLISECS - lastModified;   //how long has it been since the file was last modified?
                if (maxAgeMilliSecs > 0
                        && (age < 0 || age > maxAgeMilliSecs))
                {
                    setStatus(PlaylistManagerStatus.STALE);
                    return rc;
                }

                rc = playlistIo.getPlaylist(this);
                setStatus(PlaylistManagerStatus.FRESH);
                // AudioService is notified here, before onHandleIntent runs its cancel check and
                // broadcasts.
                AudioService.onPlaylistLoaded(rc);
            }
            catch (FileNotFoundException ex)
            {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return rc;
    }


    // Reads the last persisted status; UNKNOWN if none has been saved
    static PlaylistManagerStatus readStatus(ContextWrapper ctx)
    {
        PlaylistManagerStatus rc = PlaylistManagerStatus.UNKNOWN;
        // The preferences name is the action prefix without its final dot; it must match the name
        // used in saveStatus.
        SharedPreferences sp = ctx.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS"))
            rc = PlaylistManagerStatus.valueOf(sp.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        return rc;
    }


    /**
     * The field feeds the STATUS extra of broadcasts, and the stored preference feeds the static
     * readers.
     */
    private void setStatus(PlaylistManagerStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }


    private void saveStatus(String key, PlaylistManagerStatus status)
    {
        SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before the next step
                // of the handler runs.
                editor.commit();
            }
        }
    }


    private static String getExtraPrefix()
    {
        return "com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.";
    }


    private static String getBroadcastPrefix()
    {
        return getActionPrefix() + "broadcast.";
    }


    /**
     *
     * @param filename          The file concerned, if any
     * @param playlistId        The id of the Playlist concerned, if any
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getBroadcastPrefix() + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Uses the status field as it is at call time, so every caller sets its status before
        // calling this.
        intent.putExtra(getExtraPrefix() + "STATUS", status.name());
        if (filename != null)
            intent.putExtra(getExtraPrefix() + "FILENAME", filename);
        if (playlistId != null)
            intent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getBroadcastPrefix() + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + "FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    static
    Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static
    void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }


    static boolean isExpanding(ContextWrapper ctx)
    {
        // These readers use the persisted status only, so they work whether or not the service is
        // running.
        return readStatus(ctx) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistManagerStatus status = readStatus(ctx);
        return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistManagerStatus status = readStatus(ctx);
        return ((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled on destroy, so a file being written is left to
        // finish.
        if (status != PlaylistManagerStatus.SAVING && playlistIo != null)
        {
            if (playlistIo.isLoading() || playlistIo.isSaving())
                playlistIo.state = Playlist.Loader.LoaderState.CANCELLED;
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }


    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty file name, or no playlist, yields ERROR_SAVING and an error broadcast
        // without writing anything.
        if (playlist == null
                || filename == null || "".equals(filename))
        {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistManagerStatus.SAVING);
        // The loader wraps the given playlist for writing rather than reading.
        playlistIo = new Playlist.Loader(playlist);

        if (playlistIo == null)
            return;

        try
        {
            playlistIo.write(this, filename);
            setStatus(PlaylistManagerStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        // Reached only when write throws an IOException.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService may hand over a null intent, for example after a restart.
        if (intent == null)
            return;

        final String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action))
        {
            // LOADING is stored before the file name is checked, so static readers see progress at
            // once.
            setStatus(PlaylistManagerStatus.LOADING);
            final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
            // The one-day default applies only when the intent carries no max-age extra.
            final long maxAgeMilliSeconds = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", /*default: 1 day=*/86400000L);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);

            // Checked after the load returns; a cancel overwrites any status loadPlaylist already
            // stored, including FRESH.
            if (cancelled || (playlistIo != null && playlistIo.isCancelled())
                          || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent newIntent = new Intent();
                    newIntent.setAction(getBroadcastPrefix() + "PLAYLIST_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before broadcasting, so receivers of PLAYLIST_LOADED can call
                    // getLoadedPlaylist.
                    loadedPlaylist = playlist;
                    newIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
                    newIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(newIntent);
                }

                return;
            }

            // Reached when loadPlaylist returned null without a cancel; the STATUS extra carries
            // the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
            Intent newIntent = new Intent();
            newIntent.setAction(getBroadcastPrefix() + "PLAYLIST_NOT_LOADED");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
            newIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
            broadcastManager.sendBroadcast(newIntent);

            return;
        }
        // -----------------------
        else if ((getActionPrefix() + "action.EXPAND").equals(action))
        {
            setStatus(PlaylistManagerStatus.EXPANDING);

            // Copied to a local so that a concurrent setLoadedPlaylist cannot change which
            // playlist is expanded.
            final Playlist compactPlaylist = loadedPlaylist;

            if (compactPlaylist == null)
            {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = compactPlaylist.id;      // Kept for the error broadcasts below
            // A missing id defaults to 0, and getStringArray throws Resources.NotFoundException
            // for it, so callers must supply all four ids.
            final int filesResId = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
            // False when the file name is empty or the flag is absent; a null name passes this
            // test, but savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveToFile = (!"".equals(filename)) && intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist = null;
            if (cancelled)
            {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, compactPlaylist.id);
                return;
            }
            else if (compactPlaylist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // Assigned to the field before expand runs, so a CANCEL arriving during
                    // expansion can reach it.
                    expander = new Playlist.Expander(compactPlaylist.id, compactPlaylist.name);
                    if (expander != null)
                    {
                        String[] fileNames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.description = compactPlaylist.description;
                        expander.author = compactPlaylist.author;
                        expander.genre = compactPlaylist.genre;
                        expander.year = compactPlaylist.year;
                        expander.ownerClass = compactPlaylist.ownerClass;
                        // Metadata is copied from the compact playlist first; the four arrays go
                        // to expand separately and build produces the new Playlist.
                        expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // The expander may have been cancelled from the main thread while expand was running.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null)
            {
                setStatus(PlaylistManagerStatus.EXPANDED);

                // AudioService gets the expanded playlist before the broadcast and before the
                // static field is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null)
                {
                    Intent newIntent = new Intent();
                    newIntent.setAction(getBroadcastPrefix() + "PLAYLIST_EXPANDED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaces the compact playlist, so a later SAVE writes the expanded one.
                    loadedPlaylist = expandedPlaylist;
                    newIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", expandedPlaylist.id);

                    broadcastManager.sendBroadcast(newIntent);
                }
                if (saveToFile)
                {
                    // savePlaylist overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
                return;
            }

            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }
        else if ((getActionPrefix() + "action.SAVE").equals(action))
        {
            setStatus(PlaylistManagerStatus.SAVING);
            // Saves whichever playlist was last loaded, expanded or set; if none is held,
            // savePlaylist reports ERROR_SAVING.
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");

            savePlaylist(playlist, filename);
            return;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so a CANCEL takes effect while the worker thread is still busy
        // with an earlier intent.
        if (    (intent != null)
                && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))   )
        {
            cancelled = true;

            if (playlistIo != null)
                playlistIo.state = Playlist.Loader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // stopSelf leads to onDestroy, which cancels the loader and expander again if they are
            // still active.
            stopSelf();
        }

        // The superclass queues every intent for onHandleIntent, CANCEL included, though no branch
        // there matches it.
        return super.onStartCommand(intent, flags, startId);
    }
}
