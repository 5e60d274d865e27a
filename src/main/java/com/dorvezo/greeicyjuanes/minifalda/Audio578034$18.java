package com.dorvezo.greeicyjuanes.minifalda;

/**
 * Shows dialog 2 for this item with only the title and description. All other fields are cleared.
 */
final class Audio578034$18 implements Runnable {
  final Audio578034 activity;
  final AudioItem item;

  Audio578034$18(Audio578034 activity, AudioItem item) {
	  this.activity = activity;
	  this.item = item;
  }
  
  @Override
  public final void run() {
        this.activity.removeDialog(3);
        Audio578034.access$5300(this.activity);
        // Here access$5500 runs before the fields are filled, unlike in Audio578034$17.
        Audio578034.access$5500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio578034.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
