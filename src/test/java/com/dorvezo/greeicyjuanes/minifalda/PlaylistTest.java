/*
 * Checks Playlist on its own, without any screen: how advance and previous move the current index
 * under each repeat mode, when two playlists match, and that shuffle changes only the order of
 * play.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** Play order, repeat, previous and advance as the screens and the playback service use them. */
public class PlaylistTest {

    private static Playlist tracks(int n) {
        // Builds n asset tracks with files 0.ogg, 1.ogg and so on; the titles array also fills the
        // description argument.
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = i + ".ogg";
            titles[i] = "T" + i;
            types[i] = "asset";
        }
        return new Playlist.Expander("id", "name").expand(files, titles, titles, types).build();
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist p = tracks(3);
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertFalse(p.advance(Playlist.AdvanceType.AUTOMATIC)); // OFF stops after the last
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceType.AUTOMATIC)); // the ended track again
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS a manual advance from the last index, 2, wraps to 0, and previous then
        // wraps back to 2.
        assertTrue(p.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // Under OFF, previous at index 0 returns false and leaves the index where it was.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void copyWithAnotherCurrentTrackDoesNotMatch() {
        Playlist older = tracks(3), copy = tracks(3);
        // Two lists built from the same data match until their current indexes differ.
        assertTrue(older.matches(copy));
        older.setCurrentIndex(1);
        assertFalse(older.matches(copy));
    }

    @Test
    public void shuffleReordersThePlayOrderNotTheList() {
        Playlist p = tracks(12);
        p.setCurrentIndex(5);
        p.playOrder = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling after setting index 5 keeps track 5 first in the new order.
        p.shuffle();
        p.repeatMode = Playlist.RepeatMode.OFF;
        List<Integer> played = new ArrayList<>();
        played.add(p.getCurrentIndex());
        while (p.advance(Playlist.AdvanceType.AUTOMATIC)) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(12, played.size());
        assertEquals(12, new HashSet<>(played).size());
        assertEquals(5, (int) played.get(0));
        List<Integer> rest = new ArrayList<>(played.subList(1, 12));
        List<Integer> sorted = new ArrayList<>(rest);
        Collections.sort(sorted);
        // The eleven tracks after the first must leave ascending order. A random order comes out
        // sorted with odds of 1 in 11!, about 1 in 40 million.
        assertNotEquals(sorted, rest);
        for (int i = 0; i < 12; i++) {
            // Each list position still holds its own file, so getUri(i) is i.ogg.
            assertEquals(i + ".ogg", p.getUri(i));
        }
        // previous steps back through the play order, from the last track played to the one played
        // before it, played.get(10).
        assertTrue(p.previous());
        assertEquals((int) played.get(10), p.getCurrentIndex());
    }
}
