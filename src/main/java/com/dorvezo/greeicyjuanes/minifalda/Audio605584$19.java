package com.dorvezo.greeicyjuanes.minifalda;

import android.widget.Toast;

final class Audio605584$19 implements Runnable
{
	final Audio605584 activity;

	Audio605584$19(Audio605584 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
