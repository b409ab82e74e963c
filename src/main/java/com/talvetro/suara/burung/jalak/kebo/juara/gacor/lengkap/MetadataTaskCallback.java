package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

/** Receives the tags read by AssetMetadataTask or FileMetadataTask, on the UI thread. */
public interface MetadataTaskCallback {
    /**
     * uri is the one the task ran with, and tags that cannot be read arrive as null.
     */
    void onMetadataFetched(String uri, String title, String artist, String album, String year, String description);
}
