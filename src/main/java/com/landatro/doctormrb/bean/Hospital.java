/*
 * Serializable record of one hospital linked to the doctor; LoginData keeps a list of these, and
 * OpenServiceBean extends it.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;

/**
 * 已开通服务的医院
 */
public class Hospital implements Serializable {
    /**
     * The doctor id belongs to one hospital, so the same user can carry a different id in each
     * entry of the list.
     */
    private String doctor_id;//医生在该医院的编号
    private String hospital_no;//医院编号
    private String hospital_name;//医院名称
    private String profession;//职称

    public String getDoctor_id() {
        return doctor_id;
    }

    public void setDoctor_id(String doctor_id) {
        this.doctor_id = doctor_id;
    }

    public String getHospital_no() {
        return hospital_no;
    }

    public void setHospital_no(String hospital_no) {
        this.hospital_no = hospital_no;
    }

    public String getHospital_name() {
        return hospital_name;
    }

    public void setHospital_name(String hospital_name) {
        this.hospital_name = hospital_name;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }
}
