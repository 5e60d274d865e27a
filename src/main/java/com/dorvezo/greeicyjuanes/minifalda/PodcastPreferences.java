/*
 * Ignores the Context and returns PlayerType.STREAM on every call, so every caller takes the
 * stream player branch.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.content.Context;

/**
 * Player settings of the audio screens. This app has no podcast screens, so every screen plays
 * its tracks as a stream player.
 */
public final class PodcastPreferences {
    public static PlayerType getPlayerType(final Context context) {
        return PlayerType.STREAM;
    }
}
