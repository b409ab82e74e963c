package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under EXTRA_FILENAME to that file in the app's files. SAVED when
 * written, CANCELLED when no map is registered under the name (any more), ERROR when writing fails.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // Started with startForegroundService: it stays in foreground while it works.
        startForeground(R.id.audio_cache_save_notification, AudioCacheService.workNotification(this));
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "CANCELLED";
        if (map != null) {
            try {
                map.write(this, fileName);
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        stopForeground(true);
        Intent bcIntent = new Intent(BROADCAST + result);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
    }
}
