/*
 * Keeps an in-memory map of downloaded audio entries for one named cache file at a time, and
 * drives the helper services that download files and that save, load and update those maps, which
 * all report back over LocalBroadcastManager. Requests arrive as onStartCommand actions or as
 * direct calls through the CacheController binder. Results come back to four inner receivers that
 * onCreate registers and onDestroy removes; they update currentCache, the downloadingSet and
 * foregroundCount, and stop the foreground notification once the count falls to zero. Maps are
 * shared with the helper services by file name through the static cacheMap, and pendingSaveName
 * and pendingLoadName drop a repeat request for a name whose save or load is still outstanding.
 * Status changes on the current map stamp lastChangeTime, and saveIfChanged persists only when
 * that is newer than the last confirmed save.
 */
package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheController methods here read and write currentCache directly. Each returns an empty
 * default ("", false or CacheItem.empty()) when currentCache is null, which this class sets in
 * onDestroy.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Set in onCreate, and every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate or a NullPointerException follows.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * External listener told of each status change after the local broadcast goes out; skipped
     * when null.
     */
    private CacheController.StatusListener listener;

    /**
     * Each call adds one to foregroundCount, and the receivers subtract one per finished,
     * cancelled or failed download, calling stopForeground only when the count reaches zero.
     * Because the notification id is reused, a later call or a progress notify replaces the
     * notification instead of adding one. Example: two started downloads give a count of 2, so the
     * first DOWNLOADED leaves the notification up and the second removes it.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts a save of currentCache under currentFileName only when hasChanges reports a change
     * newer than the last confirmed save. The receivers call it when the last counted download
     * ends, and onDestroy calls it on the way out.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFileName, this.currentCache);
        }
    }

    // Persist cache data by file key using AudioCacheSaver
    public final void saveCache(String cacheFileName) {
        // Unlike saveIfChanged this ignores the change timestamps, but startSaver can still drop
        // it: with pendingSaveName "a", a second saveCache("a") does nothing, while saveCache("b")
        // starts and replaces the pending name.
        startSaver(cacheFileName, this.currentCache);
    }

    /**
     * The saver intent carries only the file name, so the map is first put into the static
     * registry under that name, where getMap can find it. A save is skipped for an empty name, a
     * null map, or a name whose earlier save has not yet been answered by SAVED, CANCELLED or
     * ERROR.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) return;
        if (map == null) return;
        if (fileName.equals(pendingSaveName)) return;

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerMap(fileName, map);
        saverIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // Recorded so that a repeat call is dropped until AudioCacheSaverReceiver gets this name's
        // result or onDestroy clears it.
        pendingSaveName = fileName;
        // On API 26 and later a service started this way must call startForeground soon after it
        // starts; workNotification builds the notification the saver shows for that.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    // Load cache by key into currentCache using AudioCacheLoader
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        // Same guard as in startSaver, using pendingLoadName. AudioCacheLoaderReceiver clears it
        // on a matching CANCELLED, FILE_NOT_FOUND or ERROR, and on LOADED only when the name is
        // still currentFileName.
        if (fileName.equals(pendingLoadName)) return;

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        pendingLoadName = fileName;
        // Started with plain startService, unlike the saver and updater, so the loader is not
        // started as a foreground service.
        startService(loaderIntent);
        // If the name just started was also queued in pendingFileName, the queue is emptied so the
        // saver receiver does not start the same load again after the next save.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    // Cache maps registered by cache file name
    private static Map<String, AudioCacheMap> cacheMap;

    /**
     * A null map removes the entry, since ConcurrentHashMap accepts no null values, and a null or
     * empty name is ignored, since it accepts no null keys either. Example: registerMap("a", m)
     * followed by registerMap("a", null) leaves "a" unregistered.
     */
    public static void registerMap(String cacheFileName, AudioCacheMap map) {
        if (cacheFileName == null || cacheFileName.length() <= 0) return;
        if (AudioCacheService.cacheMap == null) AudioCacheService.cacheMap = new ConcurrentHashMap<String, AudioCacheMap>();
        if (AudioCacheService.cacheMap == null) return;
        if (map != null) {
            AudioCacheService.cacheMap.put(cacheFileName, map);
        } else {
            AudioCacheService.cacheMap.remove(cacheFileName);
        }
    }

    /**
     * Returns null for an empty name, before the first registerMap, or when nothing is registered
     * under the name. switchCurrent takes null as its cue to create and load a map; removeCache
     * returns false on it.
     */
    public static AudioCacheMap getMap(String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) return null;
        if (AudioCacheService.cacheMap == null) return null;
        return AudioCacheService.cacheMap.get(cacheFileName);
    }

    // Default capacity for current cache map
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Makes the map registered under fileName the current one. With no registered map it creates
     * an empty map, registers it and starts the loader; mergeOld has no effect there, because the
     * old map is simply replaced. With a registered map it reattaches this service's listeners
     * and, when mergeOld is set and the map is a different object, merges the old current map into
     * it. Example: with current map A, switchCurrent("y", true) and B registered under "y" gives
     * B.mergeFrom(A), currentCache B and currentFileName "y".
     */
    final void switchCurrent(String fileName, boolean mergeOld) {
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        if (map == null) {
            this.currentCache = new AudioCacheMap(AudioCacheService.defaultCapacity(), this.deleteListener);
            this.currentCache.statusListener = cacheStatusListener;
            // Registered before startLoader, so the new map can already be found under fileName
            // when the load begins.
            AudioCacheService.registerMap(fileName, this.currentCache);
            startLoader(fileName);
        } else {
            map.deleteListener = this.deleteListener;
            map.statusListener = cacheStatusListener;
            if (mergeOld && this.currentCache != null && map != this.currentCache) {
                map.mergeFrom(this.currentCache);
            }
            this.currentCache = map;
        }
        // Updated on both branches, so later saves and downloads name this file even while its
        // load is still running.
        this.currentFileName = fileName;
    }

    /**
     * Both times start at 0, so nothing counts as changed until a status change or a finished load
     * stamps lastChangeTime. lastSaveTime is stamped when SAVED arrives, not when the save starts.
     * Example: a change at 1000 and SAVED at 1200 give false; another change at 1300 gives true.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on first use and set back to null by the receivers once it is empty, so
     * every reader checks for null, as isDownloading does. Adding a key twice keeps one copy.
     */
    private void markDownloading(String key) {
        if (this.downloadingSet == null) {
            this.downloadingSet = new ArraySet<String>();
        }
        this.downloadingSet.add(key);
    }

    final boolean isDownloading(String key) {
        return this.downloadingSet != null && key != null && this.downloadingSet.contains(key);
    }

    /**
     * Plain request with no overwrite, no autoplay and no autoplay intent; returns whatever
     * download returns.
     */
    public final boolean enqueueDownload(String fromUri) {
        return this.download(fromUri, false, false, null);
    }

    /**
     * Built once and reused, so each build starts from whatever the last caller set. A progress
     * bar from an earlier PROGRESS update stays on the next download's notification until another
     * setProgress changes it; download resets only the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AudioCacheService.NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /** The notification that AudioCacheSaver and AudioCacheUpdater show while they work in foreground. */
    static Notification workNotification(Context context) {
        // Builds a fresh notification on each call, on the channel that onCreate creates for API
        // 26 and later.
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    /**
     * Returns true when the URI is already downloading, when a kept file still exists and
     * overwrite is false, or when a new download starts. Returns false when there is no current
     * cache, the URI is empty, or storage is not available. Example: hasEntry true, an existing
     * file and overwrite false give status READY, an ALREADY_IN_CACHE broadcast and true, with no
     * download.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A download for this URI is already in progress
        if (isDownloading(fromUri)) {
            // Checked before anything else, so overwrite has no effect on a URI that is already in
            // the downloading set.
            return true;
        }
        if (this.currentCache == null || fromUri == null || fromUri.length() <= 0)
            return false;

        // If file already exists and not forcing overwrite, mark ready and return
        if (!overwrite && this.currentCache.hasEntry(fromUri)) {
            String existingPath = this.currentCache.getFilePath(fromUri);
            File existing = new File(existingPath);
            // When the entry exists but its file is gone, the method falls through and downloads
            // again to a newly generated name.
            if (existing.exists()) {
                this.currentCache.setStatus(fromUri, CacheItem.Status.READY);
                this.broadcastAlreadyInCache(fromUri, existingPath);
                return true;
            }
        }

        // When storage is unavailable, nothing is changed and false is returned.
        if (StorageState.isAvailable()) {
            this.currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
            // The result of mkdirs is ignored; it returns false both when creation fails and when
            // the directory already exists.
            new File(this.currentCache.getDirectory()).mkdirs();
            // The generated path is stored in the entry first and then read back for
            // EXTRA_TO_PATH, so the downloader writes where the map says the file lives.
            String filePath = this.currentCache.generateFileName(fromUri);
            this.currentCache.setFilePath(fromUri, filePath);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadIntent.putExtra(EXTRA_TO_PATH, this.currentCache.getFilePath(fromUri));
            downloadIntent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The cache file name travels with the download so that FileDownloaderReceiver can
            // tell whether the result still belongs to currentCache. If the current file changed
            // in the meantime, the DOWNLOADED result is handed to AudioCacheUpdater for the named
            // file.
            downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);
            downloadIntent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            downloadIntent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // The content text is cleared so the notification does not show a file name left from
            // an earlier PROGRESS update.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Each started download adds one to foregroundCount here. It is matched by one
            // decrement when its DOWNLOADED, CANCELLED or ERROR result is counted by a receiver.
            startForegroundNotification(notification);
            startService(downloadIntent);
            // Mark download as in-progress
            markDownloading(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Returns false when there is no current cache, the name is empty, storage is unavailable or
     * the map has no entry for it. Otherwise it returns true, even when the later deletion fails,
     * because that outcome is reported only by broadcast. An entry with no path returns true and
     * changes nothing.
     */
    public final boolean deleteDownload(final String fileName) {
        if (this.currentCache == null) return false;
        if (fileName == null || fileName.length() <= 0) return false;
        if (!StorageState.isAvailable()) return false;
        if (!this.currentCache.hasEntry(fileName)) return false;

        final String path = this.currentCache.getFilePath(fileName);
        if (path == null || path.length() <= 0) return true;

        if (new File(path).exists()) {
            // Deletion runs on FileDeleteTask. The entry is updated and DELETED is broadcast only
            // in the callback, after the file is actually gone, in the map that held it.
            final AudioCacheMap cache = this.currentCache;
            FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        cache.setDownloaded(fileName, false);
                        cache.setStatus(fileName, CacheItem.Status.READY);
                        AudioCacheService.this.broadcastDeleted(fileName, path);
                    } else {
                        AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }

                }
            };

            FileDeleteTask deleteTask = new FileDeleteTask(callback);
            deleteTask.execute(path);
        }
        else {
            // A missing file needs no deletion, so the entry is reset at once and no DELETED
            // broadcast is sent.
            this.currentCache.setDownloaded(fileName, false);
            this.currentCache.setStatus(fileName, CacheItem.Status.READY);
        }

        return true;
    }

    /**
     * Runs after the constructor, which already built the listeners and a first map. It creates
     * the notification channel, makes sure a usable map carrying this service's status listener is
     * current, and registers one receiver per helper service for its result actions.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialize NotificationManager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; older versions rely on the builder
        // settings alone. The channel has low importance, is hidden on the lock screen, and shows
        // no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    AudioCacheService.NOTIFICATION_CHANNEL_ID ,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Initialize an in-memory map if not yet created
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY_MAP) {
            // The constructor already made a map, so this runs only when currentCache was cleared
            // or replaced by AudioCacheMap.EMPTY_MAP.
            this.currentCache = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteListener);
        }

        // Set even on an existing map, so its status changes reach cacheStatusListener.
        this.currentCache.statusListener = cacheStatusListener;

        // Initialize downloader receiver
        if (this.downloaderReceiver == null) {
            // One receiver handles all five FileDownloader actions with CATEGORY_DEFAULT and
            // checks the action itself.
            IntentFilter filter = new IntentFilter("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // Initialize saver receiver
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // pendingSaveName is null until this point; "" means no save is outstanding.
                pendingSaveName = "";
            }
        }
        // Initialize loader receiver
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same start state for loads: "" means no load is outstanding.
                pendingLoadName = "";
            }
        }
        // Initialize updater receiver
        if (this.updaterReceiver == null) {
            // AudioCacheUpdater answers the handoff made from FileDownloaderReceiver for downloads
            // whose cache file is not the current one.
            IntentFilter filter = new IntentFilter("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * The accessors from here to getFileName forward to currentCache; when it is null they return
     * "", false or CacheItem.empty(), or do nothing.
     */
    public final String getCacheDirectory() {
        if (this.currentCache != null)
            return this.currentCache.getDirectory();

        return "";
    }

    public final CacheItem getItem(String key) {
        if (this.currentCache != null)
            return this.currentCache.getItem(key);
        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (this.currentCache != null)
            return this.currentCache.isTracked(key);
        return false;
    }

    public final boolean hasEntry(String key) {
        if (this.currentCache != null)
            return this.currentCache.hasEntry(key);
        return false;
    }

    public final void setDownloaded (String key, boolean downloaded) {
        if (this.currentCache != null)
            this.currentCache.setDownloaded(key, downloaded);
    }

    public final void setProgress(String key, int percent) {
        if (this.currentCache != null)
            this.currentCache.setProgress(key, percent);
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (this.currentCache != null)
            this.currentCache.setStatus(key, status);
    }

    public final void setProgressAndStatus(String key, int percent, CacheItem.Status status) {
        if (this.currentCache != null)
            this.currentCache.setProgressAndStatus(key, percent, status);
    }

    public final void setPlaybackPosition(String key, int millis) {
        if (this.currentCache != null)
            this.currentCache.setPlaybackPosition(key, millis);
    }

    public final String getFilePath(String key) {
        if (this.currentCache != null)
            return this.currentCache.getFilePath(key);
        return "";
    }

    public final String getFileName(String key) {
        if (this.currentCache != null)
            return this.currentCache.getFileName(key);
        return "";
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper result arrives while the rest of the service
        // is torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared here, before saveIfChanged below, so an unanswered earlier save of the same
            // name cannot make startSaver drop the final save.
            pendingSaveName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while currentCache is still set, since startSaver needs the map to register it and
        // hand it over.
        this.saveIfChanged();

        if (this.currentCache != null) {
            // The map may stay in the static registry, where startSaver put it, so its listeners
            // are detached to keep it from calling back into this destroyed service.
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }

        this.currentCache = null;

        super.onDestroy();
    }

    /**
     * Dispatches on the action; START and SET_ITEM are accepted and do nothing. With
     * START_NOT_STICKY the system does not recreate the service after killing it unless start
     * requests are pending.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
    
        }
        else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // A missing or empty EXTRA_FILENAME falls back to currentFileName when one is set;
            // otherwise the empty name reaches startSaver, which ignores it.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED true, the save needs a change newer than the last
            // confirmed save; with false it saves anyway.
            if (!onlyIfChanged || this.hasChanges()) {
                this.saveCache(fileName);
            }
        }
        else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // Same fallback as for saving; startLoader ignores an empty name.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            this.startLoader(fileName);
        }
        else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
    
        }
        else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The result is ignored; clients learn of progress and outcome only by broadcast.
            this.download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // The entry key comes from EXTRA_FROM_URI, the same key that download uses.
            this.deleteDownload(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the framework to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this same instance, so all clients share one cache state.
        return new ServiceBinder<CacheController>(this);
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save that startSaver started and that is not yet answered; null before onCreate,
     * "" when there is none.
     */
    private String pendingSaveName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the load that startLoader started and that is not yet answered; null before
     * onCreate, "" when there is none.
     */
    private String pendingLoadName;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Number of downloads counted as running in the foreground; the receivers clamp it at zero
     * after each decrement.
     */
    private int foregroundCount;
    /**
     * Time in milliseconds when the last SAVED for pendingSaveName arrived.
     */
    private long lastSaveTime;
    /**
     * Time in milliseconds of the last status change on the current map or the last applied load.
     */
    private long lastChangeTime;
    /**
     * URIs handed to the downloader and not yet finished, cancelled or failed; null when empty.
     */
    private Set<String> downloadingSet;
    /**
     * A cache file name to load once the outstanding save ends; the saver receiver starts its load
     * and then clears it.
     */
    private String pendingFileName;
    /**
     * Built in the constructor and given to each map this service makes current.
     */
    private AudioCacheMap.DeleteListener deleteListener;
    private CacheController.StatusListener cacheStatusListener;
    /**
     * Together with currentCache, names and holds the cache that downloads, status calls and saves
     * act on; switchCurrent and removeCache replace them.
     */
    String currentFileName;
    AudioCacheMap currentCache;

    /**
     * Runs before the Context is attached, so it only builds the listeners and a first map. The
     * listeners use getString and broadcastManager only when they fire.
     */
    public AudioCacheService() {
        lastSaveTime = 0;
        lastChangeTime = 0;
        currentFileName = "";
        pendingFileName = "";
        // Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast
        // carrying the unable_to_delete_file text with the path.
        deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleteResult(String fromUri, String toPath, boolean deleted) {
                if (deleted) {
                    AudioCacheService.this.broadcastDeleted(fromUri, toPath);
                } else {
                    AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
                }
            }
        };
        currentCache = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteListener);

        // Attached as statusListener to each map made current by switchCurrent, removeCache or
        // onCreate. Apart from the loader receiver, it is the only code that moves lastChangeTime.
        cacheStatusListener = new CacheController.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                // Update timestamp when cache is marked as changed
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                // Relay status changes via local broadcast, then notify any external listener
                AudioCacheService.this.broadcastStatusChange(key, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(key, status);
                }
            }
        };
    }

    /**
     * Each broadcast helper sends one local intent with CATEGORY_DEFAULT, so receivers filtering
     * on the action and that category get it.
     */
    final void broadcastLoaded(String cacheFileName) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(AudioCacheService.ACTION_LOADED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(AudioCacheService.EXTRA_FILENAME, cacheFileName);
        broadcastManager.sendBroadcast(bcIntent);
    }

    final void broadcastCancelled(String cacheFileName) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(AudioCacheService.ACTION_CANCELLED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(AudioCacheService.EXTRA_FILENAME, cacheFileName);
        broadcastManager.sendBroadcast(bcIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(AudioCacheService.ACTION_DOWNLOADED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        bcIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(bcIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(AudioCacheService.ACTION_DELETED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        bcIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * Sends an empty EXTRA_FILE and no message, so a receiver cannot tell which file failed; saver
     * and loader failures use this form.
     */
    final void broadcastError() {
        Intent bcIntent = new Intent();
        bcIntent.setAction(AudioCacheService.ACTION_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * Carries the key or name in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(AudioCacheService.ACTION_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        bcIntent.putExtra(AudioCacheService.EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(bcIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        bcIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(bcIntent);
    }

    // Broadcast for status changes of a single item
    private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out by its enum name, which a receiver can turn back with
        // CacheItem.Status.valueOf.
        bcIntent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        bcIntent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * Channel id created in onCreate and used by both notification builders.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Names under .action. are commands read by onStartCommand; the names under .broadcast. below
     * are what this service sends to its listeners.
     */
    public static final String ACTION_START = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCache.action.DELETE";

    public static final String ACTION_LOADED = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCache.broadcast.LOADED";
    public static final String ACTION_DOWNLOADING = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DELETED = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCache.broadcast.DELETED";
    public static final String ACTION_ERROR = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCache.broadcast.ERROR";
    public static final String ACTION_CANCELLED = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ALREADY_IN_CACHE = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_STATUS_CHANGE = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_ERROR_MESSAGE = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.FILE";
    /**
     * The PROGRESS branch of FileDownloaderReceiver reads these two as longs.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.TOTAL_BYTES";
    public static final String EXTRA_STATUS = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.STATUS";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.ONLY_IF_CHANGED";
    /**
     * Names a cache file in commands, and the saver and loader report their results under it.
     */
    public static final String EXTRA_FILENAME = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.FILENAME";
    public static final String EXTRA_OVERWRITE = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.AUTOPLAY";
    public static final String EXTRA_FROM_URI = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.TO_PATH";

    public static final String EXTRA_AUTOPLAY_INTENT = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.AUTOPLAY_INTENT";
    /**
     * The cache file that a download belongs to; set by download and read by
     * FileDownloaderReceiver.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.AUDIO_CACHE_FILENAME";

    // Internal helpers
    private static String baseName(String path) {
        if (path == null) return "";
        int i = path.lastIndexOf('/');
        if (i < 0) i = path.lastIndexOf('\\');
        if (i < 0) return path;
        return path.substring(i + 1);
    }

    // Broadcast receiver for file downloader events
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // Computed once per broadcast; a null cache file name counts as not current.
            boolean isCurrentCache = intentFilename != null && intentFilename.equals(AudioCacheService.this.currentFileName);

            if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.currentCache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Adding the URI again is harmless, since the set keeps one copy.
                        markDownloading(fromUri);
                        AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                    }
                }

            }

            if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.currentCache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        AudioCacheService.this.currentCache.setDownloaded(fromUri, true);
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires here only for results the current map handles; the
                        // handoff below copies the same extras to the updater.
                        if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Remove from downloading set
                        boolean decrement = isCurrentCache || AudioCacheService.this.isDownloading(fromUri);
                        if (AudioCacheService.this.downloadingSet != null) {
                            AudioCacheService.this.downloadingSet.remove(fromUri);
                            if (AudioCacheService.this.downloadingSet.isEmpty()) {
                                AudioCacheService.this.downloadingSet = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            AudioCacheService.this.foregroundCount--;
                            // The last counted download is done: the count is clamped at zero, any
                            // change is persisted, and the foreground notification is removed.
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache file goes to AudioCacheUpdater, to be recorded in
                    // that file. When the current map also tracks the URI, both this handoff and
                    // the update above run. All original extras are copied, then KEY and PATH are
                    // set for the updater.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        if (intentFilename != null && !intentFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, intentFilename);
                            updateIntent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.KEY", fromUri);
                            updateIntent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }

            // Only the notification is updated here; the map's progress is not touched. Byte
            // counts are cast to int for setProgress, and a total of 0 shows no bar. Example: 512
            // of 2048 bytes shows a quarter-full bar with the file's base name.
            if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrentCache && !AudioCacheService.this.currentCache.isTracked(fromUri)) return;
                long progressBytes = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0);
                long totalBytes = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0);
                String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                String title = toPath != null ? baseName(toPath) : "";
                Notification notification = AudioCacheService.this.getNotificationBuilder()
                        .setContentText(title)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Show progress in notification bar
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }

            if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrentCache && !AudioCacheService.this.currentCache.isTracked(fromUri)) return;
                // The status is set before the count check below, so downloads that were not
                // counted are still marked CANCELLED.
                AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                boolean decrement = isCurrentCache || AudioCacheService.this.isDownloading(fromUri);
                // A download that is neither for the current file nor in the set was not counted,
                // so the count is left alone.
                if (!decrement) return;
                // Remove from downloading set
                if (AudioCacheService.this.downloadingSet != null) {
                    AudioCacheService.this.downloadingSet.remove(fromUri);
                    if (AudioCacheService.this.downloadingSet.isEmpty()) {
                        AudioCacheService.this.downloadingSet = null;
                    }
                }
                AudioCacheService.this.foregroundCount--;
                if (AudioCacheService.this.foregroundCount <= 0) {
                    AudioCacheService.this.foregroundCount = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
                return;
            }

            if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrentCache && !AudioCacheService.this.currentCache.isTracked(fromUri)) return;
                // The map gets ERROR and clients get an error broadcast before the count is
                // adjusted.
                AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {
                    // The downloader's message goes out in EXTRA_ERROR_MESSAGE, with the URI in EXTRA_FILE.
                    AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                }
                else
                    AudioCacheService.this.broadcastError();
                boolean decrement = isCurrentCache || AudioCacheService.this.isDownloading(fromUri);
                if (!decrement) return;
                // Remove from downloading set
                if (AudioCacheService.this.downloadingSet != null) {
                    AudioCacheService.this.downloadingSet.remove(fromUri);
                    if (AudioCacheService.this.downloadingSet.isEmpty()) {
                        AudioCacheService.this.downloadingSet = null;
                    }
                }
                AudioCacheService.this.foregroundCount--;
                if (AudioCacheService.this.foregroundCount <= 0) {
                    AudioCacheService.this.foregroundCount = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            }
        }
    }

    /**
     * Relays FileDownloader's DOWNLOADING as this service's ACTION_DOWNLOADING, with the URI and
     * target path.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(AudioCacheService.ACTION_DOWNLOADING);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        bcIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(bcIntent);
    }

    // Broadcast receiver for updater events
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.PATH");
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // Counted only if the URI is still in the set. When the current map also
                    // tracked the URI, the DOWNLOADED branch already removed it and took its
                    // count, so only the broadcast goes out here.
                    if (AudioCacheService.this.isDownloading(fromUri)) {
                        // Remove from downloading set once updated
                        if (AudioCacheService.this.downloadingSet != null) {
                            AudioCacheService.this.downloadingSet.remove(fromUri);
                            if (AudioCacheService.this.downloadingSet.isEmpty()) {
                                AudioCacheService.this.downloadingSet = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // Updated while not in progress: do not alter counters, but notify
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
                return;
            }

            // Cancel and error from the updater send nothing to clients; they only take back the
            // count for a URI that is still in the set.
            if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!AudioCacheService.this.isDownloading(fromUri)) return;
                // Remove from downloading set on cancellation
                if (AudioCacheService.this.downloadingSet != null) {
                    AudioCacheService.this.downloadingSet.remove(fromUri);
                    if (AudioCacheService.this.downloadingSet.isEmpty()) {
                        AudioCacheService.this.downloadingSet = null;
                    }
                }
                AudioCacheService.this.foregroundCount--;
                if (AudioCacheService.this.foregroundCount <= 0) {
                    AudioCacheService.this.foregroundCount = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
                return;
            }

            if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!AudioCacheService.this.isDownloading(fromUri)) return;
                // Remove from downloading set on error
                if (AudioCacheService.this.downloadingSet != null) {
                    AudioCacheService.this.downloadingSet.remove(fromUri);
                    if (AudioCacheService.this.downloadingSet.isEmpty()) {
                        AudioCacheService.this.downloadingSet = null;
                    }
                }
                AudioCacheService.this.foregroundCount--;
                if (AudioCacheService.this.foregroundCount <= 0) {
                    AudioCacheService.this.foregroundCount = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            }
        }
    }

    /**
     * Stores a flag in the private preferences file named after this class, under "notfound_" plus
     * the cache file name. apply writes to disk in the background but updates the in-memory values
     * at once, so a read right after already sees the flag.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + cacheFileName, true);
        editor.apply();
    }

    /**
     * Reads the flag that markNotFound writes; false when it was never set.
     */
    static boolean isMarkedNotFound(Context context, String cacheFileName) {
        if (cacheFileName.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs == null) return false;
        return prefs.getBoolean("notfound_" + cacheFileName, false);
    }

    /**
     * Folds the map loaded for cacheFileName into the current cache and retires that file. The
     * current map is merged into the loaded one, which becomes currentCache under currentFileName;
     * the old file is deleted, flagged as not found, and dropped from the registry. Returns false
     * for an empty name, the current name, or no registered map. Example: with current "main"
     * holding A and B loaded as "old", B.mergeFrom(A) runs, B is registered as "main", and "old"
     * is deleted and removed.
     */
    static boolean removeCache(AudioCacheService service, String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) return false;
        // Refusing the current name keeps the file in use from being merged into itself and
        // deleted.
        if (cacheFileName.equals(service.currentFileName)) return false;

        AudioCacheMap mapToMerge = AudioCacheService.getMap(cacheFileName);
        if (mapToMerge != null) {
            mapToMerge.deleteListener = service.deleteListener;
            mapToMerge.statusListener = service.cacheStatusListener;
            if (mapToMerge != service.currentCache && service.currentCache != null) {
                mapToMerge.mergeFrom(service.currentCache);
            }
            // Switch current cache to the merged map
            service.currentCache = mapToMerge;
            // Re-registered so that getMap and later saves under currentFileName find the merged
            // map rather than the replaced one.
            AudioCacheService.registerMap(service.currentFileName, service.currentCache);
            // getFileStreamPath resolves a bare name inside the app's private files directory.
            File cacheFile = service.getFileStreamPath(cacheFileName);
            final String path = cacheFile.getAbsolutePath();
            if (cacheFile.exists()) {
                // The deletion outcome is not used; the not-found flag is set regardless.
                FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                    }
                };

                FileDeleteTask deleteTask = new FileDeleteTask(callback);
                deleteTask.execute(path);
            }

            AudioCacheService.markNotFound(service, cacheFileName);
            if (cacheFileName != null && cacheFileName.length() > 0 && AudioCacheService.cacheMap != null) {
                AudioCacheService.cacheMap.remove(cacheFileName);
            }
            return true;
        }

        return false;
    }

    /**
     * Handles events from AudioCacheSaver; after a save ends, loads a cache file that was queued meanwhile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Acts only when the reported name matches pendingSaveName, so results for other or older
         * saves are ignored. Each handled outcome clears the pending name and then starts any load
         * queued in pendingFileName.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveName)) {
                    // Stamped at confirmation; hasChanges compares status changes against this
                    // time.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent bcIntent = new Intent();
                    // Relayed to clients under this service's own SAVED action.
                    bcIntent.setAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCache.broadcast.SAVED");
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(bcIntent);
                    AudioCacheService.this.pendingSaveName = "";
                    // Load a cache file that was queued while saving
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
                return;
            } else if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveName)) {
                    // A cancelled save is relayed to clients with its file name.
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.pendingSaveName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }

                return;
            }
            else if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveName)) {
                    // Errors go out as the generic broadcastError, without the file name.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingSaveName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }

                return;
            }
        }
    }

    /**
     * Applies loader results. With MERGE_AND_DELETE set, a result is used to merge and retire
     * another cache file. Otherwise a LOADED result is applied only when it is for the current
     * file, and failures are reported only when they match pendingLoadName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.MERGE_AND_DELETE", false);
                    // Merge mode returns after removeCache whether or not it merged, so
                    // pendingLoadName is left as it is and nothing is sent when removeCache
                    // returns false.
                    if (mergeAndDelete) {

                        if (AudioCacheService.removeCache(AudioCacheService.this, fileName)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                        return;
                    }

                    // A LOADED result for a name that is no longer current changes nothing,
                    // pendingLoadName included.
                    if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // With mergeOld set, entries added to the in-memory map while the load ran
                        // are merged into the loaded map, when the registry holds a different
                        // object for the name.
                        AudioCacheService.this.switchCurrent(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingFileName))
                            AudioCacheService.this.pendingFileName = "";
                        // Marked as changed, so saveIfChanged will persist the merged result.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        // Clear pending load record
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }

                return;
            }

            if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.pendingLoadName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.pendingLoadName = "";
                }

                return;
            }

            if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only flagged through markNotFound; clients get
                // no broadcast and pendingLoadName is kept.
                if (mergeAndDelete) {
                    // Remember that this cache file was not found
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                if (fileName != null && fileName.equals(AudioCacheService.this.pendingLoadName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingLoadName = "";
                }

                return;
            }

            if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.MERGE_AND_DELETE", false);
                // Load errors in merge mode are dropped without any broadcast.
                if (mergeAndDelete) {
                    return;
                }
                if (fileName != null && fileName.equals(AudioCacheService.this.pendingLoadName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingLoadName = "";
                }

                return;
            }
        }
    }

}
