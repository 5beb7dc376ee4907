/*
 * Serializable record of a report entry much like CheckItemDetail, but with data_resource and
 * resource_flag held as strings and no exist_flag or visit_date_time. Each field has a plain
 * getter and setter. toString prints them all in declaration order, with strings quoted and is_web
 * bare.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;

/**
 * 数据结构类，检查类别下的检查报告条目
 */

public class DocIndexHasReport implements Serializable {
    /**
     * No serialVersionUID is declared, so the derived one changes whenever fields are added,
     * removed or retyped, and earlier serialized objects can no longer be read.
     */
    private String doc_id;//	就诊编号	String
    private String patient_id;//	患者编号
    private String hospital_no;//	机构号  org_code+_hospital_code	String
    /**
     * A string here, so the listed source values pass through unchanged; CheckItemDetail stores
     * the same-named field as an int.
     */
    private String data_resource;//	数据来源	String mqs,his_cis
    private String report_type;//	单据类型编号 String report_type	String	检验(T)：Test 检查(C)
    private String report_name;//	类别名称
    private String file_type;//	报告分类
    private String doc_rowkey;//	Rowkey
    private String image_acc_no;//	影像系统的流水号
    private String report_class;//	报告类别
    private String report_no;//	报告单编号
    /**
     * Held as text; nothing in the class parses it or checks that it stops at the day.
     */
    private String report_date_time;//	报告日期，精确到天
    private String part_first_class_code;//	部位-检查类别	string
    private String visit_id;//	就诊流水号
    /**
     * A string, unlike the int resource_flag in CheckItemDetail.
     */
    private String resource_flag;//	资源类型（his/mqs）
    /**
     * The only int field, 0 when never set.
     */
    private int is_web;//web是否可浏览

    public String getDoc_id() {
        return doc_id;
    }

    public void setDoc_id(String doc_id) {
        this.doc_id = doc_id;
    }

    public String getPatient_id() {
        return patient_id;
    }

    public void setPatient_id(String patient_id) {
        this.patient_id = patient_id;
    }

    public String getHospital_no() {
        return hospital_no;
    }

    public void setHospital_no(String hospital_no) {
        this.hospital_no = hospital_no;
    }

    public String getData_resource() {
        return data_resource;
    }

    public void setData_resource(String data_resource) {
        this.data_resource = data_resource;
    }

    public String getReport_type() {
        return report_type;
    }

    public void setReport_type(String report_type) {
        this.report_type = report_type;
    }

    public String getReport_name() {
        return report_name;
    }

    public void setReport_name(String report_name) {
        this.report_name = report_name;
    }

    public String getFile_type() {
        return file_type;
    }

    public void setFile_type(String file_type) {
        this.file_type = file_type;
    }

    public String getDoc_rowkey() {
        return doc_rowkey;
    }

    public void setDoc_rowkey(String doc_rowkey) {
        this.doc_rowkey = doc_rowkey;
    }

    public String getImage_acc_no() {
        return image_acc_no;
    }

    public void setImage_acc_no(String image_acc_no) {
        this.image_acc_no = image_acc_no;
    }

    public String getReport_class() {
        return report_class;
    }

    public void setReport_class(String report_class) {
        this.report_class = report_class;
    }

    public String getReport_no() {
        return report_no;
    }

    public void setReport_no(String report_no) {
        this.report_no = report_no;
    }

    public String getReport_date_time() {
        return report_date_time;
    }

    public void setReport_date_time(String report_date_time) {
        this.report_date_time = report_date_time;
    }

    public String getPart_first_class_code() {
        return part_first_class_code;
    }

    public void setPart_first_class_code(String part_first_class_code) {
        this.part_first_class_code = part_first_class_code;
    }

    public String getVisit_id() {
        return visit_id;
    }

    public void setVisit_id(String visit_id) {
        this.visit_id = visit_id;
    }

    public String getResource_flag() {
        return resource_flag;
    }

    public void setResource_flag(String resource_flag) {
        this.resource_flag = resource_flag;
    }

    public int getIs_web() {
        return is_web;
    }

    public void setIs_web(int is_web) {
        this.is_web = is_web;
    }

    /**
     * Unset strings print as 'null' in quotes, the same as the text "null".
     */
    @Override
    public String toString() {
        return "DocIndexHasReport{" +
                "doc_id='" + doc_id + '\'' +
                ", patient_id='" + patient_id + '\'' +
                ", hospital_no='" + hospital_no + '\'' +
                ", data_resource='" + data_resource + '\'' +
                ", report_type='" + report_type + '\'' +
                ", report_name='" + report_name + '\'' +
                ", file_type='" + file_type + '\'' +
                ", doc_rowkey='" + doc_rowkey + '\'' +
                ", image_acc_no='" + image_acc_no + '\'' +
                ", report_class='" + report_class + '\'' +
                ", report_no='" + report_no + '\'' +
                ", report_date_time='" + report_date_time + '\'' +
                ", part_first_class_code='" + part_first_class_code + '\'' +
                ", visit_id='" + visit_id + '\'' +
                ", resource_flag='" + resource_flag + '\'' +
                ", is_web=" + is_web +
                '}';
    }
}
