package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file EXTRA_FILENAME of the app's files into a new map and registers it with
 * AudioCacheService under that name before broadcasting LOADED; FILE_NOT_FOUND when the file is
 * missing, ERROR when it cannot be read. MERGE_AND_DELETE is passed back on every broadcast.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheLoader.broadcast.";
    public static final String EXTRA_MERGE_AND_DELETE = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerMap(fileName, AudioCacheMap.read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent bcIntent = new Intent(BROADCAST + result);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        bcIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
    }
}
