package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

/**
 * One entry of an AudioCacheMap: the state of a uri's download and playback.
 */
public class CacheItem {
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean pinned;
    public Status status = Status.NONE;
    // Base name of the cached file (the last part of filePath)
    public String fileName = "";
    public String filePath = "";
    public boolean downloaded;
    public int progress;
    public int playbackPosition;

    /**
     * Each call gives a fresh item with status NONE and empty name and path, so a caller may
     * change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies every field, so the copy can be changed without touching the item it came from.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.status = status;
        item.fileName = fileName;
        item.filePath = filePath;
        item.downloaded = downloaded;
        item.progress = progress;
        item.playbackPosition = playbackPosition;
        return item;
    }
}
