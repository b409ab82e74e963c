package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cache entries by key (a track's uri). All access is synchronized, so the map can be used from the
 * services' worker threads and background tasks. It is stored as JSON in the app's files by
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater (read/write below).
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    // Told on every status change, outside the map's lock
    public volatile CacheController.StatusListener statusListener;
    // Kept for the owning service, which rebinds it with the status listener
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.items = new HashMap<>(capacity);
        this.deleteListener = deleteListener;
    }

    // The entry for key, created on first use; callers hold the lock.
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    // Tracked: an entry whose status is other than NONE.
    public synchronized boolean isTracked(String key) {
        CacheItem item = items.get(key);
        return item != null && item.status != CacheItem.Status.NONE;
    }

    // A copy of the entry, or CacheItem.empty() when there is none.
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    // The entry's file path, "" when it has none.
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.filePath != null ? item.filePath : "";
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public synchronized void setFilePath(String key, String path) {
        CacheItem item = entry(key);
        item.filePath = path != null ? path : "";
        item.fileName = new File(item.filePath).getName();
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public synchronized void setPlaybackPosition(String key, int ms) {
        entry(key).playbackPosition = ms;
    }

    public synchronized void setProgress(String key, int percent) {
        entry(key).progress = percent;
    }

    public void setStatus(String key, CacheItem.Status status) {
        setProgressAndStatus(key, -1, status);
    }

    // A negative percent leaves the progress as it is.
    public void setProgressAndStatus(String key, int percent, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            if (percent >= 0) item.progress = percent;
            changed = item.status != status;
            item.status = status;
        }
        CacheController.StatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    // The cache folder on external storage.
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap/cache/audio").getPath();
    }

    // A path in the cache folder named after the uri's base name, prefixed by the uri's hash.
    public String generateFileName(String uri) {
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    // Adds copies of the other map's entries whose keys this map lacks.
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) copies.put(e.getKey(), e.getValue().copy());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                if (!items.containsKey(e.getKey())) items.put(e.getKey(), e.getValue());
            }
        }
    }

    public synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            json.put(e.getKey(), new JSONObject()
                    .put("pinned", item.pinned)
                    .put("status", item.status.name())
                    .put("filePath", item.filePath)
                    .put("downloaded", item.downloaded)
                    .put("progress", item.progress)
                    .put("playbackPosition", item.playbackPosition));
        }
        return json.toString();
    }

    // A map without listeners holding the entries of the text; JSONException (or
    // IllegalArgumentException for an unknown status) when the text is not such a map.
    public static AudioCacheMap fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = map.entry(key);
            item.pinned = o.optBoolean("pinned");
            item.status = CacheItem.Status.valueOf(o.getString("status"));
            item.filePath = o.optString("filePath");
            item.fileName = new File(item.filePath).getName();
            item.downloaded = o.optBoolean("downloaded");
            item.progress = o.optInt("progress");
            item.playbackPosition = o.optInt("playbackPosition");
        }
        return map;
    }

    // Reads the named file of the app's files; FileNotFoundException when it is missing.
    public static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        byte[] data = new byte[(int) context.getFileStreamPath(fileName).length()];
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
            in.readFully(data);
        }
        return fromJson(new String(data, StandardCharsets.UTF_8));
    }

    public void write(Context context, String fileName) throws IOException, JSONException {
        byte[] data = toJson().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }
}
