package com.prisanix.abdelhamid.kichk;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then hands the result to its
 * DeleteFileAction.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteFileAction action;

    DeleteFileTask(DeleteFileAction action) {
        this.action = action;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        action.onDeleted(deleted);
    }
}
