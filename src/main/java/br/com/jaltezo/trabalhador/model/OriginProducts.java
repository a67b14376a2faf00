/*
 * Sugar ORM record (it extends SugarRecord) holding one product's data for an origin: origin and
 * product codes, names, unit, a numeric rate, a culture id and a flat-rate flag. Lombok's @Data
 * adds getters, equals, hashCode and toString, and skips setters because they are written out by
 * hand.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import lombok.Data;

@Data
public class OriginProducts extends SugarRecord implements Cloneable{
    long origin_id;
    long prod_codigo;
    String origin_name;
    String unit;
    double rate;
    long culture_id;
    boolean flat_rate;
    String rate_name;

    public void setOrigin_id(long origin_id) {
        this.origin_id = origin_id;
    }

    public void setProd_codigo(long prod_codigo) {
        this.prod_codigo = prod_codigo;
    }

    public void setOrigin_name(String origin_name) {
        this.origin_name = origin_name;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setCulture_id(long culture_id) {
        this.culture_id = culture_id;
    }

    public void setFlat_rate(boolean flat_rate) {
        this.flat_rate = flat_rate;
    }

    public void setRate_name(String rate_name) {
        this.rate_name = rate_name;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
