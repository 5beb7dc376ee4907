/*
 * Carries the details of one visit: hospital, dates, age, diagnosis, department and doctor fields
 * among others, plus a list of MedicalRecordIcon entries. Each field has a plain getter and setter
 * that store and return values as given, with no checks and no link between fields, so
 * start_date_time and end_date_time are never compared and visit_type is never matched to
 * visit_type_name here. toString prints every field, nesting each icon's own toString.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 电子病历就诊详情
 */

public class MedicalRecordDetail implements Serializable {
    /**
     * visit_record_id and visit_id sit side by side; nothing here ties one to the other, so
     * callers must set each one they need.
     */
    private String visit_record_id;
    private String patient_id;
    private String hospital_no;
    private String hospital_name;
    private String visit_type;
    private String start_date_time;//就诊日期
    private String end_date_time;//结束日期
    /**
     * An int, so an unset age reads 0 and cannot be told apart from a real age of 0.
     */
    private int visit_age;
    private String diagnosis;//诊断结果
    private String disease;
    private String visit_dept_code;
    private String visit_dept;
    private String doctor_id;
    private String doctor_name;
    private String eduation_title;
    /**
     * An int here, unlike MedicaRecordNoReportDetail.data_resource, which is a String; values
     * moved between the two beans need converting, and an unset value reads 0.
     */
    private int data_resoure;
    private String visit_id;
    private String next_of_ken;
    private String relationship;
    private String next_of_ken_phone;
    private String visit_type_name;
    /**
     * Serializing a detail also serializes every MedicalRecordIcon in this list, which works
     * because that class implements Serializable; the list object itself must be serializable at
     * runtime too.
     */
    private List<MedicalRecordIcon> icons;

    public String getVisit_record_id() {
        return visit_record_id;
    }

    public void setVisit_record_id(String visit_record_id) {
        this.visit_record_id = visit_record_id;
    }

    public String getVisit_type_name() {
        return visit_type_name;
    }

    public void setVisit_type_name(String visit_type_name) {
        this.visit_type_name = visit_type_name;
    }

    public String getPatient_id() {
        return patient_id;
    }

    public void setPatient_id(String patient_id) {
        this.patient_id = patient_id;
    }

    public String getHospital_name() {
        return hospital_name;
    }

    public void setHospital_name(String hospital_name) {
        this.hospital_name = hospital_name;
    }

    public String getHospital_no() {
        return hospital_no;
    }

    public void setHospital_no(String hospital_no) {
        this.hospital_no = hospital_no;
    }

    public String getVisit_type() {
        return visit_type;
    }

    public void setVisit_type(String visit_type) {
        this.visit_type = visit_type;
    }

    public String getStart_date_time() {
        return start_date_time;
    }

    public void setStart_date_time(String start_date_time) {
        this.start_date_time = start_date_time;
    }

    public String getEnd_date_time() {
        return end_date_time;
    }

    public void setEnd_date_time(String end_date_time) {
        this.end_date_time = end_date_time;
    }

    public int getVisit_age() {
        return visit_age;
    }

    public void setVisit_age(int visit_age) {
        this.visit_age = visit_age;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public String getDisease() {
        return disease;
    }

    public void setDisease(String disease) {
        this.disease = disease;
    }

    public String getVisit_dept_code() {
        return visit_dept_code;
    }

    public void setVisit_dept_code(String visit_dept_code) {
        this.visit_dept_code = visit_dept_code;
    }

    public String getVisit_dept() {
        return visit_dept;
    }

    public void setVisit_dept(String visit_dept) {
        this.visit_dept = visit_dept;
    }

    public String getDoctor_id() {
        return doctor_id;
    }

    public void setDoctor_id(String doctor_id) {
        this.doctor_id = doctor_id;
    }

    public String getDoctor_name() {
        return doctor_name;
    }

    public void setDoctor_name(String doctor_name) {
        this.doctor_name = doctor_name;
    }

    public String getEduation_title() {
        return eduation_title;
    }

    public void setEduation_title(String eduation_title) {
        this.eduation_title = eduation_title;
    }

    public int getData_resoure() {
        return data_resoure;
    }

    public void setData_resoure(int data_resoure) {
        this.data_resoure = data_resoure;
    }

    public String getVisit_id() {
        return visit_id;
    }

    public void setVisit_id(String visit_id) {
        this.visit_id = visit_id;
    }

    public String getNext_of_ken() {
        return next_of_ken;
    }

    public void setNext_of_ken(String next_of_ken) {
        this.next_of_ken = next_of_ken;
    }

    public String getRelationship() {
        return relationship;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public String getNext_of_ken_phone() {
        return next_of_ken_phone;
    }

    public void setNext_of_ken_phone(String next_of_ken_phone) {
        this.next_of_ken_phone = next_of_ken_phone;
    }

    public List<MedicalRecordIcon> getIcons() {
        return icons;
    }

    /**
     * Stores the reference passed in without copying, so later edits to the caller's list change
     * this detail as well; null is accepted.
     */
    public void setIcons(List<MedicalRecordIcon> icons) {
        this.icons = icons;
    }

    @Override
    public String toString() {
        // visit_type_name is printed last, after icons, not beside the other visit fields. Each
        // icon appears in its own form, e.g. a one-element ArrayList prints
        // icons=[MedicalRecordIcon{report_type_name='X', report_type='1', report_type_count=2}];
        // int fields print without quotes.
        return "MedicalRecordDetail{" +
                "visit_record_id='" + visit_record_id + '\'' +
                ", patient_id='" + patient_id + '\'' +
                ", hospital_no='" + hospital_no + '\'' +
                ", hospital_name='" + hospital_name + '\'' +
                ", visit_type='" + visit_type + '\'' +
                ", start_date_time='" + start_date_time + '\'' +
                ", end_date_time='" + end_date_time + '\'' +
                ", visit_age=" + visit_age +
                ", diagnosis='" + diagnosis + '\'' +
                ", disease='" + disease + '\'' +
                ", visit_dept_code='" + visit_dept_code + '\'' +
                ", visit_dept='" + visit_dept + '\'' +
                ", doctor_id='" + doctor_id + '\'' +
                ", doctor_name='" + doctor_name + '\'' +
                ", eduation_title='" + eduation_title + '\'' +
                ", data_resoure=" + data_resoure +
                ", visit_id='" + visit_id + '\'' +
                ", next_of_ken='" + next_of_ken + '\'' +
                ", relationship='" + relationship + '\'' +
                ", next_of_ken_phone='" + next_of_ken_phone + '\'' +
                ", icons=" + icons +
                ", visit_type_name='" + visit_type_name + '\'' +
                '}';
    }
}
