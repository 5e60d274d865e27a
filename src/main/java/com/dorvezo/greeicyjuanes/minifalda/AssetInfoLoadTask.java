/*
 * Background task that opens one asset audio track, reads its title tag and then hands the title,
 * or null, to the listener.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title tag of an asset track through its descriptor, which it closes.
 */
final class AssetInfoLoadTask extends TrackInfoTask<AssetFileDescriptor, String> {
    private final FileTrackInfoTask.FileTrackInfoListener listener;

    AssetInfoLoadTask(FileTrackInfoTask.FileTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; the task takes ownership of it and closes it in
        // finally.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset can sit inside a larger file, so the start offset and length bound what the
            // retriever reads.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // extractMetadata gives null when the track has no title tag, the same thing the
            // listener receives for a track it can't read.
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (RuntimeException e) {
            // The track can't be read: the listener gets no title.
            return null;
        } finally {
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(String title) {
        listener.onAssetTrackInfoLoaded(title);
    }
}
