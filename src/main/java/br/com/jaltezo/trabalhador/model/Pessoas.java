/*
 * Sugar ORM record for a person: a code, name, job, department, two image URL strings and a flag
 * for showing activities. Lombok generates getters, equals, hashCode and toString, and the
 * hand-written setters replace its own.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import lombok.Data;

/**
 * By Lombok default, equality compares only the fields declared here and not SugarRecord's
 * inherited id. Two different rows with the same values therefore compare equal.
 */
@Data
public class Pessoas extends SugarRecord implements Cloneable{
    long codigo;
    String name;
    String job;
    String department;
    String image_url;
    String mobile_image_url;
    boolean show_activities;

    public void setCodigo(long codigo) {
        this.codigo = codigo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public void setMobile_image_url(String mobile_image_url) {
        this.mobile_image_url = mobile_image_url;
    }

    public void setShow_activities(boolean show_activities) {
        this.show_activities = show_activities;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
