/*
 * Deletes the first given path in the background and passes the result to the callback on the main
 * thread.
 */
package com.obvivo.yosi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the outcome on the main thread.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleted(boolean success);
    }

    DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(String... paths) {
        // Only paths[0] is used; the result is false when the file is missing or cannot be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected final void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }

    final DeleteCallback callback;
}
