/*
 * Carries the logged-in user's profile and service status as one Serializable object, so it can be
 * stored or handed to another screen whole. Status fields are strings and are compared by value,
 * not parsed as numbers.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 登录返回的用户信息
 */
public class LoginData implements Serializable {
    private String uid;//用户编号
    private String head_icon;//头像
    private String real_name;//真实姓名
    private String certificate_status;//电子证书状态
    /**
     * Kept as text, so a check has to compare it with the string "1", not with a number.
     */
    private String open_status;//云服务开通状态，"1" 为已开通
    private String mobile;//手机号
    /**
     * Null when nothing has set it, so code that loops over it needs a null check first.
     */
    private List<Hospital> open_hospitals;//已开通服务的医院

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getHead_icon() {
        return head_icon;
    }

    public void setHead_icon(String head_icon) {
        this.head_icon = head_icon;
    }

    public String getReal_name() {
        return real_name;
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }

    public String getCertificate_status() {
        return certificate_status;
    }

    public void setCertificate_status(String certificate_status) {
        this.certificate_status = certificate_status;
    }

    public String getOpen_status() {
        return open_status;
    }

    public void setOpen_status(String open_status) {
        this.open_status = open_status;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public List<Hospital> getOpen_hospitals() {
        return open_hospitals;
    }

    public void setOpen_hospitals(List<Hospital> open_hospitals) {
        this.open_hospitals = open_hospitals;
    }
}
