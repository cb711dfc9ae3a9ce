/*
 * Checks Html161301's WebViewClient by calling shouldOverrideUrlLoading directly: returning false
 * lets the WebView load the page, and returning true means the client handled the link itself.
 * follow() asserts that the link was taken and returns the activity the client started.
 */
package com.mivorio.dev609878.app582424;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Which links of a web page stay in the WebView, which go out, and in what form (through Html161301's client). */
@RunWith(RobolectricTestRunner.class)
public class UriRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new instance for each test, so every test gets a fresh screen and client.
	 */
	private final Html161301 screen = Robolectric.buildActivity(Html161301.class).setup().get();
	private final WebView webView = screen.findViewById(R.id.webView1);
	private final WebViewClient client = shadowOf(webView).getWebViewClient();

	private Intent follow(String url) {
		assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void telLinksDialTheNumberWithoutSeparators() {
		Intent dial = follow("tel:+1 (555) 010-0199");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel", dial.getData().getScheme());
		// Spaces, parentheses and hyphens are removed, and the leading plus is kept.
		assertEquals("+15550100199", dial.getData().getSchemeSpecificPart());
		assertEquals("5550100", follow("tel://555-0100").getData().getSchemeSpecificPart());
	}

	@Test
	public void smstoLinksWriteAMessage() {
		Intent sms = follow("smsto:5550100?body=hi");
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:5550100?body=hi", sms.getDataString());
	}

	@Test
	public void appLinksOpenTheNamedScreenAtItsPage() {
		Intent intent = follow("mivorio://Html161303/index.html");
		assertEquals(Html161303.class.getName(), intent.getComponent().getClassName());
		Activity opened = Robolectric.buildActivity(Html161303.class, intent).setup().get();
		assertEquals("file:///android_asset/Html161303/index.html",
				shadowOf((WebView) opened.findViewById(R.id.webView1)).getLastLoadedUrl());

		// An app link naming no screen is still taken, but it starts no activity and shows a toast
		// that contains the URL.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Nowhere/x.html"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.failed_to_open_url, "mivorio://Nowhere/x.html"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withCustomIntentsOnlyWebLinksStayAndOthersGoOutInLowerCaseScheme() throws Exception {
		Field useCustomIntents = Html161301.class.getDeclaredField("useCustomIntents");
		useCustomIntents.setAccessible(true);
		// The private flag is switched on through reflection for this screen only.
		useCustomIntents.setBoolean(screen, true);
		for (String url : new String[] { "http://example.com/", "HTTPS://example.com/a", "file:///android_asset/Html161301/page2.html" }) {
			// Web and asset links stay in the WebView, and the scheme is matched regardless of
			// case, as the HTTPS link shows.
			assertFalse(url, client.shouldOverrideUrlLoading(webView, url));
		}
		Intent out = follow("WhatsApp://send?text=Hello%20you");
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		// Only the scheme is lowercased; the rest of the URL, escapes included, is kept as given.
		assertEquals("whatsapp://send?text=Hello%20you", out.getDataString());

		// With checkActivities on, starting an activity that no app resolves fails, which drives
		// the client into its toast about no app being found.
		shadowOf(app).checkActivities(true);
		follow("spotify:track:1");
		assertEquals(app.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
	}
}
