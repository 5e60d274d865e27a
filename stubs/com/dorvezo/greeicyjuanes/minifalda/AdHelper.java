/*
 * Both static methods return at once and ignore their arguments.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad and leaves the container empty.
 */
public final class AdHelper {

    public static void loadContentAd(final Activity activity, final LinearLayout container) {
    }

    public static void resumeAds() {
    }
}
