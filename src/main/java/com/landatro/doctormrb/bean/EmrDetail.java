/*
 * Serializable holder for one institution's electronic record account, with the institution
 * number, account name and password, each with a plain getter and setter.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;

/**
 * 数据结构类，电子病历账号信息
 */

public class EmrDetail implements Serializable {
    /**
     * Built the same way as hospital_no in the report classes, so it can be matched against their
     * values.
     */
    private String hospital_no;//	机构号 org_code+hospital_code
    /**
     * Account and password are plain strings with no checks; the class only stores what is set.
     */
    private String emr_account;
    private String emr_password;

    public String getHospital_no() {
        return hospital_no;
    }

    public void setHospital_no(String hospital_no) {
        this.hospital_no = hospital_no;
    }

    public String getEmr_account() {
        return emr_account;
    }

    public void setEmr_account(String emr_account) {
        this.emr_account = emr_account;
    }

    public String getEmr_password() {
        return emr_password;
    }

    public void setEmr_password(String emr_password) {
        this.emr_password = emr_password;
    }

    @Override
    public String toString() {
        return "EmrDetail{" +
                "hospital_no='" + hospital_no + '\'' +
                ", emr_account='" + emr_account + '\'' +
                ", emr_password='" + emr_password + '\'' +
                '}';
    }
}
