/*
 * Robolectric tests that drive AudioCacheService, its saver and loader, and the main screen
 * through intents, against a local HTTP server whose every response is a 20000-byte body. setUp
 * clears the static cache registry, starts the server, gets the service from host and records each
 * cache broadcast in broadcasts as "ACTION detail". Each test starts a request, then waits in
 * host.waitFor until the expected strings or states appear. Paths starting with /slow stall
 * mid-body on the release latch, which lets a test see a download in progress; tearDown releases
 * the latch before stopping the server.
 */
package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Downloads into the cache as the screen asks for them, delete, cancel, cache files and the merge on binding. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String EXTRA = Host.PREFIX + "extra.";
    /**
     * Used both as the Content-Length and as the total bytes written, so a complete download's
     * file has exactly this length.
     */
    private static final int SIZE = 20000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down once, by a test or by tearDown, to let every stalled /slow response finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled from the receiver and read by waitFor conditions, so a copy-on-write list keeps each
     * read from seeing it mid-change.
     */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The registry is static: forget what earlier tests left, as a new process would
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio213148_cache.dat", null);
        // Port 0 takes any free port; uri() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads lets other requests be served while a /slow handler is blocked on the
        // latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                // The first 1000 bytes are flushed before any stall, so the client has data and
                // the item can reach DOWNLOADING.
                out.flush();
                // A slow download holds the rest until the test lets it go
                if (path.startsWith("/slow")) release.await(10, TimeUnit.SECONDS);
                out.write(new byte[SIZE - 1000]);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
        host = new Host(1000);
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE", "STATUS_CHANGE", "SAVED"}) {
            filter.addAction(Host.PREFIX + "AudioCache.broadcast." + action);
        }
        // Listing CATEGORY_DEFAULT lets the filter match broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The detail is the first extra present among FROM_URI, FILENAME and STATUS. A
                // download gives "DOWNLOADED " followed by the track's uri, a save gives "SAVED
                // audio_cache.dat", a status gives "STATUS_CHANGE ERROR", and a broadcast with
                // none of them gives "ERROR null".
                String detail = intent.getStringExtra(EXTRA + "FROM_URI");
                if (detail == null) detail = intent.getStringExtra(EXTRA + "FILENAME");
                if (detail == null) detail = intent.getStringExtra(EXTRA + "STATUS");
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + detail);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    // As the screen's CONTEXT_MENU_DOWNLOAD / ENQUEUE_DOWNLOAD send it when the service is not bound
    private void download(String uri, PendingIntent autoplay) {
        Intent intent = new Intent(Host.PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        // AUTOPLAY is always sent as a flag; the PendingIntent goes along only when autoplay is
        // wanted.
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay != null);
        if (autoplay != null) intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        app.startService(intent);
    }

    private Intent cacheFileIntent(String action, String fileName) {
        return new Intent(Host.PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", fileName);
    }

    @Test
    public void downloadPlaysWhenDoneAnswersAlreadyInCacheThenDeletes() {
        String uri = uri("bird.mp3");
        Audio213148 activity = Robolectric.buildActivity(Audio213148.class).setup().get();
        // Gives the player a playlist whose single track is the uri the download fetches.
        TrackInfoTest.loadOneTrackPlaylist(activity, host, "URL", uri);
        AudioService player = host.service(AudioService.class);
        // As the screen's download branch builds its autoplay intent
        Intent play = new Intent(Host.PREFIX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 0).putExtra(EXTRA + "PLAYLIST_ID", player.getPlaylist().ownerClass);
        // The service is expected to fire this PendingIntent once the file is complete.
        download(uri, PendingIntent.getService(app, 1, play, 0));
        // The SAVED broadcast is awaited as well, so the map write that follows the download has
        // happened before the checks.
        host.waitFor(() -> broadcasts.contains("DOWNLOADED " + uri) && broadcasts.contains("SAVED audio_cache.dat"));

        File file = new File(cache.getFilePath(uri));
        // The file lands directly in the cache directory and holds all SIZE bytes.
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(SIZE, file.length());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        assertTrue(cache.getItem(uri).downloaded);
        // The autoplay intent reached AudioService, which plays the downloaded track
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals(uri, player.getCurrentItem().uri);

        // An already cached track is answered at once; the next download still ends with the cache
        // saved and foreground mode left
        download(uri, null);
        host.waitFor(() -> broadcasts.contains("ALREADY_IN_CACHE " + uri));
        broadcasts.clear();
        String next = uri("bird2.mp3");
        download(next, null);
        host.waitFor(() -> broadcasts.contains("DOWNLOADED " + next) && broadcasts.contains("SAVED audio_cache.dat"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        Intent delete = new Intent(Host.PREFIX + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        app.startService(delete.putExtra(EXTRA + "FROM_URI", uri));
        host.waitFor(() -> broadcasts.contains("DELETED " + uri));
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).downloaded);
    }

    @Test
    public void htmlIsRefusedAndCancelStopsADownload() {
        String page = uri("page.html");
        download(page, null);
        host.waitFor(() -> broadcasts.contains("STATUS_CHANGE ERROR"));
        // The ERROR broadcast carries none of the three detail extras, hence "ERROR null".
        assertTrue(broadcasts.contains("ERROR null"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertFalse(new File(cache.getFilePath(page)).exists());

        String slow = uri("slow.mp3");
        download(slow, null);
        // This state is reachable only because the server flushes the first 1000 bytes before
        // stalling.
        host.waitFor(() -> cache.getItem(slow).status == CacheItem.Status.DOWNLOADING);
        // As the screen's CONTEXT_MENU_CANCEL_DOWNLOAD sends it
        Intent cancel = new Intent(Host.PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", slow).putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        // The cancel goes to FileDownloader, not to the cache service, and names the cache file
        // the service is working on.
        app.startService(cancel.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cache.currentFileName));
        // The cancel is processed before the latch is released, so the stalled body cannot
        // complete the download first.
        host.idle();
        release.countDown();
        host.waitFor(() -> cache.getItem(slow).status == CacheItem.Status.CANCELLED);
        // Cancelling removes the partial file and sends no DOWNLOADED.
        assertFalse(new File(cache.getFilePath(slow)).exists());
        assertFalse(broadcasts.contains("DOWNLOADED " + slow));
    }

    @Test
    public void savedCacheLoadsInAFreshService() {
        String uri = uri("saved.mp3");
        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
        cache.setPlaybackPosition(uri, 1234);
        app.startService(cacheFileIntent("SAVE_CACHE", "t3_saved.dat"));
        host.waitFor(() -> broadcasts.contains("SAVED t3_saved.dat"));
        // The saver, started as a foreground service, went foreground while it saved and left it
        ShadowService saver = shadowOf(host.service(AudioCacheSaver.class));
        assertEquals(R.id.audio_cache_save_notification, saver.getLastForegroundNotificationId());
        assertTrue(saver.isForegroundStopped());

        // Dropping the registered map makes the fresh service read t3_saved.dat from disk instead
        // of reusing the map in memory.
        AudioCacheService.registerMap("t3_saved.dat", null);
        ServiceController<AudioCacheService> fresh = Robolectric.buildService(AudioCacheService.class).create();
        // startCommand(0, 1) passes flags 0 and start id 1, as the system would for a first start.
        fresh.withIntent(cacheFileIntent("LOAD_CACHE", "t3_saved.dat")).startCommand(0, 1);
        // getMap returns null until the load has registered the map read from the file.
        host.waitFor(() -> AudioCacheService.getMap("t3_saved.dat") != null);
        CacheItem item = AudioCacheService.getMap("t3_saved.dat").getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(1234, item.playbackPosition);
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenThereByTheUpdater() throws Exception {
        // The service works on another cache file when a download starts; the screen then binds and switches
        cache.switchCurrent("t3_other.dat", false);
        String slow = uri("slow-other.mp3");
        download(slow, null);
        host.waitFor(() -> cache.getItem(slow).status == CacheItem.Status.DOWNLOADING);
        // Setting up the screen binds it, and the service is back on audio_cache.dat while the
        // download is still stalled.
        Robolectric.buildActivity(Audio213148.class).setup();
        assertEquals("audio_cache.dat", cache.currentFileName);
        release.countDown();
        host.waitFor(() -> broadcasts.contains("DOWNLOADED " + slow));

        // Read from disk: the finished download was recorded in the file it started under, not in
        // the now-current map.
        CacheItem item = AudioCacheMap.read(app, "t3_other.dat").getItem(slow);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        assertTrue(new File(item.filePath).exists());
        assertFalse(cache.isTracked(slow));
    }

    @Test
    public void bindingMergesTheScreensOldCacheFileOnce() throws Exception {
        String uri = uri("old.mp3");
        // A map with one downloaded track, written under the screen's old file name.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setStatus(uri, CacheItem.Status.DOWNLOADED);
        old.write(app, "Audio213148_cache.dat");
        File oldFile = app.getFileStreamPath("Audio213148_cache.dat");

        Robolectric.buildActivity(Audio213148.class).setup();
        // The merge run by binding deletes the old file once its entries are taken over.
        host.waitFor(() -> !oldFile.exists());
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        // The old name is marked not found, so later bindings skip it.
        assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio213148_cache.dat"));

        // A second opening binds again but starts no merge
        old.write(app, "Audio213148_cache.dat");
        Robolectric.buildActivity(Audio213148.class).setup();
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertFalse(started.getComponent().getClassName().endsWith("AudioCacheLoader"));
        }
        host.idle();
        assertTrue(oldFile.exists());
    }
}
