/*
 * Mutable holder with package access; fields left unset stay null.
 */
package com.dorvezo.greeicyjuanes.minifalda;

/**
 * A track's artist, album and year tags.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
