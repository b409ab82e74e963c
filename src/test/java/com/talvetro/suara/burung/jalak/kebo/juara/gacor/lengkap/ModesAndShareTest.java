/*
 * Checks through the activity's views and menus that shuffle reorders the shown rows while the
 * current track stays the same. It also checks that the repeat button cycles single, all and off,
 * with a matching toast, icon, service mode and checked menu item each time. Both modes are
 * checked again after the activity is destroyed and built anew over the same Host. The share test
 * covers the share text with nothing selected, selected while stopped, while playing, and from a
 * row's context menu. The helpers read laid-out row titles, prepare the options menu before
 * reading check marks, and take the ACTION_SEND intent the activity starts.
 */
package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Shuffle and repeat from the buttons and submenus, kept across launches; share. */
@RunWith(RobolectricTestRunner.class)
public class ModesAndShareTest {

    /**
     * Reads only the rows currently laid out, in on-screen order, so comparing two results shows
     * whether the order changed.
     */
    private static List<String> rows(Audio213148 activity) {
        ListView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    /** Whether the options menu, as prepared for showing, has the item checked. */
    private static boolean checked(Audio213148 activity, int id) {
        // The menu is prepared first because that is where the check marks are set; reading it
        // directly could show marks left from earlier.
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        return shadowOf(activity).getOptionsMenu().findItem(id).isChecked();
    }

    private static void select(Audio213148 activity, int id) {
        // Calls the handler directly with the item from the shadow's menu, as a tap would.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
    }

    private static String share(Audio213148 activity) {
        select(activity, R.id.share);
        // Pulling the intent off the queue means the next share call reads its own intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Picks Share in the context menu that a long press on the row opens. */
    private static String contextShare(Audio213148 activity, int position) {
        ListView list = activity.findViewById(R.id.recycler);
        // Builds the menu that a long press would open.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The menu comes from a view the adapter creates fresh for the position, so its items are
        // the ones that row view itself registers.
        list.getAdapter().getView(position, null, list).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by their shown title.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(R.string.audio_context_menu_share))) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndSubmenusHoldAcrossLaunches() {
        // Five-second tracks, so the short runs below never reach a track's end.
        Host host = new Host(5000);
        ActivityController<Audio213148> controller = Robolectric.buildActivity(Audio213148.class).setup();
        Audio213148 activity = controller.get();
        host.idle();
        AudioService service = host.service(AudioService.class);
        List<String> first = rows(activity);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // Kept so the tint after toggling can be shown to differ, and later that the rebuilt
        // activity shows the on tint.
        ColorFilter offTint = shuffle.getColorFilter();
        ((ListView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // Delivers the start that begins playing row 1.
        host.idle();

        shuffle.performClick();
        // Gives the list time to lay out again in shuffled order before the rows are read.
        PlaybackTest.run(host, 100);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        ColorFilter onTint = shuffle.getColorFilter();
        assertNotEquals(offTint, onTint);
        assertNotEquals(first, rows(activity));
        // Shuffle must keep the track that was playing, so the current item is still the title
        // first read at row 1.
        assertEquals(first.get(1), service.getPlaylist().currentItem().title);
        assertTrue(checked(activity, R.id.shuffle_mode_on));

        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // Parallel arrays: index i is the state expected after i + 1 clicks from off, that is
        // ONE_TRACK, then ALL_TRACKS, then OFF.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // All and off share an icon, so the icon alone cannot tell them apart; the service mode
        // and menu check are asserted too.
        int[] images = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(images[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertTrue(checked(activity, items[i]));
        }
        // The loop left repeat off; the submenu sets all directly, without cycling.
        select(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // Closed and opened again: both modes hold
        controller.pause().stop().destroy();
        // A new activity over the same Host and services, so the modes seen here must come back
        // from state kept outside the old activity.
        activity = Robolectric.buildActivity(Audio213148.class).setup().get();
        host.idle();
        assertNotEquals(first, rows(activity));
        // The rebuilt indicator must carry a filter equal to the on tint from the first instance.
        assertEquals(onTint, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(checked(activity, R.id.shuffle_mode_on));
        assertTrue(checked(activity, R.id.repeat_mode_all));

        // Turns shuffle off from the submenu, after which the original order from the first read
        // must come back.
        select(activity, R.id.shuffle_mode_off);
        PlaybackTest.run(host, 100);
        assertEquals(first, rows(activity));
        assertTrue(checked(activity, R.id.shuffle_mode_off));
        // Unshuffling also keeps row 1's track as the current one.
        assertEquals(first.get(1), service.getCurrentItem().title);
    }

    @Test
    public void shareTextsAndGoToCurrentTrack() {
        // Five-second tracks keep playback running through the whole test.
        Host host = new Host(5000);
        Audio213148 activity = Robolectric.buildActivity(Audio213148.class).setup().get();
        host.idle();
        String[] titles = activity.getResources().getStringArray(R.array.Audio213148_track_titles);

        // Nothing selected: the app's name; selected while stopped: that track; playing: the now playing text
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), share(activity));
        // While stopped, next only selects the first track, so the share text names titles[0].
        activity.findViewById(R.id.next).performClick();
        host.idle();
        assertEquals(activity.getString(R.string.listening_to, titles[0]), share(activity));
        ((ListView) activity.findViewById(R.id.recycler)).getChildAt(2).performClick();
        // Delivers the start that plays row 2, so the share text switches to that track.
        host.idle();
        assertEquals(activity.getString(R.string.listening_to, titles[2]), share(activity));
        // A row's context menu shares that row's title (row 1) even while row 2 plays.
        assertEquals(activity.getString(R.string.listening_to, titles[1]), contextShare(activity, 1));
        select(activity, R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
