/*
 * Robolectric tests that open each of the fourteen web screens by reflection and check what they
 * share: loading their own asset page, which URLs the WebView client keeps or hands to other apps,
 * refresh, back, the geolocation prompt and the retry dialog after a failed load. The helpers work
 * together: open builds an activity from a SCREENS name, webView and client reach its WebView and
 * the client the shadow recorded, and page forms the asset URLs the client is fed. Every loop
 * opens a fresh activity per screen, but application-wide shadow settings such as checkActivities
 * and the rationale flag persist, so tests that change them set them back.
 */
package com.mivorio.dev609878.app582424;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
	/**
	 * Each name must be a class in this test's package; the part after the first four characters
	 * gives the expected title, so "Html161317" must be titled "Web Page 161317".
	 */
	static final String[] SCREENS = { "Html161301", "Html161303", "Html161304", "Html161310", "Html161311", "Html161317",
			"Html161324", "Html161331", "Html161337", "Html161345", "Html161349", "Html161355", "Html161361", "Html161423" };

	/** Opens the screen as the dashboard does (setup runs onCreate through onResume). */
	static Activity open(String screen) throws ClassNotFoundException {
		// asSubclass throws ClassCastException at once if a name resolves to a class that is not
		// an Activity.
		Class<? extends Activity> cls = Class.forName(WebScreensTest.class.getPackage().getName() + "." + screen)
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(cls).setup().get();
	}

	static WebView webView(Activity activity) {
		// Every screen's layout must use the id webView1; a screen without it gives null here, and
		// the shadowOf calls on it would then fail.
		return activity.findViewById(R.id.webView1);
	}

	static WebViewClient client(Activity activity) {
		// Taken from the shadow, which records what the screen passed to setWebViewClient, so the
		// tests call the screen's own callbacks directly without loading anything.
		return shadowOf(webView(activity)).getWebViewClient();
	}

	static String page(String screen, String file) {
		return "file:///android_asset/" + screen + "/" + file;
	}

	@Test
	public void tapOnDashboardEntryStartsThatScreen() {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView recycler = main.findViewById(R.id.recycler);
		// Position 2 is the third row, which must be the entry for Html161304.
		RecyclerView.ViewHolder row = recycler.findViewHolderForAdapterPosition(2);
		assertEquals("Web Page 161304", ((TextView) row.itemView).getText().toString());
		row.itemView.performClick();
		// Pops the intent the click recorded; if the click started nothing this is null and the
		// next line throws.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Html161304.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void everyScreenLoadsItsOwnPageAndKeepsItsOwnLinks() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = open(screen);
			assertEquals(screen, "Web Page " + screen.substring(4), activity.getTitle().toString());
			assertEquals(screen, page(screen, "index.html"), shadowOf(webView(activity)).getLastLoadedUrl());
			try (InputStream in = activity.getAssets().open(screen + "/index.html")) {
				// read returns -1 at end of stream, so a positive first byte proves the asset
				// exists and is not empty.
				assertTrue(screen, in.read() > 0);
			}
			// false means the WebView loads the URL itself: both the screen's own page and an
			// outside https link stay in the screen.
			assertFalse(screen, client(activity).shouldOverrideUrlLoading(webView(activity), page(screen, "index.html")));
			assertFalse(screen, client(activity).shouldOverrideUrlLoading(webView(activity), "https://example.com/a.html"));
		}
	}

	@Test
	public void linkToSecondAssetPageStaysInWebView() throws Exception {
		Activity activity = open("Html161301");
		try (InputStream in = activity.getAssets().open("Html161301/index.html")) {
			// Checks the page really links page2.html relatively, so the URL tested below is the
			// one a tap would produce.
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("href=\"page2.html\""));
		}
		assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), page("Html161301", "page2.html")));
	}

	@Test
	public void fixedSchemeLinksStartOutsideIntentsOrToastWhenNoAppTakesThem() throws Exception {
		// Each row holds the link, the intent action the screen must start for it, and the name of
		// the string resource toasted when no app takes it.
		String[][] links = { { "tel:5550100", Intent.ACTION_DIAL, "dialer_not_available" },
				{ "mailto:a@example.com", Intent.ACTION_VIEW, "no_email_clients_configured" },
				{ "geo:0,0?q=Berlin", Intent.ACTION_VIEW, "no_app_found_to_open_map_location" },
				{ "market://details?id=x.y", Intent.ACTION_VIEW, "no_app_found_to_open_market_link" },
				{ "sms:5550100", Intent.ACTION_VIEW, "no_app_found_to_open_url" } };
		Application app = RuntimeEnvironment.getApplication();
		for (String screen : SCREENS) {
			Activity activity = open(screen);
			for (String[] link : links) {
				// true means the client took the link away from the WebView.
				assertTrue(screen + " " + link[0], client(activity).shouldOverrideUrlLoading(webView(activity), link[0]));
				Intent started = shadowOf(app).getNextStartedActivity();
				assertEquals(screen + " " + link[0], link[1], started.getAction());
				assertEquals(screen + " " + link[0], link[0], started.getDataString());
			}
			// With this on, Robolectric's startActivity throws ActivityNotFoundException for
			// intents no registered activity resolves, which is every one here, so each link must
			// now end in its toast.
			shadowOf(app).checkActivities(true);
			for (String[] link : links) {
				client(activity).shouldOverrideUrlLoading(webView(activity), link[0]);
				// A resource name that does not exist gives 0 here and getString then throws.
				int id = app.getResources().getIdentifier(link[2], "string", app.getPackageName());
				assertEquals(screen + " " + link[0], app.getString(id), ShadowToast.getTextOfLatestToast());
			}
			// Turned off again because the setting is application-wide and would make the next
			// screen's first loop fail.
			shadowOf(app).checkActivities(false);
		}
	}

	@Test
	public void refreshItemReloadsTheCurrentPage() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = open(screen);
			WebView webView = webView(activity);
			// Reports a navigation to other.html, so refresh must reload the URL last started, not
			// the index page loaded at creation.
			client(activity).onPageStarted(webView, page(screen, "other.html"), null);
			assertTrue(screen, shadowOf(activity).clickMenuItem(R.id.refresh));
			assertEquals(screen, page(screen, "other.html"), shadowOf(webView).getLastLoadedUrl());
		}
	}

	@Test
	public void backWalksThePageHistoryBeforeLeaving() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = open(screen);
			WebView webView = webView(activity);
			// With history present the first back press must step back once and keep the screen
			// open.
			shadowOf(webView).setCanGoBack(true);
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(screen, 1, shadowOf(webView).getGoBackInvocations());
			assertFalse(screen, activity.isFinishing());
			shadowOf(webView).setCanGoBack(false);
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Activity's default back handling acts on a key-up carrying FLAG_TRACKING after the
			// key-down, so both events are needed once the screen passes back on.
			activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(screen, activity.isFinishing());
		}
	}

	@Test
	public void backAfterTheRendererIsGoneLeavesTheScreen() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = open(screen);
			// The detail is null, so the screen's handler must cope without it; afterwards back
			// must leave rather than walk the dead WebView's history.
			client(activity).onRenderProcessGone(webView(activity), null);
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(screen, activity.isFinishing());
		}
	}

	/** Each screen's switch for location (off as shipped): on, the prompt asks for the permission. */
	static void enableLocation(Activity activity) throws IllegalAccessException {
		for (Field field : activity.getClass().getDeclaredFields()) {
			// Matches names containing "location" and ending in "enabled" in any case, such as
			// locationEnabled; only the screen class's own fields are searched, and the first
			// match is set.
			if (field.getType() == boolean.class && field.getName().matches("(?i).*location.*enabled")) {
				field.setAccessible(true);
				field.setBoolean(activity, true);
				return;
			}
		}
		throw new AssertionError("no location switch in " + activity);
	}

	@Test
	public void locationPromptAsksForPermissionAndAnswersThePage() throws Exception {
		String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		for (String screen : SCREENS) {
			final List<String> answers = new ArrayList<>();
			// Records each answer as origin and allow, so the list shows the order and values the
			// screen answered.
			GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
			Activity activity = open(screen);
			shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", callback);
			// With the switch off the prompt is refused at once and no permission is requested.
			assertEquals(screen, "[file:// false]", answers.toString());
			assertNull(screen, shadowOf(activity).getLastRequestedPermission());

			enableLocation(activity);
			shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://a", callback);
			// The screen asks with request code 1 and answers the page only when the result for
			// that code arrives, using the origin from the prompt.
			assertEquals(screen, 1, shadowOf(activity).getLastRequestedPermission().requestCode);
			activity.onRequestPermissionsResult(1, permissions,
					new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
			assertEquals(screen, "[file:// false, file://a true]", answers.toString());

			// Setting the rationale flag for fine location makes the screen show its explanation
			// dialog; declining there must refuse the page.
			shadowOf(packageManager).setShouldShowRequestPermissionRationale(permissions[0], true);
			shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://b", callback);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(screen, activity.getString(R.string.location_permission_request),
					((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// Runs the click handling queued on the main looper before the answers are checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(screen, "[file:// false, file://a true, file://b false]", answers.toString());
			// Reset because the flag is application-wide; left on, the next screen's first prompt
			// would show the dialog instead of requesting code 1.
			shadowOf(packageManager).setShouldShowRequestPermissionRationale(permissions[0], false);
		}
	}

	@Test
	public void failingMainPageShowsRetryDialog() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = open(screen);
			WebView webView = webView(activity);
			String url = page(screen, "index.html");
			client(activity).onPageStarted(webView, url, null);
			// The error is for the URL reported as started, the screen's main page, which is the
			// case that must blank the view and offer a retry.
			client(activity).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
			assertEquals(screen, "about:blank", shadowOf(webView).getLastLoadedUrl());
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertNotNull(screen, dialog);
			assertTrue(screen, dialog.isShowing());
			assertEquals(screen, "Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Retry reloads the failed page, not the about:blank that replaced it.
			assertEquals(screen, url, shadowOf(webView).getLastLoadedUrl());
		}
	}
}
