/*
 * Holds app-wide constants that other code reads directly: integer codes, string keys for
 * service-interface parameters and cached personal-info fields, pairs of arrays that put display
 * names beside codes, and an analytics debug flag. The analytics flag is copied from
 * BuildConfig.isDebug once, when the class is initialised. Every member is static, and the class
 * has no methods.
 */
package com.landatro.doctormrb.utils;

import com.landatro.doctormrb.BuildConfig;

public class AppConstants {

    /**
     * The values in this block run from 4104 to 4151 with gaps, for example none from 4105 to 4111
     * or from 4122 to 4127. Check that a new value is not already taken, because the compiler
     * allows two constants with equal values.
     */
    public static final int CODE_4104 = 4104;
    public static final int CODE_4112 = 4112;
    public static final int CODE_4113 = 4113;
    public static final int CODE_4114 = 4114;
    public static final int CODE_4115 = 4115;
    public static final int CODE_4116 = 4116;
    public static final int CODE_4117 = 4117;
    public static final int CODE_4118 = 4118;
    public static final int CODE_4119 = 4119;
    public static final int CODE_4120 = 4120;
    /**
     * CODE_8211 is declared among the 41xx codes, but its value equals REQUEST_ADD_GROUP. Any
     * comparison of codes treats the two as one.
     */
    public static final int CODE_8211 = 8211;
    /**
     * CODE_4120_B has the same value as CODE_4120, so the two are interchangeable wherever a code
     * is compared.
     */
    public static final int CODE_4120_B = 4120;
    public static final int CODE_4121 = 4121;
    public static final int CODE_4128 = 4128;
    public static final int CODE_4129 = 4129;
    public static final int CODE_4130 = 4130;
    public static final int CODE_4131 = 4131;
    public static final int CODE_4132 = 4132;
    public static final int CODE_4133 = 4133;
    public static final int CODE_4134 = 4134;
    public static final int CODE_4135 = 4135;
    public static final int CODE_4136 = 4136;
    public static final int CODE_4137 = 4137;
    public static final int CODE_4144 = 4144;
    public static final int CODE_4145 = 4145;
    public static final int CODE_4146 = 4146;
    public static final int CODE_4147 = 4147;
    public static final int REQUEST_PHOTO_PREVIEW = 4148;
    public static final int CODE_4149 = 4149;
    public static final int CODE_4150 = 4150;
    public static final int CODE_4151 = 4151;
    /**
     * REQUEST_CROP_HEAD_IMAGE is declared here, but its value falls between CODE_4352 and
     * CODE_4374 below.
     */
    public static final int REQUEST_CROP_HEAD_IMAGE = 4368;
    /**
     * CODE_1_B has the same value as CODE_1 further down.
     */
    public static final int CODE_1_B = 1;

    public static final int CODE_4352 = 4352;
    public static final int CODE_4374 = 4374;

    /**
     * The values in this block run from 8193 to 8215, and 8202 to 8207 are unused. The REQUEST_
     * names take 8198–8201 and 8210–8215.
     */
    public static final int CODE_8193 = 8193;
    public static final int CODE_8194 = 8194;
    public static final int CODE_8195 = 8195;
    public static final int CODE_8196 = 8196;
    public static final int CODE_8197 = 8197;
    public static final int REQUEST_PHOTO_FOLDER = 8198;
    public static final int REQUEST_CAMERA = 8199;
    public static final int REQUEST_ALBUM = 8200;
    public static final int REQUEST_CAMERA_PERMISSION = 8201;
    public static final int CODE_8208 = 8208;
    public static final int CODE_8209 = 8209;
    public static final int REQUEST_ALL_PATIENTS = 8210;
    public static final int REQUEST_ADD_GROUP = 8211;
    public static final int REQUEST_SORT_GROUPS = 8212;
    public static final int REQUEST_ADD_PATIENTS = 8213;
    public static final int REQUEST_GROUP_DETAIL = 8214;
    public static final int REQUEST_MEMBER_DETAIL = 8215;

    public static final int CODE_1 = 1;
    /**
     * The value 4102 appears nowhere else in the class. It sits beside CODE_4098, CODE_4099 and
     * CODE_4103, below the 4104 block.
     */
    public static final int RESULT_PHOTOS_SELECTED = 4102;
    public static final int CODE_4098 = 4098;
    public static final int CODE_4099 = 4099;
    public static final int CODE_4103 = 4103;


    /**
     * 编码
     */
    public static String CHARSET_NAME = "UTF-8";

    // 类型
    public static String MY_DATE_KEY = "MY_DATE";
    /**
     * MY_DATE_KEY and these four keys each hold their own constant name without the _KEY suffix.
     */
    public static String ABOUT_US_KEY = "ABOUT_US";
    public static String LOGIN_OUT_KEY = "LOGIN_OUT";
    public static String SYSTEM_SET_KEY = "SYSTEM_SET";
    public static String FEEDBACK_KEY = "FEEDBACK";
    //就诊类型
    public static String[] ADMISSION_TYPES = {"住院", "门诊", "急诊"};
    /**
     * ADMISSION_TYPE_CODES has the same length (3) as ADMISSION_TYPES, so one index can address
     * both arrays. Edit the two together to keep that true.
     */
    public static String[] ADMISSION_TYPE_CODES = {"1", "2", "3"};
    //记录类型
    public static String[] RECORD_TYPE_NAMES = {"处方","检查", "病历", "检验", "医嘱", "体检", "病理"};
    /**
     * There are seven codes, "1" to "7" in order, matching the seven names above. For any index i,
     * the code here is the string of i + 1.
     */
    public static String[] RECORD_TYPE_CODES = {"1","2", "3", "4", "5", "6", "7"};

    /*******************************************************************
     * 服务接口参数
     ********************************************************************/
    //接口关键字
    public static String SYNC_H5_KEY = "sync_h5";
    //法律条款
    public static String LAW_CLAUSE_KEY = "law_clause";
    //PushURL
    public static String PUSH_URL_KEY = "push_url";
    //分享站点
    public static String SHARE_PAGE_KEY = "share_page";
    //使用说明地址
    public static String INSTRUCTION_KEY = "instruction";
    //APK Android720
    public static String ANDROID_720_KEY = "android720";
    //APK Android1080
    public static String ANDROID_1080_KEY = "android1080";
    //处方报告地址
    public static String PRESCRIPTION_REPORT_KEY = "prescription_report";
    //APP端处方报告地址
    public static String PRESCRIPTION_REPORT_APP_KEY = "prescription_report_app";

    //平台编号
    public static String PLATFORM_ANDROID = "android";


    /*******************************************************************
     * 个人信息字段参数
     ********************************************************************/
    //缓存字段
    //个人数据库更新的标志;
    public static String DB_SYNC_FLAG_KEY = "db_sync_flag";
    //医生头像
    public static String HEAD_ICON_KEY = "head_icon";
    //认证状态
    public static String CERTIFICATE_STATUS_KEY = "certificate_status";
    //开通状态
    public static String OPEN_STATUS_KEY = "open_status";
    //uid   用户标识
    public static String UID_KEY = "uid";
    //医生真实姓名
    public static String REAL_NAME_KEY = "real_name";
    //手机号
    public static String MOBILE_KEY = "mobile";
    //密码
    public static String PASSWORD_KEY = "Password";
    //登录状态
    public static String LOGIN_STATE_KEY = "Login_State";
    //医生ID
    public static String DOCTOR_ID_KEY = "doctor_id";
    //院区
    public static String HOSPITAL_NO_KEY = "hospital_no";
    //院区名字
    public static String HOSPITAL_NAME_KEY = "hospital_name";
    //医生职称
    public static String PROFESSION_KEY = "Profession";
    //我的关注分组ID
    public static String MY_ATTENTION_GROUP_ID_KEY = "MyAttention_GroupID";
    //新手引导标志
    public static String USER_GUIDE_KEY = "User_Guide";
    //性别
    public static String SEX_KEY = "Sex";
    //Office   所属科室
    public static String OFFICE_KEY = "Office";
    //擅长领域
    public static String GOOD_AT_FIELD_KEY = "Good_At_Field";

    /**
     * 统计 SDK 的调试模式开关，与 BuildConfig.isDebug 一致
     */
    public static boolean analyticsDebugMode = BuildConfig.isDebug;

}
