/*
 * Downloads a uri to a file path on the IntentService worker thread, one request at a time, and
 * reports each stage as a local broadcast: downloading, throttled progress, downloaded, cancelled
 * or error. Bytes go to a ".part" file that is renamed onto the target only after a complete,
 * uncancelled transfer. Cancels are recorded in onStartCommand, which runs on the main thread,
 * into a static uri-to-time map. The worker checks that map between buffers, so a cancel takes
 * effect while a download is still running.
 */
package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and reports through local broadcasts. The
 * CANCEL action is handled in onStartCommand, so it reaches a running download at once.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.FileDownloader.action.CANCEL";
    static final String BROADCAST = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.FileDownloader.broadcast.";
    public static final String BROADCAST_DOWNLOADING = BROADCAST + "DOWNLOADING";
    public static final String BROADCAST_PROGRESS = BROADCAST + "PROGRESS";
    public static final String BROADCAST_DOWNLOADED = BROADCAST + "DOWNLOADED";
    public static final String BROADCAST_CANCELLED = BROADCAST + "CANCELLED";
    public static final String BROADCAST_ERROR = BROADCAST + "ERROR";
    static final String EXTRA_ACCEPT_HEADER = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.ACCEPT_HEADER";
    static final String EXTRA_TIMESTAMP = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.TIMESTAMP";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.UNACCEPTABLE_MIME_TYPES";

    // Time of the last cancel by uri: a download requested at or before it ends in CANCELLED.
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * IntentService handles queued intents one by one, so a CANCEL waiting in that queue would
     * arrive only after the download it targets had finished; recording it here makes it visible
     * at once. A cancel without a timestamp counts from now. super still enqueues the intent, and
     * onHandleIntent then drops it because it has an action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: a request stamped 1000 and a cancel stamped 1200 give true; a later request stamped
     * 1500 gives false, since 1200 < 1500.
     */
    private static boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was handled in onStartCommand; only download intents (no action) remain.
        if (intent == null || intent.getAction() != null) return;
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (fromUri == null || toPath == null) {
            broadcast(BROADCAST_ERROR, intent, "No uri or path to download");
            return;
        }
        // A request with no timestamp counts as time 0, so any cancel ever recorded for its uri
        // stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(fromUri, timestamp)) {
            broadcast(BROADCAST_CANCELLED, intent, null);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent, null);
        File file = new File(toPath);
        // Without the overwrite flag, an existing file counts as already downloaded and no
        // connection is made.
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && file.exists()) {
            broadcast(BROADCAST_DOWNLOADED, intent, null);
            return;
        }
        // Writing to a side file keeps a partial download from ever sitting at the target path.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(BROADCAST_ERROR, intent, "HTTP " + code + " for " + fromUri);
                return;
            }
            String type = connection.getContentType();
            // Parameters are cut off before the comparison, so "audio/mpeg; charset=x" becomes
            // "audio/mpeg"; matching below ignores case.
            type = type != null ? type.split(";")[0].trim() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null) {
                for (String mime : unacceptable) {
                    if (mime.equalsIgnoreCase(type)) {
                        broadcast(BROADCAST_ERROR, intent, "Unacceptable content type " + type + " for " + fromUri);
                        return;
                    }
                }
            }
            // An unknown length (-1) becomes 0, which turns off the completeness check further
            // down.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked once per buffer of up to 8192 bytes, before that buffer is written;
                    // breaking out closes both streams through try-with-resources.
                    if (isCancelled(fromUri, timestamp)) break;
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // At most one progress broadcast per 250 ms; the first buffer always sends one
                    // because lastProgress starts at 0.
                    if (now - lastProgress >= 250) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            if (isCancelled(fromUri, timestamp)) {
                part.delete();
                broadcast(BROADCAST_CANCELLED, intent, null);
                return;
            }
            // Example: 1000 bytes read of an announced 2048 throws, which reaches the catch and
            // deletes the part file.
            if (total > 0 && done != total) throw new IOException("Incomplete download: " + done + " of " + total + " bytes");
            // Sends the final count, which the throttle may have skipped.
            broadcastProgress(intent, done, total);
            if (file.exists()) file.delete();
            if (!part.renameTo(file)) throw new IOException("Cannot rename " + part + " to " + file);
            broadcast(BROADCAST_DOWNLOADED, intent, null);
        } catch (IOException | RuntimeException e) {
            part.delete();
            broadcast(BROADCAST_ERROR, intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = broadcastIntent(BROADCAST_PROGRESS, request);
        intent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
        intent.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // DOWNLOADED also carries the autoplay extras; ERROR carries the message when there is one.
    private void broadcast(String action, Intent request, String errorMessage) {
        Intent intent = broadcastIntent(action, request);
        if (BROADCAST_DOWNLOADED.equals(action)) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            if (request.hasExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT)) {
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
            }
        }
        if (errorMessage != null) intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Every broadcast copies the request's uri, path and cache file name, so receivers can match
     * it to their entry when several downloads are queued.
     */
    private static Intent broadcastIntent(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }
}
