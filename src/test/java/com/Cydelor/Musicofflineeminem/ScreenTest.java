/*
 * Opens the screen with no intent and checks its first, idle state: the title, one row per
 * configured track title in order, play shown with an icon, pause hidden, the no-track label and
 * zero times.
 */
package com.Cydelor.Musicofflineeminem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	@Test
	public void screenOpensWithTracksAndIdleControls() {
		Audio550583 activity = new ScreenHost().open(null);

		assertEquals("Music", activity.getSupportActionBar().getTitle().toString());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// The count is fixed at three while the loop follows the string array, so the two must
		// agree.
		assertEquals(3, list.getAdapter().getItemCount());
		String[] titles = activity.getResources().getStringArray(R.array.Audio550583_track_titles);
		for (int i = 0; i < titles.length; i++) {
			// findViewByPosition returns only rows that are laid out, so every track must fit on
			// screen after setup.
			View row = list.getLayoutManager().findViewByPosition(i);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		}
		ImageButton play = activity.findViewById(R.id.play);
		assertEquals(View.VISIBLE, play.getVisibility());
		assertNotNull(play.getDrawable());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(activity.getString(R.string.no_track),
				((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
	}
}
