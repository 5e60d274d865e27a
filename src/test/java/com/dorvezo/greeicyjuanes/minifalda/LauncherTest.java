/*
 * Finds the app's launcher activities through the package manager, builds each one with
 * Robolectric and gathers every text shown under its list view. It then checks that text against
 * the screen's track-title string array and draws the whole window into a PNG. The array is looked
 * up by name, so each launcher class needs an array resource called its simple class name plus
 * "_track_titles". The main looper is idled before any view is read, so that work posted during
 * setup has already run.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts every launcher activity that the manifest declares, checks that its list shows the
 * screen's tracks, and writes a picture of each screen to target/ (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Test
    public void eachLauncherScreenListsItsTracks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The returned service is not kept here, and the call is made before any screen is built.
        TestServices.bindAudioService();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> entries = context.getPackageManager().queryIntentActivities(launcher, 0);
        // Exactly two launcher entries must resolve, so adding or removing a launcher activity in
        // the manifest fails the test at this point.
        assertEquals(2, entries.size());
        for (ResolveInfo entry : entries) {
            // asSubclass throws ClassCastException if a launcher entry names a class that is not
            // an Activity.
            Class<? extends Activity> screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            // The start intent copies ACTION_MAIN and CATEGORY_LAUNCHER, so each screen is started
            // as a real launch would start it.
            Intent start = new Intent(launcher).setClassName(context, entry.activityInfo.name);
            Activity activity = Robolectric.buildActivity(screen, start).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            List<String> shown = new ArrayList<>();
            // Only texts inside the recycler view are gathered; if the screen has no such view,
            // findViewById gives null, nothing is added and the title checks below fail.
            collectTexts(activity.findViewById(R.id.recycler), shown);
            // getIdentifier returns 0 when no array has this name, and getStringArray(0) then
            // throws Resources.NotFoundException.
            int titlesId = context.getResources().getIdentifier(screen.getSimpleName() + "_track_titles", "array", context.getPackageName());
            for (String title : context.getResources().getStringArray(titlesId)) {
                // contains needs an exact string match, so a row that shows a title shortened or
                // reformatted fails.
                assertTrue(screen.getSimpleName() + " lists " + title, shown.contains(title));
            }
            // createBitmap throws IllegalArgumentException for a zero width or height, so this
            // step needs setup to have laid out the window.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The target directory must already exist, or FileOutputStream throws
            // FileNotFoundException; each run overwrites the previous picture.
            File file = new File("target", screen.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /**
     * Walks the view tree depth first and records the text of every TextView, subclasses such as
     * Button included. Children of other ViewGroups are reached through recursion, and plain views
     * add nothing.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
