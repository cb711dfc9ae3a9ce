/*
 * Hosts a WebView that shows pages from the app's bundled HTML assets and keeps page loads,
 * permission prompts and external links in step with the activity lifecycle. onCreate configures
 * the WebView, installs the two nested clients and picks the first page from an intent extra,
 * saved state or a string resource. PageWebViewClient sends each navigation through handleUrl,
 * which either lets the WebView load it or starts another app, and records lastUrl so a blank
 * error page can replay it. onPageStarted, onPageFinished and the error handlers share pageLoading
 * and reloadUrl with the refresh menu item. PageChromeClient parks a geolocation callback in
 * pendingGeoCallback until onRequestPermissionsResult answers it.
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

public class Html161345 extends MivorioActivity {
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
        return getString(R.string.Html161345_activity_title);
    }

    int defaultIndex = -1;

    /**
     * Answers storage and location requests coming from page scripts; both handlers read or write
     * activity fields, so the class must stay an inner (non-static) class.
     */
    final class PageChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimated, so one request usually covers the next
            // growth step: an estimate of 1,000,000 bytes yields a quota of 2,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocationEnabled at its initial false value this goes straight to the final
            // else and refuses every origin; both location permissions must be granted before the
            // origin is allowed.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html161345.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED &&
                            android.support.v4.content.ContextCompat.checkSelfPermission(Html161345.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                    PackageManager.PERMISSION_GRANTED) {
                    // The third argument false means WebView does not retain the decision, so the
                    // page is asked again on its next request.
                    callback.invoke(origin, true, false);
                } else {
                    // remember the request until the permission result arrives
                    pendingGeoCallback = callback;
                    // These two fields are read again by the dialog listeners below and by
                    // onRequestPermissionsResult, which clears them after answering.
                    pendingGeoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html161345.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html161345.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch(button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html161345.this, locationPermissions, REQUEST_LOCATION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html161345.this);
                        builder
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, okCancelListener)
                                .setNegativeButton(android.R.string.cancel, okCancelListener)
                                .setOnCancelListener(cancelListener).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html161345.this, locationPermissions, REQUEST_LOCATION);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private int unusedIndex = -1;
    /**
     * Switches handleUrl between handling sms links itself and routing every non-web link through
     * the system branch.
     */
    private boolean useSystemHandler = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom-related settings in onCreate at once.
     */
    private boolean zoomEnabled = true;
    /**
     * The last real page URL seen by onPageStarted; refresh, retry and the error check all use it
     * instead of the WebView's current URL, which may be about:blank after a failure.
     */
    private String reloadUrl;
    /**
     * True only between onResume and onPause, so the error dialog is not shown while the activity
     * is in the background.
     */
    private boolean resumed;
    MenuItem refreshItem;

    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Request code matched in onRequestPermissionsResult; both permissions in locationPermissions
     * are requested together under it.
     */
    private static final int REQUEST_LOCATION = 1;
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // calls a no-argument WebView method by name, ignoring it when unavailable
    private void invokeWebViewMethod(final String name) {
        // Looks the method up by name at run time and does nothing if it is absent or throws, so
        // callers need no API-level check; it also skips once the WebView has been destroyed and
        // nulled.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        // Delegates to the shared static AdGate, passing this activity and the key "none".
        return flagChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
            setContentView(R.layout.webview_main);
    }

    /**
     * Set in onCreate and reset to null when the render process dies; every other user checks it
     * for null first.
     */
    WebView webView;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Re-shows the content ad in the layout slot after the base refresh, as onCreate does at
        // start-up.
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
    }

    private static MivorioActivity.AdGate flagChecker = new MivorioActivity.AdGate();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html161345_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        final WebView webView = (WebView) findViewById(R.id.webView1);
        // The local copy is used for setup; the field is what the lifecycle methods and clients
        // use later.
        this.webView = webView;
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        //noinspection deprecation
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        //noinspection deprecation
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets HTTPS pages load some plain HTTP content and accepts third-party cookies; both
            // calls need API 21 and are skipped below it.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Keeps pinch zoom but hides the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        //noinspection deprecation
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        //noinspection deprecation
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // Hands any download to an app that can view the URL with its MIME type; if none
                // exists, IntentHelper.openUrl is tried with the bare URL.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Html161345.this.webView.getContext(), url);
                }
            }
        });
        // The first page comes from, in order, the navigation extra, saved WebView state, or the
        // default URL string resource.
        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.mivorio.dev609878.app582424.NAVIGATION_PAGE");
        }
        if (url != null && !url.equals("")) {
            url = "file:///android_asset/Html161345" + url;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html161345_webview_content));
        }

            AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // The menu can be created after a page has already started loading, so the spinner is
        // applied here as well as in onPageStarted.
        if (pageLoading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and leaves the activity only when there is no
        // earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected final void showLoadingIndicator()
    {
        if (refreshItem != null) {
            // Replaces the refresh icon with a progress layout; onPageFinished resets the action
            // view to null to bring the icon back.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Reloading reloadUrl rather than calling reload() means that after an error, when
                // about:blank is showing, refresh retries the failed page instead of the blank
                // one.
                if (reloadUrl != null) {
                    webView.loadUrl(reloadUrl);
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
        invokeWebViewMethod("onPause");
        // Cookie syncing runs only while the activity is in the foreground; onResume starts it
        // again.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION:
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // Granted only when every result is PERMISSION_GRANTED: an empty array
                    // (request interrupted) gives false, and [GRANTED, DENIED] stops at the second
                    // entry with false.
                    boolean granted = grantResults.length > 0;
                    for (int r : grantResults) {
                        if (r != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                    // The pending callback is answered exactly once and then cleared so a later
                    // unrelated result cannot reuse it.
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    // The break sits inside the if, so a location result with nothing pending
                    // falls through to the default case.
                    break;
                }
                // no pending geolocation request: let the superclass handle it
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
            // Saves the WebView back/forward list so onCreate can rebuild it via restoreState when
            // no navigation extra is given.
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

    final class PageWebViewClient extends WebViewClient {
        /**
         * The URL of the most recent navigation decision; the about:blank branch of handleUrl
         * replays it.
         */
        String lastUrl = "";

        /**
         * Records the URI before launching so it can be replayed; a failed launch shows the
         * errorId text unless errorId is 0, and returns false.
         */
        private boolean startActivityForUri(String action, Uri uri, int errorId) {
            lastUrl = uri.toString();
            try {
                Intent myIntent = new Intent(action, uri);
                startActivity(myIntent);
                return true;
            }
            catch (Exception e) {
                if (errorId != 0) {
                    Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Lets IntentHelper build the intent from the URI and its scheme; any failure shows a
         * generic "no app" message.
         */
        private boolean startActivityForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent myIntent = IntentHelper.createIntent(uri, scheme);
                startActivity(myIntent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link was handled here and the WebView must not load it, false to
         * let the WebView load it; branches are tested top to bottom, so app URIs win over every
         * scheme check below.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                        if (!IntentHelper.openUri(Html161345.this, uri)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = uri.toString();
                        return true;
            } else if ("tel".equals(scheme)) {
                startActivityForUri(android.content.Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalize(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!useSystemHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                        startActivityForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                        return true;
            } else if ("mailto".equals(scheme)) {
                        startActivityForUri(android.content.Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                        return true;
            } else if ("geo".equals(scheme)) {
                        startActivityForUri(android.content.Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                        return true;
            } else if ("market".equals(scheme)) {
                        startActivityForUri(android.content.Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                        return true;
            } else if ("vnd.youtube".equals(scheme)) {
                        startActivityForUri(android.content.Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                        return true;
            } else if (useSystemHandler) {
                        // hand links the WebView should not load over to the system
                        Uri newUri = null;
                        String newUriString = null;
                        try
                        {
                            // Web links still load inside the WebView in this mode; everything
                            // else is converted and opened by another app.
                            if (UriUtils.isWebUri(uri)) {
                                lastUrl = uriString;
                                return false;
                            }
                            newUri = IntentFactory.toExternalUri(uri);
                            newUriString = newUri.toString();
                            try {
                                IntentHelper.openUrl(view.getContext(), newUriString);
                            } catch (ActivityNotFoundException ignored) {
                                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            lastUrl = newUriString;
                            return true;
                        } catch (Exception e) {
                            if (UriUtils.isWebUri(uri)) {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shorten(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                            } else if (newUri != null) {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
                                lastUrl = newUriString;
                                return true;
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                            }
                            lastUrl = uriString;
                            return true;
                        }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                        return false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                        // after an error page, re-handle the last link that left the WebView
                        boolean isScheme = false;
                        // A link that another app could not open can leave the WebView on a blank
                        // page; schemes from the list are dispatched through handleUrl again,
                        // while anything else is loaded into the WebView.
                        Uri lastLink = Uri.parse(lastUrl);
                        String lastScheme = (lastLink != null) ? lastLink.getScheme() : "";
                        if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            isScheme = true;
                        }
                        if (isScheme) {
                            handleUrl(view, lastLink);
                        } else {
                            view.loadUrl(lastUrl);
                        }
                        return true;
            } else {
                        lastUrl = uriString;
                        return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and stored as lastUrl rather than parsed.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and later the request form is called; both forms end in handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the dead WebView and nulls the activity field so later calls skip it;
            // returning true reports the crash as handled so the app process is not ended.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history while the blank error page is showing keeps the Back key from
            // returning to it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so reloadUrl keeps pointing at the page that failed.
            if (!url.equals("about:blank")) {
                reloadUrl = url;
            }
            pageLoading = true;
            showLoadingIndicator();
        }

        private void handleLoadError(final WebView view, String failingUrl) {
            // Acts only when the failing URL is the main page recorded by onPageStarted, so failed
            // sub-resources such as images do not blank the page.
            if (reloadUrl != null && reloadUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog is shown only while the activity is resumed and not finishing,
                // because it needs a live window.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html161345.this);
                    builder
                            .setTitle("No Internet connection")
                            .setMessage("Please check your connection and try again.")
                            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int button) {
                                    if (reloadUrl != null) {
                                        // Retry reloads whatever reloadUrl holds when the button
                                        // is pressed.
                                        view.loadUrl(reloadUrl);
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int button) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Passes the request URL as text so the comparison with reloadUrl matches the older
            // callback's form.
            handleLoadError(view, request.getUrl().toString());
        }
    }
}
