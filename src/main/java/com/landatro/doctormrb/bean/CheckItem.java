/*
 * Serializable holder for one check category: its code, display name and report count, with
 * getters, setters and a toString printing all three.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;

/**
 * 数据结构类，检查项目
 */

public class CheckItem implements Serializable {
    private String report_class;//检查类别
    private String report_name;//检查类别名称
    /**
     * An int, so a category whose count was never set reads as 0.
     */
    private int report_class_count;//检查类别数量

    public String getReport_class() {
        return report_class;
    }

    public void setReport_class(String report_class) {
        this.report_class = report_class;
    }

    public String getReport_name() {
        return report_name;
    }

    public void setReport_name(String report_name) {
        this.report_name = report_name;
    }

    public int getReport_class_count() {
        return report_class_count;
    }

    public void setReport_class_count(int report_class_count) {
        this.report_class_count = report_class_count;
    }

    @Override
    public String toString() {
        return "CheckItem{" +
                "report_class='" + report_class + '\'' +
                ", report_name='" + report_name + '\'' +
                ", report_class_count=" + report_class_count +
                '}';
    }
}
