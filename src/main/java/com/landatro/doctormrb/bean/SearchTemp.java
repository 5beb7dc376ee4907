/*
 * Pairs a patient identifier with an int type through plain accessors; with no toString override,
 * printing it gives Object's class-name-and-hash form.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;

/**
 * 查询病人
 */

public class SearchTemp implements Serializable {

    private String patinetId;
    private int type;

    public String getPatinetId() {
        return patinetId;
    }

    public void setPatinetId(String patinetId) {
        this.patinetId = patinetId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
