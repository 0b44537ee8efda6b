/*
 * Shows web content in a WebView, starting from a bundled asset page or a start URL taken from
 * resources, and hands special links and downloads to other apps. For each navigation, the web
 * view client decides whether the WebView loads it or an intent is started, and it records the
 * handled address in lastUrl so a later about:blank load can replay it. The chrome client answers
 * geolocation prompts. When runtime permission is missing, it parks the callback and origin in
 * fields that onRequestPermissionsResult later consumes and clears. Lifecycle methods pause and
 * resume the WebView and cookie syncing, and they set the resumed flag that gates the connection
 * error dialog.
 */
package com.callerio.twicelyricswallpaper;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * Supplies title, layout, activity type, drawer and prompt decisions to the base activity through
 * small overrides, and wires the WebView, its two clients and the options menu together.
 */
public class Html122630 extends AndromoActivity {
    /**
     * WebView for displaying custom content.
     */
    WebView webView;
    /**
     * Stores menu item used for refreshing the web view contents.
     */
    MenuItem refreshItem;
    /**
     * Stores URL currently loaded in the web view
     */
    private String currentUrl;
    /**
     * Indicates whether the activity is currently resumed.
     */
    private boolean resumed;
    /**
     * Error code, -1 when unset
     */
    int errorCode = -1;
    /**
     * Request code to be used for permissions
     */
    private final static int locationRequestCode = 1;
    /**
     * Array of permissions for requesting location access
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    /**
     * Whether links are opened in an external app instead of the WebView
     */
    private boolean useFallbackHandler = false;
    /**
     * Indicates whether the WebView is currently loading or not.
     */
    private boolean loading = false;
    /**
     * Enables geolocation access
     */
    private boolean geolocationEnabled = false;
    /**
     * Enables zooming
     */
    private boolean zoomEnabled = true;

    /**
     * Static, so one helper is shared by every instance of this screen; it is only consulted by
     * shouldShowPrompt.
     */
    private static AndromoActivity.PromptHelper adController = new AndromoActivity.PromptHelper();

    /**
     * Stores the callback pending for location access permissions
     */
    private GeolocationPermissions.Callback locationCallback = null;
    /**
     * Stores the current requesting origin.
     */
    private String locationOrigin = null;

    /**
     * Receives every page event and navigation from the WebView. It updates the outer currentUrl
     * and loading fields and routes links either to the WebView or to external intents.
     */
    private final class AppWebViewClient extends WebViewClient {
        /**
         * Written by nearly every branch of handleUrl and its two intent helpers. It is read only
         * when an about:blank navigation asks to replay the last handled link.
         */
        String lastUrl = "";

        /**
         * Reacts only when the failing URL equals currentUrl. Errors for other addresses, such as
         * images or scripts within the page, are ignored. The page is replaced with about:blank,
         * which onPageFinished then clears from history. The retry dialog is shown only while the
         * activity is resumed and not finishing, so no dialog is attached to a paused or closing
         * screen.
         */
        private void handleLoadError(WebView view, String failingUrl) {
            if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html122630.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           // currentUrl still holds the failed address here, because onPageStarted
                           // never stores about:blank.
                           if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
           }
        }
        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the action view puts the plain refresh icon back in place of the spinner
            // set by updateRefreshItem.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            // Requires CookieSyncManager.createInstance, which onCreate calls before any page
            // loads.
            CookieSyncManager.getInstance().sync();
            // Clears the whole back history when the blank error placeholder finishes, so the back
            // key cannot step onto it or onto pages before it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the last real page, which the refresh item
            // and the retry button both reload.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        /**
         * The legacy overload; both overloads funnel into handleLoadError.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        /**
         * The request-based overload is also called for subresources, which is why handleLoadError
         * compares the failing URL with currentUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            handleLoadError(view, request.getUrl().toString());
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns true once the activity is started. Any exception, for example
         * ActivityNotFoundException when no app handles the action, returns false, and a toast
         * appears only when errorResource is non-zero. The callers shown here pass a non-zero
         * resource and ignore the result.
         */
        private boolean startActionIntent(String action, Uri uri, int errorResource) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html122630.this.startActivity(intent);
                return true;
            }
            catch (Exception e) {
                if (errorResource != 0) {
                    Toast.makeText(
                            Html122630.this.getApplicationContext(),
                            errorResource,
                            Toast.LENGTH_SHORT)
                    .show();
                }
                return false;
            }
        }

        /**
         * Works like startActionIntent, except that the intent is built by IntentLauncher from the
         * URI and scheme, and the failure toast always uses the generic no-app message.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                Html122630.this.startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(
                        Html122630.this.getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
        }

        /**
         * The request-based overload goes straight to handleUrl with the parsed request URI.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded in lastUrl and the navigation is cancelled by
            // returning true.
            if ((url != null) && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }
            lastUrl = url;
            return true;
        }

        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Internal links are always consumed, whether or not IntentLauncher could open them; a
            // failure only shows a toast naming the link.
            if (UriChecks.isInternalLink(uri)) {
                if (!IntentLauncher.openUri(Html122630.this, uri)) {
                    Toast.makeText(
                            Html122630.this.getApplicationContext(),
                            Html122630.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayText(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Each scheme branch passes the URI through FallbackIntents.withCode with a fixed code
            // before starting the intent. Each branch returns true even when no app could be
            // started, so the WebView never tries to load these schemes itself.
            if ("tel".equals(scheme)) {
                startActionIntent(
                        Intent.ACTION_DIAL,
                        FallbackIntents.withCode(UriChecks.normalize(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            // sms and smsto are handled here only when fallback mode is off. With fallback mode
            // on, they fall through to the fallback block below.
            if ((!useFallbackHandler) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startExternalIntent(FallbackIntents.withCode(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, FallbackIntents.withCode(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, FallbackIntents.withCode(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, FallbackIntents.withCode(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, FallbackIntents.withCode(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // In fallback mode, non-web links are converted by FallbackIntents.toFallbackUri and
            // opened externally. Web links are recorded and left for the WebView to load by
            // returning false.
            if (useFallbackHandler) {
                String fallbackUrl = null;
                Uri fallbackUri = null;
                try {
                    if (!UriChecks.isWebLink(uri)) {
                        fallbackUri = FallbackIntents.toFallbackUri(uri);
                        fallbackUrl = fallbackUri.toString();
                        // Only ActivityNotFoundException is caught here. Any other exception from
                        // opening the URL goes to the outer catch.
                        try {
                            IntentLauncher.openUrl(view.getContext(), fallbackUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(
                                    Html122630.this.getApplicationContext(),
                                    R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                        lastUrl = fallbackUrl;
                        return true;
                    } else {
                        lastUrl = url;
                        return false;
                    }
                }
                catch (Exception e) {
                    if (UriChecks.isWebLink(uri)) {
                        Toast.makeText(
                                Html122630.this.getApplicationContext(),
                                Html122630.this.getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.getDisplayText(uri)))
                                , Toast.LENGTH_SHORT)
                                .show();
                    }
                    else {
                        // A non-null fallbackUri means the conversion succeeded and a later step
                        // threw, so the converted address is both reported and recorded.
                        if (fallbackUri != null) {
                            Toast.makeText(
                                    Html122630.this.getApplicationContext(),
                                    Html122630.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayText(fallbackUri)),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            lastUrl = fallbackUrl;
                            return true;
                        }
                        else {
                            Toast.makeText(
                                    Html122630.this.getApplicationContext(),
                                    Html122630.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayText(uri)),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                    lastUrl = url;
                    return true;
                }
            }
            // This asset address is loaded by the WebView without being recorded in lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean useLastUrl = false;
                if (lastUri != null) {
                    scheme = lastUri.getScheme();
                    if ("andromo".equals(scheme) || "tel".equals(scheme) ||
                            "mailto".equals(scheme) || "geo".equals(scheme) ||
                            "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) || "smsto".equals(scheme)) {
                        useLastUrl = true;
                    }
                }
                if (useLastUrl) {
                    handleUrl(view, lastUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Ordinary links are recorded and returned as false, so the WebView loads them itself.
            lastUrl = url;
            return false;
        }
    }

    /**
     * Handles geolocation prompts and storage quota requests from page scripts.
     */
    private final class AppChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {

            // When geolocation is off, every origin is refused at once without any permission
            // check.
            if (geolocationEnabled) {
                int fineLocationPermission = PackageManager.PERMISSION_DENIED;
                int coarseLocationPermission = PackageManager.PERMISSION_DENIED;
                if (ContextCompat.checkSelfPermission(
                        Html122630.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    fineLocationPermission = PackageManager.PERMISSION_GRANTED;
                }
                if (ContextCompat.checkSelfPermission(
                        Html122630.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    coarseLocationPermission = PackageManager.PERMISSION_GRANTED;
                }
                // Both fine and coarse location must already be granted to skip the request. A new
                // prompt replaces any callback and origin still pending.
                if ((fineLocationPermission != PackageManager.PERMISSION_GRANTED) ||
                        (coarseLocationPermission != PackageManager.PERMISSION_GRANTED)) {
                    locationCallback = callback;
                    locationOrigin = origin;
                    // Ask directly unless a rationale should be shown first.
                    if (!(ActivityCompat.shouldShowRequestPermissionRationale(
                            Html122630.this,
                            Manifest.permission.ACCESS_FINE_LOCATION))
                        && !(ActivityCompat.shouldShowRequestPermissionRationale(
                            Html122630.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        // The outcome arrives in onRequestPermissionsResult under
                        // locationRequestCode, which invokes the stored callback.
                        ActivityCompat.requestPermissions(
                                Html122630.this,
                                locationPermissions,
                                locationRequestCode);
                    }
                    else {
                        // OK goes on to the system request. Cancel, or dismissing the dialog,
                        // denies through the stored callback, so the page always gets an answer.
                        String msg = Html122630.this.getString(
                                R.string.location_permission_request);
                        // Note that we only expect Yes or No.
                        DialogInterface.OnClickListener onClickListener =
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Html122630.this,
                                                locationPermissions,
                                                locationRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        locationCallback.invoke(locationOrigin,
                                                false, false);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener =
                                new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                locationCallback.invoke(locationOrigin,
                                        false, false);
                            }
                        };
                        new AlertDialog.Builder(Html122630.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();
                    }
                }
                else {
                    // Access is allowed without asking the user, and retain is false, so the
                    // WebView asks again on the next request.
                    callback.invoke(origin, true, false);
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. For example, an estimate of 5 MB yields a quota of
            // 10 MB.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it on webView. A missing
     * method or a failed call is swallowed, so the lifecycle callbacks that use this carry on.
     * Nothing happens before onCreate has assigned webView.
     */
    private void callWebViewMethod(String methodName)
    {
        if (webView != null) {
            try {
                java.lang.reflect.Method method =
                        WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException unused) {
                /* noop */
            } catch (IllegalAccessException unused) {
                /* noop */
            } catch (InvocationTargetException unused) {
                /* noop */
            }
        }
    }

    @Override
    protected final boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // The class list comes from a string array resource rather than being built in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final boolean shouldShowPrompt() {
        // The decision is delegated to the shared adController with the fixed key "none".
        return adController.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html122630_activity_title);
    }

    @Override
    protected final void setupContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Runs the base ad loading first, then fills the content ad layout. onCreate also fills the
     * same layout directly.
     */
    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Replaces the refresh icon with a small spinner while a page loads. It does nothing until
     * onCreateOptionsMenu has stored refreshItem, which covers loads that start before the menu
     * exists.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called on the creation of the activity.
     *
     * @param savedInstanceState Instance state from the last pause
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.Html122630_activity_title);
        // Must come before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppChromeClient());
        // The chrome client also checks geolocationEnabled, so pages are refused even if this
        // setting were on.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage lives under the app's own data folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, mixed content uses compatibility mode and third-party cookies are
        // accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives zoom support and the wide viewport together, while the on-screen zoom
        // buttons stay hidden, so zoom is by gesture only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads are offered to an app that can view the URL with its MIME type. If none
        // exists, the URL is handed to IntentLauncher.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });
        
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.callerio.twicelyricswallpaper.NAVIGATION_PAGE");
        }
        if ((page != null) && !page.equals("")) {
            page = "file:///android_asset/Html122630" + page;
            webView.loadUrl(page);
        }
        else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Html122630_webview_content));
            }
        }
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page began loading before the menu existed, the spinner is applied now.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through WebView history first and only falls to the base
        // behavior when there is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // After a load error the WebView shows about:blank while currentUrl keeps the real
        // address, so reloading currentUrl retries the intended page. Refresh is reported as
        // handled even when webView is null.
        if (i == R.id.refresh) {
            // If the current URL is still available, simply use it instead of reload.
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                }
                else {
                    webView.reload();
                }
            }
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing. Clearing resumed stops handleLoadError from
        // showing dialogs while the screen is in the background.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Acts only on this screen's location request while a callback is pending; all other
        // results go to the base activity.
        if ((requestCode == locationRequestCode) &&
            (locationCallback != null) && (locationOrigin != null)) {
            boolean allowed = false;
            // An empty result array, as when the request is interrupted, counts as denied.
            // Otherwise every entry must be granted; fine granted with coarse denied gives false.
            if (grantResults.length > 0) {
                allowed = true;
                for (int grantResult: grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }
            // The decision is not retained, so access is only granted for now.
            locationCallback.invoke(locationOrigin, allowed, false);
            // Clearing both fields means a later result cannot answer the same prompt twice.
            locationCallback = null;
            locationOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView and cookie syncing, and re-enables the error
        // dialog.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView's back and forward list, which onCreate restores when it is not given
        // a page extra.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
