/*
 * Tests the playlist manager service by starting it with action intents and listening for its
 * local broadcasts. A receiver registered before each test collects the five result broadcasts
 * into heard. await takes broadcasts from that list in order until the wanted action turns up and
 * drops the rest, so a test must await broadcasts in the order they arrive. expand and load build
 * the same intents the activity sends. readFile and writeFile edit the saved file in the app's
 * private storage to make damaged copies. The cases are expand then save, the activity loading and
 * refreshing, a file too old, missing or damaged files, and a cancel that ends a queued load.
 */
package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager's LOAD, EXPAND, SAVE and CANCEL, and the screen's use of them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcast names are appended to it, for example MANAGER + "broadcast.ERROR".
     */
    private static final String MANAGER = Audio213148_PlaylistManager.getActionPrefix();
    /**
     * Extra names are appended to it, for example EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.";
    /**
     * Lives in the app's private files directory, read and written through openFileInput and
     * openFileOutput.
     */
    private static final String FILE = "Audio213148_playlist.json";
    /**
     * 24 × 60 × 60000 = 86,400,000 ms, small enough that the int product does not overflow before
     * it widens to long.
     */
    private static final long DAY = 24 * 60 * 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order as broadcasts are delivered; await removes entries from the front.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private Host host;

    @Before
    public void listen() {
        // A new Host per test, with three-second tracks, so services are bound before anything is
        // started.
        host = new Host(3000);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        // An intent filter must list every category an intent carries, so broadcasts sent with the
        // default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    @After
    public void stopListening() {
        // Unregistered so this test's receiver stops collecting once the test ends.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
    }

    /** Waits for the manager's next broadcast of that name, dropping those heard before it. */
    private Intent await(String name) {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        host.waitFor(() -> {
            // Removes from the front until a match is found; an entry with another action is
            // dropped. With heard as [EXPANDED, SAVED], await("PLAYLIST_SAVED") drops EXPANDED and
            // returns SAVED.
            while (found[0] == null && !heard.isEmpty()) {
                Intent intent = heard.remove(0);
                found[0] = (MANAGER + "broadcast." + name).equals(intent.getAction()) ? intent : null;
            }
            // Returning false makes waitFor idle and try again, failing after ten seconds.
            return found[0] != null;
        });
        return found[0];
    }

    private String notLoadedStatus(Intent load) {
        app.startService(load);
        // The status extra names why the load failed, for example "STALE" or "NOT_FOUND".
        return await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS");
    }

    /** The EXPAND the screen sends from Refresh: a shell playlist, the four arrays, saving after. */
    private void expand() {
        // The shell has only its fileName set; it is made the loaded playlist so EXPAND has a list
        // to fill from the arrays.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.fileName = "Audio213148/playlist_0";
        Audio213148_PlaylistManager.setLoadedPlaylist(shell.build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, app, Audio213148_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio213148_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio213148_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio213148_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio213148_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Makes the manager save after expanding, so a PLAYLIST_SAVED broadcast follows
        // PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        app.startService(intent);
        // Awaited in arrival order, because awaiting SAVED first would drop EXPANDED.
        await("PLAYLIST_EXPANDED");
        await("PLAYLIST_SAVED");
    }

    /** The LOAD the screen sends from onCreate and onRestart. */
    private Intent load(long maxAgeMillis) {
        Intent intent = new Intent(MANAGER + "action.LOAD", null, app, Audio213148_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // The age limit a load accepts; a file older than this is reported as STALE.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    private String readFile() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = app.openFileInput(FILE)) {
            // InputStream.transferTo needs Java 9 or later.
            in.transferTo(bytes);
        }
        return bytes.toString("UTF-8");
    }

    private void writeFile(String text) throws IOException {
        // MODE_PRIVATE replaces any existing content, so each write leaves exactly the given text.
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void expandSavesAndTheScreenLoadsAndRefreshes() {
        // Taken before expanding, so the assertion below checks the service that was already
        // running.
        AudioService player = host.service(AudioService.class);
        expand();
        Playlist expanded = Audio213148_PlaylistManager.getLoadedPlaylist();
        // The running player takes the expanded list, not the shell
        assertSame(expanded, player.getPlaylist());
        String[] files = app.getResources().getStringArray(R.array.Audio213148_track_files);
        String[] titles = app.getResources().getStringArray(R.array.Audio213148_track_titles);
        assertEquals(files.length, expanded.size());
        assertEquals(files[2], expanded.getItem(2).uri);
        assertEquals(titles[2], expanded.getItem(2).title);

        // With the file saved, the screen loads its list through the manager and offers Refresh
        Audio213148 activity = Robolectric.buildActivity(Audio213148.class).setup().get();
        // The loaded list's id is the shell's fileName, carried through the save.
        assertEquals("Audio213148/playlist_0", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio213148_PlaylistManager.getLoadedPlaylist();
        // Loading builds a new object from the file, yet its items equal the expanded ones, so
        // items must compare by value.
        assertNotSame(expanded, loaded);
        assertEquals(expanded.items, loaded.items);
        ListView list = activity.findViewById(R.id.recycler);
        assertEquals(files.length, list.getCount());

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the manager works and collapses once
        // PLAYLIST_EXPANDED arrives.
        assertTrue(refresh.isActionViewExpanded());
        await("PLAYLIST_EXPANDED");
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(loaded, Audio213148_PlaylistManager.getLoadedPlaylist());
        assertEquals(expanded.items, Audio213148_PlaylistManager.getLoadedPlaylist().items);
        await("PLAYLIST_SAVED");
        // The status is persisted and read back from the app, not taken from the broadcast.
        assertEquals(PlaylistStatus.SAVED, Audio213148_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadRefusesAFileOlderThanTheMaximumAge() {
        Playlist old = new Playlist();
        old.id = "Audio213148/playlist_0";
        // Two days old, so a one-day limit refuses it while a load with no limit accepts it.
        old.timestamp = System.currentTimeMillis() - 2 * DAY;
        Audio213148_PlaylistManager.setLoadedPlaylist(old);
        app.startService(new Intent(MANAGER + "action.SAVE", null, app, Audio213148_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE));
        await("PLAYLIST_SAVED");

        // 2 × DAY is more than the DAY limit, so the load reports STALE and stores that status.
        assertEquals("STALE", notLoadedStatus(load(DAY)));
        assertEquals(PlaylistStatus.STALE, Audio213148_PlaylistManager.readStatus(app));
        // No maximum age (the notification's load intent) takes it
        app.startService(Audio213148_PlaylistManager.createLoadIntent(app, FILE));
        await("PLAYLIST_LOADED");
        // The timestamp read back is the one saved, not the time of loading.
        assertEquals(old.timestamp, Audio213148_PlaylistManager.getLoadedPlaylist().timestamp);
    }

    @Test
    public void missingOrDamagedFileIsNotLoaded() throws IOException {
        // Nothing has been saved yet, so the file is not found.
        assertEquals("NOT_FOUND", notLoadedStatus(load(DAY)));

        expand();
        String good = readFile();
        // Same file with the id text changed; the load is expected to fail with ERROR_LOADING.
        writeFile(good.replace("playlist_0", "playlist_9"));
        assertEquals("ERROR_LOADING", notLoadedStatus(load(DAY)));
        // Cut to half its length, so the content is incomplete.
        writeFile(good.substring(0, good.length() / 2));
        assertEquals("ERROR_LOADING", notLoadedStatus(load(DAY)));
        // Restoring the saved text makes the load succeed again, so the two failures came from the
        // content alone.
        writeFile(good);
        app.startService(load(DAY));
        await("PLAYLIST_LOADED");
    }

    @Test
    public void cancelEndsAQueuedLoad() {
        expand();
        // Reads the manager's private worker looper by field name; pausing it holds the queued
        // work without running it.
        Looper worker = ReflectionHelpers.getField(host.service(Audio213148_PlaylistManager.class), "mServiceLooper");
        shadowOf(worker).pause();
        app.startService(load(DAY));
        // The test expects CANCEL to end the LOAD queued ahead of it on the paused worker.
        app.startService(new Intent(MANAGER + "action.CANCEL", null, app, Audio213148_PlaylistManager.class));
        // Delivers both starts while the worker is still paused.
        host.idle();
        shadowOf(worker).unPause();
        // The cancel is reported as an ERROR broadcast whose status is CANCELLED_LOADING.
        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio213148_PlaylistManager.readStatus(app));
    }
}
