/*
 * An IntentService that loads a playlist file, expands the loaded playlist with track data from
 * string-array resources, and saves it, handling one request at a time on a worker thread. Each
 * outcome goes out as a local broadcast, and the last loaded or expanded playlist is kept in a
 * static field that other classes reach through setLoadedPlaylist and getLoadedPlaylist. Every
 * status change is also written to SharedPreferences, so the static helpers such as readStatus can
 * report progress without a reference to the service. Cancel requests are acted on in
 * onStartCommand on the main thread, setting flags that the worker checks once a load or expand
 * returns.
 */
package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading and expanding the playlist.
 */
public class Audio213148_PlaylistManager extends IntentService {

    // UI update
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    /**
     * Input extra for the load, expand and save requests, and also the output extra naming the
     * file on loaded, not-loaded, saved and error broadcasts.
     */
    public static final String EXTRA_FILENAME =
            "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read by the load request; createLoadIntent always puts 0 here, which switches the age check
     * off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    /**
     * This and the next three extras hold resource IDs of string arrays that the expand request
     * passes to Resources.getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the expand request's filename is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Static, so it outlives a single service instance; broadcastLoaded, broadcastExpanded and
     * setLoadedPlaylist write it, while the expand and save requests read it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Once set it stays true for the life of this service instance, so later load or expand
     * requests queued on it end as cancelled.
     */
    private volatile boolean cancelled = false;

    // Play list event broadcasts
    private LocalBroadcastManager broadcaster;
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries status.name() on the not-loaded and error broadcasts so receivers can tell why.
     */
    public static final String EXTRA_STATUS =
            "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.STATUS";

    // Shared preferences store for the persisting the status
    private static final String SHARED_PREFERENCES_NAME = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.Audio213148.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Mirrors the value persisted under KEY_STATUS; onDestroy and the broadcast extras read this
     * copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public Audio213148_PlaylistManager() {
        super("Audio213148_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast methods use this field, so they rely on onCreate having run first.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * playlistLoader is also reassigned by savePlaylist, so the SAVING check keeps an in-progress
     * save from being flagged as cancelled.
     */
    @Override
    public void onDestroy() {
        // If playlist loading is still running and not saving then stop it
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.status == Playlist.PlaylistLoader.Status.LOADING
                || playlistLoader.status == Playlist.PlaylistLoader.Status.LOADED)) {
            playlistLoader.status = Playlist.PlaylistLoader.Status.CANCELLED;
        }

        // Only an expander that has loaded or already expanded is cancelled.
        if (playlistExpander != null
                && (playlistExpander.status == Playlist.PlaylistExpander.Status.LOADED
                || playlistExpander.status == Playlist.PlaylistExpander.Status.EXPANDED)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Override to stop playlist loading on cancel
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent, because onStartCommand runs straight
            // away on the main thread, while queued intents wait until the current load or expand
            // is done.
            if (ACTION_CANCEL.equals(action)) {
                // Don't do any more loading
                cancelled = true;

                // Signal to cancel playlist loading/expanding as soon as possible
                if (playlistLoader != null) {
                    playlistLoader.status = Playlist.PlaylistLoader.Status.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service also leads to onDestroy, which repeats the cancel checks.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService ({@link Audio213148_PlaylistManager}), but it will not hold up
     * anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any work, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no age is given the limit defaults to one day. A value of 0 or less turns the
                // age check off, and createLoadIntent relies on that.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;
                // A null or empty filename ends the request at once with ERROR_LOADING; the error
                // broadcast then has the filename extra only when it was an empty string, not
                // null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Don't continue if loading or expanding was cancelled
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
                        playlistExpander != null && playlistExpander.isCancelled()) {
                    // Checked after loadPlaylist returns, so even a playlist loaded successfully
                    // is discarded and FRESH is replaced by CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // broadcastLoaded also stores the playlist in loadedPlaylist for later expand
                    // and save requests.
                    broadcastLoaded(playlist, filename);
                } else {
                    // The status extra carries what loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setLoadedPlaylist cannot swap the
                // playlist partway through the expansion.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Callers must supply all four IDs; a missing one leaves 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackDescrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so with the save flag set, savePlaylist
                    // is called and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlistExpanded = null;

                    if (cancelled) {
                        // Don't do any more loading or expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Kept in the field, not only a local, so onStartCommand and onDestroy
                            // can cancel the expansion while it runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] trackFiles = r.getStringArray(trackFilesResId);
                                String[] trackTitles = r.getStringArray(trackTitlesResId);
                                String[] trackDescrs = r.getStringArray(trackDescrsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // The expander reuses the loaded playlist's template path and
                                // hash, file hashes and random track choices.
                                expander.templFilePath = playlist.templFilePath;
                                expander.templFileHash = playlist.templFileHash;
                                expander.fileHashes = playlist.fileHashes;
                                expander.templTrackRandomChoices = playlist.templTrackRandomChoices;
                                // setTracks returns the expander, so expand runs on the same
                                // object; a null result is treated as an expansion error below.
                                playlistExpanded = expander.setTracks(trackFiles,
                                        trackTitles, trackDescrs, trackTypes).expand();
                            }
                        }
                    }

                    // Cancellation wins even when expand produced a playlist, which is then
                    // dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Don't continue if cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, so receivers of the broadcast
                        // can rely on it having the expanded playlist.
                        AudioService.playlistExpanded(playlistExpanded);
                        broadcastExpanded(playlistExpanded);
                        // Saving runs in the same worker pass, so the status moves from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With nothing loaded, the error broadcast carries neither a filename nor a
                    // playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; if nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = loadedPlaylist;

                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without error or cancellation and passes the age
     * check; otherwise returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the file is read, so time spent reading does not count
                // toward the playlist's age.
                long nowMillisecs = System.currentTimeMillis();
                playlistLoader.loadFileChecksum(this, filename);
                if (!playlistLoader.isCancelled() && playlistLoader.status != Playlist.PlaylistLoader.Status.ERROR) {
                    // Check playlist is within maximum age range
                    long playlistAgeMillisecs = nowMillisecs - playlistLoader.timestampMillisecs;
                    // With the one-day default of 86,400,000 ms, a file stamped two hours ago has
                    // an age of 7,200,000 and is fresh; a timestamp in the future gives a negative
                    // age and is stale unless the check is off.
                    if (maxAgeMillisecs <= 0 || playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs) {
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Uses a fresh loader built from the playlist to write it, then reports SAVED, or ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from an earlier load; onDestroy reads the SAVING status to
            // avoid cancelling this one.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null)
                return;

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException during the
        // write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the persisted value in step, so readStatus in other components
     * sees the same state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persist the status on file
        storeStatus(KEY_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        // Store the status in the shared preferences
        SharedPreferences settings =
                getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, which blocks the worker thread, but the status is
                // stored before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age of 0 switches the age check off, so any file that loads is accepted regardless
     * of its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio213148_PlaylistManager.class);
        intent.putExtra(Audio213148_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio213148_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Keep the playlist in the manager
            loadedPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is read from the field, so it reflects whatever setStatus last stored before this
        // call.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Keep the playlist in the manager
            loadedPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status just before calling this, so the extra names the failure, such as
        // ERROR_SAVING or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the action prefix for intents that are sent by PlaylistManager
     * to the client classes
     */
    public static String getActionPrefix() {
        // Called from the static field initializers, so it must not depend on any instance state.
        return "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.Audio213148.PlaylistManager.";
    }

}
