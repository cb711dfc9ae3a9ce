/*
 * An Android activity that shows bundled HTML pages in a WebView and decides where each link goes.
 * Ordinary web and asset links load in place, while tel, sms, mailto, geo, market, vnd.youtube and
 * app URIs are handed to other apps through intents. A failed main-page load swaps in about:blank
 * and offers a Retry dialog. Shared fields carry state between callbacks: currentUrl feeds the
 * error dialog and refresh, loadingPage and refreshItem drive the refresh spinner, and the pending
 * geolocation callback and origin link the WebView prompt to onRequestPermissionsResult through
 * request code 1.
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

public class Html161301 extends MivorioActivity
{
  /**
   * Static, so every instance of this activity consults the same gate; shouldShowAds asks it with
   * the key "none".
   */
  private static MivorioActivity.AdGate sharedHelper = new AdGate();

  WebView webView;
  MenuItem refreshItem;

  int requestCode = -1;

  private int lastCode = -1;
  /**
   * The last non-blank URL whose load started; showErrorDialog compares failing URLs against it,
   * and Retry and the refresh item reload it.
   */
  private String currentUrl;
  /**
   * True between onResume and onPause; the error dialog is only built while this holds.
   */
  private boolean resumed;

  /**
   * Assigned only here, so in this class the sms/smsto branch is live and the catch-all
   * external-intent branch in handleUrlLoading is not taken.
   */
  private boolean useCustomIntents = false;
  /**
   * True from onPageStarted until onPageFinished, so a menu created mid-load can still start the
   * spinner.
   */
  private boolean loadingPage = false;
  /**
   * Assigned only here as false, so onCreate leaves the geolocation setting alone and the prompt
   * denies each origin at once.
   */
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;

  /**
   * Held across the asynchronous permission request and answered from the dialog listeners or
   * onRequestPermissionsResult.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  /**
   * Both location permissions are requested together under request code 1, the code
   * onRequestPermissionsResult checks for.
   */
  private static String[] locationPermissions = new String[] {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
  };

  // Calls a WebView method by name if it exists on this platform version
  private void invokeWebViewMethod(String name)
  {
    // A WebView destroyed after a render-process crash is null, so the call is skipped.
    if (webView != null)
    {
      try
      {
        // getMethod finds only public no-argument methods; if the platform lacks one, the
        // exception is swallowed and nothing is called.
        Method m = WebView.class.getMethod(name);
        m.invoke(webView);
      }
      catch (NoSuchMethodException e)
      {
        // ignore exception
      }
      catch (IllegalAccessException e)
      {
        // ignore exception
      }
      catch (InvocationTargetException e)
      {
        // ignore exception
      }
    }
  }

  final class ArchiveChromeClient extends WebChromeClient
  {
    ArchiveChromeClient()
    {
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Grant twice the estimated database size
      quotaUpdater.updateQuota(2 * estimatedSize);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback)
    {
      // When disabled, the else branch denies the origin without storing the callback.
      if (geolocationEnabled)
      {
        // The origin is granted at once only if both permissions are already held; the final false
        // asks WebView not to remember the grant.
        if ((ContextCompat.checkSelfPermission(Html161301.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
          && (ContextCompat.checkSelfPermission(Html161301.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
        {
          callback.invoke(origin, true, false);
          return;
        }

        // Stored before asking so the asynchronous answer can reach this origin later.
        pendingGeoCallback = callback;
        pendingGeoOrigin = origin;

        // If either permission needs a rationale, a dialog comes first: OK requests the
        // permissions, while Cancel or dismissing the dialog denies the origin.
        if (ActivityCompat.shouldShowRequestPermissionRationale(Html161301.this, Manifest.permission.ACCESS_FINE_LOCATION)
          || ActivityCompat.shouldShowRequestPermissionRationale(Html161301.this, Manifest.permission.ACCESS_COARSE_LOCATION))
        {
          DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Html161301.this, locationPermissions, 1);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                break;
              }
            }
          };

          DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              // Dismissing with back or an outside tap still answers the pending request with a
              // denial.
              pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
            }
          };

          String message = getString(R.string.location_permission_request);
          new AlertDialog.Builder(Html161301.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
        }
        else
        {
          ActivityCompat.requestPermissions(Html161301.this, locationPermissions, 1);
        }
      }
      else
      {
        callback.invoke(origin, false, false);
      }
    }
  }

  final class ArchiveViewClient extends WebViewClient
  {
    /**
     * The last URL this client let load or handed off. It starts empty and is replayed when the
     * page navigates to about:blank.
     */
    String lastUrl = "";

    @Override
    public void onLoadResource(WebView view, String url)
    {
    }
    
    @Override
    public void onPageFinished(WebView view, String url)
    {
      // Removing the action view swaps the spinner back to the plain refresh icon.
      loadingPage = false;
      if (refreshItem != null)
        MenuItemCompat.setActionView(refreshItem, null);
      // Flushes cookies gathered during the load to storage.
      CookieSyncManager.getInstance().sync();

      // about:blank is the placeholder shown after an error; clearing history here makes canGoBack
      // false, so the back key in onKeyDown falls through to the activity.
      if (url.equals("about:blank"))
        view.clearHistory();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // The blank placeholder is not recorded, so Retry and refresh still reload the page that
      // failed.
      if (!url.equals("about:blank"))
        currentUrl = url;
      loadingPage = true;
      startRefreshSpinner();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      // Older platform callback; both overloads route to showErrorDialog, which applies the same
      // filter.
      showErrorDialog(view, failingUrl);
    }
    
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
      error.getErrorCode();
      // This overload also reports failed subresources; showErrorDialog ignores any URL that is
      // not currentUrl.
      showErrorDialog(view, request.getUrl().toString());
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
      // Destroying and nulling the view and returning true reports the crash as handled;
      // onKeyDown, refresh, state saving and invokeWebViewMethod all check for null.
      if (webView != null)
      {
        webView.destroy();
        webView = null;
      }
      return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      return handleUrlLoading(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url)
    {
      // An empty or null URL is swallowed: returning true keeps the WebView from loading it.
      if ((url == null) || url.equals(""))
      {
        lastUrl = url;
        return true;
      }

      return handleUrlLoading(view, Uri.parse(url));
    }

    private void showErrorDialog(final WebView view, String failingUrl)
    {
      if ((currentUrl != null) && currentUrl.equals(failingUrl))
      {
        // The blank page replaces the WebView's own error page; onPageStarted skips it, so
        // currentUrl still holds the failed page for Retry.
        view.loadUrl("about:blank");

        // The dialog is only shown while the activity is in the foreground and not finishing.
        if (resumed && !isFinishing())
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(Html161301.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              if (currentUrl != null)
                view.loadUrl(currentUrl);
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          });
          builder.create().show();
        }
      }
    }

    /**
     * Returns true when the link is consumed (handed to another app or replayed) and false to let
     * the WebView load it. Checks run in order: app URIs, tel, sms/smsto, mailto, geo, market,
     * vnd.youtube, the custom-intent catch-all, the asset path, then about:blank replay, and
     * finally a plain load.
     */
    private boolean handleUrlLoading(WebView view, Uri uri)
    {
      String scheme = uri.getScheme();
      String fullLink = uri.toString();

      if (UriUtils.isAppUri(uri))
      {
        if (!IntentHelper.openUri(Html161301.this, uri))
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        lastUrl = uri.toString();
        return true;
      }
      else if ("tel".equals(scheme))
      {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call; the
        // number is normalized first.
        Uri data = IntentFactory.prepareUri(UriUtils.normalize(uri), 5432);
        launchIntentWithFallback(Intent.ACTION_DIAL, data, R.string.dialer_not_available);
        return true;
      }
      else if (!useCustomIntents && ("sms".equals(scheme) || "smsto".equals(scheme)))
      {
        Uri data = IntentFactory.prepareUri(uri, 5432);
        launchExternalIntent(data, scheme);
        return true;
      }
      else if ("mailto".equals(scheme))
      {
        Uri data = IntentFactory.prepareUri(uri, 5418);
        launchIntentWithFallback(Intent.ACTION_VIEW, data, R.string.no_email_clients_configured);
        return true;
      }
      else if ("geo".equals(scheme))
      {
        Uri data = IntentFactory.prepareUri(uri, 5418);
        launchIntentWithFallback(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_map_location);
        return true;
      }
      else if ("market".equals(scheme))
      {
        Uri data = IntentFactory.prepareUri(uri, 5432);
        launchIntentWithFallback(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_market_link);
        return true;
      }
      else if ("vnd.youtube".equals(scheme))
      {
        Uri data = IntentFactory.prepareUri(uri, 5383);
        launchIntentWithFallback(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_url);
        return true;
      }
      else if (useCustomIntents)
      {
        String newUrl = null;
        Uri safeUri = null;

        try
        {
          // Web URIs still load in place; every other scheme is converted and opened outside the
          // WebView.
          if (UriUtils.isWebUri(uri))
          {
            lastUrl = fullLink;
            return false;
          }

          safeUri = IntentFactory.toExternalUri(uri);

          newUrl = safeUri.toString();
          try
          {
            IntentHelper.openUrl(view.getContext(), newUrl);
          }
          catch (ActivityNotFoundException ex)
          {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = newUrl;
          return true;
        }
        catch (Exception ex)
        {
          // The toast text is chosen by how far handling got: a shortened web URI, the converted
          // URI if conversion succeeded, or else the original URI.
          if (UriUtils.isWebUri(uri))
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shorten(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
            lastUrl = fullLink;
          }
          else if (safeUri != null)
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(safeUri)), Toast.LENGTH_SHORT).show();
            lastUrl = newUrl;
          }
          else
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            lastUrl = fullLink;
          }
          return true;
        }
      }
      else if ("file:///android_asset/webkit/".equals(fullLink))
      {
        return false;
      }
      // A navigation to about:blank replays lastUrl. A custom-scheme link goes back through this
      // method, for example reopening the dialer for a stored tel URI, while anything else is
      // loaded into the WebView.
      if ("about:blank".equalsIgnoreCase(fullLink))
      {
        Uri lastUrlUri = Uri.parse(lastUrl);
        boolean isCustomLink = false;
        if (lastUrlUri != null)
        {
          String lastUrlScheme = lastUrlUri.getScheme();
          isCustomLink = "mivorio".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) || "mailto".equals(lastUrlScheme) ||
                  "geo".equals(lastUrlScheme) || "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme) ||
                  "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme);
        }
        // Re-run custom scheme links; reload anything else
        if (isCustomLink)
          handleUrlLoading(view, lastUrlUri);
        else
          view.loadUrl(lastUrl);
      }
      else
      {
        // An ordinary link is recorded, then loaded by the WebView itself.
        lastUrl = fullLink;
        return false;
      }
      return true;
    }

    /**
     * Records the URI before launching, so an about:blank replay reaches it even if no app could
     * handle it.
     */
    private boolean launchExternalIntent(Uri uri, String scheme)
    {
      lastUrl = uri.toString();
      try
      {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      }
      catch (Exception ex)
      {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId)
    {
      lastUrl = uri.toString();
      try
      {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      }
      catch (Exception ex)
      {
        // A zero message id suppresses the toast.
        if (errorMessageId != 0)
          Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
        return false;
      }
    }
  }

  @Override
  protected final boolean shouldShowAds()
  {
    // Whether ads may show is left entirely to the shared gate.
    return sharedHelper.isAllowed(this, "none");
  }

  @Override
  public final String[] getActivityClasses()
  {
    // The class list comes from an array resource, not from code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType()
  {
    return "HTML Archive";
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Html161301_activity_title);
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.webview_main);
  }

  @Override
  public final void refreshAds()
  {
    // The base refresh runs first, then the content ad is placed into its layout.
    super.refreshAds();
    // Add ad layouts
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    com.mivorio.dev609878.app582424.AdManager.showAd(this, contentAdLayout, AdConfig.AdType.CONTENT);
  }

  /**
   * Does nothing until the menu exists; onCreateOptionsMenu starts the spinner itself if a load is
   * already running.
   */
  protected final void startRefreshSpinner()
  {
    if (refreshItem != null)
      MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setActivityTitle(R.string.Html161301_activity_title);

    // This instance must exist before getInstance is called in onPageFinished, onPause and
    // onResume.
    CookieSyncManager.createInstance(this);

    webView = (WebView)findViewById(R.id.webView1);

    webView.setWebChromeClient(new ArchiveChromeClient());

    if (geolocationEnabled)
      webView.getSettings().setGeolocationEnabled(true);

    webView.setWebViewClient(new ArchiveViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Database storage goes under the app's own data directory, built from the package name.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      // On Lollipop and later, mixed HTTP/HTTPS content is allowed in compatibility mode and
      // third-party cookies are accepted.
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);

    // zoomEnabled drives pinch zoom, overview mode and wide viewport together; the on-screen zoom
    // buttons stay hidden either way.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // A download is offered to any app that views its URL and MIME type; if none exists,
    // IntentHelper.openUrl opens the URL instead.
    webView.setDownloadListener(new DownloadListener()
    {
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
      {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try
        {
          startActivity(i);
        }
        catch (ActivityNotFoundException ex)
        {
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });

    String url = "";
    Intent existingIntent = getIntent();
    if (existingIntent != null)
      url = existingIntent.getStringExtra("com.mivorio.dev609878.app582424.NAVIGATION_PAGE");

    if ((url == null) || url.equals(""))
    {
      // Restoring saved state only happens when the intent names no page, so an explicit page
      // beats the saved history.
      if (savedInstanceState != null)
        webView.restoreState(savedInstanceState);
      else
        webView.loadUrl(getString(R.string.Html161301_webview_content));
    }
    else
    {
      url = "file:///android_asset/Html161301" + url;
      webView.loadUrl(url);
    }

    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    com.mivorio.dev609878.app582424.AdManager.showAd(this, contentAdLayout, AdConfig.AdType.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);  
    // Kept so the page callbacks can show and hide the spinner on this item.
    refreshItem = menu.findItem(R.id.refresh);

    if (loadingPage)
      startRefreshSpinner();

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back steps through WebView history first and only reaches the activity once there is none.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null && webView.canGoBack()))
    {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.refresh)
    {
      if (webView != null)
      {
        // Loading currentUrl instead of reload() leaves the about:blank placeholder after an error
        // and returns to the real page.
        if (currentUrl != null)
          webView.loadUrl(currentUrl);
        else
          webView.reload();
      }
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // Pauses the WebView through reflection and stops cookie syncing; onResume reverses both.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Only a code-1 result with a pending callback is handled here. An empty result array, as when
    // the request is interrupted, counts as a denial, and every entry must be granted, so
    // [GRANTED, DENIED] gives false.
    if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null))
    {
      boolean allGranted = true;
      if (grantResults.length > 0)
      {
        for (int i : grantResults)
        {
          if (i != PackageManager.PERMISSION_GRANTED)
          {
            allGranted = false;
            break;
          }
        }
      }
      else
      {
        allGranted = false;
      }

      pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
      // Cleared so a later result cannot answer the same origin twice.
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
    }
    else
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();

    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Saves the WebView's back/forward state for restoreState in onCreate.
    if (webView != null)
      webView.saveState(outState);
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }
}
