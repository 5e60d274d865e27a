/*
 * Downloads URLs to local files on one background thread, so requests run one after another in the
 * order they arrive. onStartCommand records each FROM_URI in queued and hands the request to the
 * executor. CANCEL marks a queued URI in cancelled, which download checks before starting and
 * again between blocks. Every outcome goes out as a local broadcast that copies all of the
 * request's extras, so receivers match it to their request through them. Each finished job removes
 * its URI from both sets and calls stopSelfResult with its own startId.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP with the ACCEPT_HEADER, one request at a time, refusing
 * the UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED, each carrying the request's extras. The CANCEL action stops a queued or running
 * download of FROM_URI.
 */
public class FileDownloader extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Shared between the main thread and the executor thread, hence synchronized sets. They hold
     * URIs, so two requests for one URI share one entry.
     */
    private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String fromUri = intent.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI");
        if ("com.dorvezo.greeicyjuanes.minifalda.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A CANCEL for a URI that is not queued is dropped, so it cannot affect a later
            // request for that URI.
            if (queued.contains(fromUri)) {
                cancelled.add(fromUri);
            }
            return START_NOT_STICKY;
        }
        queued.add(fromUri);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                // Both marks are removed once the job ends, whatever its outcome.
                queued.remove(fromUri);
                cancelled.remove(fromUri);
                // stopSelfResult stops the service only when startId is the most recent one, so
                // requests still queued keep it running.
                stopSelfResult(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running job and discards the queued ones, which then send no broadcast.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void download(final Intent request) {
        final String fromUri = request.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.FROM_URI");
        final File file = new File(request.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TO_PATH"));
        // A request cancelled while it waited ends here with CANCELLED and opens no connection.
        if (cancelled.contains(fromUri)) {
            send("CANCELLED", request, null);
            return;
        }
        send("DOWNLOADING", request, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = request.getStringExtra("com.dorvezo.greeicyjuanes.minifalda.extra.ACCEPT_HEADER");
            if (null != accept) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any status other than 200, such as 204 or 206, becomes an IOException and is
            // reported as ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + ": " + fromUri);
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> refused = request.getStringArrayListExtra("com.dorvezo.greeicyjuanes.minifalda.extra.UNACCEPTABLE_MIME_TYPES");
            if (null != contentType && null != refused) {
                // Example: "audio/x-mpegurl; charset=utf-8" becomes "audio/x-mpegurl", which must
                // equal an entry of the refused list exactly, because the list is compared as
                // given.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                }
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            final long total = connection.getContentLength();
            boolean wasCancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastProgress = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked once per block, so a cancel takes effect within one read of at most
                    // 8192 bytes, and the partial file is deleted below.
                    if (cancelled.contains(fromUri)) {
                        wasCancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // the first block and then at most twice a second
                    final long now = System.currentTimeMillis();
                    // done == n holds only for the first block. After that, PROGRESS goes out only
                    // when 500 ms have passed since the last one. Example: blocks at 0, 200 and
                    // 600 ms report at 0 and 600.
                    if (done == n || now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent i = new Intent();
                        i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.PROGRESS_BYTES", done);
                        i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.TOTAL_BYTES", total);
                        send("PROGRESS", request, i);
                    }
                }
            } finally {
                // The output is closed before the result is sent, so the file is complete when
                // DOWNLOADED goes out.
                out.close();
                in.close();
            }
            if (wasCancelled) {
                file.delete();
                send("CANCELLED", request, null);
            } else {
                send("DOWNLOADED", request, null);
            }
        } catch (IOException | RuntimeException e) {
            // A failed download leaves no partial file, and the message is the exception's
            // toString.
            file.delete();
            Intent i = new Intent();
            i.putExtra("com.dorvezo.greeicyjuanes.minifalda.extra.ERROR_MESSAGE", e.toString());
            send("ERROR", request, i);
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    private void send(final String what, final Intent request, final Intent extras) {
        Intent i = new Intent("com.dorvezo.greeicyjuanes.minifalda.FileDownloader.broadcast." + what);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, because every category of an
        // intent has to appear in the filter for it to match.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in first, so PROGRESS and ERROR add their own keys on top of
        // them.
        i.putExtras(request);
        if (null != extras) {
            i.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
