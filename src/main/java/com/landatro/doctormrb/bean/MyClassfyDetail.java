/*
 * Describes one report type with its code, name, a count and a list of CheckItem entries beneath
 * it. Getters and setters pass values straight through: the list reference is stored without
 * copying, and report_type_count is a separate int that nothing here derives from or checks
 * against report_classes.size(), so the two can disagree.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;
import java.util.List;

/**
 *
 * 二级的报告列表项 信息
 *
 */
public class MyClassfyDetail implements Serializable {
    private String report_type;
    private String report_type_name;
    private int report_type_count;
    private List<CheckItem> report_classes;

    public String getReport_type() {
        return report_type;
    }

    public void setReport_type(String report_type) {
        this.report_type = report_type;
    }

    public String getReport_type_name() {
        return report_type_name;
    }

    public void setReport_type_name(String report_type_name) {
        this.report_type_name = report_type_name;
    }

    public int getReport_type_count() {
        return report_type_count;
    }

    public void setReport_type_count(int report_type_count) {
        this.report_type_count = report_type_count;
    }

    public List<CheckItem> getReport_classes() {
        return report_classes;
    }

    public void setReport_classes(List<CheckItem> report_classes) {
        this.report_classes = report_classes;
    }

    @Override
    public String toString() {
        // Prints report_classes through the list's own toString; a null list shows as
        // report_classes=null.
        return "MyClassfyDetail{" +
                "report_type='" + report_type + '\'' +
                ", report_type_name='" + report_type_name + '\'' +
                ", report_type_count=" + report_type_count +
                ", report_classes=" + report_classes +
                '}';
    }
}
