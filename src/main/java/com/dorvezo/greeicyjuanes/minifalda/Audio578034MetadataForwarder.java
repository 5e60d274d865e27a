/*
 * Connects AudioInfoLoadTask.LoadCallback to one Audio578034 screen and one AudioItem. Loaded
 * metadata goes to the screen's static showTrackInfoFor together with that item, and the message
 * of some errors is stored on the screen.
 */
package com.dorvezo.greeicyjuanes.minifalda;

/**
 * Forwards loaded metadata for this item to the activity.
 */
final class Audio578034MetadataForwarder implements AudioInfoLoadTask.LoadCallback {
	final Audio578034 activity;
	final AudioItem item;

	Audio578034MetadataForwarder(Audio578034 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
   @Override
   public final void onMetadataLoaded(TrackMetadata md) {
    	// The item given at construction is passed, not whichever item the activity holds now.
    	Audio578034.showTrackInfoFor(this.activity, this.item, md);
    }

    /*
      * Called if there was an error loading info for the track
      */
    @Override
    public final void onLoadError(String message, int errorCode) {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.activity.lastBadHtml = message;
        }
    }
}
