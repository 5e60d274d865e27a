/*
 * Shared base for the app's screens; the subclass supplies its layout, its flags and its list of
 * possible parents. onCreate needs the layout in place before it looks for the toolbar.
 * onPostCreate runs after the subclass has finished onCreate, so onToolbarSwatchReady can colour
 * views that already exist. getParentClassName is used in two places: ParentChecker calls it once
 * to decide whether the screen has a parent, and the Up arrow calls it again on each tap to pick
 * the screen to open.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens. onCreate lets the screen set its layout through setContentView(), then
 * makes the layout's Toolbar the action bar when isToolbarEnabled(). Once the screen has built
 * its views the toolbar colours go to onToolbarSwatchReady. Up shows when isParentReachable()
 * and starts the first class of getParentClassNamesArray() that the manifest declares.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Kept statically by each screen class: whether a parent class other than the screen's own
     * is declared. The answer is found once and kept. Only the "material" style is used, where Up
     * is the toolbar's home arrow.
     */
    public static class ParentChecker {
        /**
         * Null until the first isReachable call; after that it holds the cached answer.
         */
        private Boolean reachable;

        /**
         * style is not read. Whichever activity is passed first settles the answer for this
         * checker, so getParentClassName and its package manager lookups run only once.
         */
        public boolean isReachable(final AndromoActivity activity, final String style) {
            if (this.reachable == null) {
                this.reachable = activity.getParentClassName() != null;
            }
            return this.reachable;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /**
     * background is the toolbar colour, -1 for none; foreground is a colour readable on it.
     */
    protected void onToolbarSwatchReady(final int background, final int foreground) {
    }

    /**
     * Hook for an ad that the ad service loads late. The stand-in ad service never does.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Must come before findViewById, since the toolbar exists only once the subclass layout is
        // installed. If no toolbar is found, the action bar setup is skipped without failing.
        this.setContentView();
        if (this.isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
            if (toolbar != null) {
                this.setSupportActionBar(toolbar);
                // The Up arrow is shown only when an action bar was really set and the subclass
                // reports a reachable parent; taps on it reach onOptionsItemSelected.
                if (this.getSupportActionBar() != null && this.isParentReachable()) {
                    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The screen's onCreate has set up its controls by now, so they can take the colours.
     */
    @Override
    protected void onPostCreate(final Bundle bundle) {
        super.onPostCreate(bundle);
        int background = -1;
        int foreground = -1;
        // When resolveThemeId gives 0, both colours stay -1 and are passed on that way.
        final int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            background = ThemeUtils.getThemeColor(this, themeId);
            foreground = ThemeUtils.getForegroundColor(background);
        }
        this.onToolbarSwatchReady(background, foreground);
    }

    protected void setToolbarTitle(final int resId) {
        this.setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(final MenuInflater menuInflater, final Menu menu, final boolean b) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            final String parent = this.getParentClassName();
            if (parent != null) {
                final Intent intent = new Intent();
                intent.setClassName(this, parent);
                // FLAG_ACTIVITY_CLEAR_TOP closes the screens above a parent that is already in the
                // task instead of stacking another copy. finish() then drops this screen even when
                // the parent was not in the stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                this.finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * First name of getParentClassNamesArray() that the manifest declares and that isn't this
     * screen's own class; null when there is none.
     */
    String getParentClassName() {
        final String[] names = this.getParentClassNamesArray();
        if (names != null) {
            for (final String name : names) {
                // Skipping the screen's own class keeps Up from reopening the same screen. For
                // example, names {A, B} on screen A give B, if B is declared.
                if (name.equals(this.getClass().getName())) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException for a class the manifest lacks,
                    // so the loop goes on to the next name; the returned info is not kept.
                    this.getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                    return name;
                }
                catch (PackageManager.NameNotFoundException ex) {
                }
            }
        }
        return null;
    }
}
