package com.dorvezo.greeicyjuanes.minifalda;

/**
 * A live stream's status as its SHOUTcast server reports it. empty() is one shared instance
 * that stands for no data; the screens compare it by reference.
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int currentListeners;
    // Non-zero while the stream is online.
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
