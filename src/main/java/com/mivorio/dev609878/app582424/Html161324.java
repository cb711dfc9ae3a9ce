/*
 * Hosts a WebView that starts on a bundled asset page, a restored session or a start URL from
 * resources, and shows a content ad below it. LinkWebViewClient decides for each link whether the
 * WebView loads it or another app opens it, and it also drives the refresh spinner and the
 * connection-error dialog. PermissionChromeClient answers page location prompts. These clients
 * share the activity's fields: lastPageUrl, pageLoading, refreshItem and resumed are written by
 * lifecycle and client callbacks and read by the others. A location prompt stores its callback
 * until onRequestPermissionsResult gets request code 1, which ties the two classes together.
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

/** Activity that shows bundled HTML content in a WebView. */

public class Html161324 extends MivorioActivity {
    /**
     * Permissions requested with request code 1 when a page asks for location;
     * onRequestPermissionsResult matches on that same code.
     */
    private static String[] LOCATION_PERMISSIONS = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    /**
     * Static, so one instance serves every instance of this activity; shouldShowAds returns its
     * isAllowed answer.
     */
    private static MivorioActivity.AdGate sharedHelper = new MivorioActivity.AdGate();
    /**
     * WebView reference. May be null after an onRenderProcessGone() call, otherwise is never null
     * during the app lifecycle.
     */
    WebView webView;
    /**
     * Set in onCreateOptionsMenu and null until the menu exists, so code that swaps its action
     * view checks it first.
     */
    MenuItem refreshItem;
    int navigationIndex = -1;
    private int savedIndex = -1;
    /**
     * Last non-blank URL whose load started; refresh and Retry reload it, and showConnectionError
     * compares failing URLs against it.
     */
    private String lastPageUrl;
    /**
     * When false, sms/smsto links go to openExternalUri and handleUrl skips the intent-conversion
     * branch; when true, non-web URIs are turned into external intents.
     */
    private boolean strictIntentMode = false;
    /**
     * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
     * mid-load starts with the spinner.
     */
    private boolean pageLoading = false;
    /**
     * True between onResume and onPause; the connection-error dialog is shown only while it is
     * true.
     */
    private boolean resumed;
    private boolean geolocationEnabled = false;
    /**
     * Applied to five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /** Pending geolocation request, answered in onRequestPermissionsResult(). */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    /**
     * Origin that goes with pendingLocationCallback; onRequestPermissionsResult clears both
     * together after answering.
     */
    private String pendingLocationOrigin = null;


    /** Calls a no-argument WebView method by reflection, ignoring any failure. */
    private void callWebViewMethod(String name) {
        // webView is null after a renderer crash, and then nothing is called; a name WebView lacks
        // at this platform level is skipped silently.
        if (webView != null) {
            try {
                // getMethod finds only public methods that take no arguments, such as onPause and
                // onResume.
                java.lang.reflect.Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore missing method
            } catch (java.lang.IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html161324_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return sharedHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Shows the content ad again in the same container that onCreate fills.
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
            AdConfig.AdType.CONTENT);
    }

    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            // Replaces the item's icon with a progress layout; onPageFinished restores the icon by
            // setting the action view to null.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
        }
    }

    @Override
    public void onBackPressed() {
        // Reached only when onKeyDown has not consumed the back key, meaning the WebView has no
        // page to go back to.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html161324_activity_title);
        // Must come before any CookieSyncManager.getInstance call in onPause, onResume and
        // onPageFinished, since getInstance throws if no instance was created.
        CookieSyncManager.createInstance(this);
        // Expects the content view holding webView1 to be in place already; a null here would fail
        // on the next line.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PermissionChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new LinkWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Puts WebView databases in the app's private databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, compatibility mode lets a secure page load some insecure content, and
        // this view also accepts third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is set only above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Pinch zoom is enabled with zoomEnabled, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads go to any app that can view the URL with its MIME type; if none exists,
        // IntentHelper.openUrl gets the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Start page precedence: navigation extra, then saved WebView state, then the URL string
        // resource.
        Intent intent = getIntent();
        String navigationPage = "";
        if (intent != null)
            navigationPage = intent.getStringExtra("com.mivorio.dev609878.app582424.NAVIGATION_PAGE");
        if (navigationPage != null && !navigationPage.equals("")) {
            String address = "file:///android_asset/" + "Html161324" + navigationPage;
            webView.loadUrl(address);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html161324_webview_content));
        }
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
            AdConfig.AdType.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can start and stop the spinner on this item.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through WebView history; only when there is none, or the
        // view is gone, does the activity handle it.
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
            if (webView != null)
            {
                // lastPageUrl is preferred because after a connection error the view shows
                // about:blank, and reload() would only reload that blank page.
                if (lastPageUrl != null)
                    webView.loadUrl(lastPageUrl);
                else
                    webView.reload();
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses WebView timers and media through reflection, matching the onResume call below.
        callWebViewMethod("onPause");
        // Stops background cookie syncing while hidden; onResume restarts it.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a stored callback is handled here; any other result goes to super.
        if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
            boolean granted = false;
            // An empty result array, as from an interrupted request, counts as denial; otherwise
            // every entry must be granted, so {GRANTED, DENIED} gives false.
            if (grantResults.length > 0)
            {
                granted = true;
                for (int result : grantResults)
                {
                    if (result != PackageManager.PERMISSION_GRANTED)
                        granted = false;
                }
            }
            // The final false tells WebView not to remember this decision, so the page will prompt
            // again later.
            pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
            // Cleared so a later, unrelated result with code 1 cannot answer a stale prompt.
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
        // Stores the back-forward list that onCreate restores when no navigation extra is present.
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
     * Extended WebViewClient class for handling links.
     *
     * It detects links starting with special schemes (tel:, mailto:, geo:, etc.) and hands them to
     * other apps instead of opening them in the WebView.
     */
    final class LinkWebViewClient extends WebViewClient {

        /**
         * Last link handled by handleUrl; when the view later asks to load about:blank, this link
         * is dispatched again or loaded.
         */
        String lastRequestedUrl = "";

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Pre-API 24 variant; a null or empty URL is swallowed by returning true.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            } else {
                lastRequestedUrl = url;
                return true;
            }
        };

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24+ variant; passes the request's Uri straight to the shared routing.
            return handleUrl(view, request.getUrl());
        };

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // Stop the animated refresh button when a page has finished loading.
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            // Flushes cookies to storage after each completed page.
            CookieSyncManager.getInstance().sync();
            // A finished blank page, as loaded by showConnectionError, clears the history so the
            // back key cannot step into earlier pages.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps lastPageUrl on the page that failed, so Retry and refresh
            // load that page and not the blank one.
            if (!url.equals("about:blank"))
                lastPageUrl = url;
            pageLoading = true;
            // Start animated refresh for the menu.
            startRefreshAnimation();
        }

        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys and drops the crashed view; returning true tells WebView the app handled
            // the renderer loss so the app process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Report web resource loading error to the user.
         */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads feed the same handler with the failing URL as a string.
            showConnectionError(view, failingUrl);
        }

        /**
         * Report web resource loading error to the user API24.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // The request Uri becomes a string so it can be compared with lastPageUrl.
            showConnectionError(view, request.getUrl().toString());
        }

        /**
         * Common impementation of connection error handling.
         * @param view
         *            The webview.
         * @param failingUrl
         *            The URL that triggered the error.
         */
        private void showConnectionError(final WebView view, String failingUrl) {
            if (lastPageUrl != null && lastPageUrl.equals(failingUrl)) {
                // Replaces the error page with a blank one; onPageStarted leaves lastPageUrl
                // unchanged for it.
                view.loadUrl("about:blank");
                // No dialog is built for an activity that is paused or finishing.
                if (resumed && !isFinishing()) {
                    new android.support.v7.app.AlertDialog.Builder(Html161324.this)
                        .setTitle("No Internet connection")
                        .setMessage("Please check your connection and try again.")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry reloads the page that failed, as recorded in
                                    // lastPageUrl.
                                    if (lastPageUrl != null)
                                        view.loadUrl(lastPageUrl);
                                }
                            })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        }
        

        /**
         * Decides whether a link is handed to another app or loaded by the WebView.
         *
         * Returns true when the WebView must not load the URL itself.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            // Checks run in order: app URIs, fixed schemes, strict-mode conversion, then the
            // about:blank replay and plain loading.
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html161324.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                        Toast.LENGTH_SHORT).show();
                }
                // Recorded so a later about:blank load replays this link and does not blank the
                // view.
                lastRequestedUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // Phone links open the dialer and are never loaded by the WebView.
                openIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalize(uri), 5432),
                    R.string.dialer_not_available);
                return true;
            }
            // In strict mode sms links skip this branch and go to the intent conversion below.
            if (!strictIntentMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                    R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                    R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432),
                    R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383),
                    R.string.no_app_found_to_open_url);
                return true;
            }
            // Declared outside the try so the catch block can report the converted URI when
            // conversion worked but opening it failed.
            Uri intentUri = null;
            String intentUrl = null;
            // Strict mode: a non-web URI is converted and opened externally, with a toast if no
            // app exists; a web URI returns false so the WebView loads it. Any other exception
            // shows a toast naming the web URI, the converted URI, or the original, in that order.
            if (strictIntentMode) try {
                if (!UriUtils.isWebUri(uri)) {
                    // Open it as an intent.
                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastRequestedUrl = intentUrl;
                } else {
                    lastRequestedUrl = url;
                    // Let the WebView handle it.
                    return false;
                }
            } catch (Exception e) {
                // Report URIs that could not be opened.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shorten(UriUtils.toDisplayString(uri))),
                        Toast.LENGTH_SHORT).show();
                    lastRequestedUrl = url;
                } else {
                    if (intentUri != null) {
                        Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)),
                            Toast.LENGTH_SHORT).show();
                        lastRequestedUrl = intentUrl;
                    } else {
                        Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                        lastRequestedUrl = url;
                    }
                }
                return true;
            } else {
                // This exact asset directory URL is always left for the WebView to load.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                // A blank load is replaced by the last requested link: app-handled schemes are
                // routed again through handleUrl, others are loaded into the view.
                if ("about:blank".equalsIgnoreCase(url)) {
                    // Go back to the last requested link.
                    Uri previousUri = Uri.parse(lastRequestedUrl);
                    // Links with app-handled schemes are dispatched again instead of being loaded.
                    boolean isCustomLink = previousUri != null && (
                            "mivorio".equals(previousUri.getScheme()) ||
                            "tel".equals(previousUri.getScheme()) ||
                            "mailto".equals(previousUri.getScheme()) ||
                            "geo".equals(previousUri.getScheme()) ||
                            "market".equals(previousUri.getScheme()) ||
                            "vnd.youtube".equals(previousUri.getScheme()) ||
                            "sms".equals(previousUri.getScheme()) ||
                            "smsto".equals(previousUri.getScheme())
                        );

                    if (isCustomLink) {
                        // The replayed link takes one of the scheme branches above and returns
                        // there.
                        handleUrl(view, previousUri);
                    } else {
                        view.loadUrl(lastRequestedUrl);
                    }
                    return true;
                } else {
                    // Any other URL is recorded and left for the WebView to load.
                    lastRequestedUrl = url;
                    return false;
                }
            }
            return true;
        }

        private boolean openExternalUri(Uri uri, String scheme) {
            // Recorded before the attempt, so about:blank replay still has the link if no app can
            // open it.
            lastRequestedUrl = uri.toString();
            try {
                // IntentHelper builds the intent from the scheme; any failure, including no
                // matching activity, ends in the toast below.
                final Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                    Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean openIntent(String action, Uri uri, int failureResId) {
            // Recorded before starting, for the same replay reason as in openExternalUri.
            lastRequestedUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                // A resource id of zero shows no toast on failure.
                if (failureResId != 0)
                    Toast.makeText(getApplicationContext(), failureResId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    };

    final class PermissionChromeClient extends WebChromeClient {
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the size the page estimates it needs, so an estimate of 5 MB gives a
            // 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * If location is disabled the request is denied. If both permissions are held it is
         * allowed. Otherwise the callback is stored, and either a rationale dialog is shown or the
         * system request is made; the answer arrives in onRequestPermissionsResult.
         */
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html161324.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html161324.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The false argument means WebView does not retain the grant between prompts.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking, because the user's answer comes back asynchronously in
                    // onRequestPermissionsResult.
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html161324.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html161324.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String text = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener okOrCancelListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // OK starts the system request with code 1, which
                                    // onRequestPermissionsResult expects.
                                    ActivityCompat.requestPermissions(Html161324.this, LOCATION_PERMISSIONS, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel denies the page's request at once without asking the
                                    // system.
                                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                    break;
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html161324.this)
                            .setMessage(text)
                            .setPositiveButton(android.R.string.ok, okOrCancelListener)
                            .setNegativeButton(android.R.string.cancel, okOrCancelListener)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Dismissing the dialog with back or an outside tap also
                                    // denies the request.
                                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                }
                            })
                            .create()
                            .show();
                    } else {
                        // No rationale is needed, so the system request is made directly.
                        ActivityCompat.requestPermissions(Html161324.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            } else {
                // Location is turned off for this activity, so every origin is denied.
                callback.invoke(origin, false, false);
            }
        }
    };
}
