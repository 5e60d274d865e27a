package com.dorvezo.greeicyjuanes.minifalda;

import android.app.Activity;

/**
 * Holds only what the listener files Audio605584$16-$19 use. Audio605584 is no screen of this
 * app (no layout, not in the manifest) and nothing creates those listeners, so the helpers have
 * nothing to do.
 */
public class Audio605584 extends Activity {
    volatile String lastHtml;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    static void access$3300(Audio605584 activity, AudioItem item, TrackMetadata trackMetadata) {
    }

    static void access$5100(Audio605584 activity) {
    }

    static void access$5300(Audio605584 activity) {
    }

    static void access$5500(Audio605584 activity) {
    }
}
