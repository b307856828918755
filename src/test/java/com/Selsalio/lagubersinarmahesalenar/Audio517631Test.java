package com.Selsalio.lagubersinarmahesalenar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio517631 driven from the start screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio517631Test {

	private ScreenHarness host;
	private Audio517631 screen;

	@Before
	public void open() throws Exception {
		host = new ScreenHarness();
		screen = host.open(Audio517631.class);
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	private View row(int index) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void opensFromTheStartScreenAndUpGoesBack() {
		assertEquals(screen.getString(R.string.Audio517631_activity_title), screen.getTitle());
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
