/*
 * Runnable that ends a track info request as failed: it takes down dialog 3 and shows the failure
 * string in a long toast, with no fields filled and dialog 2 not opened.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class Audio578034TrackInfoFailure implements Runnable {
    final Audio578034 activity;

    Audio578034TrackInfoFailure(Audio578034 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
