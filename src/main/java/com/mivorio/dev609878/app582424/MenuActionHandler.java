/*
 * Helpers the screens share: the Up button closes the current screen, and a screen's title is
 * found by its position in the screen list.
 */
package com.mivorio.dev609878.app582424;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

/** Options-menu actions and screen titles shared by the screens. */
public final class MenuActionHandler {
	private MenuActionHandler() {
	}

	/** Handles the items every screen shares; returns false for the others. */
	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		// android.R.id.home is the id the action bar's Up button reports.
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}

	/**
	 * The title of the index-th screen of R.array.activity_000_classes (its string
	 * NAME_activity_title), or the app's name when there is no such screen.
	 */
	public static String getTitle(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classNames.length) {
			// Example: an entry Audio looks up the string Audio_activity_title; getIdentifier
			// gives 0 when none exists, which falls back to the app name.
			int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string",
					context.getPackageName());
			if (id != 0) {
				return context.getString(id);
			}
		}
		return context.getString(R.string.app_name);
	}
}
