package com.dorvezo.greeicyjuanes.minifalda;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import com.dorvezo.greeicyjuanes.minifalda.CacheItem.CacheState;

/**
 * The activity is its own click handler for the control buttons and its own track-selected and
 * track-menu listener, which is why refreshList passes this activity three times when it builds
 * the TrackListAdapter.
 */
public class Audio578034 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener {

    @SuppressWarnings("FieldCanBeLocal")
    private static boolean initialFlag = true;

    /**
     * Shared by every instance of the activity; isParentReachable asks it with the string
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour from the last swatch that was not -1; it stays 0 until
     * onToolbarSwatchReady supplies one and is then painted onto the music control panel.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved and restored under "StatusText", and it is
     * compared with the no_track string to decide whether a real title is showing before the title
     * is blanked or replaced.
     */
    private String statusText;

    /**
     * -1 until onCreate reads it from AppInfo.
     */
    int themeIndex = -1;
    /**
     * -1 when no sound request is pending. Otherwise it holds 1, 2 or 3 (ringtone, notification,
     * alarm), and permRequestTrack holds the track position.
     */
    private int permRequestCode = -1;
    private int permRequestTrack = -1;

    // Member variables
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * instead of queuing another one behind it.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, previous, next, the title, both time labels and the mode icons in
     * their on state; applyColorTheme overwrites it from the toolbar theme or from a swatch.
     */
    private int activeTint = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons in their off state; applyColorTheme derives it from
     * the toolbar theme colour and activeTint.
     */
    private int inactiveTint = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection reports back. It keeps onStart
     * from binding a second time and tells onStop that unbindService is needed even when the
     * connection never completed.
     */
    private boolean serviceStarted = false;
    /**
     * These flags are only read in this class; with all of them true every sound and share item is
     * offered, the ringtone item still depending on hasTelephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Read by onCreateOptionsMenu to pin the share item to the toolbar, or to remove it when
     * false.
     */
    private boolean showShareAction = true;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Visibility the blinker applies on its next tick; the runnable flips it after each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * The three receivers are non-null only while registered: onStart creates and registers each
     * one and onStop unregisters and clears it, so a null check doubles as a registered flag.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart or onStop can need it for registering and unregistering
     * the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created with no looper argument while the activity is constructed, so it posts to the main
     * thread; removeDialog and showDialog calls from task callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Re-fetched by refreshControls and resetSeekBar and cleared in onStop; the progress updater
     * does nothing while it is null.
     */
    private SeekBar seekBar;
    private CacheSyncTask cacheTask;
    private int displayRotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, or -1 when there is none.
     * onServiceConnected or refreshList, whichever can play it first, plays the track and resets
     * this to -1 so it plays once.
     */
    private int autoPlayTrack = -1;
    /**
     * The list shown by the adapter. It can be replaced by the player's copy or by the playlist
     * manager's result, so comparisons with the player's list go through isSamePlaylist rather
     * than reference equality.
     */
    private Playlist playlist;

    private AudioCache audioCache;

    // Service-related fields
    private AudioService audioService;
    /**
     * Handles completion of the bind made in onStart or playTrack. It reconciles the activity's
     * list with whatever the player already holds before acting on a track picked earlier or a
     * pending auto-start.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is taken from the ServiceBinder's serviceReference; the steps below
            // still check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refresh UI and retrieve track info
            refreshControls();

            // Make sure the time display is blinking/steady according to player status
            if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Check to see if player is synced with list
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // A non-empty list in the player that is a different playlist is left alone, and
                // the activity keeps its own; a null or empty one is replaced by the activity's
                // list.
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    // Use the service's copy if it's the same playlist
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        playlist = playerPlaylist;
                        // Clearing startPosition and resume-on-start is repeated wherever this
                        // class hands the player a list or sends it a play request from the list.
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    // The player has no playlist - set the one we've just loaded
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                }

                // If the user selected a track, play it!
                if (autoPlayTrack >= 0) {
                    // A track picked before the bind completed wins over a pending auto-start,
                    // which would play index 0; both markers are cleared so refreshList does not
                    // start playback a second time.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // getShuffleMode and getRepeatMode read the saved preferences first, so the icons are
            // correct even when no list has arrived yet.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here. serviceStarted stays true, so onStart does not
            // bind again until onStop has reset both flags, and audioService keeps its last
            // reference.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio578034_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCache = null;
        }
    };

    // Current time blinker
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles the current-time view between visible and invisible;
            // stopTitleBlink sets it visible again, so stopping between ticks does not leave the
            // time hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Seekbar thread
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Reads the position from the player rather than waiting for broadcasts. It reposts
            // itself every second only while the player reports playing, so a pause or stop ends
            // the loop until refreshControls starts it again. A position of -1 is passed to the
            // seek bar as is, where ProgressBar clamps it to 0, and the label shows 0:00.
            int curPos;

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                curPos = audioService.getPosition();
                if (curPos != -1) {
                    seekBar.setProgress(curPos);
                    setCurrentTime(TimeFormatter.format(curPos));
                } else {
                    seekBar.setProgress(curPos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Always returns "audio_event": the type name lowercased, plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * After the base class's delayed ad step, the content ad is loaded into contentAdLayout, the
     * same container onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, container);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 marks a missing background colour, and the panel then keeps its colour; the
        // foreground is applied either way. A foreground of -1 makes applyColorTheme fall back to
        // the toolbar theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            // Set background color of music control panel to toolbar color
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Set foreground color for all the controls
        applyColorTheme(fgColor);
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored; any other position goes to playTrack, which sets it as
        // the list's current index before asking the player to start it.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Track info dialog state. These fields survive recreation through onSaveInstanceState and
     * onCreate, and onPrepareDialog reads them to fill dialog 2.
     */
    boolean showingTrackInfo;
    View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while progress dialog 3 is showing; it is saved under
     * "GettingTrackInfo" so onCreate can restart the fetch, and it is cleared when the fetch ends
     * or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose info failed to load. isDifferentHtml compares against it,
     * so the same stream is not fetched again, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each item's group id picks the action and its item id carries the track position, which
        // onContextItemSelected reads back with getItemId. An invalid position adds nothing, so no
        // menu entries appear.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // Set as ringtone
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            // Set as notification
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Set as alarm sound
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio578034_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean hasTelephony() {
        // True when the service is unavailable; only a manager that reports PHONE_TYPE_NONE gives
        // false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns from the settings screen opened by checkWriteSettingsAndSet. The result code is
        // ignored and the permission is checked again directly. If it was granted, the stored
        // action moves on to the storage permission step; otherwise the pending pair is dropped.
        if (requestCode == 50) { // ACTION_MANAGE_WRITE_SETTINGS
            if (canWriteSettings()) {
                if (permRequestCode != -1 && permRequestTrack != -1) {
                    checkPermissionThenSet(permRequestCode, permRequestTrack);
                }
            } else {
                permRequestCode = -1;
                permRequestTrack = -1;
            }
        }

        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands the activity's list to the player and starts the list's current index, or 0
        // without a list. Unlike playTrack it leaves resume-on-start untouched, and it does
        // nothing until the service reference exists.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.PLAYER_TYPE", 0);
                startService(i);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the player holds this list, the service moves to the previous track. Otherwise
            // only the list's current index moves and the rows redraw, without starting playback.
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as previous: the service advances when it holds this list, otherwise the
            // list advances locally with AdvanceType.MANUAL and the rows redraw.
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle between shuffle off and shuffle on
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackMenu. An id of -1, or a group not
        // handled below, goes to the base class.
        int trackPos = item.getItemId();
        if (trackPos == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // Set as ringtone
                if (ringtoneEnabled) {
                    // From Build.VERSION_CODES.M onwards the app must be allowed to modify system
                    // settings first; without that, the confirmation dialog offers the settings
                    // screen and the request resumes in onActivityResult.
                    if (canWriteSettings()) {
                        checkPermissionThenSet(1, trackPos);
                    } else {
                        checkWriteSettingsAndSet(1, trackPos);
                    }
                }
                break;

            case 2: // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(2, trackPos);
                    } else {
                        checkWriteSettingsAndSet(2, trackPos);
                    }
                }
                break;

            case 3: // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(3, trackPos);
                    } else {
                        checkWriteSettingsAndSet(3, trackPos);
                    }
                }
                break;

            case 4: // Share
                if (shareEnabled) {
                    String shareText;
                    AudioItem audioItem;
                    Intent i = null;
                    // whatHappened holds the message to toast when no share intent gets built;
                    // each path that leaves i null sets it, either for a missing list or for a
                    // missing item.
                    int whatHappened = -1;

                    if (playlist == null) {
                        whatHappened = R.string.error_no_playlist;
                    } else {
                        // Get info about the track the user wants to share
                        audioItem = playlist.getItem(trackPos);

                        if (audioItem != null) {
                            shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            }

                            // Start the share activity
                            i = new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            whatHappened = R.string.error_could_not_get_selected_item;
                        }
                    }

                    if (i == null) {
                        Toast.makeText(this, whatHappened, Toast.LENGTH_LONG).show();
                    } else {
                        startActivity(i);
                    }
                }
                break;

            case 6: // Show track info
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackPos);
                    if (ai != null) {
                        // The item is parked in pendingItem before showDialog(3), because
                        // onPrepareDialog for the progress dialog reads it to choose and start the
                        // right info task.
                        pendingItem = ai;
                        showDialog(3);
                    }
                }
                break;

            case 11: // Download and play
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackPos);
                    // Only cacheable items that are not live streams can be downloaded; anything
                    // else is ignored silently.
                    if (ai != null && ai.isCacheable() && !ai.streamInfo.isLive()) {
                        int reqCode = RequestCodes.nextRequestCode();
                        Playlist list = playlist;
                        String title = ai.title;

                        // Intent that starts playback once the download is done
                        Intent playIntent = new Intent("com.dorvezo.greeicyjuanes.minifalda.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TRACK_INDEX", trackPos);
                        playIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.PLAYLIST_ID", list.id);
                        }
                        // Together with the track index and title, the play intent carries the
                        // playlist id, the manager's action prefix and a PendingIntent that loads
                        // Audio578034_playlist.json; the cache receives the play intent as the
                        // action to run when the download completes.
                        playIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.PLAYLIST_MANAGER_PREFIX", Audio578034_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio578034_PlaylistManager.createLoadIntent(this, "Audio578034_playlist.json");
                        // Each PendingIntent gets its own code from RequestCodes.nextRequestCode(), because
                        // the system reuses an existing PendingIntent whose intent and request
                        // code match.
                        playIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
                        // With flags 0 an existing PendingIntent that matches keeps its old
                        // extras, which is another reason each one gets a fresh request code.
                        PendingIntent cacheIntent = PendingIntent.getService(this, reqCode, playIntent, 0);

                        if (cacheIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent with autoplay on and
                            // the PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(ai.url, false, true, cacheIntent);
                            } else {
                                Intent i = new Intent("com.dorvezo.greeicyjuanes.minifalda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI", ai.url);
                                i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.AUTOPLAY", true);
                                i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.AUTOPLAY_INTENT", cacheIntent);
                                startService(i);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues the download without autoplay, either by a direct call or by a DOWNLOAD
            // intent with AUTOPLAY set to false.
            case 12: // Download
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackPos);
                    if (ai != null && ai.isCacheable() && !ai.streamInfo.isLive()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(ai.url);
                        } else {
                            Intent i = new Intent("com.dorvezo.greeicyjuanes.minifalda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI", ai.url);
                            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; unlike download and delete, there is no
            // intent fallback.
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem ai = playlist.getItem(trackPos);
                    if (ai != null) {
                        cacheService.cancelDownload(ai.url);
                    }
                }
                break;

            case 14:
            case 15: // Play track
                playTrack(trackPos);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause current track
                if (audioService != null && playlist != null) {
                    // Acts only when the player is on this list and this row is its current item,
                    // so a menu opened on another row does not pause the playing track.
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentItem(trackPos);
                    if (currentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);

                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;

            // Same guard as pause: only the row the player is currently on can be stopped from its
            // menu.
            case 17: // Stop current track
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentItem(trackPos);
                    if (currentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);

                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;

            case 18: // Reset track
                if (audioService != null && playlist != null) {
                    // If it's this track, we have to tell the AudioService
                    boolean forceRefresh = false, currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentItem(trackPos);
                    if (currentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackPos), 0);
                        }

                        // Signal that the recycler should be refreshed
                        forceRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackPos), 0);

                        // Signal that the recycler should be refreshed
                        forceRefresh = true;
                    }

                    if (forceRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent to AudioCacheService.
            case 19: // Delete downloaded file
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackPos);
                    if (ai != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(ai.url);
                        } else {
                            Intent i = new Intent("com.dorvezo.greeicyjuanes.minifalda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI", ai.url);
                            startService(i);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, even when its guard let nothing
        // happen.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio578034_activity_title);

        // The music_controls stub is replaced by the controls layout. With NO_ID as the inflated
        // id, the inflated root keeps the id from its own layout instead of taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updateControls swaps their visibility on
        // every state change.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set buttons
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here, in playTrack and in several handlers, so
        // the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getThemeId(this);
        }

        boolean startDownloadingTrackInfo = false;

        // Restores the track info dialog state and the refresh spinner flags written by
        // onSaveInstanceState. A saved pending item means its info fetch was cut off and has to
        // run again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Make sure we get the info if it's pending
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startDownloadingTrackInfo = true;
            }

            // Set track info stuff
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore track title
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Progress?
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            // Are we able to expand the playlist?
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to play as soon as possible
        Intent intent = getIntent();
        if (intent != null) {
            // Stays -1 when the extra is absent; a valid index is played once the service is bound
            // and the list is ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // We are not auto-starting initially
        autoStartPending = false;

        // Load or expand the saved playlist
        if (!Audio578034_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio578034_track_types, R.array.Audio578034_track_files);
            if (playlistExpandable) {
                // The age limit drops to 0 while track info is being shown or refetched; otherwise
                // a saved list up to a day old is accepted.
                needRefresh = true;
                // Accept a saved playlist up to one day old
                loadPlaylist(showingTrackInfo || startDownloadingTrackInfo ? 0L : 86400000L);
            } else {
                // The fixed list takes its play order and repeat mode from the saved preferences
                // before refreshList hands it to the adapter.
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.id = "Audio578034/playlist_1";
                Playlist.Expander loaded = expander.withTracks(this, R.array.Audio578034_track_files, R.array.Audio578034_track_titles, R.array.Audio578034_track_descriptions, R.array.Audio578034_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.playOrder = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClass = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // The playlist manager is already busy - see if we can expand the playlist or not
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio578034_track_types, R.array.Audio578034_track_files);
            }

            if (Audio578034_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set content ad
        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAd);

        // Get display orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set up toolbar colors
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while the info
        // loads. onPrepareDialog fills or starts them, and dialog 3 is removed after each fetch so
        // that it is built again the next time.
        switch (id) {
            case 2:
                // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
                // the views inside the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            // OK and cancel both clear showingTrackInfo, so onPrepareDialog and
                            // the saved state stop treating the dialog as open.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task, forgets the
                        // item and removes the dialog; with no task running the dialog is only
                        // dismissed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up Share menu item
        if (showShareAction) {
            // The share item is pinned to the toolbar with the share icon; setShowAsAction is
            // applied twice with the same value.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only while a refresh action is offered. A spinner requested before
        // the menu existed, recorded in progressWhenReady, starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the service reference dropped; the bind itself was
        // released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AudioItem ai;

        // Handle item selection
        int itemID = item.getItemId();

        // The scroll position is saved before the manager rebuilds the list, so refreshList can
        // restore it from preferences afterwards.
        if (itemID == R.id.refresh) {
            saveScroll();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        // This item always reports that there is no current track.
        if (itemID == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        }
        if (itemID == R.id.share) {
            String info = "";
            // Prefers the player's now-playing text, with the no-track label counting as nothing.
            // With no media loaded, the list's current item is described instead. The last resort
            // is R.string.listening_to with AppInfo's app name.
            if (audioService != null && audioService.hasCurrentTrack()) {
                // For example, with now-playing text "Song A" and a shareable current item, the
                // text becomes listening_to formatted with "Song A", followed by a space and the
                // item's URL.
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    info = getString(R.string.listening_to, nowPlaying);
                }

                // If the current track is a link, add it
                ai = audioService.getCurrentItem();
                if (ai != null && ai.isShareable()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += ai.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                info = describeTrack(playlist.getCurrentItem());
            }

            // Make up a statement if none provided
            if (info.length() == 0) {
                info = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
            }

            // Start the share activity
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_TEXT, info);
            startActivity(i);
            return true;
        }

        // Then player-related items
        if (itemID == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;
        }

        // Shuffle choices are passed on to the base class afterwards. Repeat choices return true
        // directly, but without a list they fall through to the base class unapplied.
        if (itemID == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            return super.onOptionsItemSelected(item);
        }
        if (itemID == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            return super.onOptionsItemSelected(item);
        }

        if (itemID == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
        }

        if (itemID == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
        }

        if (itemID == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save scroll position
        saveScroll();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it when the activity
        // is kept across a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set. Each optional field shows its
        // heading, divider line and text when non-empty and hides all three otherwise, and a
        // missing title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View v;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                v = trackInfoView.findViewById(R.id.artist_heading);
                View vb = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (vb != null) {
                        vb.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (vb != null) {
                        vb.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                vb = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (vb != null) {
                        vb.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (vb != null) {
                        vb.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                vb = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (vb != null) {
                        vb.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (vb != null) {
                        vb.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                vb = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (vb != null) {
                        vb.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (vb != null) {
                        vb.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                vb = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (vb != null) {
                        vb.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (vb != null) {
                        vb.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch. A live stream's info comes from AudioInfoLoadTask unless
            // that URL failed before; any other item's description is read from its asset or its
            // file.
            final AudioItem finalPendingItem = pendingItem;

            if (finalPendingItem != null) {
                if (finalPendingItem.streamInfo.isLive()) {
                    // A live URL that matches lastBadHtml, or a null one, skips the network and
                    // shows the dialog at once with empty metadata.
                    if (isDifferentHtml(finalPendingItem.url)) {
                        pendingItem = finalPendingItem;
                        AudioInfoLoadTask.AudioInfoListener listener = new AudioInfoLoadTask.AudioInfoListener() {

                            @Override
                            public void onAudioInfoLoaded(String url, TrackMetadata metadata) {
                                showTrackInfo(finalPendingItem, metadata);
                            }

                            @Override
                            public void onAudioInfoLoadError(String url) {
                                // Recording the URL makes the next info request for the same
                                // stream skip the fetch, while the dialog still opens with empty
                                // metadata.
                                lastBadHtml = url;
                                showTrackInfo(finalPendingItem, TrackMetadata.empty());
                            }

                            @Override
                            public void onProgressUpdate(String message) {
                            }
                        };
                        AudioInfoLoadTask task = new AudioInfoLoadTask(listener);
                        infoTask = task;
                        task.execute(finalPendingItem.url);
                    } else {
                        showTrackInfo(finalPendingItem, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = finalPendingItem;
                    FileTrackInfoTask.FileTrackInfoListener listener = new FileTrackInfoTask.FileTrackInfoListener() {

                        @Override
                        public void onAssetTrackInfoLoaded(String description) {
                            onFileTrackInfoLoaded(description);
                        }

                        @Override
                        public void onFileTrackInfoLoaded(String description) {
                            // The result replaces every info field, with the title from the item,
                            // the description from the task and the rest empty. The scroll is
                            // reset, the progress dialog removed and dialog 2 opened.
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);

                            showingTrackInfo = true;
                            trackInfoTitle = finalPendingItem.title;
                            trackInfoDescription = description;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoScrollY = 0;
                            showDialog(2);
                        }
                    };

                    // Assets are opened relative to the playlist folder. For example, url "a.mp3"
                    // with folder "music" opens "music/a.mp3", and a null or empty folder opens
                    // "a.mp3" as is.
                    if (finalPendingItem.isAsset()) {
                        AssetInfoLoadTask task = new AssetInfoLoadTask(listener);
                        infoTask = task;
                        try {
                            String uriStr = finalPendingItem.url;
                            String folder = playlist.folder;
                            String path = folder == null || "".equals(folder) ? uriStr : folder + "/" + uriStr;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        infoTask = task;
                        task.execute(finalPendingItem.url);
                    }
                }
            } else {
                // No item to get info for - remove the progress dialog
                if (handler != null) {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on a later turn of the main loop.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry for the current shuffle mode; any mode other than SEQUENTIAL
        // checks the shuffle-on entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                item = subMenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed in the switch, keep the off entry checked.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the action (1, 2 or 3), and permRequestTrack is the track position
        // stored by checkPermissionThenSet. A denied or empty result sets nothing. The stored pair
        // is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permRequestCode = -1;
        permRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list, coming back to the screen picks up the manager's latest state:
        // EXPANDED expands again and SAVED reloads a saved list up to a day old. Ads resume only
        // on this path.
        if (playlistExpandable) {

            AdHelper.resumeAds();

            PlaylistManagerStatus status = Audio578034_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If we're getting track info, save this track!
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save status of and track metadata
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Get scroll
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info stuff
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save refresh icon progress status
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        // Are we able to expand the playlist?
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Current metadata
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent is used only for binding, and BIND_AUTO_CREATE creates the service when
        // needed. serviceStarted marks the bind as requested until onServiceConnected sets
        // serviceBound.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.dorvezo.greeicyjuanes.minifalda.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered with the local broadcast manager, so only broadcasts sent
        // through it inside this process arrive.
        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvezo.greeicyjuanes.minifalda.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvezo.greeicyjuanes.minifalda.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs at once with whatever audioService still holds; onServiceConnected refreshes again
        // when the bind completes.
        refreshControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding, so no
        // second save starts while one is in progress.
        if (playlistExpandable && !Audio578034_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel cache sync
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in flight, or one whose service disconnected, is released too. Both flags
        // are cleared so that the next onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // titleView and seekBar are dropped so that the next refresh looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
        // onStart binds again, and the connection restarts the blink while paused.
        stopTitleBlink();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private String describeTrack(AudioItem ai) {
        // Builds the title, then album, artist and year in parentheses for those present, then the
        // URL if shareable, all wrapped in listening_to. For example, title "Song", artist "Band",
        // year "1999" and no album give "Song (Band, 1999)". Without a title only the URL is used,
        // and a null item gives listening_to formatted with an empty string.
        String info = "";

        if (ai != null) {
            String summary = ai.title;
            if (summary != null && summary.length() > 0) {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;

                boolean useAl = album != null && album.length() > 0;
                boolean useAr = artist != null && artist.length() > 0;
                boolean useY = year != null && year.length() > 0;

                // Add album, artist and year if known
                if (useAl || useAr || useY) {
                    info = summary + " (";
                    if (useAl) {
                        info += album;
                        if (useAr) {
                            info += ", " + artist;
                        }
                        if (useY) {
                            info += ", " + year;
                        }
                    } else if (useAr) {
                        info += artist;
                        if (useY) {
                            info += ", " + year;
                        }
                    } else if (useY) {
                        info += year;
                    }
                    info += ")";
                } else {
                    info = summary;
                }

                // If the track is a link, add it
                if (ai.isShareable()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += ai.url;
                }
            } else {
                String desc = ai.url;
                if (desc != null && desc.length() > 0) {
                    info = ai.url;
                }
            }
        }

        info = getString(R.string.listening_to, info);

        return info;
    }

    private void loadPlaylist(long ageLimit) {
        // Asks the manager to load Audio578034_playlist.json no older than ageLimit milliseconds.
        // The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
        // expandPlaylist.
        Intent intent = new Intent("com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.action.LOAD", null, this, Audio578034_PlaylistManager.class);
        intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.FILENAME", "Audio578034_playlist.json");
        intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(intent);
    }

    private void setStreamTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Metadata other than the instance returned by TrackMetadata.empty() adds the song title
        // under the item title after a blank line, and builds a status block with online state,
        // listeners, peak, maximum and bitrate on separate lines. Without it only the item title
        // is set. Artist, album and year are cleared in both cases, and the description comes from
        // the item.
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task and item are cleared at once, then the dialog swap is posted to the handler so
        // it runs on the main thread even when called from a task callback.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.url);
                }
            });
        }
    }

    private boolean isDifferentHtml(String html) {
        // False for null and for the URL that last failed, so a null URL is treated like a failed
        // one and is not fetched.
        return html != null && !html.equals(lastBadHtml);
    }

    // Used by the listeners Audio578034MetadataForwarder, Audio578034TrackInfoFiller and
    // Audio578034TrackInfoFallback.
    static void showTrackInfoFor(Audio578034 activity, AudioItem item, TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    static void resetTrackInfoScroll(Audio578034 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearInfoTask(Audio578034 activity) {
        activity.infoTask = null;
    }

    static void clearPendingItem(Audio578034 activity) {
        activity.pendingItem = null;
    }

    private boolean isCachedFileOnDisk(String fileName) {
        // False without a bound cache service or for a null or empty name; otherwise checks that
        // the path the service gives for that name exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives status updates from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the player is on another list, so its state does not
            // change this screen's controls.
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.dorvezo.greeicyjuanes.minifalda.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                String val = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.STATE");
                intent.getIntExtra("com.dorvezo.greeicyjuanes.minifalda.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the service has to send
                // the exact name of a PlaybackState constant.
                state = AudioService.PlaybackState.valueOf(val);
                switch (state) {
                    // Preparing shows the pause button, stops the blink and zeroes the time before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopped zeroes the position, shows the play button and stops the blink;
                        // the title is cleared unless it already shows no_track.
                        resetSeekBar();
                        updateControls(false);
                        stopTitleBlink();

                        // Clear the playing title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshControls();
                        updateControls(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updateControls(false);
                        startTitleBlink();
                        break;
                }

                // The rows redraw after every state change so each row can reflect the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvezo.greeicyjuanes.minifalda.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the time label only while a seek bar is
                // held.
                if (seekBar != null) {
                    int val = intent.getIntExtra("com.dorvezo.greeicyjuanes.minifalda.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(val);
                    setCurrentTime(TimeFormatter.format(val));
                }
            } else if ("com.dorvezo.greeicyjuanes.minifalda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text arriving while the player is stopped
                // and a real title is showing blanks the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.dorvezo.greeicyjuanes.minifalda.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvezo.greeicyjuanes.minifalda.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED matches none of these branches; only ERROR shows its message as
                // the title.
                String message = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Ringtone helper functions
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dorvezo.greeicyjuanes.minifalda.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvezo.greeicyjuanes.minifalda.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Whether the player follows this list is decided before the field is replaced: it
            // does if it has no list or has the same playlist.
            if ("com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the player addressing our playlist?
                boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();

                // The manager hands the list back through its static current-playlist slot; null
                // leaves the screen as it was.
                Playlist tmp = Audio578034_PlaylistManager.getCurrentPlaylist();
                if (tmp != null) {
                    playlist = tmp;

                    // Keep the current repeat and shuffle modes
                    playlist.repeatMode = repeat;
                    playlist.playOrder = mode;
                    syncWithPlayer(playlist);
                    refreshList();

                    // Update controls
                    updateModeIcons();

                    // The loaded list is saved straight back through the manager.
                    savePlaylist();

                    // If the player is addressing our playlist, give it the new copy
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshControls();

                    // Make sure the time display is blinking/steady according to player status
                    if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is the player addressing our playlist?
                boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Same steps as a load, without saving, since expandPlaylist asks the manager to
                // save after expanding; the spinner stops whether or not a list came back.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();

                Playlist tmp = Audio578034_PlaylistManager.getCurrentPlaylist();
                if (tmp != null) {
                    playlist = tmp;

                    // Keep the current repeat and shuffle modes
                    playlist.repeatMode = repeat;
                    playlist.playOrder = mode;
                    syncWithPlayer(playlist);
                    refreshList();

                    // Update controls
                    updateModeIcons();

                    // If the player is addressing our playlist, give it the new copy
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else if (!"com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED matches none of these branches. ERROR stops the spinner only for
                // ERROR_EXPANDING, and an unknown status name makes valueOf throw.
                String statusName = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the player. If the player holds an older copy of the same playlist, its
     * position is carried over first. If the player holds a different playlist, this returns
     * without touching it. If the player has no list, it just receives newPlaylist. Callers assign
     * newPlaylist to playlist first, so matches compares the player's copy with the new
     * list.
     */
    private void syncWithPlayer(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepare();
                if (!playerPlaylist.matches(playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the player's current track in the new playlist
                    int index = playerPlaylist.getCurrentIndex();
                    // The player's own index is used only if the new list's item at that index is
                    // the one the player reports as current. Otherwise the current item is looked up
                    // in the new list, first as the same item and then by URI. For example, if a track
                    // moved from index 4 to index 2 after expanding, indexOf finds 2.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's playback state is copied onto the new list whenever the player's
                // list matched or was the same playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The pair is stored before the dialog, so onActivityResult can resume the action after the
     * settings screen; each way of declining drops it.
     */
    private void checkWriteSettingsAndSet(int requestCode, int trackPosition) {
        // Save what we were trying to do
        permRequestCode = requestCode;
        permRequestTrack = trackPosition;

        // Ask for permission
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's page in the write-settings screen; 50
                        // is the request code onActivityResult looks for.
                        settingsIntent.setData(Uri.parse("package:com.dorvezo.greeicyjuanes.minifalda"));
                        startActivityForResult(settingsIntent, 50);
                        break;

                    // Cancel, any other button, and cancelling the dialog all drop the stored
                    // pair.
                    case DialogInterface.BUTTON_NEGATIVE:
                        permRequestCode = -1;
                        permRequestTrack = -1;
                        break;

                    default:
                        permRequestCode = -1;
                        permRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permRequestCode = -1;
                permRequestTrack = -1;
            }
        });
    }

    private static boolean isStorageMounted() {
        // True only when external storage is mounted for writing; MEDIA_MOUNTED_READ_ONLY does not
        // count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm for the track at
     * trackPosition. The pair is stored because a permission result arrives later, in
     * onRequestPermissionsResult. If the permission is already granted, the sound is set at once
     * and the stored pair is cleared.
     */
    private void checkPermissionThenSet(int requestCode, int trackPosition) {
        // Save what we were trying to do
        permRequestCode = requestCode;
        permRequestTrack = trackPosition;

        // Make sure we have permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and its
            // OK button requests the permission with permRequestCode; otherwise the request goes
            // out at once. Either way the result reaches onRequestPermissionsResult with the
            // action code as its request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask for permission
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio578034.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permRequestCode = -1;
                                permRequestTrack = -1;
                                break;

                            default:
                                permRequestCode = -1;
                                permRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permRequestCode = -1;
                        permRequestTrack = -1;
                    }
                });
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Set up ringtone
            switch (requestCode) {
                // Codes outside 1 to 3 set nothing here, but the pair is still cleared.
                case 1:
                    setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permRequestCode = -1;
            permRequestTrack = -1;
        }
    }

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name for toasts; any other type throws
        // IllegalArgumentException, so callers pass only the three types used in this class.
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private boolean canWriteSettings() {
        // Below Build.VERSION_CODES.M the write-settings check is skipped and the result is true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private void setAsSound(int trackIndex, int type) {

        // Checks run in order: mounted storage, a list, a valid index with an item, not a live
        // stream, and telephony for ringtones. Each failure shows a toast and stops. Only then is
        // SetRingtoneService started with the item, the list's folder and the type.
        if (!isStorageMounted()) {
            // We can't set a ringtone
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            // There's no playlist to pull the AudioItem from
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the track
        AudioItem ai = null;
        if (playlist.isValidIndex(trackIndex)) {
            ai = playlist.getItem(trackIndex);
        }

        // Do we have one?
        if (ai != null) {
            // If the track is a live stream, don't do anything
            if (ai.streamInfo.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            // If it's a ringtone but the device is not a phone, don't do anything
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // OK - we can set the sound - start SetRingtoneService
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.SetRingtoneService.AUDIO_ITEM", ai);
            intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyColorTheme(int activeColor) {
        TextView tv;
        int resourceId;

        // With -1, the foreground colour for the toolbar theme's colour becomes activeTint; if the
        // theme attribute does not resolve, the previous activeTint stays.
        if (activeColor == -1) {
            resourceId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, resourceId));
                this.activeTint = activeColor;
            }
        } else {
            this.activeTint = activeColor;
        }

        // inactiveTint starts equal to activeTint. When the theme resolves, activeColor is reused
        // for the toolbar colour and the inactive tint is derived from it and activeTint.
        inactiveTint = activeTint;
        resourceId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            activeColor = ThemeUtils.getThemeColor(this, resourceId);
            inactiveTint = ThemeUtils.getInactiveColor(activeColor, activeTint);
        }

        // Tint the play button
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Tint the pause button
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Tint Now Playing text
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }

        // Tint current time
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }

        // Tint previous button
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Tint next button
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Tint shuffle icon
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        // Tint repeat icon
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        // Tint total time
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
    }

    private SharedPreferences getPrefs() {
        // Mode preferences live in a named file, separate from the getPreferences file that
        // saveScroll uses.
        return this.getSharedPreferences("com.dorvezo.greeicyjuanes.minifalda.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        // Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode constant
        // makes valueOf throw.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? null : Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. The list, then the player, then OFF are consulted only when
        // the preferences give null.
        Playlist.RepeatMode repeat = loadRepeatPref();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: preference, list, player, then SEQUENTIAL.
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The mode goes to the player, the list and the icon, and is then committed synchronously
        // so the next getRepeatMode call reads it; a null or empty message shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Switching to SHUFFLE reorders the activity's list, and also the player's list unless
        // isSameInstance reports it is the activity's list, so one shared instance is not shuffled
        // twice. SEQUENTIAL only changes playOrder. The mode is then stored like the repeat mode.
        Playlist playerPlaylist, pl = null;
        if (playlist != null) {
            pl = playlist;
            pl.playOrder = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Do we even have a player?
        playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.playOrder = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (pl != null ? !playerPlaylist.isSameInstance(pl) : true) {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the drawable and uses the inactive tint, and SHUFFLE keeps the
        // drawable and uses the active tint.
        int colorId;
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = inactiveTint;
                    break;
                case SHUFFLE:
                    colorId = activeTint;
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ib.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int colorId;
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // ONE_TRACK switches to the repeat-one drawable, while OFF and ALL_TRACKS both use the
            // plain repeat drawable and are told apart by tint.
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = inactiveTint;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = activeTint;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = activeTint;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and cancel share one listener, which tells them apart by the button argument;
        // cancelListener covers the dialog being cancelled without a button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updateControls(boolean playing) {
        // Pause shows only while playing and while the player holds this list; every other case
        // shows play.
        if (playing && isPlayingCurrent()) {

            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // Remember the full title for status
        statusText = title;

        // The view is looked up lazily and cached; onStop and playTrack null it so the next call
        // finds it again.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String title) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }

    private void setCurrentTime(String title) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Cleared in onCreate and after any start; when true, onServiceConnected and refreshList play
     * the first track.
     */
    private boolean autoStartPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps a refresh item; the spinner methods act on it directly
     * once it is set.
     */
    private MenuItem refreshItem;
    /**
     * A spinner request made before the menu existed; onCreateOptionsMenu starts it and
     * hideRefreshSpinner clears it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the menu.
     */
    private boolean needRefresh;
    /**
     * Whether the list goes through the playlist manager; it decides saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;

    private void showRefreshSpinner() {
        boolean showSpinner = true;

        // Show now if the menu item exists, else when the menu is created
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showSpinner = false;
        }

        progressWhenReady = showSpinner;
    }

    private void hideRefreshSpinner() {
        // Stop action item refresh animation
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    private void saveScroll() {
        // Stores the first fully visible row, or 0 when none is, along with the list's playback
        // state and current index, in this activity's own preferences; restoreScroll reads back
        // only the row.
        if (layoutManager != null) {
            // Get the first visible view position index
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Store the index
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only give it the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio578034));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        restoreScroll();

        // Start a requested or pending track if the player isn't busy with this list
        if (playlist != null && audioService != null) {
            // Because && binds tighter than ||, a ready player is enough, and a paused one
            // qualifies only when it is on another list. A picked track is dropped either way, so
            // it gets at most one chance here.
            boolean sync, userSelectedTrack = autoPlayTrack >= 0;

            if (userSelectedTrack) {
                sync = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isReady() || audioService.isPaused() && !sync) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoStartPending) {
                return;
            } else {
                sync = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isReady() || audioService.isPaused() && !sync) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    private void expandPlaylist() {
        // Stores a new list built with the current shuffle and repeat modes in the manager's
        // current slot before starting EXPAND with the resource array ids. SAVE_AFTER_EXPANDING
        // asks the manager to save once done, and the answer arrives as PLAYLIST_EXPANDED or as
        // ERROR.
        Intent intent = new Intent("com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio578034_PlaylistManager.class);

        // Set up new state
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.id = "Audio578034/playlist_1";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.playOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio578034_PlaylistManager.setCurrentPlaylist(expander.build());

        // Expand the new playlist
        intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio578034_track_files);
        intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio578034_track_titles);
        intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio578034_track_descriptions);
        intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio578034_track_types);
        intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.FILENAME", "Audio578034_playlist.json");
        intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    private boolean isPlayingCurrent() {
        // The test used throughout: a player, a list, and the player holding the same playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void playTrack(int trackIndex) {
        // Set track first in Playlist then tell AudioService to play it
        if (playlist != null) {
            // The list's index is set even when nothing can play, so the row still shows as
            // current.
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the track
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter, so nothing plays before refreshList has
        // created one.
        AudioItem ai = adapter != null ? adapter.getItem(trackIndex) : null;

        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            audioService.setResumeOnStart(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TRACK_INDEX", trackIndex);
            startService(i);

            // With titleView null, refreshControls replaces the title with the player's
            // now-playing text.
            titleView = null;

            // If the bind has not completed, the play intent is reused to bind, and
            // onServiceConnected refreshes the controls instead.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshControls();
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshControls() {

        // Reset play/pause button and seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is fetched again on each call. With the player on this list it is enabled,
        // sized to the duration and set from the position, with -1 showing 0:00, and the updater
        // starts if playing. Otherwise everything returns to the idle state showing no_track.
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                // Enable the seekbar
                seekBar.setEnabled(true);

                // If the player has a track loaded, set the seekbar controls
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTime(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. Only user drags seek, and only while the
                // player still holds this list, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updateControls(audioService.isPlaying());
            } else {
                // Don't let the user set the position if nothing from this list is loaded
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // The list reaches the manager through its static current-playlist slot; the intent
        // carries only the file name.
        Intent intent = new Intent("com.dorvezo.greeicyjuanes.minifalda.Audio578034.PlaylistManager.action.SAVE", null, this, Audio578034_PlaylistManager.class);
        intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.FILENAME", "Audio578034_playlist.json");
        Audio578034_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles cache records with the files on disk and with the player's state in the
     * background, and returns whether anything changed so onPostExecute redraws. The activity
     * field has to be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio578034 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dirty = false;

            // Sync the cache with files
            if (activity.playlist != null && activity.cacheService != null) {
                // useCache decides whether a cached file can count as present, and processQueue
                // whether QUEUED entries are sent to download.
                final boolean useCache = CachePreferences.isCacheReadable();
                final boolean processQueue = CachePreferences.isCacheEnabled();

                if (activity.audioService != null) {
                    final boolean playingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player holds another list, each track is compared with
                    // AudioItem.none() instead of the player's item.
                    final AudioItem ai = playingList ? activity.audioService.getCurrentItem() : AudioItem.none();
                    dirty = false;

                    for (int i = 0, trackCount = activity.playlist.size(); i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uriStr = track.url;
                        // activeSong is true only for the track that matches the player's current
                        // item.
                        boolean activeSong = track.matches(ai);

                        if (activity.cacheService.hasItem(uriStr)) {
                            CacheItem item = activity.cacheService.getItem(uriStr);
                            // A record marked downloaded whose file is missing, or whose cache is
                            // not readable, is unmarked. A DOWNLOADED status without the flag is
                            // confirmed when the file is present and reset to NONE otherwise.
                            if (item.downloaded) {
                                if (!(useCache && activity.isCachedFileOnDisk(item.fileName))) {
                                    activity.cacheService.setDownloaded(uriStr, false);
                                    dirty = true;
                                }
                            } else if (item.status == CacheState.DOWNLOADED) {
                                if (useCache && activity.isCachedFileOnDisk(item.fileName)) {
                                    activity.cacheService.setDownloaded(uriStr, true);
                                } else {
                                    activity.cacheService.setStatus(uriStr, CacheState.NONE);
                                }

                                dirty = true;
                            }

                            // Sync cache queue with download settings
                            final CacheState cacheState = item.status;
                            if (processQueue && cacheState == CacheState.QUEUED) {
                                if (track.isCacheable() && !track.streamInfo.isLive()) {
                                    activity.cacheService.requestDownload(track.url);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playingList || !activeSong)) {
                                activity.cacheService.setStatus(uriStr, CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // The current track's status then follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged otherwise.
                        if (playingList && activeSong) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setStatus(uriStr, activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                dirty = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uriStr, CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are checked, and each continue
                    // skips marking dirty when nothing changed.
                    dirty = false;

                    for (int i = 0, trackCount = activity.playlist.size(); i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uriStr = track.url;

                        if (activity.cacheService.hasItem(uriStr)) {
                            CacheItem item = activity.cacheService.getItem(uriStr);
                            if (item.downloaded) {
                                if (useCache && activity.isCachedFileOnDisk(item.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uriStr, false);
                            } else if (item.status == CacheState.DOWNLOADED) {
                                if (useCache && activity.isCachedFileOnDisk(item.fileName)) {
                                    activity.cacheService.setDownloaded(uriStr, true);
                                } else {
                                    activity.cacheService.setStatus(uriStr, CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            dirty = true;
                        }
                    }
                }
            }

            return dirty;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground, unboxed here.
            boolean dirty = (Boolean) result;

            // Do a full refresh if we made changes
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
