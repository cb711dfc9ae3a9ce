/*
 * Shows bundled HTML content in a WebView with JavaScript, DOM and database storage, cookies, zoom
 * and downloads turned on, and sends links with non-web schemes to other apps. onCreate configures
 * the view and picks the first page from an intent extra, the saved state or a string resource.
 * HtmlWebViewClient checks each navigation by scheme and records lastUrl, while onPageStarted and
 * onPageFinished keep reloadUrl, pageLoading and the refresh spinner up to date. A failed load of
 * reloadUrl replaces the page with about:blank and offers a Retry dialog. HtmlChromeClient answers
 * geolocation prompts through the runtime permission flow, keeping the pending prompt in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers it under request code 1.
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

public class Html161311 extends MivorioActivity {
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
     * key "none".
     */
    private static MivorioActivity.AdGate adPolicy = new MivorioActivity.AdGate();
    WebView webView;
    int savedIndex = -1;
    /**
     * Last URL whose load started, excluding about:blank; the refresh item reloads it and
     * handleLoadError compares failing URLs against it.
     */
    private String reloadUrl = null;
    /**
     * True only between onResume and onPause; the error dialog is shown only while this is true.
     */
    private boolean resumed;
    private int savedOffset = -1;
    /**
     * When true, SMS links stop getting their own handling, and every URI not matched earlier is
     * either loaded (web URIs) or converted and opened outside the app.
     */
    private boolean externalSchemesOnly = false;
    /**
     * Stays null until the options menu is created, so every use checks it first.
     */
    MenuItem refreshItem;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created during a load can show
     * the spinner at once.
     */
    private boolean pageLoading = false;
    /**
     * While false, the WebView geolocation setting is left off and every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives the zoom, overview and wide viewport settings together.
     */
    private boolean zoomEnabled = true;
    /**
     * The prompt waiting for a permission answer; onRequestPermissionsResult answers it and then
     * clears it together with geoOrigin.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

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
        return getString(R.string.Html161311_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Shows the content ad again after the base class has refreshed its ads.
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
    }

    /**
     * Swaps the refresh item for a progress layout; onPageFinished removes it by setting a null
     * action view.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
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
        setActivityTitle(R.string.Html161311_activity_title);
        // The sync manager must exist before the getInstance calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps WebView databases in the databases folder under the app's data directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and the third-party cookie switch exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available without the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Hands a download to any app that can view the URL with its MIME type; if none exists,
        // the URL alone goes to IntentHelper.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String urlString, String userAgent, String contentDisposition, String mediaType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(urlString);
                intent.setDataAndType(uri, mediaType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    IntentHelper.openUrl(webView.getContext(), urlString);
                }
            }
        });
        String navPage = "";
        Intent navPageIntent = getIntent();
        if(navPageIntent != null) {
            navPage = navPageIntent.getStringExtra("com.mivorio.dev609878.app582424.NAVIGATION_PAGE");
        }
        // getStringExtra returns null when the extra is absent, so null and empty string mean the
        // same thing here.
        if(navPage == null || navPage.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Html161311_webview_content));
            }
        } else {
            webView.loadUrl("file:///android_asset/Html161311" + navPage);
        }
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // onPageStarted may have run before the menu existed, so the spinner is applied here if a
        // load is already in progress.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) { updateRefreshItem(); }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through WebView history first and reaches the activity only when
        // there is none.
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
        if (webView != null) {
            // After a load error the view shows about:blank, so reload() would only reload the
            // blank page; loading reloadUrl retries the page that failed.
            if (reloadUrl != null) {
                webView.loadUrl(reloadUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView method is called by reflection, so a missing method does nothing instead of
        // crashing.
        invokeWebViewMethod("onPause");
        android.webkit.CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, for example an interrupted request, counts as denied, and
        // every entry must be granted. For example, [GRANTED, DENIED] denies the prompt.
        if (requestCode == 1) {
            if (geoCallback != null && geoOrigin != null) {
                boolean allowed = false;
                if(grantResults.length > 0) {
                    allowed = true;
                    for(int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            allowed = false;
                            break;
                        }
                    }
                }
                // The answer is not retained, so the WebView asks again on the next prompt.
                geoCallback.invoke(geoOrigin, allowed, false);
                geoCallback = null;
                geoOrigin = null;
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        android.webkit.CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The state saved here is restored in onCreate only when the intent carries no navigation
        // page.
        if (webView != null) {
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
     * Looks up a public no-argument WebView method by name and calls it; any lookup or call
     * failure is ignored.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            }
        }
    }

    final class HtmlChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimated; for an estimate of 5 MB, the new quota is
            // 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // If both permissions are already granted, the prompt is allowed at once. Otherwise
            // the prompt is stored, and the permissions are requested directly when no rationale
            // is needed, or after an explanation dialog when it is. OK requests the permissions,
            // and Cancel or dismissing the dialog denies the prompt.
            if(geolocationEnabled) {
                boolean hasPermission = true;
                if(ContextCompat.checkSelfPermission(Html161311.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Html161311.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                }
                if (hasPermission) {
                    callback.invoke(origin, true, false);
                    return;
                }
                geoCallback = callback;
                geoOrigin = origin;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html161311.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(Html161311.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Html161311.this, locationPermissions, 1);
                    return;
                }
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html161311.this, locationPermissions, 1);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(Html161311.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create().show();
            } else {
                // Geolocation is turned off for this screen, so the prompt is denied.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class HtmlWebViewClient extends WebViewClient {
        /**
         * Last URL this client handled or let through; a navigation to about:blank uses it to go
         * back or to send the link to its app again.
         */
        String lastUrl = "";

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * API 24 and later pass a request object; both overloads end in handleUrlOverride.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the empty navigation, and the empty value is still recorded.
            if((url == null) || (url.equals(""))) {
                lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }

        /**
         * Returning true stops the WebView from loading the URI, and false lets it load. Checks
         * run in this order: app URIs, tel, sms (unless externalSchemesOnly), mailto, geo, market,
         * vnd.youtube, the externalSchemesOnly branch, the webkit asset URL, about:blank, and
         * finally a plain in-view load.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            if(UriUtils.isAppUri(uri)) {
                if(!IntentHelper.openUri(Html161311.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // Phone numbers are normalized before they reach the dialer.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalize(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if(!externalSchemesOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            else if("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if(externalSchemesOnly) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if(UriUtils.isWebUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch(ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch(Exception ex) {
                    // Do nothing - we'll handle it below.
                }
                if(UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.shorten(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else {
                    // A non-null externalUri here means conversion worked but opening failed, so
                    // the converted URL is reported and recorded.
                    if(externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                }
                lastUrl = urlString;
                return true;
            }
            else if("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean needIntentHandler = false;
                if(lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        needIntentHandler = true;
                    }
                }
                if(needIntentHandler) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Any URI not matched above is recorded and loaded by the WebView.
            lastUrl = urlString;
            return false;
        }

        private boolean launchIntent(String action, Uri data, int errorMessageId) {
            // Recording the target before launching lets a later about:blank navigation send this
            // link again.
            lastUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch(Exception ex) {
                // Any launch exception shows the given message; an id of 0 suppresses the toast.
                if(errorMessageId != 0) { Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show(); }
            }
            return false;
        }

        /**
         * Works like launchIntent, but IntentHelper builds the intent from the scheme and failures
         * always show the generic message.
         */
        private boolean launchUriIntent(Uri data, String scheme) {
            lastUrl = data.toString();
            try {
                Intent intent = IntentHelper.createIntent(data, scheme);
                startActivity(intent);
                return true;
            } catch(Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The legacy and request-based error callbacks both pass only the failing URL to
            // handleLoadError.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final void onLoadResource(WebView view, String url) {}

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            // Writes cookies to storage once each page finishes loading.
            android.webkit.CookieSyncManager.getInstance().sync();
            // When the blank error page finishes, history is cleared so canGoBack returns false
            // and the back key goes to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps the failed page in reloadUrl, so Refresh and Retry load
            // that page again.
            if(!url.equals("about:blank")) {
                reloadUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The destroyed WebView is set to null, which the null checks in onKeyDown,
            // onOptionsItemSelected, onSaveInstanceState and invokeWebViewMethod handle. Returning
            // true reports the crash as handled.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void handleLoadError(final WebView view, String failingUrl) {
            if(reloadUrl != null && reloadUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog needs a visible, live activity; otherwise only the blank page
                // remains.
                if(resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html161311.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if(reloadUrl != null) {
                                view.loadUrl(reloadUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }
}
