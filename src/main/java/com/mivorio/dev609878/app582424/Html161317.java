/*
 * Hosts a WebView that shows bundled HTML asset pages or a configured URL, with a content ad below
 * it. onCreate configures the WebView and attaches a ChromeWebClient, which answers storage quota
 * and geolocation prompts, and a PageWebViewClient, which tracks the current URL, drives the
 * refresh spinner and routes non-web schemes to other apps through intents. The fields tie these
 * together: page callbacks set currentUrl and loading, which the refresh menu reads, and
 * geoCallback with geoOrigin hold a pending location prompt until a dialog button or
 * onRequestPermissionsResult answers it. Lifecycle callbacks pause and resume the WebView and
 * cookie syncing and set resumed, which gates the retry dialog.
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

public class Html161317 extends MivorioActivity {

    /**
     * Last URL a page started loading, excluding about:blank. After an error has replaced the page
     * with a blank one, the refresh item and the retry dialog can still reload the page that
     * failed.
     */
    private String currentUrl;

    /**
     * True between onPageStarted and onPageFinished. onCreateOptionsMenu reads it to restart the
     * spinner when the menu is built while a page is still loading.
     */
    private boolean loading = false;

    /**
     * geolocationEnabled gates both the WebView geolocation setting and the prompt handling.
     * externalLinks decides whether links outside the special schemes are sent to other apps.
     * zoomEnabled drives every zoom and viewport setting in onCreate.
     */
    private boolean geolocationEnabled = false;
    private boolean externalLinks = false;
    private boolean zoomEnabled = true;

    @Override
    public final String[] getActivityClasses(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType(){
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle(){
        return getString(R.string.Html161317_activity_title);
    }

    WebView webView;
    int lastIndex = -1;
    private int lastState = -1;

    /**
     * True between onResume and onPause. showRetryDialog builds its dialog only while this is set,
     * so no dialog is shown from the background.
     */
    private boolean resumed;

    /**
     * Captured in onCreateOptionsMenu. It is null until the menu exists, which is why each use
     * checks for null first.
     */
    MenuItem refreshItem;

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared AdGate with the key "none" whether ads may appear in this activity.
        return adGate.isAllowed(this, "none");
    }

    private static AdGate adGate = new AdGate();

    /**
     * Both location permissions are requested together with request code 1.
     * onRequestPermissionsResult uses that code to recognize the answer to a geolocation prompt.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Pending WebView geolocation prompt, kept while the rationale dialog or the system permission
     * request is open, and cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected final void setContentLayout(){
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void refreshAds(){
        super.refreshAds();
        // After the base refresh, places a content ad into the layout below the WebView.
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
    }

    /**
     * Swaps the refresh item's icon for a progress view, and onPageFinished clears it again.
     * Before the menu exists this does nothing, so onCreateOptionsMenu repeats the call if a load
     * is running.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    final class ChromeWebClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String dbName, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimated database size each time the quota is exceeded. For
            // example, an estimate of 5 MB gives a quota of 10 MB.
            quotaUpdater.updateQuota(2*estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With the feature off, the origin is denied at once. With both location permissions
            // already held, it is allowed immediately. The final false means WebView does not
            // remember the decision, so the next request from that origin asks again.
            if (geolocationEnabled) {
                int fineLocationPermission = android.support.v4.content.ContextCompat.checkSelfPermission(Html161317.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocationPermission = android.support.v4.content.ContextCompat.checkSelfPermission(Html161317.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }

                // Saved so that a later permission result or dialog button can answer this same
                // prompt.
                geoCallback = callback;
                geoOrigin = origin;
                // If neither permission needs a rationale, the system request is shown directly.
                // Otherwise an explanation dialog comes first, and only its OK button leads on to
                // the system request.
                boolean rationaleNeeded = ActivityCompat.shouldShowRequestPermissionRationale(Html161317.this, Manifest.permission.ACCESS_FINE_LOCATION);
                rationaleNeeded = rationaleNeeded || ActivityCompat.shouldShowRequestPermissionRationale(Html161317.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (!rationaleNeeded) {
                    ActivityCompat.requestPermissions(Html161317.this, locationPermissions, 1);
                    return;
                }

                String locationRequestMessage = getString(R.string.location_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html161317.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // cancel the location request
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };
                // Dismissing the dialog without pressing a button denies the origin just as Cancel
                // does, so the page is not left waiting for an answer.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(Html161317.this)
                        .setMessage(locationRequestMessage)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .setOnCancelListener(onCancelListener)
                        .create()
                        .show();
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Keeps the activity's currentUrl, loading flag and spinner in step with page loads, shows the
     * retry dialog on failure and decides which URLs WebView may load itself.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL routed by handleUrlOverride or by the intent helpers. When WebView is later
         * asked to load about:blank, this value is replayed in its place.
         */
        String lastRequestedUrl = "";

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap icon) {
            // about:blank is what showRetryDialog loads after an error, so it is not recorded.
            // currentUrl keeps pointing at the page that failed.
            if (! url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onPageFinished(WebView webview, String url) {
            loading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }

            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank error page leaves canGoBack false there, so Back
            // passes to the activity instead of returning to earlier pages.
            if (url.equals("about:blank")) {
                webview.clearHistory();
            }
        }

        private void showRetryDialog(final WebView webview, String requestUrl) {
            // Only a failure of the page last started triggers the dialog. An error for another
            // URL, such as an image on the page, leaves the page as it is.
            if (currentUrl == null || !currentUrl.equals(requestUrl))
                return;

            // Replaces the error page with a blank one. onPageStarted does not record it as
            // currentUrl.
            webview.loadUrl("about:blank");
            // The dialog is skipped when the activity is paused or finishing, but the page is
            // still blanked.
            if (resumed && !isFinishing()) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html161317.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        if (currentUrl != null) {
                            // Retry reloads the failed page, which currentUrl still holds because
                            // the blank page was not recorded.
                            webview.loadUrl(currentUrl);
                        }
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
        public final void onReceivedError(WebView webview, int errorCode, String description, String requestUrl) {
            // Older error callback. It reports the failing URL as a string, and both error
            // callbacks share showRetryDialog.
            showRetryDialog(webview, requestUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // Request-based error callback for API N and later. The URL is taken from the request
            // so that showRetryDialog can compare it with currentUrl.
            showRetryDialog(webView, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // webView here is the activity field, not the view parameter. Destroying it and
            // setting it to null makes onKeyDown, refresh, onSaveInstanceState and
            // invokeWebViewMethod skip it. Returning true tells the framework the crash was
            // handled.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final void onLoadResource(WebView webview, String url) {
            // don't change last requested url
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webview, String url) {
            return super.shouldInterceptRequest(webview, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webview, String url) {
            // Null or empty URLs are recorded and consumed, so WebView does not try to load them.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrlOverride(webview, uri);
            } else {
                // blank url
                lastRequestedUrl = url;
                return true;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // Request-based variant for API N and later. It routes through the same handler as the
            // string variant.
            Uri uri = request.getUrl();
            return handleUrlOverride(webView, uri);
        }

        /**
         * Returns true when the URL was handled here (sent to another app or replaced) and false
         * to let WebView load it. Checks run in this order: app URIs, tel, sms or smsto (only when
         * externalLinks is off), mailto, geo, market and vnd.youtube. Then, with externalLinks on,
         * any other URL goes out. Last come the about:blank replay and plain loads.
         */
        private boolean handleUrlOverride(WebView webview, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App URIs go through IntentHelper. A toast reports when nothing opened them, and the
            // link is consumed either way.
            if (UriUtils.isAppUri(uri)) {
                boolean opened = IntentHelper.openUri(Html161317.this, uri);
                if (!opened) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastRequestedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Intent to make a call using the phone number specified in the URL
                Uri telPhone = UriUtils.normalize(uri);
                // The number is normalized and prepared by IntentFactory before the dialer opens.
                // ACTION_DIAL only pre-fills the number, so no call is placed without the user.
                Uri telUri = IntentFactory.prepareUri(telPhone, 0x1538);
                launchIntentWithFallback(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Intent to send an SMS using the phone number specified in the URL
                Uri smsUri = IntentFactory.prepareUri(uri, 0x1538);
                // SMS links are built through IntentHelper.createIntent with their scheme rather
                // than as a plain view intent. With externalLinks on, they skip this branch and
                // reach the external-link branch below.
                launchExternalIntent(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Intent to send an email using the email address specified in the URL
                Uri mailUri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                // Intent to open a map address
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                // Intent to open the Google Play app
                Uri marketUri = IntentFactory.prepareUri(uri, 0x1538);
                launchIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                // Intent to open the YouTube app
                Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinks) {
                // Intent to open any other URL in external browser
                Uri browserUri = null;
                String viewUrl = null;
                // Web URIs stay in the WebView. Other URIs are converted by
                // IntentFactory.toExternalUri and passed to IntentHelper.openUrl, where a missing
                // handler only shows a toast. Any other exception falls through to the fallback
                // toasts below.
                try {

                    boolean isWebUri = UriUtils.isWebUri(uri);
                    // URIs flagged by UriUtils.isWebUri are not sent outside the app. Returning
                    // false leaves them to the WebView.
                    if (isWebUri) {
                        lastRequestedUrl = url;
                        return false;
                    }

                    browserUri = IntentFactory.toExternalUri(uri);
                    viewUrl = browserUri.toString();

                    try {
                        IntentHelper.openUrl(webview.getContext(), viewUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastRequestedUrl = viewUrl;
                    return true;
                } catch (Exception ex) {
                }

                // Reached only when the try block threw. The toast names the original URI,
                // shortened when it is a web URI, or names the converted URI if the conversion had
                // succeeded. The link is consumed in every case.
                boolean isWebUri = UriUtils.isWebUri(uri);
                if (isWebUri) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shorten(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else {
                    if (browserUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(browserUri)), Toast.LENGTH_SHORT).show();
                        lastRequestedUrl = viewUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                }

                lastRequestedUrl = url;
                return true;
            }

            // The bundled webkit asset directory is left for WebView to load, and lastRequestedUrl
            // is not updated for it.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // A request for about:blank replays the previous request instead. For example, if the
            // last request was a mailto link, the mail intent is launched again through this
            // handler. Any other previous URL is loaded into the WebView. The blank load itself is
            // consumed.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri previousRequest = Uri.parse(lastRequestedUrl);
                boolean isIntent = false;
                if (previousRequest != null) {
                    String previousScheme = previousRequest.getScheme();
                    isIntent = "mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme);
                    isIntent = isIntent || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme);
                    isIntent = isIntent || "sms".equals(previousScheme) || "smsto".equals(previousScheme);
                }

                if (isIntent) {
                    handleUrlOverride(webview, previousRequest);
                } else {
                    webview.loadUrl(lastRequestedUrl);
                }

                return true;
            }

            // Ordinary URL: it is recorded and false is returned, so WebView loads it itself.
            lastRequestedUrl = url;
            return false;
        }

        /**
         * Records the URI before launching, so that an about:blank replay can repeat it. Any
         * failure to build or start the intent shows the generic no-app toast.
         */
        private boolean launchExternalIntent(Uri uri, String scheme ) {
            lastRequestedUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);

                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Records the URI first, then starts an intent with the given action. Any exception shows
         * the given message, unless the id is 0.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessageId) {
            lastRequestedUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);

                return true;
            } catch (Exception e) {
                if (fallbackMessageId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html161317_activity_title);

        // CookieSyncManager must exist before onPageFinished, onPause and onResume call
        // getInstance, so it is created before any page loads.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // The chrome client handles quota and geolocation prompts, and the page client handles
        // navigation, errors and the spinner.
        webView.setWebChromeClient(new ChromeWebClient());

        // Enabled only with the flag. The prompt handler checks the same flag and denies requests
        // when it is off.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content and third-party cookies are configured only on Lollipop and later, where
        // these settings exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled switches built-in zoom, overview mode and wide viewport together. The
        // on-screen zoom buttons stay hidden either way, so zooming is by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Set the download listener
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is offered to an app that handles its URL and MIME type. If none
                // exists, it falls back to IntentHelper.openUrl with the same URL.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navPage = "";
        Intent intent = getIntent();
        if(intent != null){
            navPage = intent.getStringExtra("com.mivorio.dev609878.app582424.NAVIGATION_PAGE");
        }
        if(navPage != null && !navPage.equals("")){
            String url = "file:///" + "android_asset" + "/";
            url += "Html161317";
            url += navPage;
            webView.loadUrl(url);
        }
        else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                String url = getString(R.string.Html161317_webview_content);
                webView.loadUrl(url);
            }
        }
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The menu can be built after a load has started, so the spinner is restarted here if
        // loading is already set.
        refreshItem = menu.findItem(R.id.refresh);

        if(loading){
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Loads currentUrl rather than reloading, so that on the blank error page refresh
            // brings back the failed page. reload is used only when no URL has been recorded.
            case R.id.refresh:
                if (webView != null) {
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

    /**
     * Calls a public no-argument WebView method by name through reflection. Lookup, access and
     * invocation failures are all ignored, and the call does nothing once the WebView has been
     * destroyed.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) {
            return;
        }
        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing. Clearing resumed stops retry dialogs while
        // the activity is in the background.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is answered here. Any other result goes to the
        // base class.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // The location is allowed only if there is at least one result and every result is
        // granted. An empty array from a cancelled request denies it, and so does fine granted
        // with coarse denied.
        boolean permissionGranted = false;
        if (grantResults.length > 0) {
            permissionGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }
        }

        geoCallback.invoke(geoOrigin, permissionGranted, false);
        // The pending prompt is cleared, so a later result cannot answer it a second time.
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView and cookie syncing, and allows retry dialogs again.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's back and forward state for restoreState in onCreate. This is skipped
        // after the WebView has been destroyed.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }
}
