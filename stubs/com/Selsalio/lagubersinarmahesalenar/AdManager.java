package com.Selsalio.lagubersinarmahesalenar;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner manager: there is no ad network here, so the ad layout stays empty.
 */
public class AdManager {

	public static void showBanner(Activity activity, LinearLayout adLayout) {
	}

	public static void refresh() {
	}
}
