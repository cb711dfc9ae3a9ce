/*
 * Holds the two steps that shape a URI before another app gets it: fixed-scheme links pass through
 * unchanged, other links get a lower-case scheme.
 */
package com.mivorio.dev609878.app582424;

import android.net.Uri;

/** Makes the URIs the web screens hand to other apps. */
public final class IntentFactory {
	private IntentFactory() {
	}

	/**
	 * The URI a screen hands on for a link of a fixed scheme (tel, sms, mailto, geo, market,
	 * vnd.youtube). tag is the screen's code for the kind of link; it is opaque here and the URI
	 * goes out as the page gave it.
	 */
	public static Uri prepareUri(Uri uri, int tag) {
		return uri;
	}

	/** The form in which a link of any other scheme is sent out: its scheme in lower case, the rest as given. */
	public static Uri toExternalUri(Uri uri) {
		return uri.normalizeScheme();
	}
}
