/*
 * Builds and starts the intents screens use to share the app, open a web link, write a message or
 * jump to another screen of this app. openUri maps an app link's host to an activity class in this
 * package and checks that it resolves before starting it.
 */
package com.mivorio.dev609878.app582424;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents the screens start. */
public final class IntentHelper {
	/** The page, below the screen's asset folder, a web screen opens with instead of its own first page. */
	public static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev609878.app582424.NAVIGATION_PAGE";

	private IntentHelper() {
	}

	/** A chooser to share the app as plain text. */
	public static Intent createShareIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// share_text is formatted with the app's name as its argument.
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, context.getString(R.string.app_name)));
		return Intent.createChooser(intent, context.getString(R.string.options_menu_share));
	}

	/** Opens url in the app that views it; throws ActivityNotFoundException when none does. */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** The intent that writes a message to an sms: or smsto: link (scheme names which). */
	public static Intent createIntent(Uri uri, String scheme) {
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}

	/**
	 * Opens an app link, mivorio://SCREEN/PAGE: the screen of that simple class name, showing PAGE
	 * of its asset folder when one is given. False when the app has no such screen.
	 */
	public static boolean openUri(Context context, Uri uri) {
		// Example: host Audio and path /intro.html give the package name plus .Audio as class,
		// with extra /intro.html, leading slash kept.
		Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + uri.getHost());
		String page = uri.getPath();
		// A path of just "/" is not passed on, so the screen opens its own first page.
		if (page != null && page.length() > 1) {
			intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
		}
		// resolveActivity returns null when the package has no activity of that class name, so an
		// unknown screen returns false instead of throwing.
		if (uri.getHost() == null || context.getPackageManager().resolveActivity(intent, 0) == null) {
			return false;
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
