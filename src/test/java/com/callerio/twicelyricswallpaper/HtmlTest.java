package com.callerio.twicelyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HtmlTest {
    private static final String PAGE = "file:///android_asset/Html122630/index.html";
    /**
     * All four fields are reset by open, which builds a new activity, so they always refer to the
     * latest screen.
     */
    private ActivityController<Html122630> controller;
    private Html122630 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        open(new Intent(RuntimeEnvironment.getApplication(), Html122630.class));
    }

    private void open(Intent intent) {
        // setup runs the activity up to resumed, so the failing-page test can later pause it
        // through controller.
        controller = Robolectric.buildActivity(Html122630.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView1);
        // The client the activity installed; tests call its callbacks themselves, because the
        // shadow WebView records loads without running them.
        client = shadowOf(webView).getWebViewClient();
    }

    private boolean follow(String url) {
        // True means the client handled the URL itself; false means it leaves the URL for the
        // WebView to load.
        return client.shouldOverrideUrlLoading(webView, url);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensPageRefreshesAndGoesBack() throws Exception {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // A relative page given in EXTRA_NAVIGATION_PAGE is resolved against the Html122630 asset
        // folder.
        open(new Intent(activity, Html122630.class).putExtra(IntentLauncher.EXTRA_NAVIGATION_PAGE, "/more.html"));
        assertEquals("file:///android_asset/Html122630/more.html", shadowOf(webView).getLastLoadedUrl());

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // While a page loads, the refresh item shows a ProgressBar as its action view, and
        // finishing the load removes it.
        client.onPageStarted(webView, PAGE, null);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        client.onPageFinished(webView, PAGE);
        assertNull(refresh.getActionView());
        webView.loadUrl("about:blank");
        // Refresh is consumed and brings back PAGE after the view has moved to about:blank.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory("file:///android_asset/Html122630/more.html");
        // With two history entries, the back key is consumed and moves the WebView back once
        // instead of leaving the screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void linksGoToTheirApps() {
        // The dial intent's number comes out as 5550100, with the dash and space removed.
        assertTrue(follow("tel:555-010 0"));
        Intent intent = started();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:5550100", intent.getDataString());
        // Following about:blank repeats the last link followed, here a second dial with the same
        // number.
        assertTrue(follow("about:blank"));
        assertEquals("tel:5550100", started().getDataString());

        // All of these schemes are passed on unchanged in an ACTION_VIEW intent.
        for (String url : new String[] {"mailto:a@example.com", "geo:0,0?q=Seoul", "market://details?id=x", "vnd.youtube:abc"}) {
            assertTrue(follow(url));
            intent = started();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // sms links use ACTION_SENDTO instead.
        assertTrue(follow("sms:5550100"));
        intent = started();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("sms:5550100", intent.getDataString());

        // An https link is left to the WebView and starts no activity; about:blank then loads that
        // link in the view, again starting nothing.
        assertFalse(follow("https://example.com/"));
        assertNull(started());
        assertTrue(follow("about:blank"));
        assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
        assertNull(started());
    }

    @Test
    public void toastWhenNoAppCanOpenTheLink() {
        // From here on, an intent that no activity resolves fails to start, so each link takes the
        // no-app path and shows its own toast; the URL serves as the assertion message to name the
        // failing case.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] cases = {
                {"tel:5550100", "The dialer is not available."},
                {"mailto:a@example.com", "No email clients are configured."},
                {"geo:0,0", "No app found to open this map location."},
                {"market://details?id=x", "No app found to open this market link."},
                {"vnd.youtube:abc", "No app found to open this link."},
                {"sms:5550100", "No app found to open this link."},
        };
        for (String[] c : cases) {
            assertTrue(follow(c[0]));
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void internalLinkOpensItsSection() {
        assertTrue(follow("andromo://Html122630/more.html"));
        Intent intent = started();
        assertEquals(Html122630.class.getName(), intent.getComponent().getClassName());
        assertEquals("/more.html", intent.getStringExtra(IntentLauncher.EXTRA_NAVIGATION_PAGE));

        // An unknown section starts nothing and shows a toast with its name.
        assertTrue(follow("andromo://Nowhere"));
        assertNull(started());
        assertEquals("Failed to open Nowhere", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failingPageOffersRetryWhileResumed() {
        client.onPageStarted(webView, PAGE, null);
        // An error for a resource other than the page, such as an image, leaves the page loaded
        // and shows no dialog.
        client.onReceivedError(webView, -2, "failed", "https://example.com/missing.png");
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());

        // An error on the page itself replaces it with about:blank and, while the screen is
        // resumed, shows a retry dialog whose positive button reloads the page.
        client.onReceivedError(webView, -2, "failed", PAGE);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        ShadowDialog.reset();
        // Once the screen is paused, the page is still replaced by about:blank, but no dialog is
        // shown.
        controller.pause();
        client.onReceivedError(webView, -2, "failed", PAGE);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void geolocationDeniedWhileOff() {
        final Object[] answer = new Object[3];
        // The callback records its arguments; the prompt is answered at once with the same origin
        // and allow set to false.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                (origin, allow, retain) -> { answer[0] = origin; answer[1] = allow; answer[2] = retain; });
        assertEquals("https://example.com", answer[0]);
        assertEquals(false, answer[1]);
    }
}
