/*
 * Holds a short summary of one visit, the shape PatientItem.last_visit carries: record id, visit
 * type code and name, start time, age at the visit and diagnosis. Each accessor stores or returns
 * its field unchanged, so visit_type and visit_type_name can disagree unless the caller sets both.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;

public class VisitDetail implements Serializable {
    private String visit_record_id;
    private String visit_type;
    private String visit_type_name;
    private String start_date_time;
    /**
     * An int, so an unset age reads 0 and cannot be told apart from a real age of 0.
     */
    private int visit_age;
    private String diagnosis;


    public String getVisit_record_id() {
        return visit_record_id;
    }

    public void setVisit_record_id(String visit_record_id) {
        this.visit_record_id = visit_record_id;
    }

    public String getVisit_type() {
        return visit_type;
    }

    public void setVisit_type(String visit_type) {
        this.visit_type = visit_type;
    }

    public String getVisit_type_name() {
        return visit_type_name;
    }

    public void setVisit_type_name(String visit_type_name) {
        this.visit_type_name = visit_type_name;
    }

    public String getStart_date_time() {
        return start_date_time;
    }

    public void setStart_date_time(String start_date_time) {
        this.start_date_time = start_date_time;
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


    @Override
    public String toString() {
        // Each string is wrapped in single quotes and visit_age is not, e.g. visit_age=0 when
        // unset; this is the text that appears inside PatientItem's toString.
        return "VisitDetail{" +
                "visit_record_id='" + visit_record_id + '\'' +
                ", visit_type='" + visit_type + '\'' +
                ", visit_type_name='" + visit_type_name + '\'' +
                ", start_date_time='" + start_date_time + '\'' +
                ", visit_age=" + visit_age +
                ", diagnosis='" + diagnosis + '\'' +
                '}';
    }

}
