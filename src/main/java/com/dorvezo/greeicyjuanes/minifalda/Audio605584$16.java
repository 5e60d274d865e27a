package com.dorvezo.greeicyjuanes.minifalda;

final class Audio605584$16 implements AudioInfoLoadTask.LoadCallback
{
	final Audio605584 activity;
	final AudioItem item;

	Audio605584$16(Audio605584 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata)
	{
		Audio605584.access$3300(activity, item, trackMetadata);
	}

	@Override
	public final void onLoadError(String html, int returnCode)
	{
		// Only return codes -3 and -1 keep the HTML; any other code leaves lastHtml unchanged.
		if (returnCode == -3 || returnCode == -1)
			activity.lastHtml = html;
	}
}
