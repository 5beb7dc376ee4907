/*
 * Shows one report as a web page inside a WebView, using a DocIndex taken from saved state or, if
 * none was saved, from the fragment arguments. initData configures the WebView for zoomable,
 * cached pages and installs clients that show and hide a shared wait dialog and switch between the
 * page and a no-data layout. It then calls lazyLoad, which loads only after initData has run and
 * while userVisible is set. loadDocument builds the report URL from four DocIndex fields. When
 * that URL is empty, it first fetches the URL configuration, stores it in preferences and builds
 * the URL again.
 */
package com.landatro.doctormrb.scanreport;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CustomedDialog;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.fragment.BaseFragment;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.scanreport.bean.DocIndex;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.NetworkUtils;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

public class DocumentWebPageFragment extends BaseFragment implements View.OnClickListener {
    WebView webView;
    @Override
    public View creatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_document_html, null);
        return view;
    }
    private LinearLayout noDataLayout;
    @Override
    public void initWidget(View view) {
        webView= (WebView) view.findViewById(R.id.wv_h5);
        noDataLayout= (LinearLayout) view.findViewById(R.id.line_no_data);
        // The no-data layout is the retry target handled in onClick.
        noDataLayout.setOnClickListener(this);
    }

    private DocIndex docIndex = null;
    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        if (savedInstanceState != null) {
            docIndex= (DocIndex) savedInstanceState.getSerializable("docIndex");
        }
    }

    @Override
    protected void saveState(Bundle outState) {
        super.saveState(outState);
        if (docIndex != null) {
            outState.putSerializable("docIndex", docIndex);
        }
    }



    @Override
    public void initData(Bundle savedInstanceState) {
        // A DocIndex restored by restoreState is kept; the arguments are read only while it is
        // still null.
        if (docIndex == null) {
            docIndex= (DocIndex) getArguments().getSerializable("docIndex");
        }
        // webView is found in initWidget, which must have run before this.
        webSettings= webView.getSettings();
        // 如果访问的页面中有JavaScript，则webView必须设置支持JavaScript
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        //support zoom
        webSettings.setSupportZoom(true);//设置支持缩放
        webSettings.setBuiltInZoomControls(true);//设置出现放大缩小按钮；
        // Wide viewport together with overview mode and an initial scale of 1 lays the page out at
        // full width and shows it zoomed out to fit the screen. Pinch zoom stays available, but
        // the on-screen zoom buttons are hidden.
        webSettings.setUseWideViewPort(true);//设置双击放大缩小
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);//自适应屏幕设置
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false);//是否显示缩小控制器
        webView.setInitialScale(1);
        //启用DOM存储
        webSettings.setDomStorageEnabled(true);
        // 设置 Application Caches 缓存目录
        int appCacheMaxSize = 5*1024*1024;
        // 5*1024*1024 gives 5,242,880 bytes for the application cache.
        webSettings.setAppCacheMaxSize(appCacheMaxSize);
        String appCacheDir = context.getApplicationContext()
                .getDir("cache", Context.MODE_PRIVATE).getPath();
        // The cache directory is private to the app and is obtained through the application
        // context.
        webSettings.setAppCachePath(appCacheDir);
        // 设置可以访问文件
        webSettings.setAllowFileAccess(true);
        // 设置支持缓存
        webSettings.setAppCacheEnabled(true);
        // 设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // LOAD_CACHE_ELSE_NETWORK, set just above, serves a cached copy even if it is stale and
        // uses the network only when no copy exists. The dialog created here is shown and
        // dismissed by every callback and by loadDocument, so it must exist before any load
        // starts.
        dialog = CustomedDialog.getWaitInstance(context, "正在加载...");

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 closes the dialog even if onPageFinished has not been called yet.
                if (newProgress == 100) {
                    dialog.dismiss();
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // 展示 加载中的 Dialog
                dialog.show();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // 关闭 加载中的 Dialog
                dialog.dismiss();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A failed load, and the empty document that replaces it, keep the no-data layout.
                if (!loadFailed) {
                    // After a successful load the page replaces the no-data layout, including
                    // after a retry from onClick.
                    noDataLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                Logger.e("================onReceivedError");
                // A failed image or script leaves the report as it is.
                if (!request.isForMainFrame()) {
                    return;
                }
                // Set before the blank document loads, because loading it fires onPageFinished,
                // which must then leave the no-data layout in place.
                loadFailed = true;
                // Loading empty HTML replaces the WebView's own error page with a blank one.
                view.loadDataWithBaseURL(null, "",
                        "text/html", "utf-8", null);
                webView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                // 关闭 加载中的 Dialog
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            // 证书校验失败时不继续加载
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

        });

        // Set only after the clients are installed, so lazyLoad cannot start a load before the
        // dialog and error handling are ready.
        dataInitialized = true;
        lazyLoad();

    }

    private WebSettings webSettings;
    @Override
    protected void lazyLoad() {
        // Any call before initData, or while userVisible is false, returns without loading.
        if (!dataInitialized || !userVisible) {
            return;
        }
        loadDocument();
    }

    @Override
    public void setListener() {
    }

    private boolean dataInitialized;

    @Override
    public void onDestroy() {
            super.onDestroy();
            // destroy releases the WebView, which must not be used after this point.
            webView.destroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.line_no_data:
                // Retries through loadDocument, which rebuilds the url and fetches the
                // configuration when it is still missing.
                webView.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                //先检查网络是否连接
                String errorMsgCode = NetworkUtils.isNetworkAvailable(context);
                // If the network check fails, the no-data layout comes back without any request
                // being made, and no toast is shown here.
                if (!TextUtils.isEmpty(errorMsgCode)) {
                    webView.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                    return;
                }
                loadDocument();
                break;
        }
    }

    private CustomedDialog dialog;
    private String url;
    private boolean loadFailed;
    /**
     * 加载原始数据文档
     */
    private void loadDocument() {
        // Cleared on every attempt, so a page that loads after an earlier failure shows the
        // WebView again.
        loadFailed = false;
        // The URL is rebuilt on each call from the visit id, patient id, hospital number and
        // report number; an empty result takes the configuration branch below.
        url=ApiUrls.buildReportUrl(context,docIndex.getVisit_id(),docIndex.getPatient_id(),docIndex.getHospital_no(),docIndex.getReport_no());
        //先检查网络是否连接
        String errorMsgCode = NetworkUtils.isNetworkAvailable(context);
        // Any visible dialog is closed and the no-data layout is shown; nothing is requested.
        if (!TextUtils.isEmpty(errorMsgCode)) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            webView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }else{
            if (!TextUtils.isEmpty(url)) {
                // The wait dialog for this load is shown by onPageStarted, not here.
                webView.loadUrl(url);
            } else {
                // 地址为空时先获取地址配置，保存后再拼接报告地址
                String getUrlsUrl = ApiUrls.buildUrlWithParams("/api/get_urls##1.0.1##",
                        new String[]{"type"}, new String[]{"0"});
                // The dialog is closed on a response, on an error and in onFinish alike, so it
                // cannot stay open whichever way the request ends.
                HttpRequester.getJson(getUrlsUrl, new ApiJsonResponseHandler() {
                    @Override
                    public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse,BaseEntry response) {
                        super.handleResponse(statusCode, headers, rawJsonResponse,response);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onResponseReady(BaseEntry baseEntry) {
                        // Each of the eight values is read from the data object and stored under
                        // the same key name it has in the response. getString gives null for a key
                        // the response lacks, and that null is passed to PreferenceUtils as it is.
                        JSONObject data= JSON.parseObject(baseEntry.getData());
                        PreferenceUtils.put(context, AppConstants.ANDROID_720_KEY,data.getString(AppConstants.ANDROID_720_KEY));
                        PreferenceUtils.put(context, AppConstants.ANDROID_1080_KEY,data.getString(AppConstants.ANDROID_1080_KEY));
                        PreferenceUtils.put(context, AppConstants.LAW_CLAUSE_KEY,data.getString(AppConstants.LAW_CLAUSE_KEY));
                        PreferenceUtils.put(context, AppConstants.INSTRUCTION_KEY,data.getString(AppConstants.INSTRUCTION_KEY));
                        PreferenceUtils.put(context, AppConstants.PUSH_URL_KEY,data.getString(AppConstants.PUSH_URL_KEY));
                        PreferenceUtils.put(context, AppConstants.SHARE_PAGE_KEY,data.getString(AppConstants.SHARE_PAGE_KEY));
                        PreferenceUtils.put(context, AppConstants.PRESCRIPTION_REPORT_KEY,data.getString(AppConstants.PRESCRIPTION_REPORT_KEY));
                        PreferenceUtils.put(context, AppConstants.PRESCRIPTION_REPORT_APP_KEY,data.getString(AppConstants.PRESCRIPTION_REPORT_APP_KEY));
                        url=ApiUrls.buildReportUrl(context,docIndex.getVisit_id(),docIndex.getPatient_id(),docIndex.getHospital_no(),docIndex.getReport_no());
                        // If the URL is still empty, nothing is loaded and the layout stays as it
                        // was.
                        if (!TextUtils.isEmpty(url )) {
                            webView.loadUrl(url);
                        }
                    }
                    @Override
                    public void handleError(int statusCode, Header[] headers, Throwable throwable,
                                            String rawJsonData, BaseEntry errorResponse) {
                        super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // A failed configuration request shows the no-data layout so the user can
                        // tap it to retry.
                        webView.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }

    }
    private Timer timer;
    private TimerTask timerTask;
    private final int timeoutMillis=10000;
    private final int timeoutWhat=9527;
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == timeoutWhat) {
                System.out.println("===》 收到消息: webView超时");
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                webView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
        }
    };
}
