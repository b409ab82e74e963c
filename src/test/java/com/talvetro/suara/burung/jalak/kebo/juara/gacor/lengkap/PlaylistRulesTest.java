/*
 * Checks what the playlist does at a track's end under each repeat mode, playing through the
 * activity with two-second tracks and Host-driven time. It also checks previous() at the start of
 * a bare three-item Playlist, with repeat off and with ALL_TRACKS.
 */
package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import static com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The moves at a track's end by the repeat mode, previous at the first track. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Items carry only a title with their index, for example "Track 0".
     */
    private static Playlist playlist(int size) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < size; i++) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.title = "Track " + i;
            playlist.items.add(builder.build());
        }
        return playlist;
    }

    @Test
    public void trackEndGoesOnByTheRepeatMode() {
        // Two-second tracks, so a run of 2000 ms reaches a track's end.
        Host host = new Host(2000);
        Audio213148 activity = Robolectric.buildActivity(Audio213148.class).setup().get();
        host.idle();
        AudioService service = host.service(AudioService.class);
        ListView list = activity.findViewById(R.id.recycler);

        // Off: the next track, and after the last one stop
        list.getChildAt(1).performClick();
        host.idle();
        // Row 1 ends after 2000 ms and, with repeat off, row 2 plays next.
        PlaybackTest.run(host, 2000);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(2, service.getPlaylist().currentIndex());
        // Another 2000 ms ends row 2, and with repeat off playback stops instead of going on.
        PlaybackTest.run(host, 2000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // Set on the service directly rather than through the screen.
        service.setRepeat(Playlist.RepeatMode.ONE_TRACK);
        list.getChildAt(2).performClick();
        host.idle();
        PlaybackTest.run(host, 2500);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(2, service.getPlaylist().currentIndex());
        // 2500 ms plays row 2 to its end at 2000, restarts it, and plays 500 ms more, so the
        // position is 500 give or take 100.
        assertEquals(500, service.getPosition(), 100);

        service.setRepeat(Playlist.RepeatMode.ALL_TRACKS);
        // From 500 ms into the last checked row, 1500 ms reaches its end, and ALL_TRACKS wraps to
        // index 0.
        PlaybackTest.run(host, 1500);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(0, service.getPlaylist().currentIndex());
    }

    @Test
    public void previousAtTheFirstTrackWrapsOnlyWithRepeatAll() {
        Playlist playlist = playlist(3);
        // From a new playlist with nothing current, a manual advance lands on index 0.
        assertEquals(0, playlist.advance(MANUAL));
        // With repeat off, previous at index 0 stays at 0.
        assertEquals(0, playlist.previous());
        playlist.repeat = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous at index 0 wraps to the last index (size 3 − 1 = 2), and the
        // next previous goes to 1.
        assertEquals(2, playlist.previous());
        assertEquals(1, playlist.previous());
    }
}
