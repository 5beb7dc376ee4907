/*
 * Builds the absolute URLs the app sends to its server. Each endpoint path is joined to BASE_URL,
 * followed by a fixed query of app, platform, partner, the cached token and format, then any extra
 * encoded parameters. Most endpoint constants embed an interface version between two
 * VERSION_SEPARATOR markers. That marker stays in the url until HttpRequester.splitVersion removes
 * it and sends the version as a header. The token handlers rely on the "token=" pair that buildUrl
 * always writes and rewrite it after a renewal. buildReportUrl instead makes a report page link
 * from a stored base address and an encrypted parameter string.
 */
package com.landatro.doctormrb.http;

import android.content.Context;
import android.text.TextUtils;

import com.landatro.doctormrb.scanreport.bean.DocIndex;
import com.landatro.doctormrb.utils.AppCacheManager;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.DesUtils;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.orhanobut.logger.Logger;

import java.net.URLEncoder;

public class ApiUrls {
    private static final String APP_ID = "2";
    private static final String PLATFORM = "AD";
    private static final String PARTNER = "PARTNER_ID";
    private static final String FORMAT = "json";

    /**
     * splitVersion cuts at the first two occurrences and also uses this value as a regex pattern.
     * It must therefore not appear elsewhere in a url and must contain no regex special
     * characters.
     */
    public static final String VERSION_SEPARATOR = "##"; // 接口版本号分隔符

    private static final String CHARSET = "UTF-8";

    /**
     * Taken from a JVM system property when that property is set, otherwise the default given.
     */
    public static final String BASE_URL = System.getProperty("doctormrb.base_url", "http://app.example/mobile-webapp");

    /**
     * TOKEN, GET_IMAGE and DOC_STREAM have no version marker, so requests to them go out with an
     * empty api-version header.
     */
    public static final String TOKEN = "/api/token";
    /**
     * Pattern is path##version##. For example, splitVersion later turns LOGIN into /api/user/login
     * with version 1.0.1 or 1.0.0, as written in each constant.
     */
    public static final String GET_URLS = "/api/get_urls" + VERSION_SEPARATOR + "1.0.1" + VERSION_SEPARATOR;
    public static final String LOGIN = "/api/user/login" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String SEND_IDENTIFY_CODE = "/api/send_identify_code" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String REGISTER = "/api/user/register" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String RESET_PASSWORD = "/api/user/reset_password" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String MODIFY_PASSWORD = "/api/user/modify_password" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String GET_IMAGE = "/api/get_image";
    public static final String GET_USER_INFO = "/api/user/get_info" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String EDIT_USER = "/api/user/edit" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String FEEDBACK = "/api/feedback" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String GET_ALL_GROUPS = "/api/group/get_all" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String GET_GROUP_DETAILS = "/api/group/get_group_details" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;

    public static final String EDIT_GROUP = "/api/group/edit" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String RESORT_GROUP = "/api/group/resort" + VERSION_SEPARATOR + "1.0.1" + VERSION_SEPARATOR;
    public static final String REMOVE_GROUP = "/api/group/remove" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String GET_PATIENT_VISITS = "/api/clinic_visit/get_patient_visits" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String GET_ALL_PATIENTS = "/api/patient/get_all" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String GET_PATIENT_REPORT_TYPES = "/api/doc/get_patient_report_types" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String GET_DOCS_BY_REPORT_TYPE = "/api/doc/get_docs_by_report_type" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String GET_DOCS_BY_REPORT_CLASS = "/api/doc/get_docs_by_report_class" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String ADD_GROUP_PATIENT = "/api/group/add_group_patient" + VERSION_SEPARATOR + "1.0.1" + VERSION_SEPARATOR;
    public static final String REMOVE_PATIENTS = "/api/group/remove_patients" + VERSION_SEPARATOR + "1.0.1" + VERSION_SEPARATOR;
    public static final String REMOVE_ALL_ATTENTION = "/api/patient/remove_all_attention" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String GET_ALL_GROUP = "/api/patient/get_all_group" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String REGROUP = "/api/patient/regroup" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String GET_CURRENT_VERSION = "/api/get_current_version" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String GET_DOCS_BY_VISIT= "/api/doc/get_docs_by_visit" + VERSION_SEPARATOR + "1.0.0" + VERSION_SEPARATOR;
    public static final String DOC_STREAM = "/api/doc/stream";

    /**
     * 构建服务器接口路径
     */
    public static String buildUrl(String path) {
        // The token is read on every call, so a url built before a renewal keeps the old value
        // until replaceToken patches it.
        String token = AppCacheManager.getToken();
        StringBuffer sBuffer = new StringBuffer(BASE_URL);
        // The path, marker included, goes before the '?'. A built url therefore looks like
        // BASE_URL/api/user/login##1.0.0##?app=2&plat=AD&partner=PARTNER_ID&token=...&format=json.
        sBuffer.append(path + "?");
        sBuffer.append("app=").append(APP_ID).append("&plat=").append(PLATFORM).append("&partner=").append(PARTNER).append("&token=").append(token).append("&format=").append(FORMAT);
        return sBuffer.toString();
    }


    /**
     * 构建动态参数路径
     */
    public static String buildUrlWithParams(String path, String[] paramNames, String[] paramValues) {
        StringBuffer sBuffer = new StringBuffer(buildUrl(path));
        // Null or empty name arrays give the plain buildUrl result; the token request is built
        // this way.
        if (paramNames != null && paramNames.length > 0) {
            try {
                // paramValues needs at least as many entries as paramNames. Names are appended raw
                // and values are URL-encoded as UTF-8. An exception, such as a null value, ends
                // the loop and keeps only the pairs appended before it.
                for (int i = 0; i < paramNames.length; i++) {
                    sBuffer.append("&" + paramNames[i] + "=").append(URLEncoder.encode(paramValues[i], CHARSET));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.i("=====get: " + sBuffer.toString());
        return sBuffer.toString();
    }

    /**
     * 构建文件流路径
     */
    public static String buildDocStreamUrl(DocIndex docIndex) {
        if (docIndex != null) {
            Logger.i("isWeb: " + docIndex.getIs_web() + "isExistFlag : " + docIndex.getExist_flag() + "docRowkey: " + docIndex.getDoc_rowkey());
        }
        String path = "";
        // Without a DocIndex or a non-empty row key, the result is an empty string, which
        // HttpRequester's scheme check then drops. resource_flag gets + "" because the value array
        // holds strings.
        if (docIndex != null && !TextUtils.isEmpty(docIndex.getDoc_rowkey())) {
            path = buildUrlWithParams(ApiUrls.DOC_STREAM, new String[]{
                    "docrowkey", "hospital_no","resource_flag"}, new String[]{
                    docIndex.getDoc_rowkey(), docIndex.getHospital_no(), docIndex.getResource_flag() + ""});
            Logger.i("====path: " + path);
        }
        return path;
    }

    public static String buildReportUrl(final Context context,
                                        final String visitId, final String patientId, final String hospitalNo, final String reportNo) {

        // The report page address comes from preferences; if none is stored, no link can be made.
        String url = (String) PreferenceUtils.get(context, AppConstants.PRESCRIPTION_REPORT_KEY, "");
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        try {
            // 构造请求参数
            StringBuilder builder = new StringBuilder();
            // Values are joined without encoding; the whole string is encoded only once, after
            // encryption.
            builder.append("visitId=").append(visitId);
            builder.append("&patientId=").append(patientId);    // 患者号
            builder.append("&hospitalNo=").append(hospitalNo);
            builder.append("&hpData=").append("1");    // 定值
            builder.append("&reportNo=").append(reportNo);  // 报告单号
            builder.append("&isApp=").append("1"); // 定值
            builder.append("&htmlVersion=").append("1"); // 定值
            String params = builder.toString();
            Logger.i("===============params: " + params);
            // DesUtils encrypts the whole query with a fixed key. The result is URL-encoded and
            // sent as the one parameter named parameter.
            params = DesUtils.encrypt(params, "DES_KEY_PLACEHOLDER");
            Logger.i("===================params.des: " + params);
            String realUrl = url + "?parameter=" + URLEncoder.encode(params, "UTF-8");
            Logger.i("=====================realUrl: " + realUrl);
            return realUrl;

        } catch (Exception e) {
            // Any failure in encryption or encoding gives the same empty string as a missing base
            // address.
            e.printStackTrace();
        }
        return "";
    }

}
