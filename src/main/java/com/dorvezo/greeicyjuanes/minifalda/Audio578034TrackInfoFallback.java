/*
 * Runnable that shows track info built from the item alone, for when no loaded track data is
 * available. It clears the activity's info task and pending item before writing the fields.
 */
package com.dorvezo.greeicyjuanes.minifalda;

/**
 * Shows dialog 2 for this item with only the title and description. All other fields are cleared.
 */
final class Audio578034TrackInfoFallback implements Runnable {
  final Audio578034 activity;
  final AudioItem item;

  Audio578034TrackInfoFallback(Audio578034 activity, AudioItem item) {
	  this.activity = activity;
	  this.item = item;
  }
  
  @Override
  public final void run() {
        this.activity.removeDialog(3);
        Audio578034.clearInfoTask(this.activity);
        // Here clearPendingItem runs before the fields are filled, unlike in
        // Audio578034TrackInfoFiller.
        Audio578034.clearPendingItem(this.activity);
        // Artist, album, year and shoutcast get empty strings rather than nulls, so dialog 2 shows
        // blanks instead of values left over from an earlier track.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio578034.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
