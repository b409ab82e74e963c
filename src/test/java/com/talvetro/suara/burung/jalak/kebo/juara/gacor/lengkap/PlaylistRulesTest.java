package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import static com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** J4 and J6: the moves at a track's end, previous and next at the ends, shuffling. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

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
        Host host = new Host(2000);
        Audio213148 activity = Robolectric.buildActivity(Audio213148.class).setup().get();
        host.idle();
        AudioService service = host.service(AudioService.class);
        ListView list = activity.findViewById(R.id.recycler);

        // Off: the next track, and after the last one stop
        list.getChildAt(1).performClick();
        host.idle();
        PlaybackTest.run(host, 2000);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(2, service.getPlaylist().currentIndex());
        PlaybackTest.run(host, 2000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        service.setRepeat(Playlist.RepeatMode.ONE_TRACK);
        list.getChildAt(2).performClick();
        host.idle();
        PlaybackTest.run(host, 2500);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(2, service.getPlaylist().currentIndex());
        assertEquals(500, service.getPosition(), 100);

        service.setRepeat(Playlist.RepeatMode.ALL_TRACKS);
        PlaybackTest.run(host, 1500);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(0, service.getPlaylist().currentIndex());
    }

    @Test
    public void nextAndPreviousAtTheEnds() {
        Playlist playlist = playlist(3);
        assertEquals(0, playlist.advance(MANUAL));
        // Previous at the first track stays there, or wraps to the last with repeat all
        assertEquals(0, playlist.previous());
        playlist.repeat = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, playlist.previous());
        assertEquals(1, playlist.previous());
        // Next moves on even with repeat one; past the last it stops unless repeat all
        playlist.repeat = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, playlist.advance(MANUAL));
        assertEquals(-1, playlist.advance(MANUAL));
        assertEquals(2, playlist.currentIndex());
        playlist.repeat = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.advance(MANUAL));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndSequentialRestoresTheOrder() {
        Playlist playlist = playlist(6);
        List<AudioItem> first = new ArrayList<>(playlist.items);
        playlist.setCurrentIndex(4);
        AudioItem current = playlist.currentItem();

        playlist.shuffle();
        List<AudioItem> shuffled = new ArrayList<>(playlist.items);
        assertNotEquals(first, shuffled);
        assertEquals(new HashSet<>(first), new HashSet<>(shuffled));
        assertSame(current, playlist.currentItem());
        playlist.shuffle();
        assertNotEquals(shuffled, playlist.items);
        assertSame(current, playlist.currentItem());

        playlist.unshuffle();
        assertEquals(first, playlist.items);
        assertSame(current, playlist.currentItem());
        assertNull(playlist.originalItems);
    }
}
