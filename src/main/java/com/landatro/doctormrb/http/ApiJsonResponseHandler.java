/*
 * Parses each JSON API reply into a BaseEntry and acts on its error_code. When the token has
 * expired, it renews the token once and then replays the request. Before sending, HttpRequester
 * stores the method, url, params, entity and content type on the handler, so onSuccess can rebuild
 * the same call with a fresh token written into the url. The token request and the replay both run
 * through this same instance. retryCount and retrying carry the state between them, which ties one
 * handler to one request. Subclasses receive results through handleResponse, handleError,
 * onResponseReady, onRequestStart and onRequestFinished, all of which are empty here.
 */
package com.landatro.doctormrb.http;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.bean.TokenVo;
import com.landatro.doctormrb.utils.AppCacheManager;
import com.landatro.doctormrb.utils.AppUtils;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;

/**
 * 自动获取token的请求
 */
public class ApiJsonResponseHandler extends BaseJsonHttpResponseHandler<BaseEntry> {

    /**
     * Tags that HttpRequester stores on the handler to choose how onSuccess replays the call: GET
     * through getJson, POST1 through postJson with params, POST2 through postEntity with entity,
     * content type and context.
     */
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST1 = "POST1";
    public static final String METHOD_POST2 = "POST2";
    // 请求属性保存
    private Context context;
    private String method;
    private String url;
    private RequestParams params;
    private HttpEntity entity;
    private String contentType;
    /**
     * Only ever raised from 0 to 1 and never reset, so a handler renews the token at most once in
     * its whole life.
     */
    private int retryCount = 0;
    /**
     * Decides whether a code-0 reply is the token endpoint's answer, to be saved and replayed, or
     * real data for the caller.
     */
    private boolean retrying = false; //是否正在重新获取Token值
    String label;
    private String versionCode = "";

    public ApiJsonResponseHandler() {
        super();
    }

    public ApiJsonResponseHandler(String encoding) {
        super(encoding);

    }

    /**
     * Called by the library with the BaseEntry produced by parseResponse; the branch taken depends
     * on the error_code read again from the raw text.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
        JSONObject jsonObject = JSON.parseObject(rawJsonResponse);
        int code = jsonObject.getIntValue("error_code");
        response.getError_code();
        // 换取token的中间步骤（过期通知、token应答）不交给调用者
        if (retrying ? code != 0 : (code != 3 || retryCount == 1)) {
            handleResponse(statusCode, headers, rawJsonResponse, response);
        }

        // 以下情况，针对手机上不需要作额外处理
        switch (code) {
            // These codes reach the caller only through handleResponse; nothing further is shown
            // or done.
            case -1:
            case -2:
            case 1:
            case 2:
            case 4:
            case 6:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                break;

            case 0: // 请求成功
                // A code-0 reply while retrying is the token endpoint's: its data holds a TokenVo.
                // The original url is rewritten with the new token and sent again through this
                // handler, and the send method records the new url and method on it.
                if (retrying) {
                    retrying = false;
                    TokenVo tokenVo = JSON.parseObject(response.getData(), TokenVo.class);
                    saveToken(tokenVo.getToken());
                    String newUrl = replaceToken(url, tokenVo.getToken());
                    Logger.i("===重新获取token令牌后的：newUrl: ===" + newUrl);
                    if (ApiJsonResponseHandler.METHOD_GET.equals(method)) {
                        HttpRequester.getJson(newUrl, this);
                    } else if (ApiJsonResponseHandler.METHOD_POST1.equals(method)) {
                        HttpRequester.postJson(newUrl, params, this);
                    } else if (ApiJsonResponseHandler.METHOD_POST2.equals(method)) {
                        HttpRequester.postEntity(context, newUrl, entity, contentType, this);
                    }
                } else {
                    // onResponseReady only ever sees code 0 replies, and it runs after
                    // handleResponse has already received the same reply.
                    onResponseReady(response);
                }
                break;

            case 5:
                // These codes show the server's own error_msg text in a toast.
                AppUtils.showToast(jsonObject.getString("error_msg"));
                break;

            case 7:
                AppUtils.showToast(jsonObject.getString("error_msg"));
                break;

            case 8:
                AppUtils.showToast(jsonObject.getString("error_msg"));
                break;

            case 9:
                AppUtils.showToast(jsonObject.getString("error_msg"));
                break;

            case 10:
                AppUtils.showToast(jsonObject.getString("error_msg"));
                break;

            case 11:
                AppUtils.showToast(jsonObject.getString("error_msg"));
                break;

            case 12:
            case 13:
                AppUtils.showToast(jsonObject.getString("error_msg"));
                break;

            case 14: // 就诊卡已绑定
                AppUtils.showToast("就诊卡已绑定");
                break;

            case 15: // 就诊卡号输入错误
                AppUtils.showToast("就诊卡号输入错误");
                break;

            case 16: // 无效就诊卡
                AppUtils.showToast("无效就诊卡");
                break;

            case 19: // 旧密码错误
                AppUtils.showToast("旧密码错误");
                break;

            case 39: // 不是首次绑定医疗卡。
                AppUtils.showToast("不是首次绑定医疗卡，身份证号不可更改");
                break;

            case 998:
                AppUtils.showToast(jsonObject.getString("error_msg"));
                break;

            // retrying true here means the token endpoint itself answered 3. retryCount 1 means
            // the replay still got 3. Both cases end with a toast, and the gate above has already
            // passed them to handleResponse.
            case 3: // 用户授权码已经过期或者未申请，需要重新获取用户授权码
                if (retryCount == 1 || retrying) { // 请求过一次还不行，放弃重试
                    Logger.e("=========================Token值的二次获取失败，请检查服务器===============================");
                    AppUtils.showToast("网络连接超时，请稍后重试");
                } else {
                    retryCount++;
                    retrying = true;
                    // resendJson does no url or method bookkeeping, so url, method, params and
                    // entity still describe the original call when the token arrives. The token
                    // url carries no version marker.
                    HttpRequester.resendJson(ApiUrls.buildUrlWithParams(ApiUrls.TOKEN, new String[]{}, new String[]{}), this);
                }
                break;

            default:
                AppUtils.showToastResource(response.getError_code());
                break;

        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
        Logger.e("=========================statusCode:" + statusCode);
        AppUtils.showToast("网络连接超时，请稍后重试");
        handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
    }

    @Override
    public void onStart() {
        super.onStart();
        onRequestStart();
    }

    @Override
    public void onFinish() {
        super.onFinish();
        onRequestFinished();
    }

    /**
     * 每个交给调用者的应答（error_code 为 0 或非 0）都会调用
     */
    public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
    }

    /**
     * 请求失败（网络错误、非2xx或无法解析）时调用
     */
    public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
    }

    public void onRequestStart() {
    }

    public void onRequestFinished() {
    }

    /**
     * 解析返回数据
     */
    @Override
    protected BaseEntry parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
        // The result becomes the response argument of onSuccess and onFailure. The isFailure flag
        // is not consulted.
        BaseEntry respose = null;
        try {
            respose = JSON.parseObject(rawJsonData, BaseEntry.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        respose.getError_msg();
        return respose;
    }

    public void onResponseReady(BaseEntry baseEntry) {

    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * 缓存token值
     */
    private void saveToken(String token) {
        // buildUrl reads the token from AppCacheManager, so every url built after this call
        // carries the new value.
        AppCacheManager.setToken(token);
    }

    /**
     * 替换url中token值
     */
    private String replaceToken(String url, String token) {
        // Example: with ...&token=old&format=json, beginIndex lands just after "token=" and
        // overIndex at "&format", giving ...&token=NEW&format=json. A last-position token runs to
        // the end of the url.
        int beginIndex = url.indexOf("token=") + "token=".length();
        int overIndex = url.indexOf("&", beginIndex);
        if (overIndex == -1) {
            overIndex = url.length();
        }

        return url.substring(0, beginIndex) + token + url.substring(overIndex); // 旧token可能为空串，不能用replace
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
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

}
