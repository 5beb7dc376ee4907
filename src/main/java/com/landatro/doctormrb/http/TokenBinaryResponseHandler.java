/*
 * Binary response handler, used for images and document streams, that renews an expired token once
 * and replays a GET request. Unlike ApiJsonResponseHandler, expiry is signalled by the HTTP status
 * TOKEN_EXPIRED_CODE, so renewal starts in onFailure. The token endpoint's JSON reply then arrives
 * in onSuccess as bytes. HttpRequester.getBinary records url and method on the handler before
 * sending, and retryCount and retrying carry the state across the three requests. Subclasses
 * receive data through handleBinary.
 */
package com.landatro.doctormrb.http;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.landatro.doctormrb.MainApplication;
import com.landatro.doctormrb.bean.TokenVo;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;

/**
 * 自动获取Token值的请求，如果token值过期，则获取Token后自动再次重新请求数据
 */
public class TokenBinaryResponseHandler extends BinaryHttpResponseHandler{

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST1 = "POST1";
    public static final String METHOD_POST2 = "POST2";
    /**
     * Content types the library lets through to onSuccess; a body of any other type is reported as
     * a failure.
     */
    private static String[] DEFAULT_CONTENT_TYPES = new String[] {
            "application/octet-stream",
            "application/octet-stream;charset=UTF-8",
            "image/jpeg",
            "image/png",
            "image/gif"
    };
    /**
     * This is an HTTP status, not a JSON error code.
     */
    private static int TOKEN_EXPIRED_CODE = 441;
    /**
     * Only ever raised from 0 to 1, so at most one renewal per handler.
     */
    private int retryCount = 0;
    private boolean retrying = false;    //是否正在重新获取Token值

    // 请求属性保存
    private Context context;
    private String method;
    private String url;
    private RequestParams params;
    private HttpEntity entity;
    private String contentType;


    public TokenBinaryResponseHandler(String[] allowedContentTypes) {
        super(allowedContentTypes);
    }

    public TokenBinaryResponseHandler() {
        this(DEFAULT_CONTENT_TYPES);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
        Logger.i("==========onSuccess.statusCode: " + statusCode);
        if(retrying){   //重新请求Token值
            retrying = false;
            // During renewal, the bytes are the token endpoint's JSON, decoded with the platform
            // default charset.
            String binaryStr = new String(binaryData);
            TokenVo tokenVo = JSON.parseObject(binaryStr, TokenVo.class);
            saveToken(tokenVo.getToken());
            // Example: ...&token=old&format=json becomes ...&token=NEW&format=json. getBinary then
            // records this new url on the handler.
            String newUrl = replaceToken(url, tokenVo.getToken());
            Logger.i("===重新获取token令牌后的：newUrl: ===" + newUrl);
            if(TokenBinaryResponseHandler.METHOD_GET.equals(method)){
                HttpRequester.getBinary(newUrl, this);
            } else {
                handleBinary(binaryData);
            }
        } else {
            handleBinary(binaryData);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
        Logger.i("==========onFailure.statusCode: " + statusCode);
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                Logger.i("==" + headers[i].getName() + " : " + headers[i].getValue());
            }
        }

        // Failures with any other status are only logged, and no subclass hook is called.
        if(statusCode == TOKEN_EXPIRED_CODE){   // token值过期
            // retrying true means the token request itself got this status; retryCount 1 means the
            // replay did. Both cases end with a toast.
            if(retryCount == 1 || retrying){    // 请求过一次还不行，放弃重试
                AppUtils.showToast("服务器异常");
            } else {
                retryCount++;
                retrying = true;
                // The token url has no version marker, so this request carries an empty
                // api-version header.
                HttpRequester.resendBinary(ApiUrls.buildUrlWithParams(ApiUrls.TOKEN, new String[]{}, new String[]{}), this);
            }
        }
    }

    /**
     * 替换url中token值
     */
    private String replaceToken(String url, String token) {
        int beginIndex = url.indexOf("token=") + "token=".length();
        int overIndex = url.indexOf("&", beginIndex);
        if (overIndex == -1) {
            overIndex = url.length();
        }

        return url.substring(0, beginIndex) + token + url.substring(overIndex); // 旧token可能为空串，不能用replace
    }

    /**
     * 缓存token值
     */
    private void saveToken(String token) {
        // Stored with PreferenceUtils under "TOKEN". ApiJsonResponseHandler saves through
        // AppCacheManager.setToken instead, and that is where buildUrl reads the token from.
        PreferenceUtils.put(MainApplication.getAppContext(), "TOKEN", token);
    }

    /**
     * 获得图片并处理
     */
    public void handleBinary(byte[] binaryData) {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public RequestParams getParams() {
        return params;
    }

    public void setParams(RequestParams params) {
        this.params = params;
    }


    public HttpEntity getEntity() {
        return entity;
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }


    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

}
