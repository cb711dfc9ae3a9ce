/*
 * Hosts a WebView that shows bundled or configured HTML and sends each link either into the view
 * or out to another app. onCreate sets up the view and picks the first page from an intent extra,
 * then from saved state, then from a string resource. HtmlWebViewClient tracks loads in
 * pageLoading, reloadUrl and lastUrl, drives the refresh item's progress view, and offers a retry
 * dialog when the page that failed is the one last started. HtmlChromeClient answers geolocation
 * prompts, parking the pending callback in geoCallback and geoOrigin until a permission result or
 * dialog button settles it. Lifecycle methods pause and resume the view and cookie syncing, and
 * resumed keeps dialogs from showing while in the background.
 */
package com.mivorio.dev609878.app582424;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html161423 extends MivorioActivity {
	WebView webView;
	/**
	 * Last non-blank URL whose load started; refresh and Retry load it, and errors for any other
	 * URL show no dialog.
	 */
	private String reloadUrl;

	/**
	 * True only between onResume and onPause.
	 */
	private boolean resumed;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every use checks it first.
	 */
	MenuItem refreshItem;

    // Geolocation permission callback state
    private GeolocationPermissions.Callback geoCallback = null;
    /**
     * Set together only while a system location request is pending; request code 1 ties the result
     * back to them.
     */
    private String geoOrigin = null;
    /**
     * Both permissions are requested together, and both must be granted before a prompt is allowed
     * without asking.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Static, so all instances of this activity share one gate.
     */
    private static MivorioActivity.AdGate launchHelper = new MivorioActivity.AdGate();
    /**
     * Lets onCreateOptionsMenu restore the spinner when the menu is built after a load has already
     * started.
     */
    private boolean pageLoading;

	private int zoomLevel = -1;
	/**
	 * These flags are set only here; with externalLinks false, sms links are handled in handleUrl
	 * and other unmatched links load in the view.
	 */
	private boolean externalLinks = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code, or a result arriving with no pending prompt, goes to the base
        // class.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allowed = true;
            // One denied entry denies the origin: {GRANTED, DENIED} gives allowed false.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }
            else {
                // An empty result array, as from an interrupted request, counts as denial.
                allowed = false;
            }

            // Allow the geolocation request depending on the user's choice
            geoCallback.invoke(geoOrigin, allowed, false);

            // Reset the callback state
            geoCallback = null;
            // Cleared so a later, unrelated result cannot answer this origin again.
            geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
	}
	
	final class HtmlChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated need, so a database estimated at 5 MB gets a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// The third invoke argument false means the WebView does not remember the answer, so
			// each prompt comes back here.
			if (!geolocationEnabled) {
		        callback.invoke(origin, false, false);
		        return;
			}

			if (ContextCompat.checkSelfPermission(Html161423.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html161423.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
		        // Allow the origin
		        callback.invoke(origin, true, false);
		        return;
			}
			
			// Otherwise, prompt the user for permission
			
	        // Save the callback state
	        geoCallback = callback;
	        // Saved before any dialog or request so the dialog listeners and
	        // onRequestPermissionsResult can answer this prompt later.
	        geoOrigin = origin;
	        
        	// Check for permission
        	if (ActivityCompat.shouldShowRequestPermissionRationale(Html161423.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Html161423.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
	        	// Permission has already been denied. Show explanatory message.
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							// The user's choice arrives in onRequestPermissionsResult under
							// request code 1.
							ActivityCompat.requestPermissions(Html161423.this, locationPermissions, 1);
							break;
					        
						case DialogInterface.BUTTON_NEGATIVE:
							// User cancelled....
							geoCallback.invoke(geoOrigin, false, false);
							break;						        
						}
					}
				};
				// Dismissing the dialog with back or an outside tap denies the origin, like
				// Cancel.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						geoCallback.invoke(geoOrigin, false, false);
					}
				};
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html161423.this);
				builder
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.setOnCancelListener(cancelListener)
					.create()
					.show();
	        }
	        else {
				// permission hasn't been asked yet or user selected "don't ask again", so ask for permission
				ActivityCompat.requestPermissions(Html161423.this, locationPermissions, 1);
	        }
		}
	}

	
	final class HtmlWebViewClient extends WebViewClient {
		/**
		 * Last URL handled or handed off; an about:blank navigation replays it.
		 */
		String lastUrl = "";
		
		/**
		 * Only a failure of the page last started leads here; failures of other resources are
		 * ignored.
		 */
		private void showOfflineDialog(final WebView view, String failingUrl) {
			if (reloadUrl != null && reloadUrl.equals(failingUrl)) {
				// Loading blank hides the error page; onPageStarted skips blank, so reloadUrl
				// keeps the failed URL for Retry.
				view.loadUrl("about:blank");
				
				// Don't attempt to show any dialog after the app has gone into the background or at the end of the activity's lifecycle
				if (!resumed || isFinishing()) {
					return;
				}
				
				// Show dialog offering to reload the page
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html161423.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (reloadUrl != null) {
							view.loadUrl(reloadUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}
		
		@SuppressWarnings("unused")
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the spinner that onPageStarted set through updateRefreshItem.
			pageLoading = false;
			if (refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, null);
			// Cookies are flushed to storage after every finished page.
			CookieSyncManager.getInstance().sync();
			
			if (url.equals("about:blank")) {
				// Dropping history at the blank page stops Back from returning to the failed load.
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Keeps the blank placeholder out of reloadUrl so refresh and Retry target the real
			// page.
			if (!url.equals("about:blank")) {
				reloadUrl = url;
			}
			pageLoading = true;
			updateRefreshItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Older callback form; both forms pass the failing URL to the same dialog logic.
			showOfflineDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showOfflineDialog(view, request.getUrl().toString());
		}

		@Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After renderer loss the view cannot be reused, so it is destroyed and nulled; later
            // handlers check webView for null. Returning true tells the system the app handled the
            // loss.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/** Open a link either by opening a native app, with an applink, or by loading the URL in a web view (preferring to load unknown link in the current webview). */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			// Returning true means the WebView does not load the URL, and false lets it load.
			// Mivorio URIs and the tel, mailto, geo, market and vnd.youtube schemes go to other
			// apps whether or not externalLinks is set.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Html161423.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				// Recorded so a following about:blank navigation can hand this URI out again.
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				// Open native dialler intent
                startIntentOrToast(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalize(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// SMS intent: Handle "sms" scheme here unless external links are enabled
			else if ((!externalLinks) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				startSmsIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				// Open native email intent
                startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				// Open native location activity
                startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				// Open native market activity
                startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				// Open native YouTube activity
                startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalLinks) {
				// Kept outside the try so the reporting code below can choose which URI to name.
				Uri applinkUri = null;
				String applinkUrl = null;
				// Any exception while checking or converting the URI skips to the reporting toasts
				// below.
				try {
					// Web links still load inside the view even with externalLinks set.
					if (UriUtils.isWebUri(uri)) {
						lastUrl = uri.toString();
						return false;
					}
					
			    	// First try to open as an Applink for higher fidelity
			    	applinkUri = IntentFactory.toExternalUri(uri);
			    	applinkUrl = applinkUri.toString();
	    			// A missing app only shows a toast; the link is still treated as handled and
	    			// the view stays put.
	    			try {
			    		IntentHelper.openUrl(view.getContext(), applinkUrl);
			    	}
			    	catch (android.content.ActivityNotFoundException e) {
			    		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			    	}
			    	lastUrl = applinkUrl;
			    	return true;
				}
				catch (Exception e) {
					// Fall through
				}
				
				// Report the link that couldn't be opened
		    	if (UriUtils.isWebUri(uri)) {
		    		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shorten(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
					return true;
		    	}
		    	else if (applinkUri != null) {
		    		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(applinkUri)), Toast.LENGTH_SHORT).show();
					lastUrl = applinkUrl;
					return true;
		    	}
		    	else {
		    		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
					return true;
		    	}
			}
			
			// The bundled webkit asset directory loads in the view unchanged.
			if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			}

			// A blank navigation replays lastUrl instead: if lastUrl was "tel:123", handleUrl runs
			// again and opens the dialler; if it was an https page, that page is reloaded. True
			// keeps blank itself from loading.
			if ("about:blank".equalsIgnoreCase(urlString)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean handledScheme = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						handledScheme = true;
					}
				}
				if (handledScheme) {
					handleUrl(view, lastUri);
				}
				else {
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// Any other URL loads in the current view and becomes the replay target.
			lastUrl = urlString;
			return false;
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL loads nothing, since true is returned, but is still stored as
			// lastUrl.
			if ((url != null) && (!url.equals(""))) {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			}
			lastUrl = url;
			return true;
		}		

		private boolean startSmsIntent(Uri data, String scheme) {
			// Set before launching so the URI is recorded even when no app can take it.
			lastUrl = data.toString();
			try {
				Intent intent = IntentHelper.createIntent(data, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean startIntentOrToast(String action, Uri data, int failedToOpenMsgId) {
			// Recorded before the attempt so a failed launch still leaves the URI for about:blank
			// replay.
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				// A message id of 0 suppresses the toast.
				if (failedToOpenMsgId != 0) {
					Toast.makeText(getApplicationContext(), failedToOpenMsgId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.webview_options_menu, menu);
		
		refreshItem = menu.findItem(R.id.refresh);
		
		// A load already in progress gets its spinner back once the item exists.
		if (pageLoading) {
			updateRefreshItem();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	protected void updateRefreshItem() {
		if (refreshItem != null) {
			// Replaces the refresh icon with a progress layout until onPageFinished sets the
			// action view back to null.
			MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
		}
	}

	// Index of this activity in the activity_000_classes array
	int activityIndex = -1;
	
	@Override
	public String[] getActivityClasses() {
		// Same array onCreate searches to set activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "HTML Archive";
	}
	
	@Override
	protected String getActivityTitle() {
		return getString(R.string.Html161423_activity_title);
	}

	@Override
	protected boolean shouldShowAds() {
		// Ads show only if the shared gate allows them for the "none" key.
		return launchHelper.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Entries are class names relative to the app's package name. With package name
		// com.mivorio.dev609878.app582424, the entry "Html161423" matches this class. The index
		// stays -1 if no entry matches.
		if (activityIndex == -1) {
			String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
			String thisClass = this.getClass().getName();
			String prefix = getPackageName() + ".";
			// The first matching entry wins and the search stops.
			for (int i = 0, n = activityClasses.length; i < n; i++) {
				if (thisClass.equals(prefix + activityClasses[i])) {
					activityIndex = i;
					break;
				}
			}
		}
		setActivityTitle(R.string.Html161423_activity_title);

		// Must run before onPageFinished, onPause or onResume call CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());
		
		// Geolocation is switched on in settings only when the flag allows it; otherwise
		// HtmlChromeClient denies every prompt anyway.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Databases are kept in the app's own data directory under databases.
		webView.getSettings().setDatabasePath("/data/data/"+getPackageName()+"/databases/");
		
		webView.getSettings().setDomStorageEnabled(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); // allow https origin to load some http resources, like a web browser
			CookieManager cookieManager = CookieManager.getInstance();
			// Lets pages in this view set and read third-party cookies.
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		
		// Plugin state is set only on versions above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled drives zoom support, built-in zoom, overview mode and wide viewport
		// together; on-screen zoom buttons stay hidden, so zoom is by gesture only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long size) {
				// The file is offered to an app that views its MIME type. If none exists, the URL
				// is opened through IntentHelper instead.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				}
				catch (android.content.ActivityNotFoundException e) {
					// Falls back to handing the URL to IntentHelper when no app views that MIME
					// type.
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		
		// Precedence is intent extra, then saved state, then the default resource.
		String startPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			startPage = intent.getStringExtra("com.mivorio.dev609878.app582424.NAVIGATION_PAGE");
		}
		if ((startPage != null) && (!startPage.equals(""))) {
			String baseURL = "file:///android_asset/Html161423";
			String url = baseURL + startPage;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null) {
			// Restores back/forward history saved by onSaveInstanceState when no start page is
			// given.
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Html161423_webview_content));
		}
	}

    /**
     * Looks up a public no-argument WebView method by name and calls it; a missing method or an
     * exception it throws is swallowed, and a null view is skipped.
     */
    private void callWebViewMethod(String name) {
    	if (webView != null) {
    		try {
	    		Method method = WebView.class.getMethod(name);
	    		method.invoke(webView);
    		}
    		catch (NoSuchMethodException e) {
    			// Do nothing
    		} 
    		catch (IllegalAccessException e) {
    			// Do nothing
    		}
    		catch (InvocationTargetException e) {
    			// Do nothing
    		}
    	}
    }
	
	@Override
	public void refreshAds() {
		super.refreshAds();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the view's history first and leaves the activity only when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh: {
			if (webView != null) {
				// Prefers reloadUrl so that after a failure the failed page, not the blank
				// placeholder, is loaded.
				if (reloadUrl != null) {
					webView.loadUrl(reloadUrl);
				}
				else {
					webView.reload();
				}
			}
			return true;
		}
		}
		
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
        // Stops showOfflineDialog from opening a dialog while the activity is in the background.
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
		if (webView != null) {
			// Saves the view's history so onCreate can restore it when no start page extra is
			// given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
