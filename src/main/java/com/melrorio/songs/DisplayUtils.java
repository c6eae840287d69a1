/*
 * Static helpers that read the context's resources: whether the screen size class is large or
 * bigger, and the display width.
 */
package com.melrorio.songs;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayUtils {
	public static boolean isLargeScreen(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** In pixels. */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
