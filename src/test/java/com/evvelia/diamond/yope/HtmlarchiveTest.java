/*
 * Exercises the Htmlarchive_1586958895_d2920ef895 screen through Robolectric's ShadowWebView,
 * which loads nothing by itself, so tap() and start() push each loaded page onto the shadow
 * history to give back navigation something to pop. Tests cover the start page and title, in-view
 * navigation and back, refresh, links that become dial, view or browser intents, archive links
 * that stay inside the asset folder, and the offline dialog's retry.
 */
package com.evvelia.diamond.yope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HtmlarchiveTest {
    private static final String FOLDER = "file:///android_asset/Htmlarchive_1586958895_d2920ef895";
    private static final String START = FOLDER + "/index.html";
    private static final String PAGE2 = FOLDER + "/page2.html";

    private Htmlarchive_1586958895_d2920ef895 activity;
    private WebView webView;

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(Htmlarchive_1586958895_d2920ef895.class, intent).setup().get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        // Runs the client's page-load callbacks once, as a real page load would.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    /** What the WebView does for a tapped link: ask the client, then load the page itself. */
    private boolean tap(String url) {
        WebViewClient client = web().getWebViewClient();
        boolean handled = client.shouldOverrideUrlLoading(webView, url);
        if (!handled) {
            webView.loadUrl(url);
            web().pushEntryToHistory(url);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // True means the client handled the link and the WebView loaded nothing.
        return handled;
    }

    private void back() {
        // Sends a full key press, down then up, then idles so any work the screen posted has run
        // before the next assertion.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        open(null);
        webView.loadUrl(activity.getString(R.string.Htmlarchive_1586958895_d2920ef895_webview_content));
        // The start page goes into history so that back from a second page has an entry to return
        // to; a second back then finishes the activity.
        web().pushEntryToHistory(START);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheStartPageWithTheTitle() {
        open(null);
        assertEquals(START, web().getLastLoadedUrl());
        assertEquals("HTML Archive", activity.getTitle().toString());
    }

    @Test
    public void linksOpenInTheWebViewAndBackReturns() {
        start();
        assertFalse(tap(PAGE2));
        assertEquals(PAGE2, webView.getOriginalUrl());
        back();
        assertEquals(START, webView.getOriginalUrl());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());

        start();
        tap(PAGE2);
        // After the render process is reported gone, one back finishes the activity instead of
        // returning to the start page.
        web().getWebViewClient().onRenderProcessGone(webView, null);
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshReloadsTheCurrentPage() {
        start();
        tap(PAGE2);
        // The WebView now reports another URL, so the refresh is expected to reload the page the
        // screen tracked, page2.
        webView.loadUrl("about:blank");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(PAGE2, web().getLastLoadedUrl());
    }

    @Test
    public void phoneMailMapAndStoreLinksStartTheirIntents() {
        start();
        assertTrue(tap("tel:+1-555-0100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the number with its dashes removed.
        assertEquals("tel:+15550100", dial.getDataString());
        assertTrue(tap("tel:*100%23"));
        // The escaped %23 must reach the dialer as a literal #.
        assertEquals("*100#", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
        for (String link : new String[]{"mailto:studio@example.com", "geo:0,0?q=studio", "market://details?id=x"}) {
            assertTrue(tap(link));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getDataString());
        }
        // With checkActivities on, starting an activity that nothing resolves throws, so the mail
        // link must fall back to the no-email toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        tap("mailto:studio@example.com");
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void externalLinksGoToTheBrowser() {
        start();
        assertTrue(tap("http://example.com/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/", browser.getDataString());
        // The WebView stays on the start page because the link went to another app.
        assertEquals(START, webView.getUrl());
    }

    @Test
    public void anArchiveLinkOpensItsPageInsideTheArchiveOnly() {
        start();
        assertTrue(tap("andromo://Htmlarchive_1586958895_d2920ef895/page2.html"));
        // The archive link starts a new instance of this screen; opening it with that intent shows
        // the linked page.
        open(shadowOf(activity).getNextStartedActivity());
        assertEquals(PAGE2, web().getLastLoadedUrl());
        tap("andromo://Htmlarchive_1586958895_d2920ef895");
        open(shadowOf(activity).getNextStartedActivity());
        assertEquals(START, web().getLastLoadedUrl());
        // A NAVIGATION_PAGE that climbs out of the archive folder falls back to the start page.
        open(new Intent().putExtra("com.evvelia.diamond.yope.NAVIGATION_PAGE", "/../secret.html"));
        assertEquals(START, web().getLastLoadedUrl());
    }

    @Test
    public void aFailedPageShowsTheOfflineDialogAndRetries() {
        start();
        tap(PAGE2);
        // ERROR_HOST_LOOKUP for the current page: the screen blanks the view and shows a dialog
        // whose positive button reloads the failed page.
        web().getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", web().getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE2, web().getLastLoadedUrl());
    }
}
