/*
 * Plays one Playlist's tracks with a single MediaPlayer at a time, driven by start intents and by
 * direct calls from bound screens. onStartCommand turns PLAY, PAUSE, STOP, PREV and NEXT into
 * play, pause, stop or a playlist move. play releases any old player, announces the new track and
 * prepares it asynchronously; onPrepared then starts it, and onCompletion advances through
 * Playlist's repeat and shuffle rules. Every state change goes through setState, which mirrors the
 * state into the playlist, broadcasts it and starts or drops the foreground notification. A PLAY
 * naming another playlist's id parks the wanted index until the manager hands that playlist back
 * through onPlaylistLoaded.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist with MediaPlayer. The audio screens bind to it, hand it their
 * playlist and drive it with the PLAY, PAUSE, STOP, PREV and NEXT actions. It reports back through
 * local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED,
 * ERROR) and keeps a foreground notification with the now-playing text while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.dorvezo.greeicyjuanes.minifalda.audio.action.";
    private static final String EXTRA_PREFIX = "com.dorvezo.greeicyjuanes.minifalda.extra.";
    private static final String BROADCAST_PREFIX = "com.dorvezo.greeicyjuanes.minifalda.broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the playlist managers' static calls.
    private static AudioService instance;

    /**
     * Track index to play once the playlist that a PLAY intent names by PLAYLIST_ID arrives from
     * its manager; it is played only while resume-on-start is on. A screen that hands over its own
     * playlist zeroes it and turns resume-on-start off.
     */
    public int startPosition;
    /**
     * Gates playPending. It is set when a PLAY asks for another playlist and cleared when that
     * playlist arrives, when a direct PLAY is handled, or when the load intent can't be sent.
     */
    private boolean resumeOnStart;
    /**
     * Id that an arriving playlist must carry for playPending to act. It is not cleared after use,
     * so resumeOnStart alone decides whether a later arrival is acted on.
     */
    private String pendingPlaylistId;

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText;
    /**
     * Non-null from play until releasePlayer. hasCurrentTrack and isStreaming rely on this, so
     * every path that drops a track goes through releasePlayer.
     */
    private MediaPlayer player;
    /**
     * Set in play from the address alone, not from the item's Type, so a FILE entry with an http
     * address also counts as streaming.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumeOnStart(final boolean resumeOnStart) {
        this.resumeOnStart = resumeOnStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    // A track is loaded from the start of its preparation until it stops.
    public boolean hasCurrentTrack() {
        return player != null;
    }

    public String getNowPlayingText() {
        // Outside a track the placeholder string shows even though nowPlayingText may still hold
        // the last title. A track without a title shows its url, as set in play.
        return hasCurrentTrack() && nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    // Preparing counts as playing: the track starts by itself once it is ready.
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isReady() {
        return state == PlaybackState.Stopped;
    }

    // True while the loaded track comes from an http(s) address.
    public boolean isStreaming() {
        return player != null && streaming;
    }

    private boolean isStarted() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    // Milliseconds into the track, -1 when no started track has one.
    public int getPosition() {
        // Preparing and Stopped both give -1, because the player is not prepared yet or is null.
        return isStarted() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isStarted() ? player.getDuration() : -1;
    }

    public void seekTo(final int millis) {
        // POSITION_CHANGED carries the requested millis, not a value read back from the player.
        if (isStarted()) {
            player.seekTo(millis);
            final Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported, and setRepeatMode has nowhere to
        // keep the mode, so it is dropped.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by a playlist manager, on its worker thread, with the playlist it has just loaded. A
     * service that waits for that playlist takes it and plays the waiting track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so the posted runnable uses the service that existed at call
        // time even if instance changes before it runs.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // playPending touches playlist, player and state, which the main thread also uses, so
            // the call is moved onto the main thread instead of running on the manager's worker
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    // The manager passes the playlist it has just expanded, which keeps the id of the one it
    // expanded from.
    public static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void playPending(final Playlist arrived) {
        // Example: a PLAY for id "b" with index 3 arrives while "a" plays. When the manager
        // returns "b", index 3 plays and startPosition drops to 0. A later arrival of "b" does
        // nothing, because resumeOnStart is now false.
        if (resumeOnStart && arrived.id != null && arrived.id.equals(pendingPlaylistId)) {
            resumeOnStart = false;
            playlist = arrived;
            play(startPosition);
            startPosition = 0;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and cleared in onDestroy only while it is still this instance.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on, and the low importance keeps the ongoing
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Bound screens reach this service through the binder and call its public methods
        // directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or an unknown action matches no branch and only returns START_NOT_STICKY.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
            final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A PLAY without an id, or for the playlist already held, is served from the current
            // playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: its manager is asked to load it, and playPending starts the
                // track once it arrives.
                pendingPlaylistId = playlistId;
                startPosition = index;
                resumeOnStart = true;
                // Without a load intent nothing is requested, and the service waits until some
                // other load delivers that playlist.
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException ex) {
                        // A cancelled load intent means the playlist won't come back for this
                        // request, so the pending start is dropped.
                        resumeOnStart = false;
                    }
                }
            }
            else if (state == PlaybackState.Paused && playlist != null && AudioItem.areSame(playlist.getItem(index), currentItem)) {
                // Play on the paused track resumes it where it stopped.
                player.start();
                // Only the state is announced. TRACK_CHANGED and the now-playing text stay as they
                // were, since the track did not change and play() is skipped.
                setState(PlaybackState.Playing);
            }
            else {
                // A direct play ends any wait for a pending playlist, so a late arrival cannot
                // replace what was just chosen.
                resumeOnStart = false;
                play(index);
            }
        }
        else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                // Only a Playing track pauses. A PAUSE during Preparing is ignored, and the track
                // still starts once prepared.
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getPrevAction().equals(action)) {
            // previous() is called only for its move. Its false result, which means it stayed on
            // the first track, still replays that track from the start.
            if (playlist != null && playlist.size() != 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        else if (getNextAction().equals(action)) {
            // advance returns false at the end of the list with repeat OFF. NEXT then does nothing
            // and the current track keeps playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts the playlist's track at index: an asset opened under the playlist's folder, or a file
     * path or http(s) address that MediaPlayer opens itself.
     */
    private void play(final int index) {
        // An invalid index leaves the current player and state untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Only one MediaPlayer exists at a time, so the old one is released before the new one is
        // built.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Example: a track titled "" with url "song.mp3" shows "song.mp3".
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
        streaming = Playlist.isHttp(currentItem.url);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        final Intent textIntent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(textIntent);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        try {
            if (currentItem.isAsset()) {
                final String folder = playlist.folder;
                // With folder "audio" and url "song.mp3" the asset path is "audio/song.mp3". A
                // null or empty folder opens the url at the root of the assets.
                final AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + currentItem.url : currentItem.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closed right after setDataSource, which the MediaPlayer API allows once that
                // call has returned.
                fd.close();
            }
            else {
                player.setDataSource(currentItem.url);
            }
            // Preparing is announced before prepareAsync, so isPlaying is already true. onPrepared
            // or onError then moves the state on.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (Exception ex) {
            // Any failure to open the source, including a missing asset, becomes the ERROR
            // broadcast naming the track.
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        // Stopping while already stopped sends no second STATE_CHANGED.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // Stopped goes out first, so the screens' Stopped handling doesn't blank the message.
    private void fail() {
        // The message uses the track's own text rather than getNowPlayingText, which returns the
        // placeholder once the player is released.
        final String text = nowPlayingText;
        releasePlayer();
        setState(PlaybackState.Stopped);
        final Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, text));
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        // The playlist keeps its own copy of the state, so code holding only the playlist can read
        // it.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        final Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // PLAYER_TYPE is always STREAM's ordinal, 0.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
        // Playing promotes the service to the foreground with a freshly built notification, so its
        // text follows the current title. Preparing leaves the notification as it is, and Paused
        // or Stopped removes it.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
    }

    // Tapping the notification opens the playlist's screen, which reads fromNotification.
    private Notification buildNotification() {
        PendingIntent contentIntent = null;
        // Without ownerClass the notification has no tap action.
        if (playlist != null && playlist.ownerClass != null) {
            final Intent intent = new Intent();
            intent.setClassName(this, playlist.ownerClass);
            intent.putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request
            // code 0, and FLAG_IMMUTABLE keeps receivers from changing it.
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
            .setContentText(getNowPlayingText())
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // The track starts as soon as it is ready.
        mp.start();
        setState(PlaybackState.Playing);
    }

    // The repeat and shuffle modes pick the next track; with none left playback stops.
    @Override
    public void onCompletion(final MediaPlayer mp) {
        // With ONE_TRACK, advance returns true without moving, so the same index plays again from
        // a fresh player.
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // after it.
        fail();
        return true;
    }
}
