/*
 * Serializable description of one patient group with a plain getter and setter per field. It holds
 * an id, name, note, member count and color. It also holds int flags for default status and member
 * display, and a sort position.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;

public class GroupDetail implements Serializable {
    private String groupid;//分组编号
    private String group_name;//分组名称
    private String describe_txt;//分组备注
    /**
     * Kept as a string, so sorting or summing counts needs parsing first.
     */
    private String patient_count;//共多少人
    private String ui_color;//分组颜色
    /**
     * Unset it is 0, which by its comment reads as an ordinary group.
     */
    private int is_default;//是否是默认分组 1：代表是默认所有病种分组
    /**
     * A field never set is 0, matching the default its comment gives.
     */
    private int member_flag;// 是否显示在分组成员，默认为0，显示为1
    /**
     * Only stored; nothing here sorts by it or checks for duplicate positions.
     */
    private int group_order;//当前分组的排列顺位

    public int getGroup_order() {
        return group_order;
    }

    public void setGroup_order(int group_order) {
        this.group_order = group_order;
    }

    public int getMember_flag() {
        return member_flag;
    }

    public void setMember_flag(int member_flag) {
        this.member_flag = member_flag;
    }

    public int getIs_default() {
        return is_default;
    }

    public void setIs_default(int is_default) {
        this.is_default = is_default;
    }

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public String getDescribe_txt() {
        return describe_txt;
    }

    public void setDescribe_txt(String describe_txt) {
        this.describe_txt = describe_txt;
    }

    public String getPatient_count() {
        return patient_count;
    }

    public void setPatient_count(String patient_count) {
        this.patient_count = patient_count;
    }

    public String getUi_color() {
        return ui_color;
    }

    public void setUi_color(String ui_color) {
        this.ui_color = ui_color;
    }

    /**
     * Prints is_default in quotes though it is an int, e.g. is_default='1', and prints neither
     * member_flag nor group_order.
     */
    @Override
    public String toString() {
        return "GroupDetail{" +
                "groupid='" + groupid + '\'' +
                ", group_name='" + group_name + '\'' +
                ", describe_txt='" + describe_txt + '\'' +
                ", patient_count='" + patient_count + '\'' +
                ", ui_color='" + ui_color + '\'' +
                ", is_default='" + is_default + '\'' +
                '}';
    }

}
