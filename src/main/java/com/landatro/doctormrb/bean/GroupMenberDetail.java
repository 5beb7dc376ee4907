/*
 * Serializable row for one patient in a group, holding id, name, sex code, age and latest visit.
 * It also holds two view-state flags, one for filtering and one for selection.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;

/**
 * 分组下病人数据结构
 */

public class GroupMenberDetail implements Serializable {
    private String pid;//	患者编号
    private String name;//	姓名
    /**
     * The setter accepts any int, so values outside the listed codes are stored as given.
     */
    private int sex;//	性别	int	0：未知的性别，1：男性，2：女性，9：未说明的性别
    private int age;//	年龄	int
    /**
     * Serialized along with this object, so when non-null it must itself be serializable or
     * writing this object fails.
     */
    private VisitDetail last_visit;//	最新就诊信息
    /**
     * canShow and isChecked start false and toString leaves both out, so they only carry list
     * state and not patient data.
     */
    private boolean canShow;//当前病人是否参加 筛选 实体条件
    private boolean isChecked;//当前病人是否被选择

    public boolean isChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public boolean isCanShow() {
        return canShow;
    }

    public void setCanShow(boolean canShow) {
        this.canShow = canShow;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public VisitDetail getLast_visit() {
        return last_visit;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLast_visit(VisitDetail last_visit) {
        this.last_visit = last_visit;
    }

    @Override
    public String toString() {
        return "GroupMenberDetail{" +
                "pid='" + pid + '\'' +
                ", name='" + name + '\'' +
                ", sex=" + sex +
                ", age=" + age +
                ", last_visit=" + last_visit +
                '}';
    }
}
