/*
 * Static helpers over a Context's theme: resolveThemeId finds a toolbar theme, getThemeColor reads
 * its colorPrimary, and getForegroundColor and then getInactiveColor derive text colours from that
 * background. Each TypedArray is read before it is recycled.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours taken from the themes: the toolbar theme named by an attribute, its colorPrimary, a
 * foreground readable on that colour and a dimmer tint for inactive controls.
 */
public final class ThemeUtils {

    /**
     * Resource id that the attribute holds in the context's theme, 0 when it holds none.
     */
    public static int resolveThemeId(final Context context, final int attr) {
        final TypedValue typedValue = new TypedValue();
        // With resolveRefs true a reference is followed, so resourceId is the id the attribute
        // finally points at.
        if (context.getTheme().resolveAttribute(attr, typedValue, true)) {
            return typedValue.resourceId;
        }
        return 0;
    }

    /**
     * colorPrimary of the theme themeId, -1 when it sets none.
     */
    public static int getThemeColor(final Context context, final int themeId) {
        final TypedArray typedArray = context.obtainStyledAttributes(themeId, new int[] { R.attr.colorPrimary });
        // -1 is the same int as opaque white 0xFFFFFFFF, so a theme without colorPrimary reads as
        // white.
        final int color = typedArray.getColor(0, -1);
        typedArray.recycle();
        return color;
    }

    /**
     * Colour of the attribute in the context's theme, 0 when it holds none.
     */
    public static int resolveColor(final Context context, final int attr) {
        final TypedArray typedArray = context.obtainStyledAttributes(new int[] { attr });
        final int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }

    /**
     * Near-black on a light background, near-white on a dark one.
     */
    public static int getForegroundColor(final int background) {
        // Luminance runs from 0 to 1: yellow 0xFFFFFF00 is about 0.93 and gets 0xDF000000, blue
        // 0xFF0000FF about 0.07 and gets 0xDFFFFFFF; alpha 0xDF is 223 of 255.
        return ColorUtils.calculateLuminance(background) > 0.5 ? 0xDF000000 : 0xDFFFFFFF;
    }

    /**
     * The foreground halfway to the background, for controls that are switched off.
     */
    public static int getInactiveColor(final int background, final int foreground) {
        // Each channel is averaged and truncated: foreground 0xDFFFFFFF on background 0xFF000000
        // gives 0xEF7F7F7F.
        return ColorUtils.blendARGB(foreground, background, 0.5f);
    }
}
