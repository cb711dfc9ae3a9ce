package com.mivorio.dev609878.app582424;

import android.content.Context;
import android.content.Intent;

/** Intents the screens start. */
public final class IntentHelper {
	private IntentHelper() {
	}

	/** A chooser to share the app as plain text. */
	public static Intent createShareIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, context.getString(R.string.app_name)));
		return Intent.createChooser(intent, context.getString(R.string.options_menu_share));
	}
}
