/*
 * Reads an audio file's title, artist, album and year tags off the UI thread and hands them to a
 * MetadataTaskCallback on the UI thread, with a null description. readTags is static, so other
 * code can also read from an asset descriptor instead of a path.
 */
package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads title, artist, album and year of an audio file (execute with its path). */
public class FileMetadataTask extends BackgroundTask<String, String[]> {
    private final MetadataTaskCallback callback;

    public FileMetadataTask(MetadataTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... paths) {
        return readTags(paths[0], null);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // readTags returns five entries on both paths, the uri first, so these indexes hold even
        // when reading failed.
        callback.onMetadataFetched(tags[0], tags[1], tags[2], tags[3], tags[4], null);
    }

    /**
     * Returns { uri, title, artist, album, year } read from the descriptor when given, else from
     * the path; unreadable tags are null. Closes the descriptor.
     */
    static String[] readTags(String uri, AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (afd != null) {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                retriever.setDataSource(uri);
            }
            return new String[] { uri,
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
        } catch (RuntimeException e) {
            // A source the retriever cannot open throws; the uri is kept so the callback can still
            // tell which file it was.
            return new String[] { uri, null, null, null, null };
        } finally {
            // Each cleanup step has its own try, so a failed release still lets the descriptor
            // close.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                if (afd != null) afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
