/*
 * Hosts a WebView activity that shows bundled HTML assets or a configured start page, with content
 * ads and a refresh menu item. onCreate configures the WebView, attaches UrlClient and
 * ChromeClient, and picks the first page from an intent extra, saved state or a string resource.
 * UrlClient sends each navigation through handleUrl, which hands special schemes to other apps and
 * lets ordinary pages load in place. Its page callbacks keep currentUrl, the loading flag and the
 * refresh spinner in step, and replace a failed main page with about:blank and a retry dialog.
 * ChromeClient answers storage quota and geolocation requests, parking a geolocation prompt in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers it.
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
import android.support.v4.content.ContextCompat;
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

public class Html161355 extends MivorioActivity
{
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult answers a parked
	 * geolocation prompt only for this code.
	 */
	private static final int REQUEST_CODE_LOCATION = 1;
	/**
	 * Both location permissions are requested together, and the prompt is granted only if every
	 * returned result is granted.
	 */
	private static String[] locationPermissions = new String[]
			{
					android.Manifest.permission.ACCESS_FINE_LOCATION,
					android.Manifest.permission.ACCESS_COARSE_LOCATION
			};

	/**
	 * Static, so one gate instance is shared by every instance of this activity.
	 */
	private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

	WebView webView;
	MenuItem refreshItem;
	private String currentUrl;
	/**
	 * True between onResume and onPause; handleLoadError reads it so the retry dialog is not shown
	 * while the activity is in the background.
	 */
	private boolean resumed;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
	 * spinner when the menu is built after a load has already begun.
	 */
	private boolean loading = false;

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Html161355_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}

	/**
	 * Loads the content ad
	 */
	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
	}

	protected final void showLoading()
	{
		if (refreshItem != null)
		{
			// Swaps the refresh icon for a progress layout; onPageFinished restores it by clearing
			// the action view.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	int pendingIndex = -1;
	private int lastIndex = -1;
	private boolean externalLinks = false;
	private boolean geolocationEnabled = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html161355_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished, which expect the instance to exist.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		final boolean zoomEnabled = true;

		webView.setWebChromeClient(new ChromeClient());
		// geolocationEnabled starts false, so this branch and ChromeClient's grant path are taken
		// only if the field is set before this point.
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		//noinspection deprecation
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookie control exist only from Lollipop on, hence the
		// version guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are not saved by the WebView; the URL is offered to any app that views its
		// MIME type, and if none exists IntentHelper.openUrl opens the plain URL instead.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent webIntent = new Intent(Intent.ACTION_VIEW);
				webIntent.setDataAndType(Uri.parse(url), mimetype);

				try
				{
					startActivity(webIntent);
				}
				catch (ActivityNotFoundException ex)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String requestUrl = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			// The extra is a path relative to the bundled asset folder, not a full URL.
			requestUrl = intent.getStringExtra("com.mivorio.dev609878.app582424.NAVIGATION_PAGE");
		}

		if ((requestUrl != null) && !requestUrl.equals(""))
		{
			requestUrl = "file:///android_asset/Html161355" + requestUrl;
			webView.loadUrl(requestUrl);
		}
		// Restore the saved WebView state
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		// Otherwise load the url configured inside strings
		else
		{
			webView.loadUrl(getString(R.string.Html161355_webview_content));
		}

		AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be created after onPageStarted has already run with refreshItem still null,
		// so the spinner is applied here instead.
		if (loading)
		{
			showLoading();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView history; only when there is nothing to go back to does the
		// activity handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					// currentUrl is reloaded rather than calling reload(), because after a load
					// error the WebView shows about:blank, which reload() would just load again.
					if (currentUrl != null)
					{
						webView.loadUrl(currentUrl);
					}
					else
					{
						webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Pauses WebView timers and processing through reflection, so a missing or failing method
		// is silently skipped.
		invokeWebViewMethod("onPause");

		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	/**
	 * Holds a geolocation prompt between onGeolocationPermissionsShowPrompt and the permission
	 * result; both are cleared once answered so a later result cannot answer it twice.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if ((requestCode == REQUEST_CODE_LOCATION) && (geoCallback != null) && (geoOrigin != null))
		{
			boolean allGranted = true;

			// An empty result array counts as denial. For example {GRANTED, DENIED} also yields
			// false, since the loop stops at the first non-granted entry.
			if (grantResults.length > 0)
			{
				for (int grant : grantResults)
				{
					if (grant != PackageManager.PERMISSION_GRANTED)
					{
						//The permission was denied
						allGranted = false;
						break;
					}
				}
			}
			else
			{
				allGranted = false;
			}

			// The third argument false means the decision is not remembered by the WebView, so the
			// origin is asked again next time.
			geoCallback.invoke(geoOrigin, allGranted, false);
			geoCallback = null;
			geoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it on the current webView;
	 * lookup, access and invocation failures are all swallowed, so the call is best effort.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException ignored)
			{
			}
			catch (IllegalAccessException ignored)
			{
			}
			catch (InvocationTargetException ignored)
			{
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		if (webView != null)
		{
			// webView may already be null after onRenderProcessGone, so state is saved only while
			// a WebView exists.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	final class UrlClient extends WebViewClient
	{
		/**
		 * Last URL this client handled or loaded; the about:blank branch of handleUrl replays it.
		 * It starts empty, so Uri.parse gives a null scheme and view.loadUrl receives the empty
		 * string.
		 */
		String lastUrl = "";

		public UrlClient()
		{
		}

		/**
		 * Returns whether an activity took the intent; handleUrl consumes the URL either way. A
		 * wrongAppFeedback of 0 suppresses the toast on failure.
		 */
		private boolean launchIntent(String action, Uri uri, int wrongAppFeedback)
		{
			lastUrl = uri.toString();

			try
			{
				Intent actionIntent = new Intent(action, uri);
				startActivity(actionIntent);

				return true;
			}
			catch (Exception e)
			{
				if (wrongAppFeedback != 0)
				{
					Toast.makeText(getApplicationContext(), wrongAppFeedback, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		/**
		 * Like launchIntent, but the intent comes from IntentHelper.createIntent for the given
		 * scheme, and failure always shows the generic no-app toast.
		 */
		private boolean launchExternalUri(Uri uri, final String scheme)
		{
			lastUrl = uri.toString();

			try
			{
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception ex)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Returns true when the URL was consumed here and false to let the WebView load it. The
		 * mivorio check runs before the scheme checks, and sms/smsto is handled here only when
		 * externalLinks is off; otherwise it falls to the externalLinks branch.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();

			String urlString = uri.toString();
			boolean isMivorio = UriUtils.isAppUri(uri);

			if (isMivorio)
			{
				if (!IntentHelper.openUri(Html161355.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme))
			{
				// The phone number is normalized before preparation, and ACTION_DIAL only opens
				// the dialer without placing the call.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalize(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (("sms".equals(scheme) || "smsto".equals(scheme)) && !externalLinks)
			{
				launchExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalLinks)
			{
				Uri externalUri = null;
				String targetUrl = null;

				try
				{
					// With externalLinks on, web URIs still load inside the WebView; only other
					// schemes are converted with IntentFactory.toExternalUri and opened outside.
					if (UriUtils.isWebUri(uri))
					{
						lastUrl = urlString;
						return false;
					}

					externalUri = IntentFactory.toExternalUri(uri);

					targetUrl = externalUri.toString();
					try
					{
						IntentHelper.openUrl(view.getContext(), targetUrl);
					}
					catch (android.content.ActivityNotFoundException anfe)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = targetUrl;
					return true;
				}
				catch (Exception ex)
				{
					// Failure reporting has three cases: a web URI shows a shortened form of the
					// original, a converted URI reports the converted form and records it as
					// lastUrl, and anything else reports the original.
					if (UriUtils.isWebUri(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shorten(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					}
					else if (externalUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = targetUrl;
						return true;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}

					lastUrl = urlString;
					return true;
				}
			}

			//Let the WebView load its internal asset base url
			if ("file:///android_asset/webkit/".equals(urlString))
			{
				return false;
			}

			//If it's about:blank, reopen the last url
			if ("about:blank".equalsIgnoreCase(urlString))
			{
				// Reached when the WebView navigates to about:blank, such as the page
				// handleLoadError loads; the last real URL is reopened instead of staying blank.
				Uri lastUri = Uri.parse(lastUrl);
				boolean external = false;

				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					// URLs with these schemes leave the app, so they are dispatched again through
					// handleUrl rather than loaded into the WebView.
					external = "mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme);
				}

				if (external)
				{
					handleUrl(view, lastUri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}

				return true;
			}

			// Any other URL is recorded and returned false so the WebView loads it itself.
			lastUrl = urlString;
			return false;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// The request-based callback is used from Nougat on; older platforms call the String
			// overload below, and both end in handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed so the WebView does not load it, and lastUrl is set
			// to that value.
			if ((url != null) && !url.equals(""))
			{
				return handleUrl(view, Uri.parse(url));
			}

			lastUrl = url;
			return true;
		}

		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			loading = false;
			if (refreshItem != null)
			{
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}

			// Flushes cookies after every finished page so they persist beyond the WebView's
			// memory.
			CookieSyncManager.getInstance().sync();

			// Clearing history on about:blank keeps the back key from returning to the blank
			// placeholder shown after an error.
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is not stored, so refresh and the retry button keep the last real page.
			if (!url.equals("about:blank"))
			{
				currentUrl = url;
			}

			loading = true;
			showLoading();
		}

		private void handleLoadError(final WebView view, String url)
		{
			// Only an error for the main page, whose URL equals currentUrl, replaces the page;
			// errors for other URLs such as sub-resources are ignored.
			if (currentUrl != null && currentUrl.equals(url))
			{
				view.loadUrl("about:blank");

				// No dialog is shown while the activity is paused or finishing; the page still
				// switches to about:blank.
				if (resumed && !Html161355.this.isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html161355.this);
					dialogBuilder.setTitle("No Internet connection");
					dialogBuilder.setMessage("Please check your connection and try again.");

					dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (currentUrl != null)
							{
								view.loadUrl(currentUrl);
							}
						}
					});

					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

					dialogBuilder.create().show();
				}
			}
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr)
		{
			rerr.getErrorCode();
			// Both error overloads pass the failing URL to handleLoadError, so old and new
			// platforms behave alike.
			handleLoadError(view, req.getUrl().toString());
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// After the renderer is gone this WebView cannot be used, so it is destroyed and the
			// field nulled; the null checks elsewhere in the activity guard against this.
			// Returning true tells the system the app has handled the loss.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}

			return true;
		}
	}

	final class ChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size requested, for example an estimate of 5 MB yields a
			// quota of 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// Both fine and coarse permission must already be granted to answer immediately;
				// otherwise the prompt is parked and permission is requested.
				if ((ContextCompat.checkSelfPermission(Html161355.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
						(ContextCompat.checkSelfPermission(Html161355.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					geoCallback = callback;
					geoOrigin = origin;

					// When the system advises a rationale, the explanation dialog is shown first
					// and the permission request happens only if the user confirms.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html161355.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html161355.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html161355.this, locationPermissions, REQUEST_CODE_LOCATION);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining or cancelling the rationale dialog denies the
										// prompt without asking the system for permission.
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html161355.this);
						builder
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener);
						builder.create().show();
					}
					else
					{
						ActivityCompat.requestPermissions(Html161355.this, locationPermissions, REQUEST_CODE_LOCATION);
					}
				}
			}
			else
			{
				// With geolocation turned off every prompt is denied without asking the user.
				callback.invoke(origin, false, false);
			}
		}
	}
}
