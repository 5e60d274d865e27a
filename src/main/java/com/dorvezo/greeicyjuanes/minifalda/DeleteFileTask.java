/*
 * Deletes each given path on an AsyncTask worker and reports one combined result on the main
 * thread through an optional Callback.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread; the callback hears on the main thread whether
 * all of them are gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onFinished(boolean ok);
    }

    private final Callback callback;

    public DeleteFileTask(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            // A file already missing counts as deleted. Only a failed delete of a file that still
            // exists makes the result false, and the later paths are still tried.
            if (!file.delete() && file.exists()) {
                ok = false;
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(final Boolean ok) {
        if (null != callback) {
            callback.onFinished(ok);
        }
    }
}
