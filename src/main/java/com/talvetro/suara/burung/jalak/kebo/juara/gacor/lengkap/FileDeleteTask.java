package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the UI thread and reports, on the UI thread, whether all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted. Every path is tried even after a
            // failure, and no paths gives true.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The callback may be null; then the result is dropped.
        if (callback != null) callback.onResult(result);
    }
}
