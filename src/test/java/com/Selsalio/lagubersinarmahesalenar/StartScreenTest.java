/*
 * Launches Activity000 and checks that the list tagged "screens" has one row per SCREENS entry,
 * each row showing the TITLES string at the same index.
 */
package com.Selsalio.lagubersinarmahesalenar;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	@Test
	public void listsTheScreensInTheBuild() {
		Activity000 start = Robolectric.setupActivity(Activity000.class);
		// Searched from the root view, so the list is found wherever the activity places it.
		ListView list = (ListView) start.findViewById(android.R.id.content).getRootView().findViewWithTag("screens");
		assertEquals(Activity000.SCREENS.length, list.getAdapter().getCount());
		for (int i = 0; i < Activity000.SCREENS.length; i++) {
			assertEquals(start.getString(Activity000.TITLES[i]), list.getAdapter().getItem(i));
		}
	}
}
