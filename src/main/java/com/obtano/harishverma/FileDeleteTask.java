/*
 * Deletes the files on the AsyncTask background thread and reports one combined result to the
 * callback on the UI thread.
 */
package com.obtano.harishverma;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and tells the callback, on the UI thread, whether every one of
 * them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onFinished(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as deleted if delete() succeeds or the file is already absent, so a
            // missing file does not fail the batch. One real failure makes the result false, but
            // the loop still tries every other path.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFinished(deleted);
    }
}
