/*
 * Background task that fetches a stream's status page and parses it into TrackMetadata. It reports
 * either the metadata or the stream's URL on failure to an AudioInfoListener. LoadCallback is a
 * separate interface for receivers of metadata or of a coded error message.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server: the page 7.html at the stream's host
 * and port holds one comma-separated line of current listeners, stream status, peak listeners,
 * maximum listeners, unique listeners, bitrate and song title.
 */
final class AudioInfoLoadTask extends TrackInfoTask<String, TrackMetadata> {
    private final AudioInfoListener listener;
    /**
     * Set in doInBackground and read in onPostExecute, so the listener learns which stream the
     * result belongs to.
     */
    private String url;

    AudioInfoLoadTask(AudioInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            // Only the protocol, host and port of the stream URL are kept, and the path is
            // replaced. A URL with no port gives -1, which the URL constructor takes as the
            // protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends the stream itself instead of the page to a client that doesn't
            // name a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder page = new StringBuilder();
                // readLine drops line breaks, so the page's lines are joined with nothing between
                // them before parsing.
                for (String line; (line = reader.readLine()) != null; ) {
                    page.append(line);
                }
                return parse(page.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // MalformedURLException and connection errors alike end here as null.
            return null;
        }
    }

    /**
     * The line is the page's text without its tags. The song title comes last and may itself
     * hold commas. Null when there are fewer than seven fields or a count isn't a number.
     */
    static TrackMetadata parse(String page) {
        // Example: "<body>12,1,30,100,9,128,Artist - Song, Live</body>" loses its tags, and the
        // limit of 7 keeps "Artist - Song, Live" as one last field.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }

    /**
     * A page that can't be fetched or read ends in onAudioInfoLoadError with the stream's
     * address.
     */
    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A page that was fetched but didn't parse also ends in onAudioInfoLoadError.
        if (metadata != null) {
            listener.onAudioInfoLoaded(url, metadata);
        } else {
            listener.onAudioInfoLoadError(url);
        }
    }

    interface AudioInfoListener {
        void onAudioInfoLoadError(String url);

        void onAudioInfoLoaded(String url, TrackMetadata metadata);

        void onProgressUpdate(String message);
    }

    /**
     * The form that Audio578034MetadataForwarder and Audio605584.MetadataForwarder implement.
     */
    interface LoadCallback {
        void onMetadataLoaded(TrackMetadata metadata);

        void onLoadError(String message, int errorCode);
    }
}
