package com.dorvezo.greeicyjuanes.minifalda;

/**
 * Fallback when no track info arrives: only the title and description come from the item.
 */
final class Audio605584$18 implements Runnable
{
		final Audio605584 activity;
		final AudioItem item;

		Audio605584$18(Audio605584 activity, AudioItem item)
		{
			super();
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			Audio605584.access$5300(activity);
			Audio605584.access$5500(activity);
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			Audio605584.access$5100(activity);
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
}
