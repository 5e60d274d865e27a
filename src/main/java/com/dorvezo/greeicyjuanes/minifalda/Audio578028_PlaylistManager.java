/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts and a status name kept in private shared
 * preferences. Callers send a LOAD, EXPAND, SAVE or CANCEL intent. LOAD reads a file through
 * Playlist.Loader, EXPAND builds a new playlist from four string-array resources with
 * Playlist.Expander, and SAVE writes the shared playlist to a file. A loaded or expanded playlist
 * is stored in a static field before its broadcast goes out, so receivers can fetch it. CANCEL
 * acts in onStartCommand on the main thread, flagging the live loader and expander.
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

public class Audio578028_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =
			"com.dorvezo.greeicyjuanes.minifalda.Audio578028.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.";
	
	// Shared preferences file and key holding the current status
	private static final String PREFS_NAME =
			"com.dorvezo.greeicyjuanes.minifalda.Audio578028.PlaylistManager";
	/**
	 * readStatus and writeStatus share this one key and store enum names, so renaming a
	 * PlaylistManagerStatus constant makes an already stored value fail in valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	// IntentService actions and broadcast actions
    static final String ACTION_LOAD = 
    		ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = 
    		ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE =
    		ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL =
    		ACTION_PREFIX + "action.CANCEL";
    static final String BCAST_PLAYLIST_LOADED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BCAST_PLAYLIST_NOT_LOADED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BCAST_PLAYLIST_EXPANDED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BCAST_PLAYLIST_SAVED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BCAST_ERROR = 
    		ACTION_PREFIX + "broadcast.ERROR";
    
    // IntentService extras
    static final String EXTRA_FILENAME = 
            EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = 
            EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = 
            EXTRA_PREFIX + "STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS =
    		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = 
            EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = 
            EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = 
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
    		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// For storing a single shared Playlist instance between all activity instances
	private static Playlist sharedPlaylist;
	
	// Broadcast Manager used to send broadcast intents when a playlist loaded/saved
	// or during an error
	private LocalBroadcastManager m_broadcastManager;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile PlaylistManagerStatus m_status = 
			PlaylistManagerStatus.UNKNOWN;
	private volatile Playlist.Loader m_loader;
	private volatile Playlist.Expander m_expander;
	/**
	 * Only ever set to true, by a CANCEL intent; after that, every LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean m_cancelled;
	
    public Audio578028_PlaylistManager() {
        super("Audio578028_PlaylistManager");
    }

    static Intent createLoadIntent(Context ctx, String filename) {
    	Intent it = new Intent(ACTION_LOAD, null, ctx, 
    			Audio578028_PlaylistManager.class);
    	it.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
    	// extra, onHandleIntent falls back to one day (86400000 ms).
    	it.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return it;
    }
    
	/**
	 * Returns null for a stale, missing, unreadable, cancelled or failed load, and the stored
	 * status tells which. AudioService is told only on success. Example: with maxAgeMillis
	 * 86400000 and a file stamped two days earlier, the age is 172800000, so the status becomes
	 * STALE. A timestamp in the future gives a negative age, which is also STALE unless
	 * maxAgeMillis is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		
		m_loader = new Playlist.Loader();
		if (m_loader != null) {
			try {
				long nowMillis = System.currentTimeMillis();
				m_loader.load(this, filename);
				// A cancelled or failed loader sets no status here, so it stays LOADING;
				// onHandleIntent then checks for cancellation.
				if (!m_loader.isCancelled() && !m_loader.hasFailed()) {
					long filePlaylistAgeMillis = nowMillis - m_loader.timestampMillis;
					if (maxAgeMillis <= 0 
							|| (filePlaylistAgeMillis >= 0 
							&& filePlaylistAgeMillis <= maxAgeMillis)) {
						pl = m_loader.getPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					} else
						setStatus(PlaylistManagerStatus.STALE);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or missing files would be reported as ERROR_LOADING.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name. Because the value is persisted, it outlives the
     * service.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper cw) {
    	PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    	SharedPreferences prefs = cw.getSharedPreferences(
        		PREFS_NAME, 
        		Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
        	String statStr = prefs.getString(
        			STATUS_KEY, 
        			PlaylistManagerStatus.UNKNOWN.name());
        	status = PlaylistManagerStatus.valueOf(statStr);
        }
        return status;
    }
	
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
	static void setSharedPlaylist(Playlist pl) {
		sharedPlaylist = pl;
	}
	
	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast,
	 * and so does an IOException. Success returns early after the SAVED broadcast. The new Loader
	 * replaces m_loader, so onDestroy and CANCEL act on the writer.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			m_loader = new Playlist.Loader(pl);
			if (m_loader == null)
				return;
			try {
				m_loader.write(this, filename);
				setStatus(PlaylistManagerStatus.SAVED);
				
				// Send a broadcast notification that the playlist saved
				broadcastSaved(filename);
				
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * m_status feeds the broadcast extras; the persisted copy feeds readStatus and the static
	 * is... queries.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		m_status = status;
		writeStatus(STATUS_KEY, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent savedIt = new Intent();
		savedIt.setAction(BCAST_PLAYLIST_SAVED);
		savedIt.addCategory(Intent.CATEGORY_DEFAULT);
		savedIt.putExtra(EXTRA_FILENAME, filename);
		m_broadcastManager.sendBroadcast(savedIt);
	}
	
	private void writeStatus(String key, PlaylistManagerStatus val) {
    	SharedPreferences prefs = getSharedPreferences(
        		PREFS_NAME, 
        		Context.MODE_PRIVATE);
    	
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEdit = prefs.edit();
    		if (prefsEdit != null) {
    			prefsEdit.putString(key, val.name());
    			// commit blocks the worker thread until the write finishes; its boolean result is
    			// ignored.
    			prefsEdit.commit();
    		}
    	}
	}
	
	/**
	 * The extra carries the current m_status name, so receivers can tell which failure or
	 * cancellation happened. The filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errIt = new Intent();
		errIt.setAction(BCAST_ERROR);
		errIt.addCategory(Intent.CATEGORY_DEFAULT);
		errIt.putExtra(EXTRA_STATUS, m_status.name());
		if (filename != null)
			errIt.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errIt.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		m_broadcastManager.sendBroadcast(errIt);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistManagerStatus status = readStatus(cw);
		return status == PlaylistManagerStatus.EXPANDING;
	}
	
	/**
	 * These queries read the persisted status, so a job stopped before its final setStatus leaves
	 * LOADING, EXPANDING or SAVING stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistManagerStatus status = readStatus(cw);
		return status == PlaylistManagerStatus.LOADING 
				|| status == PlaylistManagerStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistManagerStatus status = readStatus(cw);
		return status == PlaylistManagerStatus.SAVING
				|| status == PlaylistManagerStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		m_broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running load is marked cancelled, but the loader is left alone while the status is
		// SAVING.
		if (m_status != PlaylistManagerStatus.SAVING && m_loader != null
				&& (m_loader.isLoading() || m_loader.isSaving()))
			m_loader.state = Playlist.Loader.LoaderState.CANCELLED;
		if (m_expander != null && (m_expander.isRunning() || m_expander.isPending()))
			m_expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistManagerStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
			// A null or empty filename skips loading and reports ERROR_LOADING.
			if (filename != null && !"".equals(filename)) {
				Playlist p = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load returns, so a successful load is thrown away if CANCEL
				// came meanwhile. m_expander lives on across intents, so a cancelled earlier
				// expand also marks this load cancelled.
				if (m_cancelled 
						|| (m_loader != null && m_loader.isCancelled())
						|| (m_expander != null && m_expander.isCancelled())) {
					setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (p != null) {
					if (p != null) {
						// Send a broadcast notification that the playlist loaded
						Intent loadedIt = new Intent();
						loadedIt.setAction(BCAST_PLAYLIST_LOADED);
						loadedIt.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getSharedPlaylist get this
						// playlist.
						sharedPlaylist = p;
						loadedIt.putExtra(EXTRA_FILENAME, filename);
						loadedIt.putExtra(EXTRA_PLAYLIST_ID, p.id);
						m_broadcastManager.sendBroadcast(loadedIt);
					}
				} else {
					// Send a broadcast notification that the playlist did
					// not load
					Intent notLoadedIt = new Intent();
					notLoadedIt.setAction(BCAST_PLAYLIST_NOT_LOADED);
					notLoadedIt.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
					// the loader failed without throwing.
					notLoadedIt.putExtra(EXTRA_STATUS, m_status.name());
					notLoadedIt.putExtra(EXTRA_FILENAME, filename);
					m_broadcastManager.sendBroadcast(notLoadedIt);
				}
				return;
			} else {
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistManagerStatus.EXPANDING);
			Playlist expl = null;
			Playlist p = sharedPlaylist;
			
			// EXPAND needs a playlist already in place from an earlier LOAD or setSharedPlaylist.
			if (p == null) {
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String plId = p.id;
			
			// All four resource ids must be supplied; a missing one defaults to 0, which is not a
			// valid resource id.
			int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// An empty filename turns saving off. A null filename still reads the flag, and
			// savePlaylist then rejects it with ERROR_SAVING.
			if (!"".equals(filename))
				saveAfterExpanding = intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (m_cancelled) {
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				return;
			} else if (p != null) {
				Resources res = getResources();
				if (res != null) {
					m_expander = new Playlist.Expander(p.id, p.name);
					if (m_expander != null) {
						String[] expanderFiles = 
								res.getStringArray(filesResId);
						String[] expanderTitles = 
								res.getStringArray(titlesResId);
						String[] expanderDescriptions = 
								res.getStringArray(descriptionsResId);
						String[] expanderTrackTypes = 
								res.getStringArray(trackTypesResId);
						// The new playlist keeps the source playlist's metadata; only the tracks
						// come from the resource arrays.
						m_expander.description = p.description;
						m_expander.copyright = p.copyright;
						m_expander.author = p.author;
						m_expander.version = p.version;
						m_expander.ownerClass = p.ownerClass;
						expl = m_expander.
								expand(expanderFiles, expanderTitles, 
										expanderDescriptions, 
										expanderTrackTypes).build();
					}
				}
			}
			
			// Checked after expand returns, so a CANCEL during expansion discards the result
			// before any status or broadcast reports success.
			if (m_expander != null && m_expander.isCancelled()) {
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, plId);
				return;
			}

			if (expl != null) {
				setStatus(PlaylistManagerStatus.EXPANDED);
				// AudioService gets the expanded playlist before sharedPlaylist is replaced and
				// the broadcast is sent.
				AudioService.onPlaylistExpanded(expl);
				if (expl != null) {
					Intent expandedIt = new Intent();
					expandedIt.setAction(BCAST_PLAYLIST_EXPANDED);
					expandedIt.addCategory(Intent.CATEGORY_DEFAULT);
					sharedPlaylist = expl;
					expandedIt.putExtra(EXTRA_PLAYLIST_ID, expl.id);
					m_broadcastManager.sendBroadcast(expandedIt);
				}
				// The status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING,
				// so receivers get the expanded broadcast first and then a saved or error
				// broadcast.
				if (saveAfterExpanding) {
					savePlaylist(expl, filename);
					return;
				}
			} else {
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, plId);
				return;
			}
			return;
		}
		
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistManagerStatus.SAVING);
			// This saves whatever playlist is shared; if none is, savePlaylist reports
			// ERROR_SAVING.
			Playlist p = sharedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(p, filename);
			return;
		}
		
		// A CANCEL intent reaches the worker only after queued jobs ahead of it; its real effect
		// happens in onStartCommand.
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		if (ACTION_CANCEL.equals(intent.getAction())) {
    			m_cancelled = true;
    			if (m_loader != null)
    				m_loader.state = Playlist.Loader.LoaderState.CANCELLED;
    	    	if (m_expander != null)
    	    		m_expander.cancel();
    	    	stopSelf();
    		}
    	}
    	
        return super.onStartCommand(intent, flags, startId);
    }
}
