/*
 * Extends Hospital and adds only the real name, so one object carries both the hospital fields and
 * the name.
 */
package com.landatro.doctormrb.bean;

/**
 * 开通云服务返回的信息
 */
public class OpenServiceBean extends Hospital {
    private String real_name;//真实姓名

    public String getReal_name() {
        return real_name;
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }
}
