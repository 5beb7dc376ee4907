/*
 * One entry of a group reordering request: the group and the slot it moves to.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;

/**
 * 分组排序提交项
 */
public class SortBean implements Serializable {
    private String groupid;//分组编号
    /**
     * Zero-based, so of three groups the first gets 0 and the last gets 2.
     */
    private int group_order;//排列顺位，从 0 开始

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public int getGroup_order() {
        return group_order;
    }

    public void setGroup_order(int group_order) {
        this.group_order = group_order;
    }
}
