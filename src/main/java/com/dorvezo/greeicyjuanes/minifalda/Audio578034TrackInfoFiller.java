/*
 * Callback that receives loaded TrackInfo for one item. It copies that data, along with the item's
 * title and description, into the activity's track info fields and then opens dialog 2. The info
 * task and pending item are cleared along the way.
 */
package com.dorvezo.greeicyjuanes.minifalda;

/**
 * Fills the activity's track info fields for this item, then shows dialog 2.
 */
final class Audio578034TrackInfoFiller implements TrackInfoCallback {
	final Audio578034 activity;
	final AudioItem item;

	Audio578034TrackInfoFiller(Audio578034 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio578034.clearInfoTask(this.activity);
        // Title and description always come from the item, never from trackInfo.
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than stale
        // values.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast text is blanked on every call, because TrackInfo brings none on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio578034.resetTrackInfoScroll(this.activity);
        // showingTrackInfo is set before showDialog(2).
        this.activity.showingTrackInfo = true;
        Audio578034.clearPendingItem(this.activity);
        this.activity.showDialog(2);
    }
}
