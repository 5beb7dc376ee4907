/*
 * Shows a web page whose address comes in the "url" intent extra, swapping in a tappable no-data
 * panel when there is no network or the main page fails. initViews wires the views and lets
 * initWebSettings build the wait dialog. It then installs the WebView client and starts the first
 * load. The client's callbacks show and hide the dialog, switch between page and panel using the
 * shared loadFailed flag, and fetch the page title into the header through the local_obj bridge.
 * Tapping the panel retries, and the back bar and back key walk the history before closing.
 */
package com.landatro.doctormrb.activity.tool;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CustomedDialog;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.NetworkUtils;
import com.orhanobut.logger.Logger;

public class SecondLevelActivity extends BaseActivity implements View.OnClickListener {

    private WebView webView;
    private LinearLayout noDataLayout;
    private LinearLayout backLayout;
    private TextView titleText;
    String url;
    private CustomedDialog waitDialog;
    /**
     * Set by a main-frame error and cleared only by a retry from the panel, so it outlives the
     * empty document loaded after the error.
     */
    private boolean loadFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_level);

        url = getIntent().getStringExtra("url");

        initViews();
    }

    private void initViews() {
        noDataLayout = (LinearLayout) findViewById(R.id.line_no_data);
        noDataLayout.setOnClickListener(this);
        backLayout = (LinearLayout) findViewById(R.id.line_back);
        backLayout.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title);
        webView = (WebView) findViewById(R.id.webView);

        // Must run before the client is set and the page loaded, because it creates the waitDialog
        // that onPageStarted shows on the first load.
        initWebSettings();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                waitDialog.show();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of going on.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                waitDialog.dismiss();
                // After a failed load (and the empty document it loads) the panel stays until tapped.
                noDataLayout.setVisibility(loadFailed ? View.VISIBLE : View.GONE);
                webView.setVisibility(loadFailed ? View.GONE : View.VISIBLE);
                super.onPageFinished(view, url);
                // The script wraps the first title element's text as '<head>'+text+'</head>' and
                // passes it to showSource; on a page with no title element the script throws and
                // the header keeps its old text.
                view.loadUrl("javascript:window.local_obj.showSource('<head>'+" +
                        "document.getElementsByTagName('title')[0].innerHTML+'</head>');");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger.e("================onReceivedError");
                // A failed image or script leaves the page shown.
                if (!request.isForMainFrame()) {
                    return;
                }
                // Must be set before loadDataWithBaseURL, because the empty document's own
                // onPageFinished reads it.
                loadFailed = true;
                view.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                webView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                if (waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            }
        });
        // TextUtils.isEmpty is true for both null and "", so either network type counts as no
        // connection: nothing is loaded and the panel shows at once.
        if (TextUtils.isEmpty(NetworkUtils.getNetworkType(mContext))) {//无网络
            if (waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            webView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        } else {//有网络进入
            webView.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            webView.loadUrl(url);
        }
        webView.addJavascriptInterface(new InJavaScriptLocalObj(),
                "local_obj");

    }

    private void initWebSettings() {
        waitDialog = CustomedDialog.getWaitInstance(mContext, "");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // With no network the panel stays and a toast shows; otherwise loadFailed is cleared
            // first so that a good load's onPageFinished reveals the page.
            case R.id.line_no_data:
                if (TextUtils.isEmpty(NetworkUtils.getNetworkType(mContext))) {//无网络
                    if (waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    AppUtils.showToast("网络连接超时，请稍后重试");
                    webView.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                } else {//有网络进入
                    loadFailed = false;
                    webView.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.GONE);
                    webView.loadUrl(url);
                }

                break;
            case R.id.line_back:
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    public class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            String titlestr = html.replace("<head>", "").replace("</head>", "");//title
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    titleText.setText(titlestr);
                }
            });
            Log.d("HTML", html);
        }
    }

    //WebView里回退按钮的处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with history goes back a page and consumes the key; back without history finishes
        // the activity but still returns false, as does any other key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }


}
