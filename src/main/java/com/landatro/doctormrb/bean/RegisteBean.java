/*
 * Serializable reply to sign-up with the new user's id, phone and statuses; it repeats some of
 * LoginData's field names but shares no type with it.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;

/**
 * 注册返回的用户信息
 */
public class RegisteBean implements Serializable {
    private String head_icon;//头像
    private String certificate_status;//电子证书状态
    /**
     * Same field name as in LoginData, where "1" marks the service as open.
     */
    private String open_status;//云服务开通状态
    private String uid;//用户编号
    private String mobile;//手机号

    public String getHead_icon() {
        return head_icon;
    }

    public void setHead_icon(String head_icon) {
        this.head_icon = head_icon;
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

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
