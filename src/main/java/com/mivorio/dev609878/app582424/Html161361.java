/*
 * Shows HTML in a WebView and sends clicked links to the WebView or to other apps, depending on
 * their scheme. onCreate sets up the WebView and picks the first page: an intent extra, then saved
 * state, then a string resource. PageWebViewClient tracks the current URL, turns the refresh
 * spinner on and off, and replaces a failed page with a blank one and a retry dialog.
 * WebChromeHandler answers geolocation prompts by storing the pending callback and origin in
 * fields, which onRequestPermissionsResult uses later for request code 1. Lifecycle callbacks
 * pause and resume the WebView and cookie syncing.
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

public class Html161361 extends MivorioActivity {
	WebView webView;
	MenuItem refreshItem;
	private String currentUrl;
	int requestedIndex = -1;
	private int savedIndex = -1;
	/**
	 * When true, handleUrl sends non-web links to other apps instead of the WebView, and sms links
	 * take that same path. This class only reads the field.
	 */
	private boolean openLinksExternally = false;
	/**
	 * Set by onPageStarted and onPageFinished. onCreateOptionsMenu reads it so that a menu built
	 * during a load still shows the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * True between onResume and onPause. showConnectionError only shows its dialog while this is
	 * true.
	 */
	private boolean resumed;
	/**
	 * Static, so every instance of this activity shares one gate. shouldShowAds asks it with the
	 * key "none".
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
	/**
	 * While false, onCreate leaves geolocation off and WebChromeHandler denies every prompt at
	 * once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag controls built-in zoom, zoom support, overview mode and wide viewport together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the pending geolocation prompt while a permission request or rationale dialog is open.
	 * It is cleared together with geoOrigin after onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection. If the method is
	 * missing or throws, the exception is swallowed and nothing happens. It also does nothing
	 * while webView is null, for example after the render process is gone.
	 */
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html161361_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showAd(this, adLayout, AdConfig.AdType.CONTENT);
	}

	/**
	 * Swaps the refresh item for a progress layout. Before the menu is inflated this does nothing,
	 * which is why onCreateOptionsMenu calls it again when a load is already running.
	 */
	protected final void startRefreshing() {
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html161361_activity_title);
		// The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance(this);
		String initUrl = "";
		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are set before any loadUrl below, so the first load already reports to
		// PageWebViewClient.
		webView.setWebChromeClient(new WebChromeHandler());
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Puts WebView databases under this app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Hands each download to an app that can view the URL with its MIME type. If no such app
		// exists, the URL goes to IntentHelper.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(i);
				} 
				catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		// Get the arg to load the specified page
		String args = "";
		Intent i = getIntent();
		if (i != null) {
			args = i.getStringExtra("com.mivorio.dev609878.app582424.NAVIGATION_PAGE");
		}
		if (args != null && !args.equals("")) {
			initUrl = "file:///android_asset/" + "Html161361" + args;
			webView.loadUrl(initUrl);
		} else {
			// If there was no arg specified, restore the saved state or load the default content
			if (savedInstanceState != null) {
				// Restores the history and page that onSaveInstanceState stored, without loading a
				// URL.
				webView.restoreState(savedInstanceState);
			} else {
				initUrl = getString(R.string.Html161361_webview_content);
				webView.loadUrl(initUrl);
			}
		}
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);		
		AdManager.showAd(this, adLayout, AdConfig.AdType.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// If onPageStarted ran before the menu existed, startRefreshing had no item to change, so
		// the spinner is applied here.
		if (pageLoading) startRefreshing();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history. The default handling runs only when there is
		// no history or the WebView was destroyed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// currentUrl holds the last page that started loading other than about:blank. So
				// after an error has shown the blank page, Refresh reloads the failed page and not
				// the blank one.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing while the activity is not
		// in front.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the WebView history so onCreate can restore it when no page extra is given.
		// Nothing is stored once webView is null.
		if (webView != null) webView.saveState(outState);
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
	 * The permissions that the geolocation flow requests with request code 1.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the location request made by WebChromeHandler. Access is allowed only if
            // the results are non-empty and every entry is granted, so an empty result counts as a
            // denial. If no prompt is pending, the result goes to the superclass.
            case 1: {
                if (geoCallback != null && geoOrigin != null) {
					boolean allow = false;
					if (grantResults.length > 0) {
						allow = true;
						for (int grantResult : grantResults) {
							if (grantResult != PackageManager.PERMISSION_GRANTED) allow = false;
						}
					}
					geoCallback.invoke(geoOrigin, allow, false);
					// Clears the pending prompt so a later result cannot answer it twice.
					geoCallback = null;
					geoOrigin = null;
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
                return;
            }
			default: 
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return;
		}
    }

	final class WebChromeHandler extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Each time the quota is exceeded, grants twice the estimated size. For example, an
			// estimate of 5 MB gives a quota of 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Access is granted without asking only when both fine and coarse location are
				// held. The false argument to invoke asks the WebView not to retain the decision.
				boolean fine = (android.support.v4.content.ContextCompat.checkSelfPermission(Html161361.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
				boolean coarse = (android.support.v4.content.ContextCompat.checkSelfPermission(Html161361.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
				if (fine && coarse) {
					callback.invoke(origin, true, false);
				} else {
					// Stored so that onRequestPermissionsResult or the dialog listeners can answer
					// the prompt later.
					geoCallback = callback;
					geoOrigin = origin;
					// When the system says a rationale should be shown, a dialog explains first.
					// OK starts the permission request, and Cancel or dismissing the dialog denies
					// at once.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html161361.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html161361.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html161361.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html161361.this);
						builder.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener);
						android.support.v7.app.AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						ActivityCompat.requestPermissions(Html161361.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	final class PageWebViewClient extends WebViewClient {
		/**
		 * The last URL that was handled or handed off. handleUrl uses it to decide what to do when
		 * about:blank is requested.
		 */
		String lastUrl = "";

		/**
		 * Acts only when the failure is for currentUrl, so failed sub-resources such as images
		 * with other URLs are ignored. The blank page hides the error, and onPageStarted does not
		 * overwrite currentUrl with it, so Retry reloads the page that failed.
		 */
		private void showConnectionError(final WebView view, final String failingUrl) {
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// The dialog is skipped when the activity is paused or finishing.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html161361.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int id) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}

					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int id) {
							dialog.dismiss();
						}

					});
					android.support.v7.app.AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}

		@Override
		public final void onLoadResource(WebView webView, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Removes the spinner and flushes cookies to storage after every page.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			// Clears the whole back stack once the blank error page is shown, so Back leaves the
			// activity instead of stepping through that page.
			if (url.equals("about:blank")) view.clearHistory();
		}

		@Override
		public final void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			startRefreshing();
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		/**
		 * A WebView cannot be used after its renderer dies. It is destroyed and the field set to
		 * null so the other methods skip it through their null checks. Returning true reports the
		 * crash as handled, so the app process is not killed.
		 */
		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is absorbed by returning true, so the WebView loads nothing.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}

		PageWebViewClient() {
			super();
		}

		/**
		 * Checks each case in order and the first match wins. App URIs go to IntentHelper, with a
		 * toast if that fails. tel, mailto, geo, market and vnd.youtube become intents, and sms
		 * becomes one unless links open externally. All of these reach the final return true, so
		 * the WebView never loads them.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if(UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Html161361.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
			} else if ("tel".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_DIAL, 
						IntentFactory.prepareUri(UriUtils.normalize(uri), 5432), 
						R.string.dialer_not_available);
			} else if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startExternalActivity(IntentFactory.prepareUri(uri, 5432), scheme);
			} else if ("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, 
						IntentFactory.prepareUri(uri, 5418), 
						R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, 
						IntentFactory.prepareUri(uri, 5432), 
						R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5383),
						R.string.no_app_found_to_open_url);
			} else if (openLinksExternally) {
				// Links accepted by UriUtils load in the WebView; any other link is resolved
				// and opened outside the WebView, with a message if that fails.
				String resolvedUrl = null;
				Uri resolvedUri = null;
				try {
					// Even in external mode, web URIs still load inside the WebView.
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					// Any other link is turned into an external URI and opened through
					// IntentHelper. If no app is found, a toast is shown and the link still counts
					// as handled.
					resolvedUri = IntentFactory.toExternalUri(uri);
					resolvedUrl = resolvedUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), resolvedUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = resolvedUrl;
					return true;
				} catch (Exception ex) {
					// When anything fails, the toast names the most specific address it has: the
					// shortened original for web URIs, then the resolved URI if resolving
					// succeeded, and otherwise the original.
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shorten(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
					if (resolvedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(resolvedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = resolvedUrl;
						return true;
					}					
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}

			} else if ("file:///android_asset/webkit/".equals(url)) {
				// The asset directory URL itself is left for the WebView to load.
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// On an about:blank request, if lastUrl uses one of the listed external schemes,
				// it is sent through handleUrl again; otherwise lastUrl is reloaded in the
				// WebView. For example, after a mailto link the mail app is asked again. Returning
				// true keeps the blank page itself from loading.
				Uri lastUri = Uri.parse(lastUrl);
				boolean doOpen = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || 
							"mailto".equals(lastScheme) || "geo".equals(lastScheme) || 
							"market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || 
							"sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						doOpen = true;
					}
				}
				if (doOpen) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Any other URL loads in the WebView and becomes lastUrl.
				lastUrl = url;
				return false;
			}
			return true;			
		}

		private boolean startExternalActivity(Uri uri, String scheme) {
			// lastUrl is recorded before the attempt, so it is set even when no app can take the
			// intent.
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}	
		}
		
		/**
		 * Starts an intent with the given action and URI, and returns false when that throws. A
		 * messageResId of 0 means no toast is shown on failure.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int messageResId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				// No handler was found: show the given message, if any
				if (messageResId != 0) {
					Toast.makeText(getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
	}

}
