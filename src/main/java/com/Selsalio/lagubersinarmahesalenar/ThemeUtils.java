/*
 * Reads one attribute at a time through obtainStyledAttributes and recycles the TypedArray right
 * after. A toolbar theme is a copy of the context's theme with the toolbar style laid over it, and
 * its colours are read with fallbacks: white for the text colour, and the normal colour for the
 * accent.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/** Colours read from the app theme and from the toolbar theme that it names. */
public class ThemeUtils {

	public static int getAttrColor(Context context, int attrRes) {
		// Gives 0, which is fully transparent, when the theme does not set the attribute.
		return getColor(context.getTheme(), attrRes, 0);
	}

	/** The theme resource that the attribute names, or 0 when the app theme sets none. */
	public static int getToolbarThemeId(Context context, int attrRes) {
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attrRes });
		int resId = a.getResourceId(0, 0);
		// The array is recycled as soon as the id is read and must not be used afterwards.
		a.recycle();
		return resId;
	}

	public static Resources.Theme getToolbarTheme(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		// Copying first means the toolbar inherits every attribute its style does not set; force
		// true lets the style override the copied values.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/** The toolbar's text and icon colour. */
	public static int getNormalColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary, 0xFFFFFFFF);
	}

	/** The toolbar theme's accent, or the normal colour when it has none. */
	public static int deriveActiveColor(Resources.Theme theme, int normalColor) {
		return getColor(theme, R.attr.colorAccent, normalColor);
	}

	private static int getColor(Resources.Theme theme, int attrRes, int fallback) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { attrRes });
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
