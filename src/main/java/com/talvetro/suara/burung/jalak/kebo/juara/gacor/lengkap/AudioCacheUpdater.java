package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a download finished for a cache file other than the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the map registered under AUDIO_CACHE_FILENAME (else in that file of the
 * app's files) and writes the file. SAVED passes the incoming extras on (KEY, PATH and the autoplay
 * extras); CANCELLED when neither map nor file exists; ERROR when reading or writing fails.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheUpdater.broadcast.";
    public static final String EXTRA_KEY = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.KEY";
    public static final String EXTRA_PATH = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        // Started with startForegroundService: it stays in foreground while it works.
        startForeground(R.id.audio_cache_update_notification, AudioCacheService.workNotification(this));
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        try {
            if (key == null || path == null) throw new IllegalArgumentException("No key or path");
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) map = AudioCacheMap.read(this, fileName);
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, fileName);
            result = "SAVED";
        } catch (FileNotFoundException e) {
            result = "CANCELLED";
        } catch (Exception e) {
            result = "ERROR";
        }
        stopForeground(true);
        Intent bcIntent = new Intent(BROADCAST + result);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
    }
}
