/*
 * Two package manager lookups: the theme resource the current screen runs under and the
 * application's visible label.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The screen's theme and the application's label.
 */
public final class AppInfo {

    /**
     * Theme the manifest gives the activity, else the application's theme.
     */
    public static int getThemeId(final Activity activity) {
        try {
            // getThemeResource gives the activity's own theme, or the application's theme when the
            // activity declares none. The catch covers a component the package manager can't find.
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        }
        catch (PackageManager.NameNotFoundException ex) {
            return activity.getApplicationInfo().theme;
        }
    }

    /**
     * The application's label. It is the same under every theme, so themeId doesn't change it.
     */
    public static String getAppName(final Context context, final int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
