/*
 * Drives each audio screen through taps and clicks on its views, passes the service intents the
 * screen starts to the AudioService that TestServices.bindAudioService returns, and checks both
 * the service's state and what the screen shows. The helpers start, tap and click all end by
 * idling the main looper, so every assertion sees the updates that were posted. The timed tests
 * instead move the looper clock forward with idleFor, to reach the half-second blink ticks and the
 * end of a four-second track.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player controls of both audio screens, driving a real AudioService. Every track lasts four
 * seconds for the host's MediaPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The screens that the looping tests walk through in turn; both use the one service of the
     * test, so state can carry over from the first screen's pass to the second's.
     */
    private static final Class<?>[] SCREENS = { Audio578028.class, Audio578034.class };

    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a duration of 4000 ms with no preparation delay, which yields
        // the "0:04" label and the seek bar maximum checked below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        service = TestServices.bindAudioService();
    }

    /**
     * setup() runs create, start and resume, and the idle then lets the screen's posted work
     * finish before it is returned.
     */
    private Activity start(Class<?> screen) {
        Activity activity = (Activity) Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // Hands the service the intents the screen started, as the system would, and lets the
    // player and the broadcasts run.
    private void run() {
        Intent intent;
        // Drains the whole queue of started services until it returns null; intents for any other
        // component are read and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 0);
            }
        }
        // Idling after the intents are delivered lets the player callbacks and the broadcasts back
        // to the screen run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(Activity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // only rows visible after setup can be tapped.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        run();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String title(Class<?> screen, int row) {
        // Uses the same name-based array lookup as LauncherTest, so row numbers here are indexes
        // into that screen's title array.
        int id = app.getResources().getIdentifier(screen.getSimpleName() + "_track_titles", "array", app.getPackageName());
        return app.getResources().getStringArray(id)[row];
    }

    @Test
    public void tapOnRowPlaysTrack() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen);
            tap(activity, 1);
            assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
            assertEquals(title(screen, 1), service.getCurrentItem().title);
            assertEquals(title(screen, 1), text(activity, R.id.track_title));
            // 4000 ms is shown as minutes and seconds, giving "0:04".
            assertEquals("0:04", text(activity, R.id.time_total));
            // The seek bar's maximum is the track duration in milliseconds.
            assertEquals(4000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        }
    }

    @Test
    public void pauseNextAndStopDriveTheService() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen);
            tap(activity, 0);
            click(activity, R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            // The time label blinks while paused.
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
            // Next from row 0 moves to row 1 and resumes playing even though the track was paused,
            // and the blinking label is shown again.
            click(activity, R.id.next);
            assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
            assertEquals(title(screen, 1), text(activity, R.id.track_title));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
            click(activity, R.id.stop);
            assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            // Stop resets the elapsed-time label to "0:00" and brings back the play button.
            assertEquals("0:00", text(activity, R.id.time_current));
        }
    }

    @Test
    public void pausedTimeBlinksOnlyWhileTheScreenIsStarted() {
        for (Class<?> screen : SCREENS) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
            Activity activity = controller.get();
            shadowOf(Looper.getMainLooper()).idle();
            tap(activity, 0);
            click(activity, R.id.pause);
            View time = activity.findViewById(R.id.time_current);
            // Pausing and stopping the activity while the track stays paused should halt the blink
            // timer.
            controller.pause().stop();
            // Both ticks find the label visible, so no blink runs while the screen is stopped.
            assertEquals(0, hiddenInTwoTicks(time));
            controller.start().resume();
            // After start and resume, exactly one of two half-second ticks leaves the label
            // hidden, so the label toggles on each tick again.
            assertEquals(1, hiddenInTwoTicks(time));
        }
    }

    // Runs two half-second blink ticks and counts those that leave the view hidden.
    private static int hiddenInTwoTicks(View view) {
        int hidden = 0;
        for (int i = 0; i < 2; i++) {
            // idleFor moves the looper clock forward by 500 ms and runs whatever falls due in that
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            hidden += view.getVisibility() == View.INVISIBLE ? 1 : 0;
        }
        return hidden;
    }

    @Test
    public void draggingSeekBarSeeks() {
        Activity activity = start(Audio578034.class);
        tap(activity, 0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 2500 ms shows as "0:02"
        // because the label drops the half second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2500, service.getPosition());
        assertEquals("0:02", text(activity, R.id.time_current));
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        Activity activity = start(Audio578028.class);
        tap(activity, 2);
        // 4100 ms is just past the 4000 ms duration; in the starting repeat mode the end of row 2
        // leaves playback stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // One click on the repeat indicator makes the same track start again at its end, so the
        // index stays 2.
        click(activity, R.id.indicator_repeat);
        tap(activity, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        // A second click, made while the track is still playing, changes the mode so that the end
        // of index 2 moves on to index 0 and keeps playing.
        click(activity, R.id.indicator_repeat);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void modesPersistAcrossScreens() {
        Activity first = start(Audio578028.class);
        // The shuffle toggle shows a toast, and the repeat mode is set through the options menu.
        // The second screen and the service then report both modes, so they outlast the first
        // activity.
        click(first, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(first).clickMenuItem(R.id.repeat_mode_all);

        Activity second = start(Audio578034.class);
        tap(second, 0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlayOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shareSendsNowPlayingText() {
        Activity activity = start(Audio578034.class);
        tap(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.share);
        // The screen starts the ACTION_SEND intent itself, since the action read here is
        // ACTION_SEND and not that of a chooser wrapping it.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, title(Audio578034.class, 1)), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notificationOpensTheScreen() {
        Activity activity = start(Audio578028.class);
        tap(activity, 0);
        // Playing a track puts the service in the foreground with a notification whose text is the
        // current track's title.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(title(Audio578028.class, 0), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent reopens the screen that started the track and marks
        // the launch with fromNotification set to true.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio578028.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void trackThatCannotBePreparedShowsError() {
        // Every file-descriptor data source is mapped to the key "asset", so the exception
        // registered next is thrown when any asset track is prepared.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset"), new IOException("unsupported"));
        Activity activity = start(Audio578028.class);
        tap(activity, 0);
        // A failed prepare leaves the service stopped, and the title label shows the error string
        // built from the track's title.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(app.getString(R.string.error_playing_track, title(Audio578028.class, 0)), text(activity, R.id.track_title));
    }
}
