/*
 * Represents one report type with its code, display name and a count, used as an element of
 * MedicalRecordDetail.icons. The fields are set and read independently, so nothing keeps
 * report_type_count equal to the size of any document list; an unset count reads 0.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;

/**
 * 电子病历单个图标
 */
public class MedicalRecordIcon implements Serializable {
    private String report_type_name;
    private String report_type;
    private int report_type_count;

    public String getReport_type_name() {
        return report_type_name;
    }

    public void setReport_type_name(String report_type_name) {
        this.report_type_name = report_type_name;
    }

    public String getReport_type() {
        return report_type;
    }

    public void setReport_type(String report_type) {
        this.report_type = report_type;
    }

    public int getReport_type_count() {
        return report_type_count;
    }

    public void setReport_type_count(int report_type_count) {
        this.report_type_count = report_type_count;
    }

    @Override
    public String toString() {
        return "MedicalRecordIcon{" +
                "report_type_name='" + report_type_name + '\'' +
                ", report_type='" + report_type + '\'' +
                ", report_type_count=" + report_type_count +
                '}';
    }
}
