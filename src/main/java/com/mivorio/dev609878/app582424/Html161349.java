/*
 * Hosts a WebView that shows bundled HTML pages, hands special link schemes (dialer, mail, maps,
 * store, video, app URIs) to other apps, and replaces a failed main-page load with a blank page
 * and a retry dialog. onCreate configures the view, installs HtmlViewClient and ChromeClient, and
 * then loads a page. The page comes from an intent extra, else from saved state, else from a
 * string resource. HtmlViewClient keeps currentUrl, lastUrl and pageLoading up to date, and these
 * drive the refresh menu spinner, the Retry button and the replay of links. ChromeClient parks
 * geolocation prompts in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult
 * or a rationale dialog answers them. onResume and onPause toggle the resumed flag that gates the
 * error dialog.
 */
package com.mivorio.dev609878.app582424;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html161349 extends MivorioActivity {

	/**
	 * Set in onCreate and nulled by onRenderProcessGone, so the back key, refresh, state saving
	 * and the reflective lifecycle calls all check it for null.
	 */
	WebView webView;

	/**
	 * Captured in onCreateOptionsMenu and stays null until the menu is built, so every spinner
	 * update checks it first.
	 */
	MenuItem refreshItem;
	int pendingCode = -1;
	private int pendingFlag = -1;
	/**
	 * Chooses which of the two final branches of handleUrl applies.
	 */
	private boolean externalLinksEnabled = false;
	/**
	 * True from onPageStarted to onPageFinished, which lets onCreateOptionsMenu show the spinner
	 * if the menu is built while a page is still loading.
	 */
	private boolean pageLoading = false;

	@Override
	public final String[] getActivityClasses() {

		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {

		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {

		return getString(R.string.Html161349_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {

		// Delegates to the shared AdGate made in the static block, passing the literal "none".
		return Html161349.helper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {

		setContentView(R.layout.webview_main);
	}

	@Override
	public final void refreshAds() {

		// Refreshes through the parent first, then shows the content ad in the same layout that
		// onCreate fills.
		super.refreshAds();

		AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdType.CONTENT);
	}

	final class HtmlViewClient extends WebViewClient {

		/**
		 * Last URL that link routing handled; when the view is sent to about:blank, handleUrl
		 * replays this value.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (Html161349.this.refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(Html161349.this.refreshItem, null);
			// Flushes cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync();
			// about:blank is the placeholder loaded after an error, and clearing the back stack
			// here makes canGoBack false, so the back key in onKeyDown falls through to the
			// activity.
			if (url.equals("about:blank")) { 
				view.clearHistory(); 
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Leaves currentUrl on the real page that failed, so Retry and the refresh menu reload
			// that page rather than the placeholder.
			if (!url.equals("about:blank")) {
				Html161349.this.currentUrl = url;
			}
			pageLoading = true;
			showRefreshLoading();
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			// The newer overload near the end of the class also routes here, so both API levels
			// share one error path.
			handleLoadError(view, failingUrl);
		}

		private void handleLoadError(final WebView view, String failingUrl) {
			if (Html161349.this.currentUrl == null
					|| !Html161349.this.currentUrl.equals(failingUrl)) {
				return;
			}

			view.loadUrl("about:blank");

			// The resumed flag is set in onResume and cleared in onPause, so no dialog is built
			// while the activity is paused or finishing.
			if (!resumed || isFinishing())
				return; 

			android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(
				Html161349.this);

			dialogBuilder.setTitle("No Internet connection");
			dialogBuilder
					.setMessage("Please check your connection and try again.");
			dialogBuilder
					.setPositiveButton("Retry",
							new DialogInterface.OnClickListener() {

								@Override
								public final void onClick(DialogInterface dialog,
										int which) {
									// currentUrl still names the failed page here, because
									// onPageStarted ignores about:blank.
									if (Html161349.this.currentUrl != null) {
										view.loadUrl(Html161349.this.currentUrl);
									}
								}
							});
			dialogBuilder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});

			dialogBuilder.create().show(); 

		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {

			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view,
				WebResourceRequest request) {

			// On API 24 and later the request URI goes straight to the shared router.
			return handleUrl(view, request.getUrl());

			
		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A non-empty string is parsed and routed; a null or empty URL is only stored in
			// lastUrl, and returning true stops the WebView from loading it.
			if ((url != null) && (!url.equals(""))) {

				boolean redirectUrl = false;

				Uri uri = Uri.parse(url);

				redirectUrl = this.handleUrl(view, uri);

				return redirectUrl;
			}

			this.lastUrl = url;

			return true;
		}

		/**
		 * Returns true when the activity has taken the URL over, either by opening another app or
		 * by reloading it itself, and false to let the WebView load it. The order is: app URIs,
		 * tel, sms (only when external links are off), mailto, geo, market, vnd.youtube, then the
		 * external or in-view branch. Most branches store the URL in lastUrl so that a later
		 * about:blank can replay it.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// App URIs go to IntentHelper.openUri, and a toast shows the URI when that call
			// reports failure.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Html161349.this, uri)) {
					Toast.makeText(
							Html161349.this.getApplicationContext(),
							Html161349.this.getString(
									R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}

				this.lastUrl = uri.toString();
				return true;
			}

			// Work out what to do with tel: links
			if("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the normalized number filled in but does not
				// place the call.
				this.startIntentWithToast(
						Intent.ACTION_DIAL,
						IntentFactory.prepareUri(UriUtils.normalize(uri), 5432),
						R.string.dialer_not_available);
				return true;
			}

			// Work out what to do with sms: links
			if (!this.externalLinksEnabled()
					&& ("sms".equals(scheme) || "smsto".equals(scheme))) {
				this.launchExternalIntent(
						IntentFactory.prepareUri(uri,
								5432),
						scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				this.startIntentWithToast(
						Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri,
								5418),
						R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				this.startIntentWithToast(
						Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri,
								5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				this.startIntentWithToast(
						Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			}

			// Work out what to do with vnd.youtube links
			if ("vnd.youtube".equals(scheme)) {
				this.startIntentWithToast(
						Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}

			// Web URIs still load in place; any other scheme is converted by
			// IntentFactory.toExternalUri and opened outside the view.
			if (externalLinksEnabled()) {
				Uri formattedUri = null;
				String formattedUrl = null;

				try {
					if (UriUtils.isWebUri(uri)) {
						this.lastUrl = url;
						return false;
					}

					formattedUri = IntentFactory.toExternalUri(uri);
					formattedUrl = formattedUri.toString();
					try {
						// A missing handler app is caught here, so the URL still counts as handled
						// and returns true after the toast.
						IntentHelper.openUrl(view.getContext(), formattedUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(Html161349.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					this.lastUrl = formattedUrl;
					return true;
				} catch (Exception e) {
				}

				// Reached only when something in the try block above threw.
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(Html161349.this.getApplicationContext(), Html161349.this.getString(R.string.failed_to_open_url, UriUtils.shorten(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				}
				else {
					// A non-null formattedUri means the conversion succeeded and the later open
					// failed, so the converted form is shown and the URL counts as handled.
					if (formattedUri != null) {
						Toast.makeText(Html161349.this.getApplicationContext(), Html161349.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(formattedUri)), Toast.LENGTH_SHORT).show();
						this.lastUrl = formattedUrl;
						return true;
					}
					Toast.makeText(Html161349.this.getApplicationContext(), Html161349.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				// After the toast the code falls to the final return true, so the WebView never
				// loads this URL itself.
				this.lastUrl = url;
			}
			else {
				// The asset webkit root loads in place and leaves lastUrl unchanged.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				}
				else if ("about:blank".equalsIgnoreCase(url)) {
					Uri lastUri = Uri.parse(this.lastUrl);
					boolean processUrl = false;
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						processUrl = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
					}

					if (processUrl) {
						this.handleUrl(view, lastUri);
					}
					else {
						view.loadUrl(this.lastUrl);
					}

					return true;
				}

				// Return false so the WebView loads it normally
				this.lastUrl = url;
				return false;
			}

			// Reached only from the external-link branch after a failure toast.
			return true;
		}

		private boolean externalLinksEnabled() {
			return Html161349.this.externalLinksEnabled;
		}

		/**
		 * Stores lastUrl before trying, so a later replay works even if this attempt fails; any
		 * exception shows a toast and returns false, a result that the sms branch ignores.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
			this.lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				Html161349.this.startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(
						Html161349.this.getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Stores lastUrl first; any failure to start the intent shows the given toast, and a
		 * toastId of 0 makes it fail silently.
		 */
		private boolean startIntentWithToast(String action, Uri uri, int toastId) {
			this.lastUrl = uri.toString();

			try {
				Intent i = new Intent(action, uri);
				Html161349.this.startActivity(i);
				return true;
			} catch (Exception ex) {
				if (toastId == 0)
					return false;

				Toast.makeText(Html161349.this.getApplicationContext(),
						toastId, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		@Override
		public final boolean onRenderProcessGone(WebView view,
				RenderProcessGoneDetail detail) {
			// Destroys and drops the crashed view; returning true tells WebView the app has
			// handled the renderer loss, so the app process keeps running.
			if (Html161349.this.webView != null) {

				Html161349.this.webView.destroy();
				Html161349.this.webView = null;
			}
			return true;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest req,
				WebResourceError rerr) {

			rerr.getErrorCode();
			// Sends the request URL to the shared handler, so the main-page check works the same
			// on both API paths.
			String url = req.getUrl().toString();

			handleLoadError(view, url);

		}
	}

	final class ChromeClient extends WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB, for example, gives a 10 MB
			// quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {

			// When geolocation is off the origin is refused, with retain set to false so the
			// WebView asks again next time.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// Both location permissions are needed before the origin is allowed, and the answer is
			// not retained.
			if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html161349.this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					&& (android.support.v4.content.ContextCompat.checkSelfPermission(Html161349.this,
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				callback.invoke(origin, true, false);
			} else {
				// Keeps the prompt until it is answered by onRequestPermissionsResult or by the
				// rationale dialog's negative button or cancel.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;

				// Shows an explanation first when the system asks for one; OK requests the
				// permissions, while Cancel or dismissing the dialog refuses the origin.
				if (ActivityCompat.shouldShowRequestPermissionRationale(
						Html161349.this,
						Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(
						Html161349.this,
						Manifest.permission.ACCESS_COARSE_LOCATION)
						) {
					String message = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(
											Html161349.this,
											locationPermissions,
											PERMISSIONS_REQUEST_LOCATION_WEBVIEW);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE: {
									pendingGeoCallback.invoke(pendingGeoOrigin,
											false,
											false);
									break;
								}
							}
						}
					};
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};

					new android.support.v7.app.AlertDialog.Builder(
							Html161349.this).setMessage(message)
							.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
							.create().show();
				} else {
					ActivityCompat.requestPermissions(Html161349.this,
							locationPermissions,
							PERMISSIONS_REQUEST_LOCATION_WEBVIEW);
				}
			}
		}
	}

	private boolean geolocationEnabled = false;
	/**
	 * Drives all five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	private static String[] locationPermissions;
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	private static final int PERMISSIONS_REQUEST_LOCATION_WEBVIEW = 1;
	/**
	 * True between onResume and onPause; read by handleLoadError.
	 */
	private boolean resumed;
	private static MivorioActivity.AdGate helper;
	/**
	 * The last real page URL that started loading, set by onPageStarted.
	 */
	private String currentUrl;

	/**
	 * Swaps the refresh icon for a progress layout, and onPageFinished swaps it back.
	 */
	protected final void showRefreshLoading() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
	}

	static {
		locationPermissions = new String[] {
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION };
		helper = new MivorioActivity.AdGate();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html161349_activity_title);

		// Creates the sync manager that onPageFinished, onResume and onPause later reach through
		// getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are installed before any load, so the first page's callbacks reach them.
		webView.setWebChromeClient(new ChromeClient());
		if (this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new HtmlViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);

		// Keeps web databases under this app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName()
				+ "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// On Lollipop and later, allows mixed HTTP and HTTPS content in compatibility mode and
		// accepts third-party cookies for this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance()
					.setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);

		// Hands a download to an app registered for its MIME type, and falls back to
		// IntentHelper.openUrl when no such app exists.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null)
			navigationPage = intent.getStringExtra("com.mivorio.dev609878.app582424.NAVIGATION_PAGE");

		if (navigationPage != null && !navigationPage.equals("")) {
			// A navigation page passed in the intent takes precedence
			String url = "file:///android_asset/Html161349"
					+ navigationPage;
			webView.loadUrl(url);
		}
		else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Html161349_webview_content));
			}
		}

		AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdType.CONTENT);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu,
				menu);
		// Keeps the item so the page callbacks can toggle the spinner on it.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showRefreshLoading();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and reaches the activity only when there is
		// nowhere to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();

		if (itemId == R.id.refresh) {
			if (webView != null) {
				// currentUrl is preferred over reload() because after an error the view is showing
				// about:blank, not the failed page.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
		}
		else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPause() {

		super.onPause();

		// Pauses the WebView by reflection, then stops cookie sync and marks the activity as not
		// resumed.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Handles only this screen's location request while a prompt is pending; every other
		// result goes to the parent.
		if ((requestCode == PERMISSIONS_REQUEST_LOCATION_WEBVIEW)
				&& (this.pendingGeoCallback != null)
				&& (this.pendingGeoOrigin != null)) {
			boolean granted = false;

			// Granted only when every requested permission was granted
			if (grantResults.length > 0) {
				granted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			// Clearing the pending pair afterwards sends any later result with this code to the
			// parent.
			this.pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			this.pendingGeoCallback = null;
			this.pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// Resumes the WebView by reflection before cookie sync restarts and the resumed flag
		// allows error dialogs again.
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the WebView history into the bundle, which onCreate passes to restoreState when no
		// navigation extra is given.
		if (webView != null)
			webView.saveState(outState);
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void onStop() {

		super.onStop();

	}

	/**
	 * Looks up a no-argument WebView method by name and calls it, ignoring the lookup and call
	 * exceptions; it does nothing after the view has been dropped.
	 */
	private void invokeWebViewMethod(String methodName) {

		if (this.webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName, (Class[]) null);
				m.invoke(webView, (Object[]) null);
			} catch (NoSuchMethodException | IllegalAccessException
					| InvocationTargetException e) {
			}
		}
	}
}
