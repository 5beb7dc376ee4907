/*
 * Serializable profile record for the doctor's own details; every field, sex included, is kept as
 * a string exactly as received.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;

/**
 * 个人资料
 */
public class MyInfo implements Serializable {
    private String head_icon;//头像
    private String real_name;//真实姓名
    /**
     * Being a plain string, it can also hold null or any other value besides the two listed codes.
     */
    private String sex;//性别，"1" 男 "2" 女
    private String hospital_name;//医院名称
    private String dept_name;//科室
    private String profession;//职称
    /**
     * A single free-text value, not a list; any splitting is left to the display.
     */
    private String good_field;//擅长领域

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

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getHospital_name() {
        return hospital_name;
    }

    public void setHospital_name(String hospital_name) {
        this.hospital_name = hospital_name;
    }

    public String getDept_name() {
        return dept_name;
    }

    public void setDept_name(String dept_name) {
        this.dept_name = dept_name;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public String getGood_field() {
        return good_field;
    }

    public void setGood_field(String good_field) {
        this.good_field = good_field;
    }
}
