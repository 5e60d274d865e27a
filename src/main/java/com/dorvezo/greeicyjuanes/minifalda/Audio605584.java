/*
 * Activity holding track info fields and static helpers, plus four nested callbacks that act on
 * them. The callbacks match the Audio578034 classes: forward loaded metadata, fill the fields from
 * TrackInfo, fill them from the item alone, or report failure. Each callback keeps a reference to
 * the activity, writes its fields directly and then removes or shows its managed dialogs. The four
 * static helpers have empty bodies, so calls to them change nothing here.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.app.Activity;
import android.widget.Toast;

/**
 * Holds only what its track info listeners below use. Audio605584 is no screen of this app (no
 * layout, not in the manifest) and nothing creates those listeners, so the helpers have nothing
 * to do.
 */
public class Audio605584 extends Activity {
    /**
     * volatile, so a write from MetadataForwarder on any thread is seen by readers on other
     * threads.
     */
    volatile String lastHtml;
    /**
     * Set to true by the filler and the fallback just before dialog 2 is shown.
     */
    boolean showingTrackInfo;
    /**
     * These six fields are always written together by TrackInfoFiller or TrackInfoFallback.
     * Afterwards none of them is null unless the item's title or description, or a TrackInfo
     * field, was null.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Empty body: metadata passed here is dropped.
     */
    static void showTrackInfoFor(Audio605584 activity, AudioItem item, TrackMetadata trackMetadata) {
    }

    static void resetTrackInfoScroll(Audio605584 activity) {
    }

    static void clearInfoTask(Audio605584 activity) {
    }

    static void clearPendingItem(Audio605584 activity) {
    }

    static final class MetadataForwarder implements AudioInfoLoadTask.LoadCallback
    {
        final Audio605584 activity;
        final AudioItem item;

        MetadataForwarder(Audio605584 activity, AudioItem item)
        {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata trackMetadata)
        {
            Audio605584.showTrackInfoFor(activity, item, trackMetadata);
        }

        @Override
        public final void onLoadError(String html, int returnCode)
        {
            // Only return codes -3 and -1 keep the HTML; any other code leaves lastHtml unchanged.
            if (returnCode == -3 || returnCode == -1)
                activity.lastHtml = html;
        }
    }

    static final class TrackInfoFiller implements TrackInfoCallback
    {
        final Audio605584 activity;
        final AudioItem item;

        TrackInfoFiller(Audio605584 activity, AudioItem item)
        {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo)
        {
            // Dialog 3 is taken down before dialog 2 is shown.
            activity.removeDialog(3);
            // clearInfoTask and clearPendingItem are empty, so only the field writes and the
            // dialog calls have any effect.
            Audio605584.clearInfoTask(activity);
            activity.trackInfoTitle = item.title;
            // A null trackInfo gives empty strings, so the fields never hold null.
            if(trackInfo != null)
            {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Always cleared, since this path carries no shoutcast data.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio605584.resetTrackInfoScroll(activity);
            activity.showingTrackInfo = true;
            // clearPendingItem runs after the fields are filled, while TrackInfoFallback clears it
            // first. With empty helpers the order changes nothing here.
            Audio605584.clearPendingItem(activity);
            activity.showDialog(2);
        }
    }

    /**
     * Fallback when no track info arrives: only the title and description come from the item.
     */
    static final class TrackInfoFallback implements Runnable
    {
        final Audio605584 activity;
        final AudioItem item;

        TrackInfoFallback(Audio605584 activity, AudioItem item)
        {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Same order as Audio578034TrackInfoFallback: dialog 3 is removed before dialog 2
            // opens.
            activity.removeDialog(3);
            Audio605584.clearInfoTask(activity);
            Audio605584.clearPendingItem(activity);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio605584.resetTrackInfoScroll(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable
    {
        final Audio605584 activity;

        TrackInfoFailure(Audio605584 activity)
        {
            super();
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // Nothing is filled and dialog 2 stays closed; only the toast tells of the failure.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
