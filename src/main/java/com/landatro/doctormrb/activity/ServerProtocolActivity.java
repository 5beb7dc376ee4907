/*
 * Displays the service agreement page in a WebView on a screen whose title-bar back arrow simply
 * finishes it. The page address is read from preferences under LAW_CLAUSE_KEY, the value that
 * WelcomeActivity's loadUrls stores from the server's URL list. A wait dialog covers the screen
 * until the page reports that it has finished.
 */
package com.landatro.doctormrb.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CustomedDialog;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.PreferenceUtils;

/**
 * 服务协议
 */
public class ServerProtocolActivity extends BaseActivity {

    private TitleBarView titleBar;
    private WebView webView;
    private CustomedDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_protocol);
        addActivity(this);
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitleText("服务协议");
        titleBar.setBtnLeft(R.drawable.left_arrow);
        titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setTitleBarBackGroundColor(getResources().getColor(R.color.regist_bar_color));

        // The wait dialog stays up until onPageFinished dismisses it, or goes at once when there is
        // no URL to load. The page loads only after this point.
        waitDialog = CustomedDialog.getWaitInstance(mContext, "");
        waitDialog.show();

        // Defaults to an empty string when nothing was stored, for example when the URL list
        // request never succeeded; the empty check below then closes the dialog straight away.
        String dataUrl = (String) PreferenceUtils.get(mContext, AppConstants.LAW_CLAUSE_KEY, "");
        webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl(dataUrl);
        if (TextUtils.isEmpty(dataUrl)) {
            waitDialog.dismiss();
        }
        //设置Web视图
        WebViewClient mWebviewclient = new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A certificate error cancels the load instead of proceeding, so the page is not
                // shown over a connection that failed verification.
                handler.cancel();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Closes the wait dialog once the page reports that it has finished loading, then
                // keeps the default behaviour.
                waitDialog.dismiss();
                super.onPageFinished(view,url);
            }
        };
        webView.setWebViewClient(mWebviewclient);
    }
}
