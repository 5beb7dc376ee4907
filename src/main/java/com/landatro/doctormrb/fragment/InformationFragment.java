/*
 * Shows a server-chosen page in a WebView. loadPage checks the network, asks the server for a URL
 * list with the query parameter type set to "7", reads the "doctor_toolkit" field and loads that
 * address. The WebViewClient shows a wait dialog while a page loads and sends every link click to
 * SecondLevelActivity. It swaps between the WebView and the no-data panel according to loadFailed.
 * After each page it injects script that passes the page title to JsObject, which hands it through
 * titleHandler to titleView. Tapping the no-data panel retries loadPage. Because onCreateView is
 * overridden completely, BaseFragment's creatView and initWidget hooks do not run here.
 */
package com.landatro.doctormrb.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CustomedDialog;
import com.landatro.doctormrb.activity.tool.SecondLevelActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.NetworkUtils;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

/**
 * 类描述： 医学资讯
 */

public class InformationFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout fragmentLayout;
    private View rootView;
    private WebView webView;
    private CustomedDialog waitDialog;
    private TextView titleView;
    private boolean hidden;
    private String doctorToolkitUrl;
    private int screenHeight;
    private int screenWidth;
    private LinearLayout noDataLayout;
    /**
     * Only a main-frame error sets this, and only a successful URL response clears it;
     * onPageFinished reads it to choose which view to show.
     */
    private boolean loadFailed;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with no parent, using the context cached in BaseFragment.onCreate.
        rootView = View.inflate(context, R.layout.fragment_information, null);
        fragmentLayout = (LinearLayout) rootView.findViewById(R.id.fragment);
        screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        initViews();
        return rootView;
    }

    private void initViews() {
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.line_no_data);
        noDataLayout.setOnClickListener(this);
        titleView = (TextView) rootView.findViewById(R.id.title);
        webView = (WebView) rootView.findViewById(R.id.webView);
        initWebSettings();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                //show dialog
                waitDialog = CustomedDialog.getWaitInstance(context, "");
                waitDialog.show();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation a page starts opens in SecondLevelActivity with the address in
                // the "url" extra. Returning true keeps this WebView on its current page, while
                // loadUrl calls made from code still load here.
                Intent intent = new Intent(context, SecondLevelActivity.class);
                intent.putExtra("url", url);
                context.startActivity(intent);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Cancelling means that any certificate error stops the load.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // dismiss dialog
                waitDialog.dismiss();
                // After a failed load the panel stays until tapped.
                noDataLayout.setVisibility(loadFailed ? View.VISIBLE : View.GONE);
                webView.setVisibility(loadFailed ? View.GONE : View.VISIBLE);
                super.onPageFinished(view, url);
                // The injected script wraps the text of the first title element in head tags and
                // calls showSource on the interface that initViews registers.
                view.loadUrl("javascript:window.jsObject.showSource('<head>'+" + "document.getElementsByTagName('title')[0].innerHTML+'</head>');");
            }

            //加载网络错误
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger.e("================onReceivedError");
                // A failed image or script leaves the page shown.
                if (!request.isForMainFrame()) {
                    return;
                }
                loadFailed = true;
                webView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);

                // onReceivedError can fire before onPageStarted has built a dialog, so the dismiss
                // is guarded.
                if (waitDialog.isShowing()) waitDialog.dismiss();

            }
        });
        loadPage();
        // The object is exposed under the name jsObject, which the script injected in
        // onPageFinished calls, and it is available to pages loaded after this call.
        webView.addJavascriptInterface(new JsObject(), "jsObject");
    }

    private void initWebSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);//启用js
        settings.setBuiltInZoomControls(true);//显示放大缩小
        settings.setUseWideViewPort(true);//自适应屏幕
        settings.setLoadWithOverviewMode(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.line_no_data:
                loadPage();
                break;
        }
    }

    private void loadPage() {
        // An empty network type counts as offline: the panel is shown with a toast and no request
        // is made.
        if (TextUtils.isEmpty(NetworkUtils.getNetworkType(context))) {
            webView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
            AppUtils.showToast("网络连接超时，请稍后重试");
        } else {
            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/get_urls##1.0.1##", new String[]{"type"}, new String[]{"7"}), new ApiJsonResponseHandler() {
                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    // loadFailed is cleared before the new URL loads, so onPageFinished shows the
                    // WebView unless a main-frame error arrives first.
                    loadFailed = false;
                    noDataLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    String data = baseEntry.getData();
                    JSONObject jsonObject = JSON.parseObject(data);
                    doctorToolkitUrl = jsonObject.getString("doctor_toolkit");
                    webView.loadUrl(doctorToolkitUrl);
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // This tracks show and hide through fragment transactions, and isHideOrShow returns true
        // while the fragment is hidden.
        this.hidden = hidden;
    }

    public boolean isHideOrShow() {
        return hidden;
    }

    // javascript interface
    public class JsObject {
        @JavascriptInterface
        public void showSource(String html) {
            // The head tags added by the injected script are stripped, so "<head>News</head>"
            // becomes "News".
            String titlestr = html.replace("<head>", "");
            titlestr = titlestr.replace("</head>", "");
            // showSource is called on a WebView bridge thread, not the UI thread, so the title is
            // posted to titleHandler instead of being set here.
            Message msg = Message.obtain();
            msg.obj = titlestr;
            titleHandler.sendMessage(msg);
        }

    }

    /**
     * The Handler is bound to the Looper of the thread that constructs this fragment, and
     * titleView is updated on that thread.
     */
    private Handler titleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String string = (String) msg.obj;
            titleView.setText(string);
        }
    };

}
