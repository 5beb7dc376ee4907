/*
 * Holds one document index entry as a plain data object: private fields, each with a getter that
 * returns it and a setter that replaces it, and no other logic. Nothing is computed, validated or
 * linked between fields, so any checks belong to the code that fills or reads an instance.
 */
package com.landatro.doctormrb.scanreport.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the serialization ID is derived from the class shape.
 * Adding, removing or retyping a field makes instances serialized before the change unreadable
 * afterwards.
 */
public class DocIndex implements Serializable {

    /**
     * String fields start as null, and the setters accept null or empty values unchanged, so
     * readers must handle both.
     */
    private String doc_id;
    private String patient_id;
    private String hospital_no;
    private String data_resource;
    private String report_type;
    private String report_name;
    private String file_type;
    private String exist_flag;
    private String doc_rowkey;
    private String image_acc_no;
    private String report_class;
    private String report_no;
    private String report_date_time;
    private String visit_id;
    private String part_first_class_code;
    /**
     * These are primitive ints, unlike the fields above: an unset value reads as 0, and an unset
     * value cannot be told apart from an explicit 0.
     */
    private int resource_flag;
    private int is_web;

    /**
     * Each accessor reads or writes only its own field, so setting one never changes another.
     */
    public String getPart_first_class_code() {
        return part_first_class_code;
    }

    public void setPart_first_class_code(String part_first_class_code) {
        this.part_first_class_code = part_first_class_code;
    }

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

    public String getExist_flag() {
        return exist_flag;
    }

    public void setExist_flag(String exist_flag) {
        this.exist_flag = exist_flag;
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

    public String getVisit_id() {
        return visit_id;
    }

    public void setVisit_id(String visit_id) {
        this.visit_id = visit_id;
    }

    public int getResource_flag() {
        return resource_flag;
    }

    public void setResource_flag(int resource_flag) {
        this.resource_flag = resource_flag;
    }

    /**
     * Returns the raw int. No mapping to a boolean is done here, so any value, not just 0 or 1,
     * comes back unchanged.
     */
    public int getIs_web() {
        return is_web;
    }

    public void setIs_web(int is_web) {
        this.is_web = is_web;
    }
}
