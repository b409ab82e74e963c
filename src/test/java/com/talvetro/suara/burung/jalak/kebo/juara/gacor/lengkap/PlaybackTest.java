/*
 * Drives one playback session through the activity's views with ten-second tracks. After each step
 * it checks the service state, which of play and pause is visible, the title and time labels, the
 * seek bar, and the highlighted row. Time-driven updates, such as the per-second progress and the
 * pause blink, are reached with run, which moves the main looper clock and then lets Host deliver.
 * Other tests use the helpers text and run as well.
 */
package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import static com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioService.PlaybackState.Paused;
import static com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioService.PlaybackState.Playing;
import static com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Play, seek, pause, resume, next, stop and previous, driven through the screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the time pass on the main looper (the list lays out again), then delivers what follows. */
    static void run(Host host, long millis) {
        // Advances the main looper's clock by millis and runs the tasks due in that span;
        // host.idle then delivers any starts and broadcasts those tasks caused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.idle();
    }

    /** The index of the highlighted row. */
    private static int highlighted(Activity activity, ListView list) {
        // Returns -1 when no row matches and -2 when more than one does; if rows 1 and 3 both
        // match, the first sets 1 and the second sets -2, so asserting an index also proves
        // exactly one row is highlighted.
        int index = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every laid-out row's background must be a ColorDrawable, or the cast throws.
            if (((ColorDrawable) list.getChildAt(i).getBackground()).getColor() == activity.getColor(R.color.current_track_background)) {
                index = index == -1 ? i : -2;
            }
        }
        return index;
    }

    @Test
    public void playSeekPauseResumeNextStopAndPrevious() {
        // Ten-second tracks, which is why the total reads "0:10".
        Host host = new Host(10000);
        Audio213148 activity = Robolectric.buildActivity(Audio213148.class).setup().get();
        host.idle();
        AudioService service = host.service(AudioService.class);
        String[] titles = activity.getResources().getStringArray(R.array.Audio213148_track_titles);
        ListView list = activity.findViewById(R.id.recycler);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        View play = activity.findViewById(R.id.play);
        View pause = activity.findViewById(R.id.pause);

        // Clicking a row starts it playing.
        list.getChildAt(1).performClick();
        host.idle();
        assertEquals(Playing, service.getPlaybackState());
        assertEquals(titles[1], text(activity, R.id.track_title));
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals("0:10", text(activity, R.id.time_total));
        // The seek bar and the time move each second
        run(host, 3500);
        assertEquals(1, highlighted(activity, list));
        // The bar moves at whole seconds, so after 3500 ms its last update was at 3000; the delta
        // of 100 allows for timing.
        assertEquals(3000, seekBar.getProgress(), 100);
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(activity, R.id.time_current));

        // Calls the listener as a user drag (fromUser true) to 7000 ms; the service should seek
        // there and the label should read "0:07".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        host.idle();
        assertEquals(7000, service.getPosition(), 100);
        assertEquals("0:07", text(activity, R.id.time_current));

        // Pause blinks the time; play resumes the same track where it was
        pause.performClick();
        host.idle();
        assertEquals(Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, play.getVisibility());
        // After 600 ms of paused time, the current time label is expected to be hidden by the
        // blink.
        run(host, 600);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        play.performClick();
        host.idle();
        assertEquals(Playing, service.getPlaybackState());
        assertEquals(titles[1], service.getCurrentItem().title);
        // Resuming keeps the position reached by the seek and does not restart the track.
        assertEquals(7000, service.getPosition(), 100);
        assertEquals(View.VISIBLE, pause.getVisibility());

        activity.findViewById(R.id.next).performClick();
        host.idle();
        assertEquals(Playing, service.getPlaybackState());
        assertEquals(titles[2], text(activity, R.id.track_title));

        // Stop comes from the options menu; it resets the title, time and seek bar and shows play.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.stop));
        host.idle();
        assertEquals(Stopped, service.getPlaybackState());
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(0, seekBar.getProgress());
        assertEquals(View.VISIBLE, play.getVisibility());

        // Stopped, previous and next only move the selection
        activity.findViewById(R.id.prev).performClick();
        // run rather than idle, so the list lays out again before the backgrounds are read.
        run(host, 100);
        // From the track that was current at stop (row 2), previous highlights row 1 and next then
        // row 2, with playback still stopped.
        assertEquals(1, highlighted(activity, list));
        activity.findViewById(R.id.next).performClick();
        run(host, 100);
        assertEquals(2, highlighted(activity, list));
        assertEquals(Stopped, service.getPlaybackState());
    }
}
