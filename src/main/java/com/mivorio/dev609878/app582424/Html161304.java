/*
 * Shows HTML in a WebView, picking the page from an intent extra naming a bundled asset, from a
 * restored state, or from a default URL resource, and places a content ad below it. ChromeClient
 * answers geolocation prompts by checking the location runtime permissions; a pending callback and
 * origin are parked in fields until onRequestPermissionsResult (request code 1) or a dialog
 * answers them. WebClient sends each navigation through handleUrl, which hands app, phone, SMS,
 * mail, map, store and video URIs to other apps and records lastUrl so a later about:blank
 * navigation can replay or reload that target. currentUrl, isLoading and refreshItem are shared by
 * the page callbacks, the options menu and the refresh action. The lifecycle methods forward pause
 * and resume to the WebView and start or stop cookie syncing.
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

public class Html161304 extends MivorioActivity {

	MenuItem refreshItem;
	
	int savedIndex = -1;
	
	WebView webView;
	/**
	 * URL of the last page reported by onPageStarted, excluding about:blank; refresh reloads it
	 * and showLoadError compares against it to tell a main-page failure from a sub-resource
	 * failure.
	 */
	private String currentUrl;
	private int pendingCode = -1;
	/**
	 * True only between onResume and onPause; the connection-error dialog is shown only while this
	 * holds.
	 */
	private boolean isResumed;
	/**
	 * When true, handleUrl sends SMS links and non-web URIs through the external-browser branch
	 * instead of the per-scheme handlers; nothing shown here sets it.
	 */
	private boolean externalLinks = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
	 * spinner if the menu is built while a page is still loading.
	 */
	private boolean isLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and every geolocation prompt is
	 * refused.
	 */
	private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
	/**
	 * A geolocation request waiting for the user's permission answer; onRequestPermissionsResult
	 * answers it and then clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

    /**
     * Fine and coarse location are always requested together, with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    @Override
    protected final boolean shouldShowAds() {
        return appHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
    }

    /**
     * Swaps the refresh item for a progress view; if the menu does not exist yet this does
     * nothing, and onCreateOptionsMenu applies it later when isLoading is still true.
     */
    protected final void refreshMenuItem() {
		if ( refreshItem != null ) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
        return getString(R.string.Html161304_activity_title);
    }

	static private AdGate appHelper = new AdGate();

	@Override
	public void onCreate(Bundle savedInstanceState)
    { 
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html161304_activity_title);

		// The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
		if ( geolocationEnabled ) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		// Enable database support
		webView.getSettings().setDatabaseEnabled(true);
		
		// Database files go under this app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Lollipop and later: HTTPS pages may load some insecure content, and third-party
			// cookies are accepted for this WebView.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// All zoom-related settings follow zoomEnabled; the on-screen zoom buttons stay hidden, so
		// zooming is by pinch only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are offered to any app that can view the URL with the reported MIME type; if
		// none exists, the URL is passed to IntentHelper.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
			                            String contentDisposition, String mimetype,
			                            long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch ( ActivityNotFoundException e ) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// A non-empty extra wins over saved state and the default page; a missing intent or extra
		// leaves page null or empty.
		String page = "";
		Intent intent = getIntent();
		if ( intent != null ) {
			page = intent.getStringExtra("com.mivorio.dev609878.app582424.NAVIGATION_PAGE");
		}

		if ( page == null || page.equals("")) {

			if ( savedInstanceState != null ) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html161304_webview_content));
			}

		} else {

			String url = "file:///android_asset/Html161304".concat(page);
			webView.loadUrl(url);

		}
		
		AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can switch this item between the refresh icon and the
		// progress view.
		refreshItem = menu.findItem(R.id.refresh);
		if (isLoading) {
			refreshMenuItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and only falls through to the activity once there
        // is no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
		return super.onKeyDown(keyCode, event);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Reloads currentUrl rather than calling reload, so after an error has swapped in
        // about:blank the failed page is requested again; reload is used only when no page has
        // started yet.
        case R.id.refresh:
        	if ( webView != null ) {
        		if ( currentUrl != null ) {
        			webView.loadUrl(currentUrl);
        		}
        		else {
        			webView.reload();
        		}
        	}
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	// Calls a WebView lifecycle method by reflection, ignoring it if unavailable
	private void callWebViewMethod(String name) {
		if (webView != null) {
			try {
				// Looks up a public no-argument WebView method by name; if it is missing or fails,
				// the call is silently skipped.
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {}
		}
	}

	@Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing after the superclass pause; clearing
        // isResumed stops error dialogs from being shown while in the background.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    	isResumed = false;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 matches the requests made in ChromeClient. Access is granted only if results are
		// non-empty and every entry is granted; for example, fine granted and coarse denied gives
		// false, and an empty result array counts as denied.
		if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
			boolean granted = false;
			if (grantResults.length > 0) {
				granted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			// The false third argument means the WebView does not remember this decision for the
			// origin.
			geoCallback.invoke(geoOrigin, granted, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    	isResumed = true;
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Stores the WebView's history in the bundle so onCreate can restoreState when no page
		// extra is given.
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

	final class ChromeClient extends WebChromeClient {

		/**
		 * Grants at once if both location permissions are already held. Otherwise the callback is
		 * parked, and the system request is made either directly or after a rationale dialog,
		 * depending on shouldShowRequestPermissionRationale.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Check to see if the permissions were previously granted
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html161304.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(android.support.v4.content.ContextCompat.checkSelfPermission(Html161304.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					// We have permission. Let the WebView know.
					callback.invoke(origin, true, false);
				} else {
					// Request the permissions from the user
					geoCallback = callback;
					geoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html161304.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html161304.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String prompt = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// Cancel refuses the origin right away; OK makes the system
									// request, and its answer arrives in
									// onRequestPermissionsResult.
									case DialogInterface.BUTTON_NEGATIVE:
										// dismiss
										geoCallback.invoke(geoOrigin, false, false);
										break;

									case DialogInterface.BUTTON_POSITIVE:
										// ok
										ActivityCompat.requestPermissions(Html161304.this, locationPermissions, 1);
										break;
								}
							}
						};
						android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Html161304.this);
						dialog.setMessage(prompt);
						// Dismissing the dialog without a button also refuses the origin, so the
						// WebView is never left waiting.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						dialog.setPositiveButton(android.R.string.ok, listener);
						dialog.setNegativeButton(android.R.string.cancel, listener);
						dialog.setOnCancelListener(cancelListener);
						dialog.create().show();
					} else {
						ActivityCompat.requestPermissions(Html161304.this, locationPermissions, 1);
					}
				}
			} else {
				// do not allow geolocation for this webview
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);		
		}
			
	}
	
	final class WebClient extends WebViewClient {
		/**
		 * Last URL handed to another app or allowed to load; the about:blank branch of handleUrl
		 * uses it to decide what to replay.
		 */
		String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer request-based overload, delegating to the same routing as the string overload.
            return handleUrl(view, request.getUrl());
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String link) {
			// A null or empty link is swallowed: the load is cancelled and the link is stored as
			// lastUrl.
			if (link != null && !link.equals("")) {
				return handleUrl(view, Uri.parse(link));
			}
			lastUrl = link;
			return true;
		}

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);

        }
        @Override
		public void onLoadResource(WebView view, String url) {
		}

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Keep the app running when the renderer process is gone
            if (webView != null) {
                // Destroys the WebView and nulls the field; returning true tells the system the
                // app handled the renderer loss, so the app is not killed. Callers elsewhere check
                // webView for null.
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Both error overloads pass only the failing URL on to showLoadError.
            error.getErrorCode();
            String url = request.getUrl().toString();
            showLoadError(view, url);
        }
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String url) {
            showLoadError(view, url);
		}

        private void showLoadError(WebView view, final String url) {
           // Only a failure of the current main page is handled; failed images or scripts have
           // other URLs and are ignored. about:blank replaces the page, but onPageStarted keeps
           // currentUrl, so Retry loads the failed page again.
           if ((currentUrl != null) && (currentUrl.equals(url))) {
                view.loadUrl("about:blank");
                // Skips the dialog when the activity is paused or finishing, since a dialog cannot
                // properly be shown then.
                if (isResumed && !Html161304.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Html161304.this);
                    dialog.setTitle("No Internet connection");
                    dialog.setMessage("Please check your connection and try again.");
                    dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            }
        }

		@Override
		public void onPageFinished(WebView view, String url) {
			// Stops the spinner and flushes cookies once each page has finished.
			isLoading = false;
			if ( refreshItem != null ) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history after the blank error page means Back cannot return to the failed
			// page or the blank page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favIcon) {
			// about:blank is excluded so that currentUrl keeps pointing at the page that failed.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			isLoading = true;
			refreshMenuItem();
		}

        /**
         * Records the URI as lastUrl before launching; any launch failure shows the given message
         * unless its id is 0, and the result tells whether the launch succeeded.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Like launchIntentWithFallback, but the intent is built by IntentHelper from the URI and
         * scheme, and failure always shows the no-app message.
         */
        private boolean launchExternalIntent(Uri externalUri, String scheme) {
            lastUrl = externalUri.toString();
            try {
                Intent intent = IntentHelper.createIntent(externalUri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load. The
         * checks run in a fixed order: app URIs, then the specific schemes, then the externalLinks
         * branch, then the webkit start page, about:blank, and finally everything else.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html161304.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            // tel, mailto, geo, market and vnd.youtube URIs (and sms, smsto unless external links are enabled) are handled in external apps
            if ("tel".equals(scheme)) {  //------- PHONE CALL
                // Phone links open the dialer with the number already filled in but not called.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalize(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {   //------ SMS
                launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {  //---- EMAIL
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {  //--- GEOLOCATION
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) { //--------------- Android MARKET
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) { //-------------------------- YouTube
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinks) { // ------------------------ open URL in external browser
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(webView.getContext(), externalUrl);
                    } catch (ActivityNotFoundException err) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shorten(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                }
                lastUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) { // special case for the android webkit initial page
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) { // special case for about:blank
                // If lastUrl used a scheme that is handed to other apps, handleUrl runs again on
                // it, so a lastUrl of tel:123 reopens the dialer; any other lastUrl is loaded in
                // the WebView. The navigation to about:blank itself is always cancelled.
                boolean goPreviousPage = false;
                Uri baseUri = Uri.parse(lastUrl);
                if (baseUri != null) {
                    String baseScheme = baseUri.getScheme();
                    goPreviousPage = "mivorio".equals(baseScheme) ||
                            "tel".equals(baseScheme) ||
                            "mailto".equals(baseScheme) ||
                            "geo".equals(baseScheme) ||
                            "market".equals(baseScheme) ||
                            "vnd.youtube".equals(baseScheme) ||
                            "sms".equals(baseScheme) ||
                            "smsto".equals(baseScheme);
                }
                if (goPreviousPage) {
                    handleUrl(webView, baseUri);
                } else {
                    webView.loadUrl(lastUrl);
                }
                return true;
            } else {// anything else, open in WebView
                // Any other URI is recorded and loaded normally in the WebView.
                lastUrl = url;
                return false;
            }
        }
	}
}
