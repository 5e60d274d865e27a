/*
 * Reads one track's title tag with MediaMetadataRetriever in doInBackground and passes it to
 * onFileTrackInfoLoaded, or passes null when the track can't be read.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title tag of a track given as a file path or URL.
 */
final class FileTrackInfoTask extends TrackInfoTask<String, String> {
    private final FileTrackInfoListener listener;

    FileTrackInfoTask(FileTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first path given is read. The same empty header map serves file paths and
            // URLs.
            retriever.setDataSource(paths[0], new HashMap<String, String>());
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (RuntimeException e) {
            // The track can't be read: the listener gets no title.
            return null;
        } finally {
            try {
                // The catch is needed because release() is declared to throw IOException. A failed
                // release does not change the title already returned.
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(String title) {
        listener.onFileTrackInfoLoaded(title);
    }

    /**
     * Takes the title tag of an asset track (AssetInfoLoadTask) or of a file track.
     */
    interface FileTrackInfoListener {
        void onAssetTrackInfoLoaded(String title);

        void onFileTrackInfoLoaded(String title);
    }
}
