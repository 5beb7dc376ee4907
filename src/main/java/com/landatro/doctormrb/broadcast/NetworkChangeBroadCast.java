/*
 * On each connectivity broadcast, reads the wifi and mobile network states and, when either link
 * is usable, fetches a set of URLs from the server and saves them in preferences. The SYNC_H5_KEY
 * preference acts as a once-only gate: it starts false, is set true only after a successful
 * response, and stops any later fetch once set. The Context from the latest onReceive is kept in a
 * field because the asynchronous response callback writes preferences through it after onReceive
 * has returned.
 */
package com.landatro.doctormrb.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.PreferenceUtils;

import cz.msebera.android.httpclient.Header;

public class NetworkChangeBroadCast extends BroadcastReceiver {

    /**
     * Overwritten on every onReceive; fetchUrlsIfNeeded and the later response callback both read
     * it.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Devices without a radio (e.g. wifi-only tablets) return no NetworkInfo for that type
        NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo.State wifiState = wifiInfo != null ? wifiInfo.getState() : null;
        NetworkInfo.State mobileState = mobileInfo != null ? mobileInfo.getState() : null;
        // First branch: both radios report a state, wifi is not connected and mobile is connected
        // (e.g. wifi DISCONNECTED, mobile CONNECTED). Second branch: wifi is connected, whatever
        // mobile shows. On a device with no mobile radio, mobileState is null and only the wifi
        // branch can fire.
        if (wifiState != null && mobileState != null
                && NetworkInfo.State.CONNECTED != wifiState
                && NetworkInfo.State.CONNECTED == mobileState) {
            fetchUrlsIfNeeded();
        } else if (wifiState != null && NetworkInfo.State.CONNECTED == wifiState) {
            fetchUrlsIfNeeded();
        }

    }

    private void fetchUrlsIfNeeded() {
        // Defaults to false, so the first broadcast with a usable network triggers a fetch.
        boolean isSync = (boolean) PreferenceUtils.get(context, AppConstants.SYNC_H5_KEY, false);
        if (!isSync) {
            fetchUrls();
        }
    }

    //储存一次请求到本地
    private void fetchUrls() {
        // Adds a single query parameter, type=0, to the given path.
        String url = ApiUrls.buildUrlWithParams("/api/get_urls##1.0.1##",
                new String[]{"type"}, new String[]{"0"});
        HttpRequester.getJson(url, new ApiJsonResponseHandler() {
            @Override
            public void onResponseReady(BaseEntry baseEntry) {
                String data = baseEntry.getData();
                // The response's data string is parsed as a JSON object; getString yields null for
                // any key the server omits, and that null is what gets stored.
                JSONObject jsonObject = JSON.parseObject(data);
                PreferenceUtils.put(context, AppConstants.ANDROID_720_KEY, jsonObject.getString(AppConstants.ANDROID_720_KEY));
                PreferenceUtils.put(context, AppConstants.ANDROID_1080_KEY, jsonObject.getString(AppConstants.ANDROID_1080_KEY));
                PreferenceUtils.put(context, AppConstants.LAW_CLAUSE_KEY, jsonObject.getString(AppConstants.LAW_CLAUSE_KEY));
                PreferenceUtils.put(context, AppConstants.INSTRUCTION_KEY, jsonObject.getString(AppConstants.INSTRUCTION_KEY));
                PreferenceUtils.put(context, AppConstants.PUSH_URL_KEY, jsonObject.getString(AppConstants.PUSH_URL_KEY));
                PreferenceUtils.put(context, AppConstants.SHARE_PAGE_KEY, jsonObject.getString(AppConstants.SHARE_PAGE_KEY));
                PreferenceUtils.put(context, AppConstants.PRESCRIPTION_REPORT_KEY, jsonObject.getString(AppConstants.PRESCRIPTION_REPORT_KEY));
                PreferenceUtils.put(context, AppConstants.PRESCRIPTION_REPORT_APP_KEY, jsonObject.getString(AppConstants.PRESCRIPTION_REPORT_APP_KEY));
                // Written last, after all eight values are stored. The error path never sets it,
                // so a failed request is retried on the next qualifying broadcast.
                PreferenceUtils.put(context, AppConstants.SYNC_H5_KEY, true);
            }

            @Override
            public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                // Only defers to the base handler; the sync flag stays false.
                super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }
}
