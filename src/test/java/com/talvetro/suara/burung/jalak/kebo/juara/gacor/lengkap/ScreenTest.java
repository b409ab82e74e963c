/*
 * Robolectric checks of the screen's first state and of playlist expansion with mismatched
 * resource arrays. The first test compares each list row with the title and description arrays and
 * checks that the player controls sit idle. The second hands Audio213148_PlaylistManager an EXPAND
 * intent whose titles array differs from the others, and expects an empty loaded playlist and an
 * empty list.
 */
package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screen opens with its title, one row per track and the controls idle. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTrackRowsAndIdleControls() {
        Host host = new Host(3000);
        Audio213148 activity = Robolectric.buildActivity(Audio213148.class).setup().get();
        host.idle();

        assertEquals(activity.getString(R.string.Audio213148_activity_title), activity.getActionBar().getTitle().toString());
        Resources resources = activity.getResources();
        String[] titles = resources.getStringArray(R.array.Audio213148_track_titles);
        String[] descriptions = resources.getStringArray(R.array.Audio213148_track_descriptions);
        ListView list = activity.findViewById(R.id.recycler);
        // One child per title means every row was laid out, which the loop below relies on when it
        // indexes children by track.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.item_title));
            assertEquals(descriptions[i], text(list.getChildAt(i), R.id.item_description));
        }

        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // Current and total time both read 0:00 before any track is chosen.
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_total));
        assertEquals(activity.getString(R.string.no_track), text(activity.getWindow().getDecorView(), R.id.track_title));
        assertNotNull(((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getDrawable());
        assertNotNull(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable());
    }

    @Test
    public void unequalTrackArraysGiveAnEmptyList() {
        Host host = new Host(3000);
        Audio213148 activity = Robolectric.buildActivity(Audio213148.class).setup().get();
        host.idle();

        // A shell with only the playlist file name set; it is installed as the loaded playlist
        // before the EXPAND intent is sent.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(activity);
        shell.fileName = "Audio213148/playlist_0";
        Audio213148_PlaylistManager.setLoadedPlaylist(shell.build());
        // The extra keys use the PlaylistManager name, while the action below comes from
        // Audio213148_PlaylistManager.getActionPrefix().
        String extra = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.";
        Intent intent = new Intent(Audio213148_PlaylistManager.getActionPrefix() + "action.EXPAND", null, activity, Audio213148_PlaylistManager.class);
        intent.putExtra(extra + "FILES_RES_ID", R.array.Audio213148_track_files);
        // Titles come from R.array.activity_000_classes, while files, descriptions and types come
        // from the Audio213148 arrays; this mismatch is what the test expects to yield an empty
        // playlist.
        intent.putExtra(extra + "TITLES_RES_ID", R.array.activity_000_classes);
        intent.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio213148_track_descriptions);
        intent.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio213148_track_types);
        activity.startService(intent);

        ListView list = activity.findViewById(R.id.recycler);
        // Waits for both the EXPANDED status and an empty list, so that the screen has taken the
        // result as well as the manager.
        host.waitFor(() -> Audio213148_PlaylistManager.readStatus(activity) == PlaylistStatus.EXPANDED && list.getCount() == 0);
        assertEquals(0, Audio213148_PlaylistManager.getLoadedPlaylist().size());
    }
}
