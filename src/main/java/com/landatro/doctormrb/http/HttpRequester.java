/*
 * Sends the app's HTTP requests through android-async-http, with a new AsyncHttpClient for each
 * call. Every method checks connectivity first, strips the version marker with splitVersion, and
 * sends that version in the api-version header. getJson, postJson, postEntity and getBinary also
 * record the full url, marker included, and the request data on the handler, so the handler can
 * replay the call after a token renewal. resendJson and resendBinary send the token request
 * without touching that record.
 */
package com.landatro.doctormrb.http;

import android.content.Context;
import android.text.TextUtils;

import com.landatro.doctormrb.MainApplication;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.NetworkUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.HttpEntity;

public class HttpRequester {

    private static final String API_VERSION_HEADER = "api-version";

    public static void get(String url, AsyncHttpResponseHandler responseHandler) {
        // When offline, the request is dropped after a toast, and the handler gets no callback at
        // all, not even onStart or onFinish.
        if (!isNetworkAvailable()) return;
        // The startsWith("http") test already covers https. Any other url, including an empty one,
        // is ignored without notice.
        if (!(url.startsWith("http") || url.startsWith("https"))) return;
        String[] urls = splitVersion(url);
        AsyncHttpClient client = createClient(urls[1]);
        client.get(urls[0], responseHandler);
    }

    public static void getJson(String url, ApiJsonResponseHandler responseHandler) {
        if (!isNetworkAvailable()) return;
        if (!(url.startsWith("http") || url.startsWith("https"))) return;
        String[] urls = splitVersion(url);
        // The url kept on the handler still has its ##version## marker, so a replay after
        // replaceToken sends the same api-version header.
        responseHandler.setUrl(url);
        Logger.i("===request-url: " + urls[0] + " versionCode: " + urls[1]);
        responseHandler.setMethod(ApiJsonResponseHandler.METHOD_GET);
        AsyncHttpClient client = createClient(urls[1]);
        client.get(urls[0], responseHandler);
    }

    public static void resendJson(String url, ApiJsonResponseHandler responseHandler) {
        // There is no scheme check and no setUrl or setMethod here, so the handler keeps the
        // original request's data while the token request is in flight.
        if (!isNetworkAvailable()) return;
        String[] urls = splitVersion(url);
        AsyncHttpClient client = createClient(urls[1]);
        client.get(urls[0], responseHandler);
    }

    public static void getBinary(String url, TokenBinaryResponseHandler responseHandler) {
        Logger.i("===request-url: " + url);
        if (!isNetworkAvailable()) return;
        if (!(url.startsWith("http") || url.startsWith("https"))) return;
        responseHandler.setUrl(url);
        responseHandler.setMethod(TokenBinaryResponseHandler.METHOD_GET);
        String[] urls = splitVersion(url);
        AsyncHttpClient client = createClient(urls[1]);
        client.get(urls[0], responseHandler);
    }

    public static void resendBinary(String url, TokenBinaryResponseHandler baseBinaryResponse) {
        if (!isNetworkAvailable()) return;
        String[] urls = splitVersion(url);
        AsyncHttpClient client = createClient(urls[1]);
        client.get(urls[0], baseBinaryResponse);
    }

    /**
     * The same RequestParams object is stored and sent again if the handler replays this call.
     */
    public static void postJson(String url, RequestParams params, ApiJsonResponseHandler responseHandler) {
        Logger.i("===request-url: " + url);
        if (!isNetworkAvailable()) return;
        if (!(url.startsWith("http") || url.startsWith("https"))) return;
        String[] urls = splitVersion(url);

        responseHandler.setMethod(ApiJsonResponseHandler.METHOD_POST1);
        responseHandler.setUrl(url);
        responseHandler.setParams(params);
        AsyncHttpClient client = createClient(urls[1]);
        client.post(urls[0], params, responseHandler);
    }


    public static void postEntity(Context context, String url, HttpEntity entity, String contentType, ApiJsonResponseHandler responseHandler) {
        if (!isNetworkAvailable()) return;
        if (!(url.startsWith("http") || url.startsWith("https"))) return;
        responseHandler.setMethod(ApiJsonResponseHandler.METHOD_POST2);
        // The context is stored because the entity post overload needs it again when the handler
        // replays this call.
        responseHandler.setContext(context);
        responseHandler.setUrl(url);
        responseHandler.setEntity(entity);
        responseHandler.setContentType(contentType);
        String[] urls = splitVersion(url);
        AsyncHttpClient client = createClient(urls[1]);
        client.post(context, urls[0], entity, contentType, responseHandler);
    }

    public static boolean isNetworkAvailable() {
        String networkType = NetworkUtils.getNetworkType(MainApplication.getAppContext());

        // An empty network type counts as no connection, and each refused request shows the
        // tip_no_internet toast.
        if (TextUtils.isEmpty(networkType)) {
            AppUtils.showToastResource(R.string.tip_no_internet);
            return false;
        } else {
            return true;
        }
    }


    /**
     * Returns {url without marker, version}; with no marker, the version is an empty string.
     * Example: .../api/group/resort##1.0.1##?app=2... gives .../api/group/resort?app=2... and
     * 1.0.1. The markers are expected in pairs.
     */
    public static String[] splitVersion(String url) {
        String[] resUrl = {"", ""};

        int begin = url.indexOf(ApiUrls.VERSION_SEPARATOR);
        if (begin == -1) {
            resUrl[0] = url;
        } else {
            // 共有2个version_separator
            int second = url.indexOf(ApiUrls.VERSION_SEPARATOR, begin + ApiUrls.VERSION_SEPARATOR.length());
            String tempVersion = url.substring(begin, second + ApiUrls.VERSION_SEPARATOR.length());
            // replace removes every copy of the marker text, not just the first.
            resUrl[0] = url.replace(tempVersion, "");
            String versionCode = tempVersion.replaceAll(ApiUrls.VERSION_SEPARATOR, "");
            if(!TextUtils.isEmpty(versionCode)) {
                Logger.i("================versionCode: " + versionCode);
            }
            resUrl[1] = versionCode;
        }
        return resUrl;
    }

    private static AsyncHttpClient createClient(String versionCode) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Both values are in milliseconds: 100000 for reading and 10000 for connecting.
        client.setTimeout(100000);
        client.setConnectTimeout(10000);
        client.addHeader(API_VERSION_HEADER, versionCode);
        return client;
    }

    /**
     * Uses half of createClient's timeouts and adds no api-version header.
     */
    public static AsyncHttpClient createDefaultClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(50000);
        client.setConnectTimeout(5000);
        return client;
    }
}
