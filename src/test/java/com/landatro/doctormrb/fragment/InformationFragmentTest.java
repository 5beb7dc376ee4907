/*
 * Tests the information tab's web page and the second-level page by playing the WebView's part by
 * hand, since Robolectric's shadow WebView loads nothing. The tests fetch each page's HTML from
 * the server over java.net.URL and call the client's onPageStarted, onPageFinished,
 * onReceivedError and shouldOverrideUrlLoading themselves. finishPage follows the title flow:
 * after onPageFinished the app loads a javascript: URL calling showSource on its bridge, and the
 * test answers by invoking that method by reflection. The tab's bridge is jsObject; the
 * second-level page's is local_obj.
 */
package com.landatro.doctormrb.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.landatro.doctormrb.AppTestBase;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.MainActivity;
import com.landatro.doctormrb.activity.tool.SecondLevelActivity;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InformationFragmentTest extends AppTestBase {

    private static String fetch(String url) throws Exception {
        // Reads the whole body and decodes it as UTF-8 so the page's titles compare equal to the
        // expected strings.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the first capture group of the first match; if nothing matches, the assertion fails
     * with the regex as its message.
     */
    private static String find(String html, String regex) {
        Matcher m = Pattern.compile(regex).matcher(html);
        assertTrue(regex, m.find());
        return m.group(1);
    }

    /** What the WebView reports when a load of this url, the page's own or one of its images, can't connect. */
    private static void failLoad(WebView webView, String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the other fields are fixed values.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
        // Calls the onReceivedError overload that takes a request and an error object, the one
        // that can tell a page failure from an image failure.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, error);
    }

    /** Loads the page as the WebView would, then runs the title script's call on the named bridge. */
    private static void finishPage(WebView webView, String bridge, String html) throws Exception {
        // The last loaded URL is taken as the page's URL before the finish callback replaces it
        // with the javascript: call.
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // Only the prefix is checked; the argument the script would pass is built by the test
        // below.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window." + bridge + ".showSource("));
        Object js = shadowOf(webView).getJavascriptInterface(bridge);
        // Only the title text goes through, wrapped in head tags: a title of "A" is passed as
        // "<head>A</head>", since find returns the inner group.
        fromBridge(() -> js.getClass().getMethod("showSource", String.class).invoke(js, "<head>" + find(html, "<title>(.*?)</title>") + "</head>"));
    }

    /** The tab shows the toolkit page and its title; a link opens the second-level page with its title; back leaves it. */
    @Test
    public void toolkitLinkOpensSecondLevelPage() throws Exception {
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), AppConstants.UID_KEY, "U1");
        MainActivity main = start(MainActivity.class, new Intent().putExtra("fragment", "information"));
        WebView webView = main.findViewById(R.id.webView);
        String toolkit = server.baseUrl() + "/pages/toolkit";
        waitFor(() -> toolkit.equals(shadowOf(webView).getLastLoadedUrl()));
        String html = fetch(toolkit);
        finishPage(webView, "jsObject", html);
        assertEquals("医生工具箱", ((TextView) main.findViewById(R.id.title)).getText().toString());

        // The first href ending in n=2 is used as the link under test.
        String link = find(html, "href=\"([^\"]*n=2)\"");
        // True means the app handles the link itself, by starting the second-level page instead of
        // letting the WebView follow it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        Intent next = nextStarted(main);
        assertEquals(SecondLevelActivity.class.getName(), next.getComponent().getClassName());
        // The link is passed unchanged in the "url" extra.
        assertEquals(link, next.getStringExtra("url"));

        SecondLevelActivity second = start(SecondLevelActivity.class, next);
        WebView page = second.findViewById(R.id.webView);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        finishPage(page, "local_obj", fetch(link));
        assertEquals("临床检验参考值", ((TextView) second.findViewById(R.id.title)).getText().toString());
        second.findViewById(R.id.line_back).performClick();
        assertTrue(second.isFinishing());
    }

    /** With no network the no-data view shows; tapping it once the network is back loads the page. */
    @Test
    public void noNetworkShowsNoDataUntilTapped() {
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), AppConstants.UID_KEY, "U1");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo active = cm.getActiveNetworkInfo();
        // A null active network is how the tab sees being offline; the real info is kept to
        // restore it later.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = start(MainActivity.class, new Intent().putExtra("fragment", "information"));
        View noData = main.findViewById(R.id.line_no_data);
        WebView webView = main.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals("网络连接超时，请稍后重试", lastToast());

        // The network is restored before the tap so that the retry can load.
        shadowOf(cm).setActiveNetworkInfo(active);
        noData.performClick();
        String toolkit = server.baseUrl() + "/pages/toolkit";
        waitFor(() -> toolkit.equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals(View.GONE, noData.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    /** An image that fails to load, on the tab's page or on a second-level page, leaves the page shown. */
    @Test
    public void failedImageLeavesPageShown() throws Exception {
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), AppConstants.UID_KEY, "U1");
        MainActivity main = start(MainActivity.class, new Intent().putExtra("fragment", "information"));
        WebView webView = main.findViewById(R.id.webView);
        String toolkit = server.baseUrl() + "/pages/toolkit";
        waitFor(() -> toolkit.equals(shadowOf(webView).getLastLoadedUrl()));
        finishPage(webView, "jsObject", fetch(toolkit));
        // A failure with the main-frame flag false, like an image, must not swap the page for the
        // no-data view.
        failLoad(webView, server.baseUrl() + "/files/missing.png", false);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.line_no_data).getVisibility());

        String link = find(fetch(toolkit), "href=\"([^\"]*n=2)\"");
        // Started directly with the same "url" extra the tab would send.
        SecondLevelActivity second = start(SecondLevelActivity.class, new Intent().putExtra("url", link));
        WebView page = second.findViewById(R.id.webView);
        finishPage(page, "local_obj", fetch(link));
        failLoad(page, server.baseUrl() + "/files/missing.png", false);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.line_no_data).getVisibility());
    }

    /** A page that can't load leaves the retry panel shown, on the tab and on a second-level page; tapping it loads the page. */
    @Test
    public void failedPageKeepsRetryPanel() throws Exception {
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), AppConstants.UID_KEY, "U1");
        MainActivity main = start(MainActivity.class, new Intent().putExtra("fragment", "information"));
        WebView webView = main.findViewById(R.id.webView);
        View noData = main.findViewById(R.id.line_no_data);
        String toolkit = server.baseUrl() + "/pages/toolkit";
        waitFor(() -> toolkit.equals(shadowOf(webView).getLastLoadedUrl()));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Calls are made in the order a real failed load reports them: start, error, then finish.
        // The finish that comes after the error must leave the panel up.
        client.onPageStarted(webView, toolkit, null);
        failLoad(webView, toolkit, true);
        client.onPageFinished(webView, toolkit);
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        touch(main, noData);
        waitFor(() -> noData.getVisibility() == View.GONE);
        finishPage(webView, "jsObject", fetch(toolkit));
        assertEquals(View.VISIBLE, webView.getVisibility());

        String link = find(fetch(toolkit), "href=\"([^\"]*n=2)\"");
        SecondLevelActivity second = start(SecondLevelActivity.class, new Intent().putExtra("url", link));
        WebView page = second.findViewById(R.id.webView);
        View panel = second.findViewById(R.id.line_no_data);
        WebViewClient pageClient = shadowOf(page).getWebViewClient();
        pageClient.onPageStarted(page, link, null);
        failLoad(page, link, true);
        pageClient.onPageFinished(page, link);
        // A later about:blank start and finish must not hide the panel either.
        pageClient.onPageStarted(page, "about:blank", null);
        pageClient.onPageFinished(page, "about:blank");
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, page.getVisibility());
        touch(second, panel);
        // Tapping the panel reloads the same link.
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        finishPage(page, "local_obj", fetch(link));
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** A key other than back, such as volume up, leaves the second-level page open; back closes it. */
    @Test
    public void otherKeysLeaveSecondLevelPageOpen() {
        SecondLevelActivity second = start(SecondLevelActivity.class, new Intent().putExtra("url", server.baseUrl() + "/pages/toolkit"));
        // Volume up is not handled as back, so the page stays open.
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(second.isFinishing());
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(second.isFinishing());
    }
}
