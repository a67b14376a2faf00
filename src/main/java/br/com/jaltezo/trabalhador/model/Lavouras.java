/*
 * Sugar ORM row with a codigo, names, description, unit and size, start_at and finish_at dates,
 * closed and operacional flags and kind_operational_unit_id. Lombok supplies the accessors, and
 * clone is made public.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import java.util.Date;

import lombok.Data;

@Data
public class Lavouras extends SugarRecord implements Cloneable{
    long codigo;
    String name;
    String area_name;
    String description;
    String unit;
    double size;
    Date start_at;
    Date finish_at;
    boolean closed;
    boolean operacional;
    long kind_operational_unit_id;

    public Lavouras() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
