/*
 * Shows bundled asset pages or a configured start page in one WebView, with content ads, a refresh
 * action, download hand-off and location prompts. onCreate configures the WebView, attaches
 * ChromeClient and WebClient, and chooses what to show from an intent extra, saved state or a
 * string resource. WebClient records the main page URL in currentUrl and the last routed link in
 * lastUri. The refresh item, the error dialog's retry and the about:blank handling all read those
 * two fields. Location prompts go from ChromeClient through a runtime permission request to
 * onRequestPermissionsResult, which answers the stored callback.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The overridden hooks below give the base activity its ad decision, type label, class list, title
 * and layout.
 */
public class Html161331 extends MivorioActivity {

    /**
     * Requested together under request code 1; onRequestPermissionsResult allows location only
     * when every entry comes back granted.
     */
    private static String[] mLocationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    int mIsCtrlPressed = -1;
    private int RESULT_CODE = -1;
    /**
     * While false, sms and smsto links go through launchUri and the external-handler branch of
     * handleUrl is skipped; when true, non-web links are converted by IntentFactory.toExternalUri
     * and opened outside the WebView.
     */
    private boolean mUseExternalHandler = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built during a load still shows the progress view.
     */
    private boolean mIsLoading = false;
    /**
     * With the value false, onCreate leaves the WebView geolocation setting alone and ChromeClient
     * denies every location prompt at once.
     */
    private boolean mGeolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
     * onCreate.
     */
    private boolean mZoomEnabled = true;
    /**
     * Pending WebView location callback and its origin, stored by ChromeClient before a permission
     * request and cleared by onRequestPermissionsResult after it answers.
     */
    private GeolocationPermissions.Callback mGeoCallback = null;
    private String mGeoOrigin = null;
    WebView webView;
    MenuItem refreshItem;
    /**
     * Last main-frame URL reported by onPageStarted, never about:blank; refresh, retry and the
     * main-page test in showErrorDialog all rely on it.
     */
    private String currentUrl;

    /**
     * Static, so every instance of this activity consults the same gate.
     */
    private static AdGate adGate = new AdGate();

    /**
     * True between onResume and onPause; showErrorDialog checks it before building a dialog.
     */
    private boolean resumed;

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html161331_activity_title);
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
     * Swaps the refresh icon for a progress layout; onPageFinished puts the icon back by clearing
     * the action view. Before the menu exists this does nothing, and onCreateOptionsMenu catches
     * up from mIsLoading.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html161331_activity_title);

        // Creates the sync manager that onResume, onPause and onPageFinished later fetch with
        // getInstance, so it must run before any of them.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        // Set whether geolocation is enabled
        if (mGeolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebClient());

        webView.getSettings().setJavaScriptEnabled(true);

        // Enable JavaScript to be able to open windows without user interaction
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        //noinspection deprecation
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept under this app's own data directory, built from the package
        // name.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets secure pages load some plain HTTP subresources; both calls
            // need API 21, hence the version check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        //noinspection deprecation
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            //noinspection deprecation
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom
        webView.getSettings().setBuiltInZoomControls(mZoomEnabled);
        // With built-in zoom on, pinch gestures still work while the on-screen zoom buttons stay
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(mZoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(mZoomEnabled);
        webView.getSettings().setUseWideViewPort(mZoomEnabled);

        // Hand downloads to an external app
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The WebView does not download files itself; a view intent carrying the server's
                // MIME type is offered to other apps, and if none can take it the URL goes to
                // IntentHelper.openUrl.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // Fallback
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // load local file or with indicated navigation_page, if we have that
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev609878.app582424.NAVIGATION_PAGE");
        }

        // A null or empty extra restores the saved back/forward list when the activity is
        // recreated, so it returns to where it was instead of the start page from the string
        // resource.
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else
            {
                String url = getString(R.string.Html161331_webview_content);
                webView.loadUrl(url);
            }
        } else {
            String url = "file:///android_asset/Html161331".concat(navigationPage);
            webView.loadUrl(url);
        }

        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks and updateRefreshItem can change its action view later.
        refreshItem = menu.findItem(R.id.refresh);
        if (mIsLoading) {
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
        // Back first walks the WebView history; the activity only handles it when nothing is left
        // or the WebView was dropped after a renderer crash.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }

        // Reloads currentUrl rather than the WebView's own page, because after a failure the
        // WebView sits on about:blank and reload would only reload that.
        if (webView != null) {
            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded by name through reflection; if the lookup or call fails, nothing happens.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the requests made by ChromeClient; any other code, or no pending
        // callback, goes to the base class.
        if (requestCode == 1 && this.mGeoCallback != null && this.mGeoOrigin != null) {
            // Location is allowed only if every requested permission was granted
            boolean allow = false;
            // An empty result array, as from an interrupted request, counts as denial; {GRANTED,
            // DENIED} also gives false because one refusal is enough.
            if (grantResults.length > 0) {
                allow = true;
                for (int g : grantResults) {
                    if (g != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }
            // The final false asks the WebView not to remember the decision, so each page load
            // prompts again.
            this.mGeoCallback.invoke(this.mGeoOrigin, allow, false);
            this.mGeoCallback = null;
            this.mGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            // Saves the back/forward list that onCreate passes to restoreState; skipped once the
            // WebView was destroyed.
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

    /**
     * Looks up a public no-argument WebView method by name and calls it, swallowing any lookup,
     * access or invocation failure so lifecycle calls never throw.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException ignored) {
                // No point in calling the method then
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Grows database quotas and answers page requests for location.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                                            long estimatedDatabaseSize,
                                            long totalQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (mGeolocationEnabled) {
                // Both fine and coarse location must already be granted to answer right away;
                // missing either one starts a runtime request.
                if (ContextCompat.checkSelfPermission(Html161331.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(Html161331.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Stored before requesting so onRequestPermissionsResult can answer the page
                    // once the user decides.
                    mGeoCallback = callback;
                    mGeoOrigin = origin;
                    // True when the user has refused before, in which case an explanation dialog
                    // comes before the system request.
                    boolean shouldAsk = ActivityCompat.shouldShowRequestPermissionRationale(Html161331.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html161331.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (shouldAsk) {
                        String message = getString(R.string.location_permission_request);
                        // One listener serves both buttons: OK sends the system request, Cancel
                        // denies the origin without asking.
                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html161331.this, mLocationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        mGeoCallback.invoke(mGeoOrigin, false, false);
                                        break;
                                }
                            }

                        };
                        // Dismissing with back or an outside tap also denies, so the page still
                        // receives an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                mGeoCallback.invoke(mGeoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Html161331.this);
                        builder.setMessage(message);
                        builder.setPositiveButton(android.R.string.ok, okListener);
                        builder.setNegativeButton(android.R.string.cancel, okListener);
                        builder.setOnCancelListener(cancelListener);
                        builder.create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html161331.this, mLocationPermissions, 1);
                    }
                } else {
                    // Already granted: allow this origin without retaining the decision.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * Tracks page loading, turns main-page failures into a retry dialog and routes links to the
     * WebView or to other apps.
     */
    final class WebClient extends WebViewClient {

        /**
         * Last URL routed by handleUrl or the launch helpers; the about:blank branch of handleUrl
         * replays it.
         */
        String lastUri = "";

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state, restores the refresh icon and flushes cookies to storage.
            mIsLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            // A blank page is what showErrorDialog loads over a failed page; clearing history once
            // it finishes leaves onKeyDown nothing to walk back through.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps naming the failed page for retry and
            // refresh.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            mIsLoading = true;
            updateRefreshItem();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After a renderer crash the WebView is destroyed and the field nulled, which the null
            // checks in onKeyDown, refresh, invokeWebViewMethod and onSaveInstanceState guard
            // against. Returning true reports the crash as handled.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks funnel into showErrorDialog with the failing URL.
            showErrorDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            showErrorDialog(view, failingUrl);
        }

        /**
         * Acts only when the failing URL equals currentUrl; a failed image on a working page has a
         * different URL and is ignored.
         */
        private void showErrorDialog(final WebView view, String failingUrl) {
            // Only handle it if it's a main page and not a resource
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Replaces the browser's error page with a blank one while currentUrl keeps the
                // real address.
                view.loadUrl("about:blank");
                // The dialog is shown only while the activity is in the foreground and not
                // closing; otherwise the page is just blanked.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html161331.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Retry loads the remembered main page again.
                                view.loadUrl(currentUrl);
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
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }
            else {
                // A null or empty URL is recorded and consumed, so the WebView does not navigate.
                lastUri = url;
                return true;
            }
        }

        /**
         * Checks run in order: app URIs, then fixed schemes, then the external handler, then the
         * two special URLs, and anything else loads in the WebView.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App URIs are opened through IntentHelper, with a toast naming the URI when that
            // fails.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html161331.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUri = uri.toString();
                return true;
            }
            else if("tel".equals(scheme))
            {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalize(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!mUseExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                launchUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            else if("mailto".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if("geo".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if("market".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if("vnd.youtube".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (mUseExternalHandler) {
                // Web URIs stay in the WebView; every other URI is converted and opened outside
                // it.
                String uriString = null;
                Uri externalUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUri = uri.toString();
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    uriString = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), uriString);
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUri = uriString;
                    return true;
                } catch (Exception ignored) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shorten(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUri = url;
                    } else if (externalUri != null) {
                        String displayUri = UriUtils.toDisplayString(externalUri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUri), Toast.LENGTH_SHORT).show();
                        lastUri = uriString;
                    } else {
                        String displayUri = UriUtils.toDisplayString(uri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUri), Toast.LENGTH_SHORT).show();
                        lastUri = url;
                    }
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(url))
            {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(uri.toString()))
            {
                Uri lastUri = Uri.parse(this.lastUri);

                boolean issueLastUri = false;

                if (lastUri != null)
                {
                    String lastScheme = lastUri.getScheme();

                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        issueLastUri = true;
                    }
                }
                if (issueLastUri)
                {
                    handleUrl(view, lastUri);
                }
                else
                {
                    view.loadUrl(this.lastUri);
                }
                return true;
            }
            else
            {
                // Any other link is remembered and left for the WebView to load.
                lastUri = uri.toString();
                return false;
            }
        }

        private boolean launchIntent(String action, Uri uri, int invalidMessage)
        {
            // Recorded before launching, so the about:blank replay can reuse the URI even if no
            // app accepts it.
            lastUri = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // Any launch failure shows the given message; an id of 0 suppresses the toast.
                if (invalidMessage != 0) {
                    Toast.makeText(getApplicationContext(), invalidMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        private boolean launchUri(Uri uri, String scheme)
        {
            lastUri = uri.toString();

            try {
                // IntentHelper builds the intent from the URI and scheme; any failure shows a
                // generic toast and returns false.
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

    }
}
