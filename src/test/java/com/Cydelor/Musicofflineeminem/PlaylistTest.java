/*
 * Checks Playlist's stepping on a three-track list built with chosen repeat, shuffle and start
 * index; next and previous return whether they moved and change currentIndex in place.
 */
package com.Cydelor.Musicofflineeminem;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static final Playlist.AdvanceMode MANUAL = Playlist.AdvanceMode.MANUAL;

	private static Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle, int current) {
		Playlist.Builder builder = new Playlist.Builder("id", "name");
		builder.repeatMode = repeat;
		builder.shuffleMode = shuffle;
		builder.currentIndex = current;
		return builder.addTracks(new String[] {"a", "b", "c"}, null, null, null).build();
	}

	@Test
	public void inOrderTheEndsStopUnlessRepeatingAll() {
		Playlist p = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, 0);
		assertFalse(p.previous());
		// From 0 two manual steps reach 2; with repeat off a third fails and leaves the index at
		// 2.
		assertTrue(p.next(MANUAL) && p.next(MANUAL));
		assertFalse(p.next(MANUAL));
		assertEquals(2, p.currentIndex);
		// repeatMode set on the built list applies at once: next wraps to 0 and previous back to
		// 2.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.next(MANUAL));
		assertEquals(0, p.currentIndex);
		assertTrue(p.previous());
		assertEquals(2, p.currentIndex);
	}

	@Test
	public void repeatOneHoldsTheTrackOnlyAtItsEnd() {
		Playlist p = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL, 1);
		// An automatic advance under ONE_TRACK stays on 1; a manual one still moves to 2.
		assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(1, p.currentIndex);
		assertTrue(p.next(MANUAL));
		assertEquals(2, p.currentIndex);
	}

	@Test
	public void shuffleFollowsTheSequence() {
		Playlist p = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE, 2);
		assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2)), new TreeSet<>(p.sequence));
		// With order 2, 0, 1, next from 2 gives 0, then 1, then fails at the end; previous returns
		// to 0.
		p.sequence = Arrays.asList(2, 0, 1);
		assertTrue(p.next(MANUAL));
		assertEquals(0, p.currentIndex);
		assertTrue(p.next(MANUAL));
		assertFalse(p.next(MANUAL));
		assertEquals(1, p.currentIndex);
		assertTrue(p.previous());
		assertEquals(0, p.currentIndex);
	}
}
