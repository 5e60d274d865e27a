package com.dorvezo.greeicyjuanes.minifalda;

final class Audio605584$17 implements TrackInfoCallback
{
	final Audio605584 activity;
	final AudioItem item;

	Audio605584$17(Audio605584 activity, AudioItem item)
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
		Audio605584.access$5300(activity);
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
		Audio605584.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio605584.access$5500(activity);
		activity.showDialog(2);
	}
}
