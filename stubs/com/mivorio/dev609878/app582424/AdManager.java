/*
 * Loads no ads: both show calls just empty a non-null layout, the rest do nothing.
 */
package com.mivorio.dev609878.app582424;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not rebuilt here: it shows no ad and calls no
 * network. It keeps the screens' ad layouts empty.
 */
public final class AdManager {
	private AdManager() {
	}

	/** Would fill layout with a banner; the stand-in leaves it empty. */
	public static void loadBanner(Activity activity, LinearLayout layout) {
		clear(layout);
	}

	/** Would fill layout with an ad of the given type; the stand-in leaves it empty. */
	public static void showAd(Activity activity, LinearLayout layout, AdConfig.AdType type) {
		clear(layout);
	}

	/** Would reload the ads shown; the stand-in has none. */
	public static void refresh() {
	}

	/** Would resume the ad session when a screen restarts; the stand-in has none. */
	public static void onRestart() {
	}

	/** Would end the ad session; the stand-in has none. */
	public static void reset() {
	}

	private static void clear(LinearLayout layout) {
		if (layout != null) {
			layout.removeAllViews();
		}
	}
}
