/*
 * Sugar ORM record for a product: its code, a second code stored as lav_codigo, a final-product
 * flag, a name and a unit. Lombok's @Data adds getters and value-based equals and hashCode over
 * these fields.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import lombok.Data;

@Data
public class Products extends SugarRecord implements Cloneable{
    long codigo;
    long lav_codigo;
    /**
     * The explicit false is the same as Java's default, so a record from the empty constructor
     * starts out marked non-final.
     */
    boolean prod_final = false;
    String name;
    String unit;

    public Products() {
    }

    /**
     * Sets all five fields at once. The two long parameters come first, in the same order as the
     * fields, so codigo precedes lav_codigo.
     */
    public Products(long codigo, long lav_codigo, boolean prod_final, String name, String unit) {
        this.codigo = codigo;
        this.lav_codigo = lav_codigo;
        this.prod_final = prod_final;
        this.name = name;
        this.unit = unit;
    }

    public void setCodigo(long codigo) {
        this.codigo = codigo;
    }

    public void setLav_codigo(long lav_codigo) {
        this.lav_codigo = lav_codigo;
    }

    public void setProd_final(boolean prod_final) {
        this.prod_final = prod_final;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
