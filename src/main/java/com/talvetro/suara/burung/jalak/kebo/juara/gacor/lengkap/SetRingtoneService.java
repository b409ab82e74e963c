/*
 * Copies one audio track into the shared ringtones, notifications or alarms folder, records it in
 * MediaStore and makes it the default sound of that type. IntentService runs onHandleIntent for
 * each request in turn on a worker thread. onHandleIntent reads the item, asset folder and sound
 * type and passes them to setSound, whose true or false result picks the reply broadcast. setSound
 * writes through MediaStore on Android Q and later, and before that by a direct file copy plus a
 * MediaStore row.
 */
package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the shared ringtones, notifications or alarms folder, registers it with
 * MediaStore and makes it the default sound of that kind; answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one without an item, skips setSound and leaves set false, so ERROR is
        // broadcast.
        AudioItem item = intent == null ? null : (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        boolean set = false;
        if (item != null) {
            try {
                // The sound type defaults to a ringtone when the extra is absent.
                set = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                        intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // IntentFilter matching requires every category of the intent to be listed by the filter,
        // so receivers must include CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm is filed under ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = new File(item.uri).getName();
        // This is the text after the last dot, lowercased: "Jalak.MP3" gives "mp3". A name with no
        // dot gives the whole name, since lastIndexOf returns -1 and the substring starts at 0.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // An extension the platform map does not know falls back to a WAV type for "wav" and to
        // MPEG audio otherwise.
        if (mimeType == null) mimeType = "wav".equals(extension) ? "audio/x-wav" : "audio/mpeg";

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri soundUri;
        boolean hasFolder = folder != null && folder.length() > 0;
        // The input stream is closed by try-with-resources on every exit, including the early
        // false returns.
        try (InputStream in = item.isAsset() ? getAssets().open(hasFolder ? folder + "/" + item.uri : item.uri) : new FileInputStream(item.uri)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through MediaStore, which files the copy under the folder.
                // An earlier copy of the same file is replaced.
                Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // The query uses the same directory + "/" value that is stored as RELATIVE_PATH
                // below, so an earlier row for this name in this folder is found.
                try (Cursor old = resolver.query(collection, new String[] { MediaStore.MediaColumns._ID },
                        MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                        new String[] { name, directory + "/" }, null)) {
                    while (old != null && old.moveToNext()) {
                        resolver.delete(ContentUris.withAppendedId(collection, old.getLong(0)), null, null);
                    }
                }
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                soundUri = resolver.insert(collection, values);
                // A failed insert returns false, which onHandleIntent broadcasts as ERROR.
                if (soundUri == null) return false;
                try (OutputStream out = resolver.openOutputStream(soundUri)) {
                    copy(in, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) return false;
                File target = new File(dir, name);
                // A file of the same name already in the folder is overwritten.
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
                String path = target.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                // Any row already pointing at this path is deleted before inserting, so repeated
                // calls keep one row per file.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                soundUri = resolver.insert(contentUri, values);
                if (soundUri == null) return false;
            }
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies in 8192-byte chunks until read returns -1. Neither stream is closed here; the
        // callers' try blocks close them.
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
    }
}
