package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

/**
 * What a cache service offers its clients (AudioCacheService implements it).
 */
public interface CacheController {
    /**
     * Called with the key whose status changed and the status it has now.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
