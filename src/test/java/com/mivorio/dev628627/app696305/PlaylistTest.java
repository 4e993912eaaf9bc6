/*
 * Checks Playlist's navigation directly: the result that advance and previous return and the index
 * they leave under each repeat mode, each track reached exactly once in shuffle order, and an
 * AudioItem's fields after a trip through a Parcel.
 */
package com.mivorio.dev628627.app696305;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.mivorio.dev628627.app696305.Playlist.AdvanceReason;
import com.mivorio.dev628627.app696305.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** Playlist's moves under each repeat mode and order, and AudioItem's parcelling. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    static Playlist list(int size) {
        Playlist playlist = new Playlist();
        playlist.id = "test";
        for (int i = 0; i < size; i++) {
            playlist.items.add(new AudioItem("http://127.0.0.1/" + i + ".mp3", "Track " + i, "", AudioItem.TrackType.FILE));
        }
        return playlist;
    }

    @Test
    public void repeatOffStopsAtBothEnds() {
        Playlist playlist = list(2);
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertTrue(playlist.advance(AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        // With repeat off, a move past the last track returns false and leaves the index at 1.
        assertFalse(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsAndRepeatOneReplaysCompletedTrack() {
        Playlist playlist = list(2);
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        // ALL_TRACKS wraps from the last index to 0, and previous wraps from 0 back to 1.
        assertTrue(playlist.advance(AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 1 when the track completes, but a manual move past the end still
        // returns false.
        assertTrue(playlist.advance(AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(playlist.advance(AdvanceReason.MANUAL));
        assertTrue(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenEnds() {
        Playlist playlist = list(5);
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        // Set.add returns false for an index already seen, so a repeated track fails the test. The
        // loop ends when advance returns false.
        while (playlist.advance(AdvanceReason.COMPLETED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(5, played.size());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/live", "Live", "A stream", AudioItem.TrackType.STREAM);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds to the start so the read sees what was written.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameTrack(item));
        assertTrue(copy.type.isLive());
        assertEquals("Live", copy.title);
        assertEquals("Artist", copy.artist);
        // A live stream is not downloadable.
        assertFalse(copy.isDownloadable());
    }
}
