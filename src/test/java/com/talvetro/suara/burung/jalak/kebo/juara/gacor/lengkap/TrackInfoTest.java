/*
 * Robolectric tests of the Track info context-menu action, plus helpers that RingtoneTest also
 * uses. The helpers build the screen and pick a context-menu item by title from the shown
 * AlertDialog. They also load a one-track playlist by setting it on Audio213148_PlaylistManager
 * and sending PLAYLIST_LOADED. Each test expects a ProgressDialog first, then an info dialog in
 * its place. Stream tests point the track at a local HttpServer whose answer a latch can hold
 * back, and another test recreates the activity mid-request.
 */
package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Track info from a row's context menu, for an asset and for a live stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    static Audio213148 screen(Host host) {
        Audio213148 activity = Robolectric.buildActivity(Audio213148.class).setup().get();
        host.idle();
        return activity;
    }

    /** Long-presses the row and picks the context menu item with the title, as a user does. */
    static void choose(View row, String title) {
        // performLongClick returns true only when a listener handled the press; false here means
        // no context menu was wired to the row.
        assertTrue(row.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Matches each adapter item's toString against the title, so the items must be strings
            // or objects whose toString is the shown title.
            if (title.equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    /** Hands the screen a one-track playlist of the type the way the playlist manager does. */
    static void loadOneTrackPlaylist(Audio213148 activity, Host host, String type, String uri) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        expander.fileName = "Audio213148/playlist_0";
        expander.setTracks(new String[] { uri }, new String[] { "Bird radio" }, new String[] { "Live from the aviary" }, new String[] { type });
        Audio213148_PlaylistManager.setLoadedPlaylist(expander.expand());
        // The LocalBroadcastManager stub posts delivery to the main looper instead of calling the
        // receiver here, which is why the host is idled afterwards.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Audio213148_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
        host.idle();
    }

    /**
     * Expects the latest dialog to be a showing ProgressDialog, then waits until any other dialog
     * becomes the latest and returns it as the info dialog.
     */
    private static Dialog awaitInfoDialog(Host host) {
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.waitFor(() -> ShadowDialog.getLatestDialog() != progress);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void assetTrackShowsTitleAndDescriptionWithEmptyRowsHidden() {
        Host host = new Host(3000);
        Audio213148 activity = screen(host);
        ListView list = activity.findViewById(R.id.recycler);
        choose(list.getChildAt(1), activity.getString(R.string.audio_context_menu_track_info));
        Dialog info = awaitInfoDialog(host);

        assertEquals(activity.getResources().getStringArray(R.array.Audio213148_track_titles)[1], text(info, R.id.title_text));
        assertEquals(activity.getResources().getStringArray(R.array.Audio213148_track_descriptions)[1], text(info, R.id.description_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_heading).getVisibility());
        // These headings and texts must all be GONE for this track, leaving only the title and
        // description rows shown.
        for (int id : new int[] { R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text, R.id.year_heading,
                R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text }) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void pendingAssetInfoSurvivesRecreationBeforeTheSavedPlaylistLoads() {
        Host host = new Host(3000);
        ActivityController<Audio213148> controller = Robolectric.buildActivity(Audio213148.class).setup();
        host.idle();
        // A loaded list is saved, so the recreated screen loads it again, after its dialogs return
        loadOneTrackPlaylist(controller.get(), host, "ASSET", "jalak_kebo_gacor.wav");
        host.waitFor(() -> Audio213148_PlaylistManager.readStatus(controller.get()) == PlaylistStatus.SAVED);
        ListView list = controller.get().findViewById(R.id.recycler);
        // Choosing Track info here leaves the progress dialog open and the request pending when
        // the screen goes down.
        choose(list.getChildAt(0), controller.get().getString(R.string.audio_context_menu_track_info));

        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        // Robolectric keeps shown dialogs outside the activity, so the progress dialog is saved
        // the way Activity saves its managed dialogs
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] { 3 });
        // The latest dialog is still the progress dialog, since nothing else was shown after the
        // menu choice.
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        // A fresh activity restored from the state; its info dialog must come after it reloads the
        // saved playlist.
        Robolectric.buildActivity(Audio213148.class).setup(state);
        host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog info = ShadowDialog.getLatestDialog();

        // These texts come from the one-track playlist, showing that the restored screen answered
        // the request made before recreation.
        assertEquals("Bird radio", text(info, R.id.title_text));
        assertEquals("Live from the aviary", text(info, R.id.description_text));
    }

    /** A stream server whose status page answers once the latch opens. */
    private static HttpServer statusServer(CountDownLatch answer) throws IOException {
        // Port 0 lets the system choose a free port, which streamScreen reads back through
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // Holds the response for up to ten seconds until the latch opens; an interrupt or
                // a timeout still sends the answer.
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // The assertions in streamTrackShowsTheServerStatus read 12, 40, 100 and 128 from this
            // body as the current, peak and maximum listeners and the bitrate, and they keep the
            // song title whole despite its comma.
            byte[] body = "<html><body>12,1,40,100,30,128,Dawn chorus, part 2</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The screen with a stream playlist from the server, Track info chosen on its track. */
    private static Audio213148 streamScreen(Host host, HttpServer server) {
        Audio213148 activity = screen(host);
        loadOneTrackPlaylist(activity, host, "STREAM", "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        ListView list = activity.findViewById(R.id.recycler);
        choose(list.getChildAt(0), activity.getString(R.string.audio_context_menu_track_info));
        return activity;
    }

    @Test
    public void streamTrackShowsTheServerStatus() throws Exception {
        HttpServer server = statusServer(new CountDownLatch(0));
        try {
            Host host = new Host(3000);
            Audio213148 activity = streamScreen(host, server);
            Dialog info = awaitInfoDialog(host);

            // The dialog joins lines with the platform line separator, so the expected strings are
            // built with it.
            String n = System.getProperty("line.separator");
            assertEquals("Bird radio" + n + n + "Dawn chorus, part 2", text(info, R.id.title_text));
            // Current listeners are shown against the maximum, 12 of 100, followed by the peak,
            // maximum and bitrate lines.
            assertEquals(activity.getString(R.string.metadata_status_online) + n
                    + activity.getString(R.string.metadata_current_listeners, 12, 100) + n
                    + activity.getString(R.string.metadata_peak_listeners, 40) + n
                    + activity.getString(R.string.metadata_max_listeners, 100) + n
                    + activity.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
            assertEquals("Live from the aviary", text(info, R.id.description_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // A count of 1 keeps the server from answering until the test opens the latch, so the
        // fetch is still running when the dialog is cancelled.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer server = statusServer(answer);
        try {
            Host host = new Host(3000);
            Audio213148 activity = streamScreen(host, server);
            Dialog progress = ShadowDialog.getLatestDialog();
            BackgroundTask task = activity.activeTask;
            progress.cancel();
            host.idle();
            assertTrue(task.isCancelled());

            // Releasing the server lets the cancelled task run on to FINISHED.
            answer.countDown();
            host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
            // No info dialog replaced the progress dialog, so a cancelled fetch shows nothing.
            assertSame(progress, ShadowDialog.getLatestDialog());
        } finally {
            // A second countDown has no effect on an open latch, but it frees the handler if the
            // test failed before the first one.
            answer.countDown();
            server.stop(0);
        }
    }
}
