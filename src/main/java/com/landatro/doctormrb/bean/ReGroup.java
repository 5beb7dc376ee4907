/*
 * Serializable instruction to put a patient into one group or take them out of it.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;

/**
 * 患者重新分组的一项操作
 */
public class ReGroup implements Serializable {
    private String groupid;//分组编号
    /**
     * The setter accepts any int, so values other than 1 and 3 are stored unchecked.
     */
    private int operate_type;//操作类型：1 加入，3 移出

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public int getOperate_type() {
        return operate_type;
    }

    public void setOperate_type(int operate_type) {
        this.operate_type = operate_type;
    }
}
