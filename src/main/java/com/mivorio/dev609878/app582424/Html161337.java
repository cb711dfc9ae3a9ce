/*
 * An Android activity that hosts a single WebView showing bundled HTML pages. It configures
 * JavaScript, storage, zoom and cookies in onCreate, and routes navigation through an inner
 * WebViewClient that hands non-web schemes (app URIs, tel, sms, mailto, geo, market, vnd.youtube)
 * to other apps through intents. An inner WebChromeClient answers storage-quota and geolocation
 * prompts; a geolocation callback waiting on a runtime permission request is parked in fields
 * until onRequestPermissionsResult answers it. The page callbacks share reloadUrl, pageLoading and
 * resumed with the activity, which the retry dialog and the refresh menu item both use. Pause and
 * resume are forwarded to the WebView by reflection, and cookie syncing is started and stopped
 * with them.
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

public class Html161337 extends MivorioActivity {

    /**
     * When false, sms and smsto links go through openExternalIntent, and the generic branch at the
     * end of handleUrl skips its external-app conversion; when true, sms links fall through to
     * that conversion instead.
     */
    private boolean externalIntentsAllowed = false;
    /**
     * Drives the five zoom and viewport settings applied in onCreate; the on-screen zoom buttons
     * stay hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Gates both the WebView geolocation setting and ChromeClient's prompt handling; while false,
     * every geolocation prompt is denied.
     */
    private boolean geolocationEnabled = false;

    /**
     * Static, so every instance of this activity asks the same gate whether ads may be shown.
     */
    private static MivorioActivity.AdGate sharedHelper = new MivorioActivity.AdGate();

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True from onPageStarted until onPageFinished, so a menu inflated in the middle of a load can
     * show the progress view at once.
     */
    private boolean pageLoading = false;
    /**
     * Assigned in onCreate and set to null when the renderer dies, which is why later callers
     * check it for null.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so loading callbacks that fire earlier skip the
     * progress swap.
     */
    MenuItem refreshItem;

    /**
     * Looks up a public no-argument WebView method by name and invokes it; a missing method or a
     * failed call is swallowed, so the call quietly does nothing in those cases.
     */
    private void callWebViewMethod(final String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * True between onResume and onPause; showOfflineDialog only builds its dialog while this is
     * set.
     */
    private boolean resumed;
    /**
     * Last non-blank URL a page started loading; the refresh menu item and the Retry button load
     * it, and errors for any other URL (such as subresources) are ignored by showOfflineDialog.
     */
    private String reloadUrl;

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String id, long quota, long estimated, long total, WebStorage.QuotaUpdater callback) {
            // Grants twice the size the page estimated it needs, e.g. an estimate of 5 MB is
            // allowed 10 MB.
            callback.updateQuota(estimated * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                boolean granted = android.support.v4.content.ContextCompat.checkSelfPermission(Html161337.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html161337.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    callback.invoke(origin, true, false);
                } else {
                    // Kept so the answer can be given later, from the rationale dialog or from
                    // onRequestPermissionsResult.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // The rationale is shown if the system advises it for either the fine or the
                    // coarse permission.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html161337.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html161337.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (showRationale) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 is the code onRequestPermissionsResult
                                        // checks for; returning here leaves the pending callback
                                        // for that method to answer.
                                        ActivityCompat.requestPermissions(Html161337.this, LOCATION_PERMISSIONS, 1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining denies the origin without remembering the
                                        // choice (the last argument is retain), so the page can
                                        // prompt again later.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog by back or an outside tap also denies, so the
                        // WebView's prompt never stays unanswered.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html161337.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else
                        ActivityCompat.requestPermissions(Html161337.this, LOCATION_PERMISSIONS, 1);
                }
            } else {
                // With geolocation disabled, every origin is refused at once and the refusal is
                // not retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class WebPageClient extends WebViewClient {
        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24 overload passes the request's Uri straight into the same decision chain
            // as the string overload.
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded as lastUrl and its load is cancelled by the true
            // returned below.
            if (url == null || url.equals(""))
                lastUrl = url;
            else {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }
            return true;
        }

        /**
         * Last URL the client handled or redirected to; the about:blank branch of handleUrl uses
         * it to repeat the previous navigation.
         */
        String lastUrl = "";

        /**
         * Returns true when the app consumed the URL, so the WebView does not load it, and false
         * to let the WebView load it. Branch order matters: app URIs are checked first, then tel,
         * sms (only while external intents are off), mailto, geo, market and vnd.youtube, and only
         * then the generic web handling.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html161337.this, uri))
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

                // Recorded even when opening failed, so a later about:blank re-dispatches this
                // URI.
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL only pre-fills the dialer; nothing is called without the user
                // pressing call.
                startIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalize(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!externalIntentsAllowed && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else {
                // With external intents on, web URIs load in place; any other URI is converted and
                // opened outside the WebView.
                if (externalIntentsAllowed) {
                    Uri fallbackUri = null;
                    try {
                        if (UriUtils.isWebUri(uri)) {
                            lastUrl = url;
                            return false;
                        }

                        fallbackUri = IntentFactory.toExternalUri(uri);
                        String fallbackUrl = fallbackUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), fallbackUrl);
                        } catch (ActivityNotFoundException e) {
                            android.widget.Toast.makeText(getApplicationContext(),
                                    R.string.no_app_found_to_open_url,
                                    android.widget.Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = fallbackUrl;
                        return true;
                    } catch (Exception e) {
                        if (!UriUtils.isWebUri(uri)) {
                            if (fallbackUri != null) {
                                android.widget.Toast.makeText(getApplicationContext(),
                                        getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)),
                                        android.widget.Toast.LENGTH_SHORT).show();
                                lastUrl = fallbackUri.toString();
                                return true;
                            }

                            android.widget.Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                                    android.widget.Toast.LENGTH_SHORT).show();
                        } else {
                            android.widget.Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.shorten(UriUtils.toDisplayString(uri))),
                                    android.widget.Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = url;
                        return true;
                    }
                }

                // This asset folder URL always loads inside the WebView.
                if ("file:///android_asset/webkit/".equals(url))
                    return false;
                else if ("about:blank".equalsIgnoreCase(url)) {
                    // Re-dispatch the previous URL if it used one of the schemes handled by an external app
                    Uri oldUri = Uri.parse(lastUrl);
                    // The list mirrors the schemes handled above plus "mivorio". For example, if
                    // lastUrl is "tel:123", a following about:blank runs the dialer branch again;
                    // otherwise lastUrl is reloaded, and about:blank itself is never shown through
                    // this path.
                    boolean nativeScheme = false;
                    if (oldUri != null) {
                        String oldScheme = oldUri.getScheme();
                        nativeScheme = "mivorio".equals(oldScheme) || "tel".equals(oldScheme) || "mailto".equals(oldScheme)
                                || "geo".equals(oldScheme) || "market".equals(oldScheme) || "vnd.youtube".equals(oldScheme)
                                || "sms".equals(oldScheme) || "smsto".equals(oldScheme);
                    }

                    if (nativeScheme)
                        handleUrl(view, oldUri);
                    else
                        view.loadUrl(lastUrl);
                    return true;
                }

                // Ordinary URLs are recorded and left for the WebView to load.
                lastUrl = url;
                return false;
            }
        }

        /**
         * lastUrl is set before the attempt so the about:blank re-dispatch sees it even if no app
         * answers. Any exception shows the toast unless messageId is 0. handleUrl ignores the
         * returned flag and returns true regardless.
         */
        private boolean startIntent(String action, Uri uri, int messageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (messageId != 0)
                    android.widget.Toast.makeText(getApplicationContext(), messageId, android.widget.Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern as startIntent, but IntentHelper builds the intent from the scheme and the
         * failure toast is fixed.
         */
        private boolean openExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                android.widget.Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        android.widget.Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Only errors for the main page URL (equal to reloadUrl) are handled. The page is swapped
         * for about:blank, which onPageStarted does not record and onPageFinished clears history
         * for, so Retry reloads the failed URL. The dialog is skipped when the activity is paused
         * or finishing.
         */
        private void showOfflineDialog(final WebView view, String url) {
            if (reloadUrl == null || !reloadUrl.equals(url))
                return;

            view.loadUrl("about:blank");

            if (resumed && !isFinishing()) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html161337.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (reloadUrl != null)
                            view.loadUrl(reloadUrl);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Both error overloads feed the failing URL to showOfflineDialog; the error code is not
         * used in deciding.
         */
        @TargetApi(android.os.Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            showOfflineDialog(view, request.getUrl().toString());
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showOfflineDialog(view, failingUrl);
        }

        /**
         * Restores the static refresh icon, pushes cookies to storage, and clears the back/forward
         * list after an about:blank error page so the back key cannot walk into it.
         */
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        /**
         * about:blank is excluded so reloadUrl keeps pointing at the failed page during an error.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank"))
                reloadUrl = url;
            pageLoading = true;
            invalidateRefreshItem();
        }

        /**
         * Destroying and dropping the WebView, then returning true, tells the system the app dealt
         * with the renderer loss so the process is kept alive; later code finds webView null and
         * skips its work.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Html161337.this.webView != null) {
                Html161337.this.webView.destroy();
                Html161337.this.webView = null;
            }
            return true;
        }
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html161337_activity_title);
    }

    /**
     * Delegates to the shared gate with the fixed key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return sharedHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Shows the banner into contentAdLayout again after the superclass refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.BANNER);
    }

    /**
     * Replaces the refresh icon with a progress layout; onPageFinished puts the icon back by
     * clearing the action view.
     */
    protected final void invalidateRefreshItem() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * CookieSyncManager is created here before onResume and onPageFinished call getInstance on it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html161337_activity_title);
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Storage databases go under the app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some insecure subresources; third-party
            // cookies are accepted from API 21 on, where these calls exist.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an app that views the URL with its mime type; if none exists,
        // IntentHelper opens the plain URL.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                                                             String contentDisposition, String mimetype,
                                                                             long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html161337.this.startActivity(i);
                }
                catch (android.content.ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationUrl = "";
        Intent intent = getIntent();
        if (intent != null)
            navigationUrl = intent.getStringExtra("com.mivorio.dev609878.app582424.NAVIGATION_PAGE");

        if (navigationUrl == null || navigationUrl.equals(""))
            if (savedInstanceState != null)
                webView.restoreState(savedInstanceState);
            else
                webView.loadUrl(getString(R.string.Html161337_webview_content));
        else {
            String url = "file:///android_asset/".concat("Html161337").concat(navigationUrl);
            webView.loadUrl(url);
        }

        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.BANNER);
    }

    /**
     * Grabs the refresh item and, if a page is already loading, shows the progress view on it
     * straight away.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading)
            invalidateRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back walks the WebView's history first and falls through to the default handling only when
     * there is nothing to go back to.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Loads reloadUrl rather than calling reload, because after an error the current page is
     * about:blank; reload is used only before any page has started.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                if(reloadUrl != null)
                    webView.loadUrl(reloadUrl);
                else
                    webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards the pause to the WebView, stops cookie syncing, and clears resumed so the offline
     * dialog is not shown while paused.
     */
    public void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    /**
     * Handles only request code 1 while a callback is pending. Access is granted only if results
     * are non-empty and every entry is granted, so an empty result (an interrupted request)
     * denies. The fields are then cleared so the callback is answered just once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        else {
            boolean granted = false;

            if (grantResults.length > 0) {
                granted = true;

                for (int res : grantResults)
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
    }

    /**
     * Mirrors onPause: resumes the WebView, restarts cookie syncing and marks the activity as
     * resumed.
     */
    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    /**
     * The WebView's back/forward state goes into the bundle that onCreate restores when no
     * navigation extra is given.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (webView != null)
            webView.saveState(savedInstanceState);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }


    int lastRequestCode = -1;
    private int lastState = -1;

    /**
     * Fine and coarse location are requested together, and onRequestPermissionsResult needs both
     * to be granted.
     */
    private static String[] LOCATION_PERMISSIONS = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Set only while a geolocation prompt waits on a permission result; it is cleared again once
     * that result has answered it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
}
