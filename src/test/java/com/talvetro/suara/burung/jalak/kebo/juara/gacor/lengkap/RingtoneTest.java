/*
 * Robolectric tests of setting a track as a default ringtone. The first sets it through a row's
 * context menu with storage granted and mounted. The second uses the same menu where missing
 * storage or a live stream is refused with a toast. The third starts SetRingtoneService directly
 * with a missing file. recordResults collects the service's result broadcasts, and each service
 * test waits on the host until one arrives before asserting which it was.
 */
package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** A track made the default ringtone from its context menu, and the refusals and failures. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Collects the action of each ACTION_RINGTONE_SET or ACTION_ERROR broadcast in arrival order;
     * the receiver is never unregistered.
     */
    private static List<String> recordResults(Context context) {
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // IntentFilter needs each of an intent's categories to be in the filter, so this also
        // admits broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        return results;
    }

    /** The screen with storage permission; Robolectric's app ops allow write-settings by default. */
    private static Audio213148 grantedScreen(Host host) {
        Audio213148 activity = TrackInfoTest.screen(host);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return activity;
    }

    @Test
    public void setAsRingtoneMakesACopyOfTheTrackTheDefault() throws Exception {
        Host host = new Host(3000);
        Audio213148 activity = grantedScreen(host);
        // Storage counts as unavailable until it is marked mounted, as the refusal test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<String> results = recordResults(activity);

        ListView list = activity.findViewById(R.id.recycler);
        // Row 1 is chosen, so the copy is compared with entry 1 of the track files array.
        TrackInfoTest.choose(list.getChildAt(1), activity.getString(R.string.audio_context_menu_ringtone));
        host.waitFor(() -> !results.isEmpty());

        // List equality also fails if an ACTION_ERROR arrived, alone or together with the success
        // action.
        assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET), results);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone must open to bytes identical to the asset under the Audio213148
        // folder.
        try (InputStream copy = activity.getContentResolver().openInputStream(ringtone);
             InputStream asset = activity.getAssets().open("Audio213148/" + activity.getResources().getStringArray(R.array.Audio213148_track_files)[1])) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // The MediaStore row behind the URI must sit under Ringtones/ and be flagged as a
        // ringtone.
        try (Cursor row = activity.getContentResolver().query(ringtone, new String[] { MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.AudioColumns.IS_RINGTONE }, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(Environment.DIRECTORY_RINGTONES + "/", row.getString(0));
            assertEquals(1, row.getInt(1));
        }
    }

    @Test
    public void noStorageAndLiveStreamAreRefusedWithToasts() {
        Host host = new Host(3000);
        Audio213148 activity = grantedScreen(host);
        ListView list = activity.findViewById(R.id.recycler);
        String ringtone = activity.getString(R.string.ringtone);

        // Storage is not mounted yet, so row 0 is refused with the no-storage toast.
        TrackInfoTest.choose(list.getChildAt(0), activity.getString(R.string.audio_context_menu_ringtone));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, ringtone), ShadowToast.getTextOfLatestToast());
        // The refusal comes before any service start, so no service is queued.
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted, a single STREAM track replaces the list, so row 0 is now the
        // stream and the refusal reason changes.
        TrackInfoTest.loadOneTrackPlaylist(activity, host, "STREAM", "http://127.0.0.1:9/stream");
        TrackInfoTest.choose(list.getChildAt(0), activity.getString(R.string.audio_context_menu_ringtone));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, ringtone), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
    }

    @Test
    public void missingAssetEndsInTheErrorBroadcast() {
        Host host = new Host(3000);
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<String> results = recordResults(app);

        AudioItem.Builder builder = new AudioItem.Builder();
        // A file name absent from the Audio213148 asset folder, so the service has nothing to
        // copy.
        builder.file = "no_such_bird.wav";
        builder.title = "No such bird";
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, builder.build());
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio213148");
        // The notification type is used here, so the final check reads a different default than
        // the one the success test writes.
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        app.startService(intent);
        host.waitFor(() -> !results.isEmpty());

        assertEquals(List.of(SetRingtoneService.ACTION_ERROR), results);
        // The failed copy leaves the notification default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
