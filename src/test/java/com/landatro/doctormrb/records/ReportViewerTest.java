/*
 * Checks the two report viewers, which page through documents in a ViewPager whose pages show
 * either an image or a web report in a WebView. visitViewer walks from the patient detail through
 * a visit to the viewer, while ReportClassTest.openClass leads to the class viewer. page and
 * loadedUrl read fragment views and wait, because pages are built asynchronously. Tests steer the
 * test server with hold, release and fail, or store the report URL in preferences beforehand, to
 * choose whether the web page loads at once or first fetches the URLs. The WebView is driven
 * through its Robolectric shadow, with its client callbacks called by hand.
 */
package com.landatro.doctormrb.records;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.group.CheckItemDetailActivity;
import com.landatro.doctormrb.activity.group.MenberDetailActivity;
import com.landatro.doctormrb.activity.group.VisitDetailActivity;
import com.landatro.doctormrb.http.OkHttpUrlLoader;
import com.landatro.doctormrb.scanreport.DiagnoseClassfyReportScanActivity;
import com.landatro.doctormrb.scanreport.DiagnoseReportScanActivity;
import com.landatro.doctormrb.scanreport.bean.DocIndex;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportViewerTest extends RecordsTestBase {

    private static String title(android.app.Activity a) {
        return text(a.findViewById(R.id.title_bar), R.id.title_text);
    }

    /**
     * The three parts are joined with | as title|report name|count, for example 检验|检验-血常规|1/5, so
     * one assertion covers all three.
     */
    private static String shown(android.app.Activity a) {
        return title(a) + "|" + text(a.getWindow().getDecorView(), R.id.tv_report_detail_name) + "|"
                + text(a.getWindow().getDecorView(), R.id.tv_count);
    }

    /** The viewer over the documents of the newest visit of P1, opened from its visit detail at document i. */
    private static DiagnoseReportScanActivity visitViewer(int i) {
        MenberDetailActivity detail = VisitTest.allVisitsOf("P1");
        // List position 1 is the first visit, the newest; the list's positions run one ahead of
        // the visits.
        visitList(detail).performItemClick(null, 1, 0);
        VisitDetailActivity visit = start(VisitDetailActivity.class, nextStarted(detail));
        ListView reports = visit.findViewById(R.id.listview);
        waitFor(() -> reports.getAdapter() != null);
        // i counts documents across all report groups. left is reduced by each group's document
        // count until it falls inside a group. For example, with groups of 2, 1 and 2 documents, i
        // = 3 lands on the first document of the third group.
        int left = i;
        for (int r = 0; r < reports.getAdapter().getCount(); r++) {
            // getView with no convert view builds a fresh row just to click it, so the row does
            // not need to be laid out.
            ViewGroup docs = reports.getAdapter().getView(r, null, reports).findViewById(R.id.line_report_docs);
            if (left < docs.getChildCount()) {
                docs.getChildAt(left).performClick();
                break;
            }
            left -= docs.getChildCount();
        }
        return start(DiagnoseReportScanActivity.class, nextStarted(visit));
    }

    /** The view of the pager's page i. */
    private static View page(ViewPager pager, int i) {
        // Returns null until that page's fragment has created its view, which is why callers wait
        // on it.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    /** The report URL the web page at i has loaded, once it has. */
    private static String loadedUrl(ViewPager pager, int i) {
        String[] url = new String[1];
        // The wait ends only once the page exists and its WebView shadow has recorded a load.
        waitFor(() -> page(pager, i) != null
                && (url[0] = shadowOf((WebView) page(pager, i).findViewById(R.id.wv_h5)).getLastLoadedUrl()) != null);
        return url[0];
    }

    /** Pages through a visit's documents: an image from doc/stream, a web report with the DES parameter. */
    @Test
    public void visitViewerShowsImageAndWebReport() throws Exception {
        // With the report URL already stored, the web page can load straight away instead of
        // fetching the URLs.
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), AppConstants.PRESCRIPTION_REPORT_KEY,
                server.baseUrl() + "/pages/prescription_report");
        DiagnoseReportScanActivity scan = visitViewer(0);
        assertEquals("检验|检验-血常规|1/5", shown(scan));
        ViewPager pager = scan.findViewById(R.id.vp_diagnose_report_scan);
        // Page 0 is an image document, so the test waits until its ImageView has a drawable.
        waitFor(() -> ((ImageView) page(pager, 0).findViewById(R.id.document_show)).getDrawable() != null);
        // through the app's OkHttp loader, which the manifest's Glide module registers
        assertTrue(Glide.buildStreamModelLoader(GlideUrl.class, scan) instanceof OkHttpUrlLoader);

        // Index 3 shows as 4/5 and is the 处方 web page.
        pager.setCurrentItem(3);
        assertEquals("处方|处方|4/5", shown(scan));
        String url = loadedUrl(pager, 3);
        assertTrue(url, url.startsWith(server.baseUrl() + "/pages/prescription_report?parameter="));
        // The loaded URL is really opened against the test server, so the parameter must turn into
        // the served report containing 阿司匹林肠溶片.
        try (InputStream in = new URL(url).openStream()) {
            String report = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(report, report.contains("阿司匹林肠溶片"));
        }
    }

    /** With no report URL saved, the web page fetches the URLs, saves them and loads the report; a document without content shows no data. */
    @Test
    public void missingReportUrlIsFetchedAndEmptyDocumentShowsNoData() {
        // Index 21 of the visit JSON is the visit visitViewer opens. Its document 2 loses
        // doc_rowkey, and that document becomes the CT page checked below.
        JSONObject ct = (JSONObject) ((JSONObject) patient("P1").getJSONArray("visits").get(21)).getJSONArray("documents").get(2);
        ct.remove("doc_rowkey");
        // No report URL is stored in this test, so the page at index 4 has to fetch the URLs
        // first.
        DiagnoseReportScanActivity scan = visitViewer(4);
        assertEquals("病历|病历|5/5", shown(scan));
        ViewPager pager = scan.findViewById(R.id.vp_diagnose_report_scan);
        assertTrue(loadedUrl(pager, 4).startsWith(server.baseUrl() + "/pages/prescription_report?parameter="));
        // The fetch stores both URLs, the report one and the _app one, under their preference
        // keys.
        assertEquals(server.baseUrl() + "/pages/prescription_report",
                PreferenceUtils.get(scan, AppConstants.PRESCRIPTION_REPORT_KEY, ""));
        assertEquals(server.baseUrl() + "/pages/prescription_report_app",
                PreferenceUtils.get(scan, AppConstants.PRESCRIPTION_REPORT_APP_KEY, ""));

        pager.setCurrentItem(2);
        assertEquals("检查|检查-CT|3/5", shown(scan));
        // The document without content shows the no-data layout, and its image view stays hidden.
        waitFor(() -> page(pager, 2).findViewById(R.id.line_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page(pager, 2).findViewById(R.id.document_show).getVisibility());
    }

    /** Titles by report type: 0 其他, 1 检验, 2 检查, 4 病理, 5 处方, 6 病历, 7 体检, others 其他; types 1 and 2 add the class. */
    @Test
    public void titlesByReportType() {
        ArrayList<DocIndex> docs = new ArrayList<>();
        // Nine documents with report_type 0 to 8, each with class "C" plus its type, so each
        // type's title can be read off its own page.
        for (int t = 0; t < 9; t++) {
            DocIndex d = new DocIndex();
            d.setReport_type("" + t);
            d.setReport_class("C" + t);
            docs.add(d);
        }
        // Started directly with local documents; position "0" opens the pager on the first page.
        DiagnoseReportScanActivity scan = start(DiagnoseReportScanActivity.class, new Intent()
                .putExtra("docIndexes", docs).putExtra("total_count", "9").putExtra("position", "0").putExtra("diagnose_name", "x"));
        ViewPager pager = scan.findViewById(R.id.vp_diagnose_report_scan);
        StringBuilder titles = new StringBuilder();
        // Going to 1 and then back to 0 shows the title is redone on every page change, not just
        // read once at start.
        for (int t : new int[]{1, 0, 1, 2, 3, 4, 5, 6, 7, 8}) {
            pager.setCurrentItem(t);
            titles.append(shown(scan)).append(' ');
        }
        assertEquals("检验|检验-C1|2/9 其他|其他|1/9 检验|检验-C1|2/9 检查|检查-C2|3/9 其他|其他|4/9 病理|病理|5/9 处方|处方|6/9 "
                + "病历|病历|7/9 体检|体检|8/9 其他|其他|9/9 ", titles.toString());
    }

    /** The class viewer's paging: opened at the 20th document it loads page 2 at once; swiping reaches the 21st. */
    @Test
    public void classViewerLoadsNextPageAndPagesOn() {
        CheckItemDetailActivity check = ReportClassTest.openClass(VisitTest.allVisitsOf("P1"), "检验", "血常规");
        ListView docs = visitList(check);
        waitFor(() -> rows(docs) == 20);
        // List position 20 is the 20th document, so the viewer opens at 20/22 with only the first
        // page's documents in hand.
        docs.performItemClick(null, 20, 0);
        DiagnoseClassfyReportScanActivity scan = start(DiagnoseClassfyReportScanActivity.class, nextStarted(check));
        assertEquals("检验|检验-血常规|20/22", shown(scan));
        ViewPager pager = scan.findViewById(R.id.vp_diagnose_report_scan);
        // Opening on the last loaded document fetches page 2, which grows the adapter from 20 to
        // 22.
        waitFor(() -> pager.getAdapter().getCount() == 22);
        // Index 20 is the 21st document, the first one that came from page 2.
        pager.setCurrentItem(20);
        assertEquals("检验|检验-血常规|21/22", shown(scan));
    }

    /** Swiping on while the class viewer loads its next page asks for that page once; no report shows twice. */
    @Test
    public void classViewerLoadsEachPageOnce() {
        CheckItemDetailActivity check = ReportClassTest.openClass(VisitTest.allVisitsOf("P1"), "检验", "血常规");
        ListView docs = visitList(check);
        waitFor(() -> rows(docs) == 20);
        docs.performItemClick(null, 20, 0);
        // page 2 is still loading during the swipes
        server.hold("/api/doc/get_docs_by_report_class");
        DiagnoseClassfyReportScanActivity scan = start(DiagnoseClassfyReportScanActivity.class, nextStarted(check));
        ViewPager pager = scan.findViewById(R.id.vp_diagnose_report_scan);
        // These page changes near the end happen while page 2 is still being held, so each could
        // ask for that page again.
        pager.setCurrentItem(18);
        pager.setCurrentItem(17);
        server.release();
        waitFor(() -> pager.getAdapter().getCount() >= 22);
        // Once 22 is reached, the test waits up to 500 ms more for a second copy of page 2; the
        // count must still be exactly 22.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> pager.getAdapter().getCount() > 22 || System.currentTimeMillis() > end);
        assertEquals(22, pager.getAdapter().getCount());
    }

    /** The WebView's request of a page (main frame) or of a part of it, such as an image. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag change between calls. The flag is what separates a
        // failed page from a failed part of one, such as an image.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    /** The web report (page 3 of the visit viewer, with the report URL known) once it has loaded its URL. */
    private static View webReport() {
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), AppConstants.PRESCRIPTION_REPORT_KEY,
                server.baseUrl() + "/pages/prescription_report");
        ViewPager pager = visitViewer(3).findViewById(R.id.vp_diagnose_report_scan);
        // The returned URL is ignored; the call serves only to wait until page 3 has loaded.
        loadedUrl(pager, 3);
        return page(pager, 3);
    }

    /** A web report that fails to load keeps the no-data layout to retry, also after the empty document that replaces it has loaded. */
    @Test
    public void failedReportShowsRetry() {
        View report = webReport();
        WebView wv = report.findViewById(R.id.wv_h5);
        String url = shadowOf(wv).getLastLoadedUrl();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // as a WebView reports a page whose server does not answer; later loads report start and finish
        shadowOf(wv).performSuccessfulPageLoadClientCallbacks();
        client.onPageStarted(wv, url, null);
        // The error is for the main frame itself, and the error object passed is null.
        client.onReceivedError(wv, request(url, true), null);
        // Finish comes after the error. The no-data layout must survive it, so finishing must not
        // undo the error state.
        client.onPageFinished(wv, url);
        // Idling runs the UI changes the callbacks posted before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, report.findViewById(R.id.line_no_data).getVisibility());
        assertEquals(View.GONE, wv.getVisibility());
    }

    /** An image of a web report that fails to load leaves the report shown. */
    @Test
    public void failedReportImageKeepsReport() {
        View report = webReport();
        WebView wv = report.findViewById(R.id.wv_h5);
        String url = shadowOf(wv).getLastLoadedUrl();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        client.onPageStarted(wv, url, null);
        // Same start, error and finish sequence, but the failed request is an image, not the main
        // frame.
        client.onReceivedError(wv, request(server.baseUrl() + "/files/stamp.png", false), null);
        client.onPageFinished(wv, url);
        shadowOf(Looper.getMainLooper()).idle();
        // No replacement content was loaded with loadDataWithBaseURL, and the last loaded URL is
        // still the report.
        assertNull(shadowOf(wv).getLastLoadDataWithBaseURL());
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());
        assertEquals(View.VISIBLE, wv.getVisibility());
        assertEquals(View.GONE, report.findViewById(R.id.line_no_data).getVisibility());
    }

    /** A web report first shown without network, before the report URL was ever fetched, loads when its no-data layout is tapped with the network back. */
    @Test
    public void retryWithoutReportUrlFetchesItAndLoads() {
        DiagnoseReportScanActivity scan = visitViewer(0);
        ViewPager pager = scan.findViewById(R.id.vp_diagnose_report_scan);
        ConnectivityManager cm = (ConnectivityManager) scan.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored after the offline step.
        NetworkInfo active = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline while page 4 is first built.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Passing false turns off smooth scrolling, so page 4 is selected at once.
        pager.setCurrentItem(4, false);
        waitFor(() -> page(pager, 4) != null && page(pager, 4).findViewById(R.id.line_no_data).getVisibility() == View.VISIBLE);
        shadowOf(cm).setActiveNetworkInfo(active);
        // Tapping the no-data layout retries now that the network is back. No report URL was
        // stored, so the retry must fetch it first.
        touch(scan, page(pager, 4).findViewById(R.id.line_no_data));
        String url = loadedUrl(pager, 4);
        assertTrue(url, url.startsWith(server.baseUrl() + "/pages/prescription_report?parameter="));
    }

    /** When the report URL is missing and fetching it fails, the web page shows the no-data layout to retry. */
    @Test
    public void failedReportUrlFetchShowsRetry() {
        // Every request to get_urls fails, and no report URL is stored, so the web page at index 4
        // cannot learn its URL.
        server.fail("/api/get_urls");
        DiagnoseReportScanActivity scan = visitViewer(4);
        ViewPager pager = scan.findViewById(R.id.vp_diagnose_report_scan);
        waitFor(() -> page(pager, 4) != null && page(pager, 4).findViewById(R.id.line_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page(pager, 4).findViewById(R.id.wv_h5).getVisibility());
    }
}
