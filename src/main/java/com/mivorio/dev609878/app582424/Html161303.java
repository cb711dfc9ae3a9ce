/*
 * Shows bundled HTML pages or a configured start page in a WebView, with a banner ad, and sends
 * links with special schemes to other apps. onCreate sets up the WebView and hands navigation,
 * errors and page-load state to UrlLoadingClient, and storage quota and geolocation prompts to
 * PermissionChromeClient. It then picks the first page. Both clients write back into the
 * activity's fields: reloadUrl holds the last real page started, loading and refreshItem drive the
 * refresh spinner, and pendingCallback and pendingOrigin hold a geolocation request until
 * onRequestPermissionsResult answers it. The lifecycle methods pause and resume the WebView and
 * cookie syncing in step with the activity.
 */
package com.mivorio.dev609878.app582424;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Html161303 extends MivorioActivity {
    WebView webView;
    private boolean resumed;
    int savedIndex = -1;
    private int savedState = -1;
    /**
     * When false, sms and smsto links go straight to openExternalUri. When true, handleUrl keeps
     * web URIs in the WebView and converts any other unmatched URI for an outside app.
     */
    private boolean externalHandling = false;
    private boolean loading = false;
    MenuItem refreshItem;
    /**
     * Gates geolocation twice: onCreate turns it on in the WebView settings only when this is set,
     * and the chrome client denies every origin when it is clear.
     */
    private boolean locationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings in onCreate, so changing it switches pinch
     * zoom, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;
    /**
     * Always requested together under request code 1, which onRequestPermissionsResult matches to
     * find the answer to a pending geolocation prompt.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Set by onPageStarted for every URL except about:blank, so after an error page is blanked it
     * still names the page that failed. Refresh and the Retry button reload it.
     */
    private String reloadUrl;
    /**
     * Static, so every instance of this activity shares one helper when deciding whether to show
     * ads.
     */
    private static MivorioActivity.AdGate activityHelper = new MivorioActivity.AdGate();

    // Calls a no-argument WebView method by reflection, ignoring failures.
    private void invokeWebViewMethod(String methodName) {
        // The WebView can be null after onRenderProcessGone destroys it, so this check keeps the
        // pause and resume calls from touching a destroyed view.
        if(this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
                ;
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
        return this.getString(R.string.Html161303_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.webview_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // After the base refresh, the banner is shown again in the same container that onCreate
        // fills.
        AdManager.showAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdType.BANNER);
    }

    /**
     * Swaps the refresh button for a progress view; onPageFinished restores it by setting the
     * action view to null. Does nothing before the menu exists, and onCreateOptionsMenu catches up
     * by reading the loading flag.
     */
    protected final void startRefreshAnimation() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.webview_refresh_progress);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setActivityTitle(R.string.Html161303_activity_title);
        // The shared CookieSyncManager must exist before onResume calls startSync and
        // onPageFinished calls sync, which both reach it through getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new Html161303.PermissionChromeClient());
        if(this.locationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new Html161303.UrlLoadingClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // For a package named p, the path becomes "/data/data/p/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, HTTPS pages may load some HTTP content in compatibility mode, and
        // third-party cookies are accepted for this WebView.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        // ECLAIR_MR1 is API 7, so plugins are turned on only from API 8 on.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // With zoom on, pinch zoom works but the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength) {
                // A download is handed to any app that can view the URL with its MIME type. If
                // none exists, the URL alone goes to IntentHelper.openUrl.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Html161303.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Html161303.this.webView.getContext(), url);
                }

            }
        });
        String page = "";
        Intent intent = this.getIntent();
        if(intent != null) {
            page = intent.getStringExtra("com.mivorio.dev609878.app582424.NAVIGATION_PAGE");
        }

        if(page != null && !page.equals("")) {
            page = "file:///android_asset/Html161303" + page;
            this.webView.loadUrl(page);
        } else if(savedInstanceState != null) {
            // Saved history is used only without a page extra, so an extra wins even when the
            // activity is recreated.
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Html161303_webview_content));
        }

        AdManager.showAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdType.BANNER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Keeps the item so the page callbacks can start and stop its spinner. If a page began
        // loading before the menu was built, the spinner starts here.
        this.refreshItem = menu.findItem(R.id.refresh);
        if(this.loading) {
            this.startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the web history first and reaches the activity only when there is none.
        if(keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        } else {
            if(this.webView != null) {
                // After an error the WebView shows about:blank, so reload() would only reload the
                // blank page; loading reloadUrl brings back the real page. reload() is used only
                // before any page has started.
                if(this.reloadUrl != null) {
                    this.webView.loadUrl(this.reloadUrl);
                } else {
                    this.webView.reload();
                }
            }

            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through its onPause method. Cookie syncing stops here and restarts in
        // onResume, and the resumed flag keeps handleError from showing a dialog while paused.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is answered here; any other result goes to the
        // base class.
        if(requestCode == 1 && this.pendingCallback != null && this.pendingOrigin != null) {
            // Location is granted only if every requested permission was granted.
            boolean granted = false;
            // An empty result array, which happens when the request is interrupted, counts as
            // denied. Otherwise every entry must be PERMISSION_GRANTED.
            if(grantResults.length > 0) {
                granted = true;
                int count = grantResults.length;
                int index = 0;

                while(index < count) {
                    if(grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }

                    ++index;
                }
            }

            // The third argument false tells the WebView not to remember the decision. Clearing
            // both fields afterwards stops a late result from answering the same prompt twice.
            this.pendingCallback.invoke(this.pendingOrigin, granted, false);
            this.pendingCallback = null;
            this.pendingOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(this.webView != null) {
            // Stores the back and forward list that onCreate restores when the intent carries no
            // page extra.
            this.webView.saveState(outState);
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
     * Decides which URLs the WebView loads itself and which go to other apps, tracks page-load
     * state for the spinner, and blanks the page with a retry dialog when the main page fails.
     */
    final class UrlLoadingClient extends WebViewClient {
        /**
         * The last URL that was handled or let through. Navigating to about:blank replays it.
         */
        String lastUrl;

        private UrlLoadingClient() {
            this.lastUrl = "";
        }

        private void handleError(final WebView view, String failingUrl) {
            // Acts only when the failing URL is the main page in reloadUrl, so failed subresources
            // with other URLs are ignored. The page is replaced by about:blank so the WebView's
            // own error page is never shown.
            if(Html161303.this.reloadUrl != null && Html161303.this.reloadUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // No dialog is built while the activity is paused or closing. The blank page still
                // stays loaded.
                if(Html161303.this.resumed && !Html161303.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html161303.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if(Html161303.this.reloadUrl != null) {
                                // Because onPageStarted skips about:blank, reloadUrl still names
                                // the failed page here, so Retry loads that page again.
                                view.loadUrl(Html161303.this.reloadUrl);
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

        private boolean openExternalUri(Uri uri, String scheme) {
            // lastUrl is recorded before the attempt, so a later about:blank still replays this
            // link even if no app could open it.
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Html161303.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html161303.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link is dealt with here and the WebView must not load it, false to
         * let the WebView load it. Checks run in a fixed order: app URIs, tel, sms and smsto (only
         * while externalHandling is off), mailto, geo, market and vnd.youtube, then the
         * externalHandling branch, then the asset and blank-page cases, and finally ordinary
         * loading.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if(UriUtils.isAppUri(uri)) {
                // A failure only shows a toast, and the link still counts as handled, so the
                // WebView never tries to load it.
                if(!IntentHelper.openUri(Html161303.this, uri)) {
                    Toast.makeText(Html161303.this.getApplicationContext(), Html161303.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            } else if("tel".equals(scheme)) {
                // Uses ACTION_DIAL, which opens the dialer with the number filled in and does not
                // place the call.
                this.openIntent("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.normalize(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if(!Html161303.this.externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // The boolean result is ignored: even when no app opens the link, the WebView does
                // not load it.
                this.openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if("mailto".equals(scheme)) {
                this.openIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if("geo".equals(scheme)) {
                this.openIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if("market".equals(scheme)) {
                this.openIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if("vnd.youtube".equals(scheme)) {
                this.openIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if(Html161303.this.externalHandling) {
                String externalUrl = null;
                Uri externalUri = null;
                tryExternal: {
                    try {
                        // Web URIs still load in the WebView; any other URI is converted and sent
                        // outside.
                        if(UriUtils.isWebUri(uri)) {
                            this.lastUrl = url;
                            return false;
                        }

                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                    } catch (Exception e) {
                        // If conversion throws, externalUri may still be null, and control jumps
                        // to the failure toast below.
                        break tryExternal;
                    }

                    try {
                        try {
                            // A missing app shows a toast but still returns true with lastUrl set.
                            // Any other exception skips to the failure toast.
                            IntentHelper.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html161303.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        this.lastUrl = externalUrl;
                        return true;
                    } catch (Exception e) {
                        // fall through to the failure message below
                    }
                }

                Context context;
                Html161303 activity;
                Object displayUrl;
                // The failure toast shows a shortened display form for web URIs, the converted URI
                // when conversion worked, and otherwise the original URI.
                if(UriUtils.isWebUri(uri)) {
                    context = Html161303.this.getApplicationContext();
                    activity = Html161303.this;
                    displayUrl = UriUtils.shorten(UriUtils.toDisplayString(uri));
                } else {
                    if(externalUri != null) {
                        Toast.makeText(Html161303.this.getApplicationContext(), Html161303.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    }

                    context = Html161303.this.getApplicationContext();
                    activity = Html161303.this;
                    displayUrl = UriUtils.toDisplayString(uri);
                }

                Toast.makeText(context, activity.getString(R.string.failed_to_open_url, new Object[]{displayUrl}), Toast.LENGTH_SHORT).show();
                this.lastUrl = url;
                return true;
            } else if("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if("about:blank".equalsIgnoreCase(url)) {
                // Returning to a blank page: re-handle the last special link or reload the last page.
                uri = Uri.parse(this.lastUrl);
                // For example, if lastUrl has the geo scheme, handleUrl runs the geo branch again
                // and opens a map app; if it is an ordinary page, the WebView loads that page
                // again.
                if(uri != null) {
                    scheme = uri.getScheme();
                    boolean specialScheme;
                    // This scheme list mirrors the schemes handled above, plus "mivorio". It must
                    // be kept in step with them for the replay to reach the same handler.
                    if(!"mivorio".equals(scheme) && !"tel".equals(scheme) && !"mailto".equals(scheme) && !"geo".equals(scheme) && !"market".equals(scheme) && !"vnd.youtube".equals(scheme) && !"sms".equals(scheme) && !"smsto".equals(scheme)) {
                        specialScheme = false;
                    } else {
                        specialScheme = true;
                    }

                    if(specialScheme) {
                        this.handleUrl(view, uri);
                        return true;
                    }
                }

                // Ordinary pages are reloaded rather than left blank; the result true stops the
                // WebView from loading about:blank itself.
                view.loadUrl(this.lastUrl);
                return true;
            } else {
                // Ordinary URLs are recorded so that a later about:blank can return to them.
                this.lastUrl = url;
                return false;
            }
        }

        /**
         * An errorMessage of 0 leaves out the toast. The result says whether an activity started,
         * but handleUrl ignores it and always reports the link as handled.
         */
        private boolean openIntent(String action, Uri uri, int errorMessage) {
            this.lastUrl = uri.toString();

            boolean started;
            try {
                Intent intent = new Intent(action, uri);
                Html161303.this.startActivity(intent);
                started = true;
            } catch (Exception e) {
                if(errorMessage != 0) {

                    Toast.makeText(Html161303.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }

                started = false;
            }

            return started;
        }

        UrlLoadingClient(byte unused) {
            this();
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading state and spinner, then writes cookies to storage.
            Html161303.this.loading = false;
            if(Html161303.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Html161303.this.refreshItem, null);
            }

            CookieSyncManager.getInstance().sync();
            if(url.equals("about:blank")) {
                // Clearing history on the blank page means canGoBack is false, so Back leaves the
                // activity instead of stepping back into the failed page.
                view.clearHistory();
            }

        }

        @Override
        public final void onPageStarted(WebView view, final String url, Bitmap favicon) {
            // about:blank is left out so reloadUrl keeps the page that failed.
            if(!url.equals("about:blank")) {
                Html161303.this.reloadUrl = url;
            }

            Html161303.this.loading = true;
            Html161303.this.startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            this.handleError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Both error overloads reduce to handleError with the failing URL, so the same
            // main-page check applies to each.
            this.handleError(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if(Html161303.this.webView != null) {
                // The dead renderer's WebView is destroyed and the field is nulled. The lifecycle,
                // back-key, refresh and save-state code checks for null before using it.
                Html161303.this.webView.destroy();
                Html161303.this.webView = null;
            }

            // Returning true tells the system the app has dealt with the crash, so the app process
            // is not killed with the renderer.
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads go through handleUrl, so the rules are the same on every API level.
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and blocked.
            if(url != null && !url.equals("")) {
                return this.handleUrl(view, Uri.parse(url));
            } else {
                this.lastUrl = url;
                return true;
            }
        }
    }

    /**
     * Answers web storage quota requests and geolocation prompts, using the activity's pending
     * fields and runtime permissions.
     */
    final class PermissionChromeClient extends WebChromeClient {
        private PermissionChromeClient() {
        }

        PermissionChromeClient(byte unused) {
            this();
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size: an estimate of 5 MB is granted 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if(Html161303.this.locationEnabled) {
                // Both location permissions already held: the origin is allowed at once, without
                // asking and without being remembered.
                if(android.support.v4.content.ContextCompat.checkSelfPermission(Html161303.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html161303.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Kept so that onRequestPermissionsResult or the dialog below can answer the
                    // prompt later.
                    Html161303.this.pendingCallback = callback;
                    Html161303.this.pendingOrigin = origin;
                    // With no rationale needed for either permission the system request goes out
                    // directly; otherwise a dialog explains first.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(Html161303.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Html161303.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        ActivityCompat.requestPermissions(Html161303.this, Html161303.locationPermissions, 1);
                    } else {
                        String message = Html161303.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Negative denies at once. Positive asks the system, and the
                                // answer arrives in onRequestPermissionsResult.
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html161303.this.pendingCallback.invoke(Html161303.this.pendingOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Falls into the empty default, so the answer comes later
                                        // from onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Html161303.this, Html161303.locationPermissions, 1);
                                    default:
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without choosing a button denies the
                                // origin, like Cancel.
                                Html161303.this.pendingCallback.invoke(Html161303.this.pendingOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html161303.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                // With location turned off, every origin is denied without asking.
                callback.invoke(origin, false, false);
            }

        }
    }
}
