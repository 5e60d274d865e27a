/*
 * Runs one audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through TrackListAdapter, and drives playback through a bound AudioService, whose local
 * broadcasts keep the seek bar, times, title and play/pause buttons current. Expandable playlists
 * are loaded, expanded and saved as a JSON file by Audio578028_PlaylistManager, which hands each
 * result back through a shared static slot plus a broadcast. Row context menus set a track as
 * ringtone, notification or alarm sound, share it, show its info in a dialog filled by background
 * loaders, or drive the cache service. Repeat and shuffle modes live in shared preferences and are
 * pushed to both the local playlist and the service's playlist.
 */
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

public class Audio578028 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener {
    private static boolean initialized;
    /**
     * Created once in the static block and shared by every instance; isParentReachable asks it
     * about this activity with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * -1 until onCreate resolves it through AppInfo.getThemeId; the share actions pass it to
     * AppInfo.getAppName for the fallback text.
     */
    int themeId;
    /**
     * -1 here and in pendingTrackIndex means nothing is pending. Both are set together before
     * any permission prompt and cleared together once the request finishes, is refused or is
     * cancelled.
     */
    private int permissionRequestCode;
    /**
     * The track index taken from the context menu item id. The sound type is derived from
     * permissionRequestCode.
     */
    private int pendingTrackIndex;
    /**
     * Starts as STREAM and is replaced on every onStart by the value PodcastPreferences returns.
     */
    private PlayerType playerType;
    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of the
     * one Toast instead of building another.
     */
    private Toast toast;
    /**
     * Set only by onToolbarSwatchReady when a swatch colour exists, and used as the background of
     * the music controls.
     */
    private int toolbarColor;
    private int accentColor;
    /**
     * Colour for the shuffle and repeat indicators in their inactive state; applyThemeColors
     * derives it from the toolbar theme and accentColor.
     */
    private int tintColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; it tells playTrackAt
     * whether it still has to bind.
     */
    private boolean serviceBound;
    private AudioService audioService;
    /**
     * Set when bindService has been called but the connection may not have arrived yet. onStart
     * checks it so it does not bind twice, and onStop unbinds when either flag is set.
     */
    private boolean bindPending;
    /**
     * These five switches all start true and gate the matching context menu entries and options;
     * each is checked both when the menu is built and when an item is selected.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuAllowed;
    /**
     * Flipped on every blink tick, so consecutive ticks alternate between showing and hiding the
     * current time.
     */
    private boolean blinkOn;
    private BlinkTimer blinkTimer;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the activity;
     * the track info paths use it to show and remove dialogs.
     */
    private final Handler handler;
    /**
     * Set by cacheConnection; cache actions fall back to starting AudioCacheService with an intent
     * while audioCacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop so no background pass outlives the visible screen.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Read from the default display in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog looks up its sections, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog so a recreated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the track info dialog. They are filled before
     * showDialog(2), saved and restored with the instance state, and an empty or null value hides
     * that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while progress dialog 3 is open; non-null means a lookup
     * is in progress, and it is saved as "GettingTrackInfo" so onCreate can resume it.
     */
    AudioItem pendingItem;
    /**
     * The running info loader, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by each loader callback.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info load failed. isNewBadHtml compares against it so the
     * same stream is not queried again; a successful load resets it to null.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible; cleared by its OK button or by cancelling
     * it, and saved so the dialog is refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track resources describe a playlist that must be expanded by the playlist
     * manager rather than built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack is the index from the launching intent's "AutoPlayTrack" extra, and
     * autoPlayPending asks for track 0. Each request is consumed once by whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager used to register and unregister the three receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The refresh action whose action view is expanded as a progress indicator while the playlist
     * is being expanded; null when the menu has none.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh indicator was asked for before the menu existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean needRefresh;
    private Playlist playlist;
    private AudioCache audioCache;
    /**
     * Receives the AudioService binder, adopts or supplies the playlist, and runs any pending
     * autoplay request.
     */
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * Updates the seek bar and current time once, then reposts itself every 1000 ms while the
     * service reports playing.
     */
    private Runnable progressUpdater;
    /**
     * Views looked up lazily by the setters. seekBar and trackTitleView are cleared in onStop and
     * looked up again on the next refresh.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Sets the starting state; -1 marks "none" for themeId, the pending permission code and track,
     * the display rotation and the autoplay track.
     */
    public Audio578028() {
        this.themeId = -1;
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Replaced by applyThemeColors at the end of onCreate and again whenever a toolbar swatch
        // arrives.
        this.accentColor = 0xDFFFFFFF;
        this.tintColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.bindPending = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareMenuAllowed = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder carries a reference to the service instance; audioService can still
                // be null after this, and each block below checks for that.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                // Refreshes the controls before any playlist is swapped in, so they first reflect
                // what the service is already doing.
                refreshPlayerUi();
                if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
                // A service already holding a non-empty playlist that isSamePlaylist says is ours
                // keeps it, and the activity adopts the service's instance with its current index
                // and state. A service holding another non-empty playlist is left untouched, and a
                // service with none is given this activity's playlist.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio578028.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio578028.this.playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            final TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                            if (trackListAdapter != null) {
                                // Points the list at the adopted instance so row state matches the
                                // service's copy.
                                trackListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(Audio578028.this.playlist);
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                    }
                    // A specific autoplay track wins over the generic "play first track" request,
                    // and each request is cleared after use so a rebinding does not replay it.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
                // Indicators are refreshed even without a playlist, from the saved modes or their
                // defaults.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        // Binds the cache service's state to this screen: it selects "audio_cache.dat" as the
        // current cache and merges this activity's own cache file into it.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.setCurrentCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio578028_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Cleared when the cache service connection drops.
                cacheBound = false;
                // Dropped with the connection to the cache service.
                audioCache = null;
            }
        };
        // Toggled by BlinkTimer while playback is paused. It alternates VISIBLE and INVISIBLE;
        // INVISIBLE keeps the label's space, so the surrounding controls do not shift.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });
        // Runs on the seek bar's thread through postDelayed. It stops on its own once isPlaying is
        // false, which is why pausing needs no explicit removal.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 means the service has no position to report, so the label
                    // shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        // The -1 is passed to setProgress as is; a ProgressBar clamps values below
                        // its minimum.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    static {
        // Class-level state set once when the class is loaded, before any instance exists.
        Audio578028.initialized = true;
        Audio578028.parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Builds the "listening to" share text for one item. A title with any of album, artist or year
     * becomes "title (details)", and the URL follows after a space when the item is shareable. For
     * example title "Song", album "Live", artist "Band" and no year gives "Song (Live, Band)";
     * title "Song" with only year "Y" gives "Song (Y)".
     */
    private String formatTrackText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String summary = audioItem.title;
            if (summary != null && summary.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String withDetails = summary + " (";
                    // The album leads the parentheses, the artist follows after a comma and the
                    // year comes last after another comma.
                    if (hasAlbum) {
                        withDetails += album;
                        if (hasArtist) {
                            withDetails += ", " + artist;
                        }
                        summary = withDetails;
                        if (hasYear) {
                            summary = withDetails + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        withDetails += artist;
                        summary = withDetails;
                        if (hasYear) {
                            summary = withDetails + ", " + year;
                        }
                    }
                    else {
                        // Year alone: withDetails still ends in "(", so the year is appended with
                        // no comma.
                        summary = withDetails;
                        if (hasYear) {
                            summary = withDetails + year;
                        }
                    }
                    summary += ")";
                }
                text = summary;
                // A shareable item adds its URL, separated by one space from the text built so
                // far.
                if (audioItem.isShareable()) {
                    if (summary.length() > 0) {
                        summary += " ";
                    }
                    text = summary + audioItem.url;
                }
            }
            else {
                final String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        // The result is always wrapped in the listening_to format string, even when text stays empty.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Returns false only on devices whose phone type is PHONE_TYPE_NONE. A missing
     * TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ringtone files need external storage; any state other than MEDIA_MOUNTED, including
     * read-only, counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only for a non-null URL that differs from the last failed one. A null URL therefore
     * never starts a lookup, and the URL that just failed gets empty metadata instead of a second
     * request.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis is the
     * maximum accepted age in milliseconds; callers pass 86,400,000 (24 hours) or 0. The result
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.dorvezo.greeicyjuanes.minifalda.Audio578028.PlaylistManager.action.LOAD", null, this, Audio578028_PlaylistManager.class);
        intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.FILENAME", "Audio578028_playlist.json");
        intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Started, not bound; the answer arrives at PlaylistManagerReceiver, which onStart
        // registers.
        this.startService(intent);
    }

    /**
     * Context menu for one row. The group id selects the action in onContextItemSelected and the
     * item id carries the track index position, so the two methods must agree on the group
     * numbers 1, 2, 3, 4 and 6.
     */
    @Override
    public void onCreateTrackMenu(final ContextMenu contextMenu, final int position) {
        // An invalid position leaves the menu empty, so no action can receive an index the
        // playlist does not hold.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            // Track info needs the item itself, so only a found item gets that entry; a null item
            // gets a generic header but still offers the sound and share entries.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, matching the check setRingtone
            // repeats for that type.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Plays one row. The index is set on the local playlist and the item is read through the
     * adapter, so the index must be valid for the adapter's list. The whole playlist then goes to
     * the service with the index in the TRACK_INDEX extra, and the same intent is used to start
     * the service and, when needed, to bind it.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(currentIndex);
        }
        else {
            audioItem = null;
        }
        // Nothing is started when the adapter has no item at that index or the service has not
        // connected yet.
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumeOnStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Clearing the view reference makes refreshPlayerUi treat the title as stale and fetch
            // the now-playing text; setTrackTitle then looks the view up again.
            this.trackTitleView = null;
            // When not bound yet, binding with the play intent lets onServiceConnected refresh the
            // controls once the service answers.
            if (!this.serviceBound) {
                this.bindPending = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlayerUi();
            }
        }
    }

    /**
     * Redraws the controls from the service. The seek bar is looked up again on every call because
     * onStop clears it, and everything is skipped when the layout has no seek bar.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // No service, or a service holding another playlist, counts as idle: the seek bar is
            // disabled, times read "0:00" and the title reads no_track.
            if (this.audioService == null || !this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTimeBlink();
                // Rows are redrawn so they no longer show a playing state.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                this.seekBar.setEnabled(true);
                // The seek bar range is the service's duration, in the same units getPosition
                // reports, so progress and position map one to one.
                if (this.audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when it is missing or still no_track, so a title
                    // already shown from a broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTime(currentTime);
                    final int duration = this.audioService.getDuration();
                    String totalTime;
                    // A duration of -1 means the service does not know it, and the total then
                    // shows "0:00".
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    this.setTotalTime(totalTime);
                    // Starts the one-second updater only while audio is actually playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every refresh, replacing the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only changes made by the user seek; updates from setProgress arrive with
                        // fromUser false and are ignored.
                        if (fromUser) {
                            // Seeking is sent only when the service holds this playlist; the time
                            // label follows the thumb whenever a service exists.
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Play and pause visibility follows the service's playing state, further limited
                // by updatePlayPauseButtons to this playlist.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Second step for setting a sound, after write-settings access. Request code 1, 2 or 3 maps to
     * the RingtoneManager type of a ringtone, notification or alarm sound. The pending fields must
     * stay set while a permission prompt is open, because onRequestPermissionsResult reads them.
     */
    private void requestSetRingtone(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Any result but PERMISSION_GRANTED means WRITE_EXTERNAL_STORAGE is not granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, an explanation dialog comes first; only its
            // positive button goes on to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int button) {
                        switch (button) {
                            // Negative and any other button abandon the request and clear the
                            // pending state.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio578028.this.permissionRequestCode = -1;
                                Audio578028.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored code is reused so the answer reaches
                                // onRequestPermissionsResult under 1, 2 or 3 and selects the sound
                                // type there.
                                ActivityCompat.requestPermissions(Audio578028.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio578028.this.permissionRequestCode);
                                return;
                            }
                            default: {
                                Audio578028.this.permissionRequestCode = -1;
                                Audio578028.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio578028.this.permissionRequestCode = -1;
                        Audio578028.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // Without a rationale the system prompt is shown directly, with the same request
                // code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Already granted: set the sound now. Code 3 maps to TYPE_ALARM, matching
            // getRingtoneTypeName.
            switch (requestCode) {
                case 1: {
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // The immediate path finishes here, so the pending fields are cleared at once.
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * First step when the system write-settings access is missing. The request code and track are
     * stored, and the positive button opens the system screen for this package with request code
     * 50; onActivityResult then continues with requestSetRingtone. Every other outcome clears both
     * pending fields.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio578028.this.permissionRequestCode = -1;
                        Audio578028.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI limits the system settings screen to this app.
                        intent.setData(Uri.parse("package:com.dorvezo.greeicyjuanes.minifalda"));
                        // 50 must match the check in onActivityResult, which is the only place the
                        // flow resumes.
                        Audio578028.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio578028.this.permissionRequestCode = -1;
                        Audio578028.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio578028.this.permissionRequestCode = -1;
                Audio578028.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Below API 23 there is no runtime write-settings check, so access counts as granted there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    @Override
    public void onTrackSelected(final int position) {
        // Negative positions are ignored, so nothing plays and no playlist index changes.
        if (position >= 0) {
            this.playTrackAt(position);
            Audio578028.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * trackIndex is the track index and type the RingtoneManager sound type: ringtone,
     * notification or alarm. Every failure ends in a long toast and nothing is started.
     */
    private void setRingtone(final int trackIndex, final int type) {
        // Storage is checked first, so a live stream on a device without mounted storage reports
        // the storage problem rather than the live-stream one.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item;
            // An index outside the playlist yields a null item and the could-not-get-item toast.
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }
            else {
                item = null;
            }
            if (item != null) {
                // Live streams cannot become sounds; only items whose streamInfo is not live reach
                // the service.
                if (!item.streamInfo.isLive()) {
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // still allowed on devices without it.
                    if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the type; its
                    // outcome comes back as RINGTONE_SET or ERROR broadcasts to
                    // SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the ringtone, notification and alarm types; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int resId;
        // The alarm type is tested first; the switch covers the other two types and rejects the
        // rest.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Lower-cases "Audio" and adds "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio578028_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // This screen leaves custom window colouring to the superclass defaults.
        return false;
    }

    /**
     * Returns the saved mode first; the playlist, then the service, then OFF are used only when
     * getPrefs returns null, because getSavedRepeatMode otherwise always yields a value.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order for the shuffle mode, ending with SEQUENTIAL when neither a playlist nor a
     * service exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playOrder = this.getSavedShuffleMode();
        if (playOrder == null) {
            if (this.playlist != null) {
                playOrder = this.playlist.playOrder;
            }
            else if (this.audioService != null) {
                playOrder = this.audioService.getPlayOrder();
            }
            else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The file name is shared by every audio screen that uses it, so the repeat and shuffle modes
     * are common to them all.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dorvezo.greeicyjuanes.minifalda.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            // A missing "REPEAT_MODE" key gives OFF; a stored name must match a RepeatMode
            // constant exactly, because valueOf throws IllegalArgumentException for any other
            // string.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            // Same rule for ShuffleMode names stored under "PLAYLIST_MODE".
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * Looks the view up on first use; when the layout has no such view the call does nothing.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Sequential shows the plain shuffle icon in tintColor; shuffle keeps the current drawable and
     * uses accentColor. Any other value resets to the plain icon in tintColor and returns early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode playOrder) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (playOrder) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in tintColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * repeat icon, both in accentColor. Whatever the case, the last color filter set on the view
     * is the one that shows.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
     * and the shared preferences. A toast follows only for non-empty text, so the menu paths,
     * which pass null, stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeat, final String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }
        this.updateRepeatIndicator(repeat);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously on the calling thread, so the mode is stored before
                // any later read in this method's caller.
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * preferences. Switching to SHUFFLE reorders the local playlist at once; switching back only
     * sets the mode and leaves any reordering to the Playlist class.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffle, final String text) {
        if (this.playlist != null) {
            this.playlist.playOrder = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        // The service's playlist gets the mode even when it is a different playlist from this
        // screen's.
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = shuffle;
            // Do not reshuffle the service's playlist when it is this activity's own, already shuffled one
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameInstance(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffle);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffle.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total duration label.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button value; cancelling with
     * back or an outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Final step of a live-stream info lookup. The task and pending item are cleared at once, and
     * the dialog work is posted to the handler, where progress dialog 3 is removed before info
     * dialog 2 opens.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio578028.this.removeDialog(3);
                    String shoutcast;
                    // The metadata is compared by reference with TrackMetadata.empty(), so only
                    // that shared empty instance, or null, skips the stream details.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title goes under the title, separated by two line
                        // breaks.
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline from a non-zero streamStatus, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = Audio578028.this.getString(trackMetadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio578028.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator + Audio578028.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator + Audio578028.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator + Audio578028.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so their sections hide; the description
                    // comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio578028.this.showDialog(2);
                    Audio578028.this.isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * When the menu item does not exist yet the request is only remembered, and
     * onCreateOptionsMenu starts the indicator later.
     */
    private void startRefreshAnimation() {
        boolean progressWhenReady = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            progressWhenReady = false;
        }
        this.progressWhenReady = progressWhenReady;
    }

    /**
     * Also drops any remembered request, so a later menu creation does not restart the indicator.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this activity's playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button needs both a playing state and the service holding this activity's
        // playlist.
        final boolean showPause = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only request code 50, the write-settings screen, continues the sound flow, and only when
        // both pending fields are still set. If access was not given the pending state is dropped;
        // every code still reaches the superclass.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestSetRingtone(this.permissionRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        // A null view is ignored; each branch acts only on its own button id.
        if (view != null) {
            final int id = view.getId();
            // Play hands the whole playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist, with player type 0. Nothing happens until the
            // service has connected.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio578028.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist the service moves to the previous track;
                // otherwise only the local cursor moves and the list is redrawn.
                // isCurrentPlaylistPlaying guarantees audioService is non-null in the first
                // branch.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same split for next; the local cursor advances with the MANUAL advance type.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceType.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, starting from the saved value, and
                // confirms the new state with a toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the track index put there by onCreateTrackMenu; -1 is left to the
        // superclass.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // The group id selects the action and must match the groups used when the menu was built;
        // groups 11 to 19 act on the cache and on playback of the row's track.
        switch (menuItem.getGroupId()) {
            case 1: {
                if (this.ringtoneAllowed) {
                    // Write-settings access is settled before the storage permission: with access
                    // the flow goes straight to requestSetRingtone, otherwise requestWriteSettings
                    // asks first and onActivityResult resumes.
                    if (this.canWriteSettings()) {
                        this.requestSetRingtone(1, itemId);
                    }
                    else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestSetRingtone(2, itemId);
                    }
                    else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestSetRingtone(3, itemId);
                    }
                    else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareAllowed) {
                    // intent stays null after either error toast, so nothing is started in those
                    // cases.
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String text = this.formatTrackText(item);
                            String shareText;
                            // An empty text falls back to "listening to" with the app's name.
                            if (text.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                            }
                            else {
                                shareText = text;
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // The item is stored before the dialog opens because onPrepareDialog for
                        // dialog 3 reads pendingItem to start the lookup.
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Download and then play: only cacheable, non-live items qualify. The play intent for
            // AudioService carries the track index, player type 0, the playlist id, the manager's
            // action prefix and the title, plus a PendingIntent that reloads the JSON playlist; it
            // is wrapped in its own PendingIntent for the cache service to fire when the file is
            // ready.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.streamInfo.isLive()) {
                        // Separate request codes keep the reload and autoplay PendingIntents from
                        // being matched to each other or to earlier ones.
                        final int playRequestCode = RequestCodes.nextRequestCode();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.dorvezo.greeicyjuanes.minifalda.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.PLAYLIST_MANAGER_PREFIX", Audio578028_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio578028_PlaylistManager.createLoadIntent(this, "Audio578028_playlist.json");
                        playIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with autoplay on.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.url, false, true, autoplayIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.dorvezo.greeicyjuanes.minifalda.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            Audio578028.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            // Reached only when PendingIntent.getService returns null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without autoplay, under the same cacheable, non-live rule.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.streamInfo.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.requestDownload(item.url);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.dorvezo.greeicyjuanes.minifalda.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.url);
                    }
                }
                break;
            }
            // Both groups play the row's track.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                Audio578028.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause is sent only when the service holds this playlist and the row is its
                // current item, so a menu on another row does nothing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentItem(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumeOnStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                // Same rule for stop.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentItem(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumeOnStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    // changed records whether anything changed, so the list is redrawn only then.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentItem(itemId)) {
                        changed = true;
                    }
                    else {
                        changed = false;
                    }
                    // For the current item the service seeks to 0 and the cached progress is reset
                    // as well; for any other item only the cached progress is reset, which needs
                    // the cache service.
                    if (changed) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeOnStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                    }
                    else if (this.audioCacheService != null) {
                        changed = true;
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    }
                    else {
                        changed = false;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached file directly when the cache service is bound, otherwise
                // through a DELETE intent.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.url);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.dorvezo.greeicyjuanes.minifalda.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI", item.url);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every listed group reports the item as consumed, even when its checks let nothing
        // happen.
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // The superclass runs first; it is expected to set the content view, because the lookups
        // below depend on it.
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio578028_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // NO_ID leaves the id of the inflated layout's root untouched.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Every control uses this activity as its click listener; onClick tells them apart by view
        // id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's size, so item updates need not trigger a full
        // relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppInfo.getThemeId(this);
        }
        boolean restoringTrackInfo;
        // Restores the track info dialog content, title text, refresh flags and expandability. A
        // pending info lookup counts as restoring track info even when the dialog itself was not
        // showing.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The title is shown at once so the control bar is not blank before the service
            // reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no specific track should start.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the playlist manager is idle, an expandable playlist is loaded from its JSON file
        // with a maximum age of 86,400,000 ms, or 0 when track info is showing or being restored.
        // Otherwise the playlist is built straight from the track resource arrays and shown.
        if (!Audio578028_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio578028_track_types, R.array.Audio578028_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.Expander expander = new Playlist.Expander(this);
                // The same id is used by expandPlaylist, so isSamePlaylist can match this playlist
                // across screens and the service.
                expander.id = "Audio578028/playlist_0";
                final Playlist.Expander loaded = expander.withTracks(this, R.array.Audio578028_track_files, R.array.Audio578028_track_titles, R.array.Audio578028_track_descriptions, R.array.Audio578028_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                // Saved shuffle and repeat modes are applied before the playlist is built.
                loaded.playOrder = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.ownerClass = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // The manager is busy: expandability is recomputed only on a fresh launch, since a
            // restored bundle already holds it, and the refresh indicator is shown while an
            // expansion runs.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio578028_track_types, R.array.Audio578028_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio578028_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 3 is the indeterminate progress dialog shown during an info lookup, and dialog 2
        // the track info dialog; other ids go to the superclass.
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running loader and clears the
                        // pending item, so a later callback does not reopen anything.
                        if (Audio578028.this.trackInfoTask != null) {
                            Audio578028.this.trackInfoTask.cancel(true);
                            Audio578028.this.trackInfoTask = null;
                            Audio578028.this.pendingItem = null;
                            Audio578028.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Closing the dialog either way marks it as no longer shown, so it is not
                        // restored after recreation.
                        Audio578028.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio578028.this.showingTrackInfo = false;
                    }
                }).create();
            }
        }
    }

    /**
     * Share is always shown as an action, when allowed. The refresh item exists only while the
     * playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuAllowed) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only while a refresh is possible, and a request remembered by
        // startRefreshAnimation is carried out now that the item exists.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared checker created in the static block.
        return Audio578028.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad when the superclass signals a delayed load.
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running loader is cancelled so its callback cannot open dialogs after the activity is
        // gone.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set handled to true are consumed here; everything else also reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first so the expanded list can scroll back to it.
                this.saveListPosition();
                this.expandPlaylist();
                Audio578028.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The three repeat choices are consumed only when a playlist exists; otherwise they
            // fall through to the superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.share: {
                String info = "";
                // The service's now-playing text is preferred, unless it is empty or no_track, and
                // a shareable current item adds its URL after a space. Without a current service
                // track the local playlist's current item is formatted instead; with neither, the
                // app name is shared.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        info = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isShareable()) {
                        String prefix;
                        if (info.length() > 0) {
                            prefix = info + " ";
                        }
                        else {
                            prefix = info;
                        }
                        info = prefix + item.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    info = this.formatTrackText(this.playlist.getCurrentItem());
                }
                String shareText;
                if (info.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                }
                else {
                    shareText = info;
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Sends stop whenever a service is bound, whatever playlist it holds.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // The list position is stored whenever the screen leaves the foreground.
        super.onPause();
        this.saveListPosition();
        this.retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields every time it is shown.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title is replaced by track_has_no_title rather than hidden.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section hides its heading, separator and text together when its
                // value is null or empty.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after this method returns and the new
                        // text is in place; it is only restored when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem: live streams query stream info, assets
            // read their file descriptor and other items read their file. Without an item the
            // progress dialog is removed at once.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.streamInfo.isLive()) {
                    // A URL that just failed is not queried again; it gets TrackMetadata.empty(),
                    // which shows only title and description.
                    if (this.isNewBadHtml(item.url)) {
                        this.pendingItem = item;
                        final AudioInfoLoadTask.AudioInfoListener audioInfoListener = new AudioInfoLoadTask.AudioInfoListener() {
                            @Override
                            public final void onAudioInfoLoadError(final String url) {
                                // The failing URL is recorded so the next request for it skips the
                                // network.
                                Audio578028.this.lastBadHtml = url;
                                Audio578028.this.trackInfoTitle = item.title;
                                Audio578028.this.trackInfoShoutcast = "";
                                Audio578028.this.trackInfoArtist = "";
                                Audio578028.this.trackInfoAlbum = "";
                                Audio578028.this.trackInfoYear = "";
                                Audio578028.this.trackInfoDescription = item.description;
                                Audio578028.this.trackInfoScrollY = 0;
                                Audio578028.this.showingTrackInfo = true;
                                Audio578028.this.removeDialog(3);
                                Audio578028.this.showDialog(2);
                                Audio578028.this.trackInfoTask = null;
                                Audio578028.this.pendingItem = null;
                            }

                            @Override
                            public final void onAudioInfoLoaded(final String url, final TrackMetadata trackMetadata) {
                                Audio578028.this.trackInfoTask = null;
                                // A success clears the failure mark and hands the metadata to
                                // showTrackInfo.
                                Audio578028.this.lastBadHtml = null;
                                Audio578028.this.showTrackInfo(item, trackMetadata);
                            }

                            @Override
                            public final void onProgressUpdate(final String message) {
                            }
                        };
                        final AudioInfoLoadTask audioInfoTask = new AudioInfoLoadTask(audioInfoListener);
                        this.trackInfoTask = audioInfoTask;
                        audioInfoTask.execute(new String[] { item.url });
                        return;
                    }
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                final FileTrackInfoTask.FileTrackInfoListener fileTrackInfoListener = new FileTrackInfoTask.FileTrackInfoListener() {
                    @Override
                    public final void onAssetTrackInfoLoaded(final String title) {
                        Audio578028.this.trackInfoTitle = item.title;
                        Audio578028.this.trackInfoShoutcast = "";
                        Audio578028.this.trackInfoArtist = item.artist;
                        Audio578028.this.trackInfoAlbum = item.album;
                        Audio578028.this.trackInfoYear = item.year;
                        Audio578028.this.trackInfoDescription = "";
                        Audio578028.this.trackInfoScrollY = 0;
                        Audio578028.this.showingTrackInfo = true;
                        Audio578028.this.removeDialog(3);
                        Audio578028.this.showDialog(2);
                        Audio578028.this.trackInfoTask = null;
                        Audio578028.this.pendingItem = null;
                    }

                    @Override
                    public final void onFileTrackInfoLoaded(final String title) {
                        // File results show only the title the loader returns; the other sections
                        // are blanked and hide.
                        Audio578028.this.trackInfoTitle = title;
                        Audio578028.this.trackInfoShoutcast = "";
                        Audio578028.this.trackInfoArtist = "";
                        Audio578028.this.trackInfoAlbum = "";
                        Audio578028.this.trackInfoYear = "";
                        Audio578028.this.trackInfoDescription = "";
                        Audio578028.this.trackInfoScrollY = 0;
                        Audio578028.this.showingTrackInfo = true;
                        Audio578028.this.removeDialog(3);
                        Audio578028.this.showDialog(2);
                        Audio578028.this.trackInfoTask = null;
                        Audio578028.this.pendingItem = null;
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoLoadTask assetInfoTask = new AssetInfoLoadTask(fileTrackInfoListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String url = item.url;
                        final String folder = this.playlist.folder;
                        // The playlist folder, when set, prefixes the asset path: folder "tracks"
                        // and url "a.mp3" give "tracks/a.mp3", and an empty folder gives "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        // When the asset cannot be opened the dialog is still shown, from the
                        // item's own fields, with track_has_no_title for a missing title.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio578028.this.removeDialog(3);
                                    if (item.title != null && item.title.length() > 0) {
                                        Audio578028.this.trackInfoTitle = item.title;
                                    }
                                    else {
                                        Audio578028.this.trackInfoTitle = Audio578028.this.getString(R.string.track_has_no_title);
                                    }
                                    Audio578028.this.trackInfoShoutcast = "";
                                    Audio578028.this.trackInfoArtist = item.artist;
                                    Audio578028.this.trackInfoAlbum = item.album;
                                    Audio578028.this.trackInfoYear = item.year;
                                    Audio578028.this.trackInfoDescription = "";
                                    Audio578028.this.trackInfoScrollY = 0;
                                    Audio578028.this.showingTrackInfo = true;
                                    Audio578028.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset, non-live items are read from their URL by FileTrackInfoTask.
                final FileTrackInfoTask fileInfoTask = new FileTrackInfoTask(fileTrackInfoListener);
                this.trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[] { item.url });
                return;
            }
            // Posting the removal leaves dialog 3 time to finish being shown before it is taken
            // down.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio578028.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode each time the menu opens.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleChoice = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Starts from the OFF entry, which stays checked for any mode other than ONE_TRACK
                // or ALL_TRACKS.
                int repeatChoiceId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem repeatChoice = repeatSubMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestSetRingtone. pendingTrackIndex carries the track
     * index, and the code picks the sound type.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array means the request was interrupted, and it is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every code, including those passed to the superclass, so no later result
        // reuses a stale track.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to the manager's saved status: EXPANDED starts a fresh
        // expansion and SAVED reloads the JSON file with the 24-hour limit.
        if (this.playlistExpandable) {
            AdHelper.resumeAds();
            final PlaylistManagerStatus status = Audio578028_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistManagerStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause resets it.
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A pending lookup is saved so onCreate can resume the progress dialog after recreation.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset is copied into the field and the bundle at the same time.
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        // The keys must match those read in onCreate, including "LastBad7Html".
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already binding. The START action with player type 0
        // connects to the service without choosing a track.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            final Intent intent = new Intent("com.dorvezo.greeicyjuanes.minifalda.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once; onStop unregisters it and sets the field to null so
        // the next onStart registers it again.
        if (this.audioServiceReceiver == null) {
            final IntentFilter serviceFilter = new IntentFilter("com.dorvezo.greeicyjuanes.minifalda.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.dorvezo.greeicyjuanes.minifalda.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.dorvezo.greeicyjuanes.minifalda.Audio578028.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.Audio578028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.Audio578028.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.Audio578028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dorvezo.greeicyjuanes.minifalda.Audio578028.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Shows the idle or current state at once, before the service connection arrives.
        this.refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audio578028_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding also covers a bind still in progress, so the connection registered by
        // bindService is released either way.
        if (this.serviceBound || this.bindPending) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // View references are dropped so the next start looks them up from the current layout.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
        // onStart binds again, and the connection restarts the blink while paused.
        this.stopTimeBlink();
    }

    /**
     * toolbarColor -1 means no swatch colour, and the controls keep their background.
     * foregroundColor becomes the accent colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int foregroundColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Resolves the accent and tint colours and applies them to the controls. With -1 the accent
     * comes from the toolbar theme's foreground colour when that theme exists; otherwise the given
     * colour is used. The tint is the theme's inactive colour against that accent, or the accent
     * itself when no toolbar theme resolves.
     */
    private void applyThemeColors(final int accentColor) {
        if (accentColor == -1) {
            final int toolbarThemeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
            }
        }
        else {
            this.accentColor = accentColor;
        }
        this.tintColor = this.accentColor;
        final int toolbarThemeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, toolbarThemeId), this.accentColor);
        }
        // Play, pause, prev, next and both time labels use the accent; shuffle and repeat start
        // with the tint and are recoloured later by their update methods.
        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The playlist is placed in the manager's shared static slot before the SAVE intent is
     * started, so the service finds it when it runs.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dorvezo.greeicyjuanes.minifalda.Audio578028.PlaylistManager.action.SAVE", null, this, Audio578028_PlaylistManager.class);
        intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.FILENAME", "Audio578028_playlist.json");
        Audio578028_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void stopTimeBlink() {
        // Stopping leaves the time label visible, whatever state the last tick left it in; with no
        // label yet nothing is stopped.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. A bare playlist
     * with this screen's id, modes and owner class goes into the shared slot first, the intent
     * names the resource arrays and the JSON file and asks for a save afterwards, and the refresh
     * indicator runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dorvezo.greeicyjuanes.minifalda.Audio578028.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio578028_PlaylistManager.class);
        final Playlist.Expander expander = new Playlist.Expander(this);
        expander.id = "Audio578028/playlist_0";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.playOrder = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio578028_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio578028_track_files);
        intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio578028_track_titles);
        intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio578028_track_descriptions);
        intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio578028_track_types);
        intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.FILENAME", "Audio578028_playlist.json");
        intent.putExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or gives it the current playlist, restores the scroll
     * position, then runs any autoplay request. A request plays only when the service is ready, or
     * paused on a different playlist; for example with autoPlayTrack 2 and the service paused on
     * another playlist, track 2 plays, while a service already playing elsewhere is left alone and
     * the request is still cleared.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio578028));
        }
        else {
            final TrackListAdapter trackListAdapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isReady() || (this.audioService.isPaused() && !sameAsService)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without a request the method returns here, leaving autoPlayPending as it was.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isReady() || (this.audioService.isPaused() && !sameAsService)) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Activity-private preferences; the index defaults to the top of the list.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in the activity's private preferences.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index;
            // NO_POSITION means no row is fully visible; the top row is stored instead.
            if ((index = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this activity's playlist, whether or not audio is actually
     * playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(final String fileName) {
        // The file path comes from the cache service, so the check is false whenever that service
        // is not bound.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Carries the service's current position and playback state over to the given playlist, then hands it to the service
    private void syncWithService(final Playlist target) {
        // Nothing happens without a service or a target. When the service's playlist already
        // matches this.playlist only the playback state is copied; a service playlist that is
        // neither matching nor the same playlist as target makes the method return without handing
        // target over.
        if (this.audioService != null && target != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(target)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's index is trusted only while it still points at the service's
                    // current item in target; otherwise the item is looked up in target, first as
                    // an item and then by URL.
                    if (index == -1 || !AudioItem.areSame(target.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = target.indexOf(item);
                            if (index == -1) {
                                index = target.indexOfUri(item.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }
                // Target takes over the service's playback state so rows show the same state the
                // service reports.
                target.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(target);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Applies playlist manager results. LOADED adopts the shared playlist, saves it and refreshes
     * the player; EXPANDED adopts it and stops the refresh indicator; NOT_LOADED starts an
     * expansion, and an ERROR with ERROR_EXPANDING stops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvezo.greeicyjuanes.minifalda.Audio578028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to push the new playlist to the service is decided before this.playlist
                // is replaced, because the test compares against the old one.
                final boolean sync = Audio578028.this.audioService != null && (Audio578028.this.audioService.getPlaylist() == null || Audio578028.this.audioService.getPlaylist().isSamePlaylist(Audio578028.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio578028.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio578028.this.getShuffleMode();
                final Playlist sharedPlaylist = Audio578028_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Audio578028.this.playlist = sharedPlaylist;
                    // The saved modes override whatever the loaded playlist carried.
                    Audio578028.this.playlist.repeatMode = repeatMode;
                    Audio578028.this.playlist.playOrder = shuffleMode;
                    Audio578028.this.syncWithService(Audio578028.this.playlist);
                    Audio578028.this.refreshPlaylistView();
                    Audio578028.this.updateShuffleIndicator(Audio578028.this.getShuffleMode());
                    Audio578028.this.updateRepeatIndicator(Audio578028.this.getRepeatMode());
                    // The loaded playlist is saved again, so the JSON file holds it with the
                    // current modes.
                    Audio578028.this.savePlaylist();
                    if (sync) {
                        Audio578028.this.audioService.setPlaylist(Audio578028.this.playlist);
                        Audio578028.this.audioService.startPosition = 0;
                    }
                    Audio578028.this.refreshPlayerUi();
                    if (Audio578028.this.audioService != null && Audio578028.this.isCurrentPlaylistPlaying() && Audio578028.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio578028.this.startTimeBlink();
                    }
                }
            }
            else if ("com.dorvezo.greeicyjuanes.minifalda.Audio578028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio578028.this.expandPlaylist();
            }
            else if ("com.dorvezo.greeicyjuanes.minifalda.Audio578028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean sync = Audio578028.this.audioService != null && (Audio578028.this.audioService.getPlaylist() == null || Audio578028.this.audioService.getPlaylist().isSamePlaylist(Audio578028.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio578028.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio578028.this.getShuffleMode();
                final Playlist sharedPlaylist = Audio578028_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Audio578028.this.playlist = sharedPlaylist;
                    Audio578028.this.playlist.repeatMode = repeatMode;
                    Audio578028.this.playlist.playOrder = shuffleMode;
                    Audio578028.this.syncWithService(Audio578028.this.playlist);
                    Audio578028.this.refreshPlaylistView();
                    Audio578028.this.updateShuffleIndicator(Audio578028.this.getShuffleMode());
                    Audio578028.this.updateRepeatIndicator(Audio578028.this.getRepeatMode());
                    if (sync) {
                        Audio578028.this.audioService.setPlaylist(Audio578028.this.playlist);
                        Audio578028.this.audioService.startPosition = 0;
                    }
                }
                Audio578028.this.stopRefreshAnimation();
            }
            else if (!"com.dorvezo.greeicyjuanes.minifalda.Audio578028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvezo.greeicyjuanes.minifalda.Audio578028.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName;
                if ((statusName = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.PlaylistManager.extra.STATUS")) != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistManagerStatus constant.
                    switch (PlaylistManagerStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING: {
                            Audio578028.this.stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.dorvezo.greeicyjuanes.minifalda.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvezo.greeicyjuanes.minifalda.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored unless the
     * service holds this activity's playlist, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio578028.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.dorvezo.greeicyjuanes.minifalda.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.STATE");
                intent.getIntExtra("com.dorvezo.greeicyjuanes.minifalda.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name, so the STATE extra must be a
                // PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and resets progress to
                    // zero.
                    case Preparing: {
                        if (Audio578028.this.audioService != null) {
                            Audio578028.this.setTrackTitle(Audio578028.this.audioService.getNowPlayingText());
                        }
                        Audio578028.this.updatePlayPauseButtons(true);
                        Audio578028.this.stopTimeBlink();
                        if (Audio578028.this.seekBar != null) {
                            Audio578028.this.seekBar.setProgress(0);
                        }
                        Audio578028.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        if (Audio578028.this.seekBar == null) {
                            Audio578028.this.seekBar = (SeekBar) Audio578028.this.findViewById(R.id.seekbar);
                        }
                        if (Audio578028.this.seekBar != null) {
                            Audio578028.this.seekBar.setProgress(0);
                        }
                        Audio578028.this.setCurrentTime("0:00");
                        Audio578028.this.updatePlayPauseButtons(false);
                        Audio578028.this.stopTimeBlink();
                        // The title is blanked after a stop unless it already reads no_track.
                        if (Audio578028.this.statusText != null && !Audio578028.this.statusText.equals(Audio578028.this.getString(R.string.no_track))) {
                            Audio578028.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // refreshPlayerUi also restarts the one-second position updater.
                        Audio578028.this.refreshPlayerUi();
                        Audio578028.this.updatePlayPauseButtons(true);
                        Audio578028.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        Audio578028.this.updatePlayPauseButtons(false);
                        // The time label blinks while paused, until a later state stops it.
                        Audio578028.this.startTimeBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so the rows follow the new state.
                final RecyclerView.Adapter adapter = Audio578028.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dorvezo.greeicyjuanes.minifalda.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio578028.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.dorvezo.greeicyjuanes.minifalda.extra.SEEK_POSITION", 0);
                    Audio578028.this.seekBar.setProgress(position);
                    Audio578028.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dorvezo.greeicyjuanes.minifalda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;
                // An empty or missing text shows no_track. A real text is blanked while the
                // service is stopped and the title is not no_track, so a stopped player does not
                // show a stale name.
                if ((text = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.NOW_PLAYING_TEXT")) != null && text.length() != 0) {
                    if (Audio578028.this.audioService != null && Audio578028.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio578028.this.statusText != null && !Audio578028.this.statusText.equals(Audio578028.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = Audio578028.this.getString(R.string.no_track);
                }
                Audio578028.this.setTrackTitle(text);
            }
            else if (!"com.dorvezo.greeicyjuanes.minifalda.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_CHANGED does nothing here; only ERROR, with a message, replaces the title.
                if ("com.dorvezo.greeicyjuanes.minifalda.broadcast.ERROR".equals(action)) {
                    final String message = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio578028.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the current playback state, on a
     * background thread. It returns a Boolean telling whether any record changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio578028 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheReadable = CachePreferences.isCacheReadable();
                final boolean downloadAllowed = CachePreferences.isCacheEnabled();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.none() ensures no row
                    // matches as current.
                    final AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.none();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean isCurrent = item.matches(current);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A record marked downloaded whose file is missing, or whose cache
                                // is not readable, loses that mark. A record with DOWNLOADED
                                // status but no mark is either marked downloaded, when the file is
                                // there, or reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.status;
                                // Queued records start downloading only when caching is enabled,
                                // and only for cacheable, non-live items.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.streamInfo.isLive()) {
                                        this.activity.audioCacheService.requestDownload(item.url);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change in any
                            // other state.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean result = (Boolean) o;
            // Results of a cancelled task are dropped, and the list is redrawn only when something
            // changed.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
