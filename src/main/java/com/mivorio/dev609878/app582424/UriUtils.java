/*
 * Static helpers that classify a page link by its scheme and turn it into a form a person reads or
 * the dialer accepts.
 */
package com.mivorio.dev609878.app582424;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Rules the web screens apply to the links of their pages: which stay in the WebView, how they are shown. */
public final class UriUtils {
	/** Longest text a toast shows of a link; longer text is cut with an ellipsis. */
	private static final int MAX_DISPLAY_LENGTH = 60;

	private UriUtils() {
	}

	/** The link as a person reads it: its text with %-escapes decoded. */
	public static String toDisplayString(Uri uri) {
		// Uri.decode turns escapes back into characters, so "a%20b" reads as "a b".
		return Uri.decode(uri.toString());
	}

	/** The text cut to MAX_DISPLAY_LENGTH characters, the cut marked with an ellipsis. */
	public static String shorten(String text) {
		if (text == null || text.length() <= MAX_DISPLAY_LENGTH) {
			return text;
		}
		// The result is exactly MAX_DISPLAY_LENGTH long: 59 characters plus the ellipsis. A
		// 61-character text loses its last two characters this way. Null and short texts come back
		// unchanged.
		return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}

	/** True for links the WebView loads itself: http, https and file (the screens' asset pages). */
	public static boolean isWebUri(Uri uri) {
		String scheme = uri.getScheme();
		// A relative link has a null scheme, and equalsIgnoreCase(null) is false, so such links
		// are not web links.
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme);
	}

	/** True for the app's own links, mivorio://SCREEN/PAGE, which open one of its screens. */
	public static boolean isAppUri(Uri uri) {
		return "mivorio".equalsIgnoreCase(uri.getScheme());
	}

	/**
	 * A tel: link as the dialer takes it: the number without the separators pages put in it
	 * ("tel:+1 (555) 010-0199" gives "tel:+15550100199"), also from the form "tel://NUMBER".
	 */
	public static Uri normalize(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		if (number == null) {
			return uri;
		}
		if (number.startsWith("//")) {
			number = number.substring(2);
		}
		// The result always has the tel scheme, whatever the input's scheme was.
		return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(number), null);
	}
}
