/*
 * Builds the start screen as a plain ListView of screen titles, read from string resources when
 * the screen is created, and starts the matching screen activity when a row is tapped. SCREENS and
 * TITLES are parallel arrays: row i shows TITLES[i] and opens SCREENS[i].
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start screen: lists the audio screens by their titles and opens the one tapped. */
public class Activity000 extends AndromoActivity {

	/**
	 * Must keep the same order and length as TITLES, because a tapped row's position indexes this
	 * array directly.
	 */
	static final Class<?>[] SCREENS = {
		Audio517631.class,
		Audio517632.class,
		Audio517633.class,
		Audio517634.class,
		Audio517635.class,
		Audio517636.class,
		Audio517638.class,
		Audio517639.class,
		Audio517640.class,
		Audio517644.class,
	};
	static final int[] TITLES = {
		R.string.Audio517631_activity_title,
		R.string.Audio517632_activity_title,
		R.string.Audio517633_activity_title,
		R.string.Audio517634_activity_title,
		R.string.Audio517635_activity_title,
		R.string.Audio517636_activity_title,
		R.string.Audio517638_activity_title,
		R.string.Audio517639_activity_title,
		R.string.Audio517640_activity_title,
		R.string.Audio517644_activity_title,
	};

	@Override
	protected void setContentView() {
		ListView list = new ListView(this);
		list.setTag("screens");
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		// The position is the adapter row, which equals the TITLES index, so the third row
		// (position 2) opens Audio517633.
		list.setOnItemClickListener((parent, view, position, id) ->
				startActivity(new Intent(this, SCREENS[position])));
		setContentView(list);
	}
}
