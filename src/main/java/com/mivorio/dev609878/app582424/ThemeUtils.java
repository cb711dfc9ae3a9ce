/*
 * Answers layout and color questions from a Context's configuration and theme. Attributes are read
 * through obtainStyledAttributes, and every TypedArray is recycled in a finally block. Themed
 * lookups wrap the context in a ContextThemeWrapper, so the theme applies to that lookup only and
 * leaves the caller's context as it was. The contrast and blend helpers work on packed ARGB ints
 * alone and need no context.
 */
package com.mivorio.dev609878.app582424;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.DisplayMetrics;

/** Theme and screen-size helpers: theme attributes, themed contexts, and the colors derived from them. */
public final class ThemeUtils {
	/** Width in dp of the widest phone screen; wider screens count as tablets. */
	private static final int PHONE_MAX_WIDTH_DP = 600;

	private ThemeUtils() {
	}

	public static boolean isTablet(Context context) {
		Configuration config = context.getResources().getConfiguration();
		// smallestScreenWidthDp is the smaller of width and height, so the answer stays the same
		// when the device rotates. A device of exactly 600 dp already counts as a tablet.
		return config.smallestScreenWidthDp >= PHONE_MAX_WIDTH_DP;
	}

	/** The width in pixels of a phone screen at this screen's density. */
	public static int getPhoneWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// At density 2.0 this gives 720 px. Math.round handles fractional densities: 1.33 gives
		// 478.8, which rounds to 479.
		return Math.round(360 * metrics.density);
	}

	/** The resource id (e.g. a style) that the attribute points at in the context's theme, or 0 when it is unset. */
	public static int resolveResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getResourceId(0, 0);
		} finally {
			// Recycling in finally frees the array even when the read throws. The returned value
			// has already been copied out by then.
			a.recycle();
		}
	}

	/** The context with the theme (style resource) laid over its own theme. */
	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The color a color attribute (e.g. R.attr.colorPrimary) has in the context's theme, or 0 when it is unset. */
	public static int resolveColor(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	/** The primary text color of the context's theme (the default color of a color state list). */
	public static int getTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/** The secondary text color of the context's theme, or defaultColor when the theme has none. */
	public static int getSecondaryTextColor(Context context, int defaultColor) {
		return getColor(context, android.R.attr.textColorSecondary, defaultColor);
	}

	/** The primary color (R.attr.colorPrimary) of the context with the theme (style resource) laid over it. */
	public static int getThemeColor(Context context, int themeResId) {
		return resolveColor(getThemedContext(context, themeResId), R.attr.colorPrimary);
	}

	/** Black on a light color, white on a dark one. */
	public static int getContrastColor(int color) {
		// Weighted brightness on a 0–255 scale. Pure red is 299*255/1000 = 76, below 128, so it
		// gets white. Yellow is (299+587)*255/1000 = 225, so it gets black.
		int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
		return brightness >= 128 ? Color.BLACK : Color.WHITE;
	}

	/** The foreground color mixed half way toward the background: a dimmed foreground, keeping its alpha. */
	public static int blendColors(int background, int foreground) {
		// Each channel is the integer mean, rounded down. White foreground at alpha 0x80 over
		// black gives alpha 0x80 with 127 in every channel.
		return Color.argb(Color.alpha(foreground),
				(Color.red(background) + Color.red(foreground)) / 2,
				(Color.green(background) + Color.green(foreground)) / 2,
				(Color.blue(background) + Color.blue(foreground)) / 2);
	}

	/**
	 * The shared reader behind the color getters. It reads one attribute from the context's theme
	 * and falls back to defaultColor when the theme lacks it.
	 */
	private static int getColor(Context context, int attr, int defaultColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, defaultColor);
		} finally {
			a.recycle();
		}
	}
}
