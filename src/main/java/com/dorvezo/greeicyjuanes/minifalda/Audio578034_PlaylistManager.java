/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent picks a branch by action. Each
 * branch records a PlaylistManagerStatus through setStatus, which keeps it in a volatile field and
 * in shared preferences, so the static helpers can report progress without a service instance. A
 * successful load or expand stores its result in the static currentPlaylist, which a later expand
 * or save works on, so those need a prior load or setCurrentPlaylist. Cancel requests are handled
 * in onStartCommand on the main thread, which flags the loader and expander and stops the service.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// La API para gestionar la lista.
public class Audio578034_PlaylistManager extends IntentService {

    /**
     * Handled in onStartCommand rather than as queued work, so it can interrupt a request that is
     * already running.
     */
    public static final String ACTION_CANCEL = "com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.action.CANCEL";
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.Loader playlistLoader;
	private volatile Playlist.Expander playlistExpander;

    public static final String ACTION_LOAD = "com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.action.LOAD";
    /**
     * Starts as UNKNOWN until the first request; broadcastError and the NOT_LOADED broadcast copy
     * its name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private static final String BROADCAST_ERROR = "com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    /**
     * Names the preferences file that holds the status under PREFS_STATUS, and is also the base
     * that getActionPrefix returns.
     */
    private static final String PREFS_NAME = "com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager"; //$NON-NLS-1$
    private static final String PREFS_STATUS = "STATUS"; //$NON-NLS-1$
    private static final String ACTION_EXPAND = "com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
    private static final String ACTION_SAVE = "com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	
	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its queue
	 * drains; expand and save requests on later starts read it.
	 */
	private static Playlist currentPlaylist;
	
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Set only by onStartCommand and never cleared, so every later load or expand request this
	 * instance handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	
    public Audio578034_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Audio578034_PlaylistManager");
    }
    
    // Lanza la API para gestionar la lista - cargar la lista
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent =  new Intent(ACTION_LOAD, null, context, Audio578034_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns off the staleness check in loadPlaylist, so a load started here
    	// accepts a file of any age; the one-day default in onHandleIntent applies only when this
    	// extra is absent.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
        
    /**
     * Returns the loaded playlist, or null when the loader was cancelled or failed, the file was
     * stale or missing, or reading threw. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING;
     * for a cancelled or failed loader it stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        playlistLoader = new Playlist.Loader();
        if (playlistLoader != null) {
            try {
                // Read before load(), so the time spent opening does not count toward the file's
                // age.
                long startMilliseconds = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
	                // Example: with a max age of 86,400,000 ms and a file timestamp 90,000,000 ms
	                // before the start, the age exceeds the limit, so the status is STALE and null
	                // is returned. A negative age, meaning the timestamp is later than the start,
	                // is treated as stale too.
	                long ageMilliseconds = startMilliseconds - playlistLoader.timestampMillis;
	                if (maxAgeMilliseconds > 0L) {
	                    if (ageMilliseconds < 0L || ageMilliseconds > maxAgeMilliseconds) {
	                        setStatus(PlaylistManagerStatus.STALE);
	                        return result;
	                    }
	                }
	                result = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
	            }
	        }
	        catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
	        catch (IOException e) {
	            e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
	        }
        }
        return result;
    }

    public static String getActionPrefix() {
		// The actions start with the preferences file name and a dot.
		return PREFS_NAME + ".";
	}
    
    /**
     * Reads the persisted status rather than the field, so any component with a context can query
     * it. Returns UNKNOWN when nothing is stored; valueOf expects a name written by persistStatus
     * and throws IllegalArgumentException on any other string.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
            result = PlaylistManagerStatus.valueOf(prefs.getString(PREFS_STATUS, 
                    PlaylistManagerStatus.UNKNOWN.name()));
        return result;
    }
    
    /**
     * Lets a caller supply the playlist that a later expand or save request works on, without
     * loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * On success sets SAVED, sends PLAYLIST_SAVED and returns early. A null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     * SAVING is set here as well because the expand path calls this without going through the
     * ACTION_SAVE branch.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // The new loader wrapping the playlist replaces the field, so a cancel or onDestroy
            // now acts on this write rather than on an earlier load.
            playlistLoader = new Playlist.Loader(playlist);
            try {
        		playlistLoader.write(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * broadcastError reads the field, so callers set the status first for the broadcast to carry
     * it.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        persistStatus(PREFS_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent =
                new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void persistStatus(String key, PlaylistManagerStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent =
                new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Podría haber dos fases: cargar y extraer
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return status == PlaylistManagerStatus.LOADING
                || status == PlaylistManagerStatus.EXPANDING;
    }
    
    /**
     * Either state may lead to a write, since an expand can finish with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return status == PlaylistManagerStatus.SAVING
                || status == PlaylistManagerStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and IntentService calls onCreate before it
		// delivers any intent to onHandleIntent.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
        // During a save the loader is not flagged, so a write under way is left running. Otherwise
        // a loader that is still loading or saving is marked CANCELLED.
        if (status != PlaylistManagerStatus.SAVING) {
            if (playlistLoader != null 
                    && (playlistLoader.isLoading() || playlistLoader.isSaving()))
                playlistLoader.state = Playlist.Loader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
			    // Set before validation so isLoadingOrExpanding reports true for the whole
			    // request.
			    setStatus(PlaylistManagerStatus.LOADING);
			    
			    String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // The default 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, applies only when the
			    // intent carries no max-age extra.
			    long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
			    
			    if (filename == null || "".equals(filename)) {
			        setStatus(PlaylistManagerStatus.ERROR_LOADING);
			        broadcastError(filename, null);
			        return;
			    }
			    
				Playlist result = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING even though loadPlaylist returned null. The expander is
                // checked too, since a cancel may have flagged a previous expand.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander !=  null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
			    }
                else if (result == null) {
                    Intent localIntent =
                            new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or still
                    // LOADING if the loader failed without throwing.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                    return;
                }
		        	
                if (result != null) {
                    Intent localIntent =
                            new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so receivers that call getCurrentPlaylist see the
                    // loaded playlist.
                    currentPlaylist = result;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
                return;
			}
			
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
		        
		        Playlist result = null;
		        // With no current playlist this branch ends at ERROR_EXPANDING and an error
		        // broadcast without filename or id.
		        Playlist playlist = currentPlaylist;
		        if (playlist != null) {
		            String playlistId = playlist.id;
		            
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // throws Resources.NotFoundException for such an id.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the save then fails in savePlaylist
                    // with ERROR_SAVING, after the expanded broadcast has gone out.
                    final boolean saveAfterExpanding = !"".equals(filename) 
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            
		            if (cancelled) {
		                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                    return;
		            }
		            else if (playlist != null) {
		                Resources resources = getResources();
		                if (resources != null) {
		                    // The expander starts from the current playlist's id and name; the
		                    // lines below copy its other metadata so the built playlist keeps it.
		                    playlistExpander = new Playlist.Expander(playlist.id, playlist.name);
	                        if (playlistExpander != null) {
            		            String[] files = resources.getStringArray(filesResourceId);
            		            String[] titles = resources.getStringArray(titlesResourceId);
            		            String[] descriptions = resources.getStringArray(descriptionsResourceId);
            		            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
            		            playlistExpander.author = playlist.author;
            		            playlistExpander.info = playlist.info;
            		            playlistExpander.description = playlist.description;
            		            playlistExpander.image = playlist.image;
            		            playlistExpander.ownerClass = playlist.ownerClass;
            		            result = playlistExpander.expand(files, titles,
		                                descriptions, trackTypes).build();
	                        }
                        }
		                
		            }
		            
		            // Checked before the result, so a cancelled expansion reports
		            // CANCELLED_EXPANDING whatever build returned.
		            if (playlistExpander != null && playlistExpander.isCancelled()) {
		                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlistId);
		                return;
            		}
		            
		            if (result != null) {
		                setStatus(PlaylistManagerStatus.EXPANDED);
		                AudioService.onPlaylistExpanded(result);
		            }
		            else {
		                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
		            }

		            if (result != null) {
                        Intent localIntent =
                                new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a following save
                        // writes the expanded version.
                        currentPlaylist = result;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
		            // Runs after the EXPANDED broadcast, so receivers get that before the SAVED or
		            // error broadcast.
		            if (saveAfterExpanding) {
	                    savePlaylist(result, filename);
	                }
		        }
		        else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
		        }
		        return;
            }
            
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // Saves whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, 
                        intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            
            // Nothing to do here, because onStartCommand applied the cancel on the main thread
            // before this queued copy reached the worker.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
		}
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.Loader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Stopping the service leads to onDestroy and its own cancellation checks; the cancel
            // intent is still passed to super, and onHandleIntent ignores it if it is reached.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
