/*
 * Groups the report documents of one report type: a type code, its display name and the list of
 * DocIndex entries under it. The setter stores the list reference it is given and the getter
 * returns that same object, so changes made through either side show up in this bean.
 */
package com.landatro.doctormrb.bean;

import com.landatro.doctormrb.scanreport.bean.DocIndex;

import java.io.Serializable;
import java.util.List;

/**
 * 某一个电子病历就诊的下的报告详情实体类
 */
public class MedicalRecoidHasReportDetail implements Serializable {
    private String report_type;
    private String report_type_name;
    private List<DocIndex> doc_indexs;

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

    public List<DocIndex> getDoc_indexs() {
        return doc_indexs;
    }

    public void setDoc_indexs(List<DocIndex> doc_indexs) {
        this.doc_indexs = doc_indexs;
    }

    @Override
    public String toString() {
        // Appends doc_indexs through the list's own toString; a null list prints as
        // doc_indexs=null.
        return "MedicalRecoidHasReportDetail{" +
                "report_type='" + report_type + '\'' +
                ", report_type_name='" + report_type_name + '\'' +
                ", doc_indexs=" + doc_indexs +
                '}';
    }
}
