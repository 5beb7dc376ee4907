/*
 * Holds one patient entry: identifiers, name, birthday, sex, age, an attention_flag and the most
 * recent visit as a nested VisitDetail. Accessors store and return values as given with no checks;
 * the int fields read 0 until set, and the string fields and last_visit read null. toString prints
 * the identifiers, name, sex, age and the nested visit through VisitDetail's own toString.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;

public class PatientItem implements Serializable {
    /**
     * pid, hosptal_no and patient_id are separate strings; nothing here derives one from another,
     * so each must be set on its own.
     */
    private String pid;
    private String hosptal_no;
    private String patient_id;
    private String id_no;
    private String medical_instruance_no;
    private String name;
    /**
     * birthday and age are stored independently; setting one never updates the other, so they can
     * disagree.
     */
    private String birthday;
    /**
     * A bare int with no meaning attached here; an unset value reads 0.
     */
    private int sex;
    private int age;
    private int attention_flag;
    /**
     * Serializing a patient also serializes this VisitDetail, which implements Serializable; a
     * null value prints as last_visit=null.
     */
    private VisitDetail last_visit;

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getAttention_flag() {
        return attention_flag;
    }

    public void setAttention_flag(int attention_flag) {
        this.attention_flag = attention_flag;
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

    public String getHosptal_no() {
        return hosptal_no;
    }

    public void setHosptal_no(String hosptal_no) {
        this.hosptal_no = hosptal_no;
    }

    public String getPatient_id() {
        return patient_id;
    }

    public void setPatient_id(String patient_id) {
        this.patient_id = patient_id;
    }

    public String getId_no() {
        return id_no;
    }

    public void setId_no(String id_no) {
        this.id_no = id_no;
    }

    public String getMedical_instruance_no() {
        return medical_instruance_no;
    }

    public void setMedical_instruance_no(String medical_instruance_no) {
        this.medical_instruance_no = medical_instruance_no;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public VisitDetail getLast_visit() {
        return last_visit;
    }

    public void setLast_visit(VisitDetail last_visit) {
        this.last_visit = last_visit;
    }

    @Override
    public String toString() {
        return "PatientItem{" +
                "pid='" + pid + '\'' +
                ", hosptal_no='" + hosptal_no + '\'' +
                ", patient_id='" + patient_id + '\'' +
                ", id_no='" + id_no + '\'' +
                ", medical_instruance_no='" + medical_instruance_no + '\'' +
                ", name='" + name + '\'' +
                ", sex=" + sex +
                ", age=" + age +
                ", last_visit=" + last_visit +
                '}';
    }
}
