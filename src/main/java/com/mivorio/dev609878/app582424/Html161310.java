/*
 * Hosts a WebView screen that shows a bundled asset page, an asset page named by the launching
 * intent, or a restored state, and decides for each link whether the WebView loads it or another
 * app opens it. PageViewClient routes every navigation through handleUrl and records the last URL
 * it dealt with in lastUrl, which is replayed when a navigation to about:blank arrives.
 * ChromeClient answers storage quota requests and geolocation prompts. A prompt that needs a
 * runtime permission is kept in pendingLocationCallback and pendingLocationOrigin until
 * onRequestPermissionsResult answers it. The page callbacks set loading and currentUrl, which
 * drive the refresh spinner, the retry dialog and the refresh action, and resumed decides whether
 * that dialog may appear.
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

public class Html161310 extends MivorioActivity {
	/**
	 * Requested together with request code 1, the same code onRequestPermissionsResult checks
	 * before it answers a pending geolocation prompt.
	 */
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Static, so every instance shares it; shouldShowAds asks it with the tag "none".
	 */
	private static MivorioActivity.AdGate checker = new MivorioActivity.AdGate();

	WebView webView;
	MenuItem refreshItem;
	int defaultCode = -1;
	private int defaultIndex = -1;
	/**
	 * When true, handleUrl still lets web URLs load in place but sends any other scheme not caught
	 * earlier to another app, and it skips the sms branch.
	 */
	private boolean openExternally = false;
	/**
	 * True from onPageStarted to onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * during a load still shows the spinner.
	 */
	private boolean loading = false;
	/**
	 * Starts false, so onCreate leaves WebView geolocation off and ChromeClient denies each
	 * prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for five zoom and viewport settings applied together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Set true in onResume and false in onPause; showRetryDialog shows its dialog only while this
	 * is true.
	 */
	private boolean resumed;
	/**
	 * The last URL, other than about:blank, that a page started loading. Skipping about:blank
	 * keeps the failed page here after showRetryDialog blanks the view, so Retry and Refresh can
	 * load it again.
	 */
	private String currentUrl;
	
	/**
	 * Holds an unanswered geolocation prompt while the runtime permission request runs; both
	 * fields are cleared after onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	
	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it, so
	 * onPause and onResume can forward to the WebView. Lookup and call failures are swallowed, and
	 * nothing happens when webView is null, as it is after the render process is gone.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// expected/known exceptional states
			} catch (IllegalAccessException e) {
				// expected/known exceptional states
			} catch (InvocationTargetException e) {
				// expected/known exceptional states
			}
		}
	}
	
	final class ChromeClient extends WebChromeClient {
		@Override 
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {		
			// Grants twice the estimated size and ignores the current and total quotas; an
			// estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			// When geolocation is off, the origin is denied and retain is false, so it is asked
			// again next time.
			if (geolocationEnabled) {
				// Fine and coarse location must both be granted. If either is missing, the
				// callback is parked until the user answers.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html161310.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
						android.support.v4.content.ContextCompat.checkSelfPermission(Html161310.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;
					
					// When Android says a rationale should be shown, a dialog explains the request
					// first. Otherwise the permission is requested at once.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html161310.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html161310.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String msg = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html161310.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel denies at once. OK leaves the answer to
										// onRequestPermissionsResult after the system prompt.
										pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
										break;
								}
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Html161310.this).
							setMessage(msg).
							setPositiveButton(android.R.string.ok, listener).
							setNegativeButton(android.R.string.cancel, listener).
							setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// Closing the dialog without choosing a button also counts as
									// denial, so the page's request still gets an answer.
									pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
								}
							}).
							create().
							show();
					} else {
						ActivityCompat.requestPermissions(Html161310.this, locationPermissions, 1);
					}
				} else {
					// Granted for this request only; retain is false, so the choice is not
					// remembered for the origin.
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	final class PageViewClient extends WebViewClient {
		/**
		 * The URL handleUrl last dealt with, whether it loaded in place or went to another app; it
		 * starts empty.
		 */
		String lastUrl = "";

        /**
         * Builds the intent through IntentHelper.createIntent with the scheme and starts it. Any
         * exception shows a toast and returns false. lastUrl is set before the attempt, so even a
         * failed launch can be replayed.
         */
        private boolean launchExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

		/**
		 * Starts a plain intent with the given action and URI. An errorMessageId of 0 suppresses
		 * the failure toast.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Html161310.this, uri)) {
					String msg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}

			// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
			if ("tel".equals(scheme)) {
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalize(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			
			// With openExternally set, sms links skip this branch and fall through to the external
			// handling below.
			if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			
			// This branch and the fixed-scheme branches after it return true even when the launch
			// fails, so the WebView never tries to render these schemes.
			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			
			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			if (openExternally) {
				Uri newUri = null;
				String newUrl = null;
				try {
					// Web URIs still load in the WebView in this mode; only other schemes are
					// converted and opened elsewhere.
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					} else {
						newUri = IntentFactory.toExternalUri(uri);
						newUrl = newUri.toString();
						
						try {
							IntentHelper.openUrl(view.getContext(), newUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = newUrl;
						return true;
					}
				} catch (Exception ex) {
					// Failures from the conversion or the launch land here. The message names the
					// shortened web URI, the converted URI if conversion got that far, or else the
					// original URI.
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shorten(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
					
					if (newUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
						lastUrl = newUrl;
						return true;
					}
					
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				} 
			}

			// This asset URL loads as it is.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// A navigation to about:blank is not loaded. lastUrl is replayed instead: a fixed
			// scheme goes back through handleUrl, and anything else is loaded into the view. For
			// example, lastUrl "tel:123" opens the dialer again, while an https lastUrl is
			// reloaded in place.
			if ("about:blank".equalsIgnoreCase(url)) {
				uri = Uri.parse(lastUrl);
				boolean relaunch = false;
				if (uri != null) {
					scheme = uri.getScheme();

					relaunch = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) ||
							   "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
							   "sms".equals(scheme) || "smsto".equals(scheme);
				}

				if (relaunch) {
					// The recursive result is ignored; true is returned either way.
					handleUrl(view, uri);	
				} else {
					view.loadUrl(lastUrl);
				}

				return true;
			}
			
			// An ordinary URL becomes lastUrl and loads in place.
			lastUrl = url;
			return false;
		}
		

		/**
		 * The request-based overload used from API 24; both overloads go through handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}	
		
		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked, and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override  
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state, replaces the spinner with the plain refresh icon, and
			// flushes cookies to storage.
			loading = false;
			
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}

			CookieSyncManager.getInstance().sync();

			// Clearing history here leaves the blank placeholder as the only entry, so canGoBack
			// is false and Back in onKeyDown falls through to the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}
        
		@Override  
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			loading = true;
			updateRefreshItem();
		}

		/**
		 * The older error callback. Both overloads pass the failing URL to showRetryDialog.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showRetryDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			String failingUrl = request.getUrl().toString();

			showRetryDialog(view, failingUrl);
		}

		/**
		 * Destroys and drops the crashed WebView. Returning true tells the system the app has
		 * handled the loss, and later code checks webView for null before using it.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}

			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Reacts only when the failing URL is the page being loaded, so failed subresources with
		 * other URLs are ignored. It blanks the view to hide the error page and shows the dialog
		 * only while the activity is resumed and not finishing.
		 */
		private void showRetryDialog(WebView view, String failingUrl) {
			if (currentUrl == null || !currentUrl.equals(failingUrl)) {
				return;
			}

			view.loadUrl("about:blank");
			
			if (resumed) {
				if (!isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html161310.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.dismiss();
				           }
				    });
					
				    builder.create().show();
				}
			}
		}
	}

    @Override
    public final String[] getActivityClasses() {
        // Class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
 
	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html161310_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds() {
		// Delegates to the shared checker with the tag "none".
		return checker.isAllowed(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);	
	}
		
	@Override
	public final void refreshAds() {
		super.refreshAds();
		
		// Shows the same content ad in contentAdLayout that onCreate shows.
		AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
	}
		
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			// Swaps the refresh icon for the progress layout; onPageFinished undoes this by
			// clearing the action view.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);	
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Html161310_activity_title);
	
		// Must come before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageViewClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// The database directory is built from the package name.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookies are set only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			WebSettings settings = webView.getSettings();
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager cm = CookieManager.getInstance();
			cm.setAcceptThirdPartyCookies(webView, true);
		}
		
		// Plugin state is set only above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled); // Enable zooming
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download is offered to any app that views that URL and MIME type. If none exists,
		// IntentHelper.openUrl gets the URL.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}

			}
		});

		Intent intent = getIntent();
		String indexPage = "";
		if (intent != null) {
			indexPage = intent.getStringExtra("com.mivorio.dev609878.app582424.NAVIGATION_PAGE");
		}
		
		if (indexPage != null && !indexPage.equals("")) {
			String url = "file:///android_asset/Html161310" + indexPage;
			webView.loadUrl(url); 
		} else if (savedInstanceState != null) {
    		webView.restoreState(savedInstanceState);
    	} else {
			webView.loadUrl(getString(R.string.Html161310_webview_content)); 
    	}
		
		AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so page callbacks can switch the icon. If a load is already running, the spinner is
		// applied at once.
		refreshItem = menu.findItem(R.id.refresh);
		
		if (loading) {
			updateRefreshItem();	
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back walks the WebView history first and leaves the activity only when there is none.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	    	webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.refresh) {
			if (webView != null) {
				// Loads currentUrl, not reload(), because after an error the view shows
				// about:blank and reload() would only reload the blank page.
				if (currentUrl != null)
				{
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}

			return true;
		}

        return super.onOptionsItemSelected(item);
	}
    
	@Override	
	public void onPause() {
		super.onPause();

		// Pauses the WebView through reflection and stops cookie syncing; onResume does the
		// reverse.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Must match the request code used in ChromeClient.
		final int REQUEST_PERMISSIONS = 1;

		// Other requests, or results with no pending prompt, go to the superclass.
		if (requestCode != REQUEST_PERMISSIONS || pendingLocationCallback == null || pendingLocationOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Every result must be granted. An empty result, as from an interrupted request, counts as
		// denial. The pending fields are cleared after each answer so a later result cannot answer
		// the same prompt again.
		if (grantResults.length > 0) {
			for (int val : grantResults) {
				if (val != PackageManager.PERMISSION_GRANTED) {
					pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
					pendingLocationCallback = null;
					pendingLocationOrigin = null;
					return;
				}
			}

			pendingLocationCallback.invoke(pendingLocationOrigin, true, false);
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		} else {
			pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (webView != null) {
			// Stores the WebView history in the bundle, which onCreate restores when no intent
			// page is given.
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
