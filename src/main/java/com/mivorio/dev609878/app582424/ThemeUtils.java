package com.mivorio.dev609878.app582424;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/** Theme and screen-size helpers. */
public final class ThemeUtils {
	/** Width in dp of the widest phone screen; wider screens count as tablets. */
	private static final int PHONE_MAX_WIDTH_DP = 600;

	private ThemeUtils() {
	}

	public static boolean isTablet(Context context) {
		Configuration config = context.getResources().getConfiguration();
		return config.smallestScreenWidthDp >= PHONE_MAX_WIDTH_DP;
	}

	/** The width in pixels of a phone screen at this screen's density. */
	public static int getPhoneWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.round(360 * metrics.density);
	}
}
