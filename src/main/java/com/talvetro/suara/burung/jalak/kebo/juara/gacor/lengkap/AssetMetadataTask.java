package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.content.res.AssetFileDescriptor;

/** Reads title, artist, album and year of an asset (execute with its opened descriptor, closed after). */
public class AssetMetadataTask extends BackgroundTask<AssetFileDescriptor, String[]> {
    private final MetadataTaskCallback callback;

    public AssetMetadataTask(MetadataTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        return FileMetadataTask.readTags(null, files[0]);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        callback.onMetadataFetched(tags[0], tags[1], tags[2], tags[3], tags[4], null);
    }
}
