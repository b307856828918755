/*
 * Resolves the app's display name: from its label string resource when there is one, and otherwise
 * from the label that the package manager loads.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.content.Context;

/** The app's name, for the share text. */
public class AppInfo {

	/** The string resource of the app's name (0 when it has none). */
	public static int getNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppTitle(Context context, int nameResId) {
		return nameResId != 0 ? context.getString(nameResId)
				: String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
