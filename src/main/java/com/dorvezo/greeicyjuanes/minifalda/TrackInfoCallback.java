/*
 * Single-method interface, so a lambda can implement it.
 */
package com.dorvezo.greeicyjuanes.minifalda;

/**
 * Receives a track's tags; null when there are none.
 */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
