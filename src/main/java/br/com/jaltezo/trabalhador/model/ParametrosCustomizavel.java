/*
 * Sugar ORM record for a user-defined parameter: a code, a kind id, a name and a unit. Lombok's
 * @Data supplies getters and value equality.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import lombok.Data;

@Data
public class ParametrosCustomizavel extends SugarRecord implements Cloneable{
    long kind_id;
    long codigo;
    String name;
    String unit;

    public ParametrosCustomizavel() {
    }

    /**
     * The arguments come as codigo then kind_id, the reverse of the field order. Both are long, so
     * the compiler cannot catch a swap.
     */
    public ParametrosCustomizavel(long codigo, long kind_id, String name, String unit) {
        this.kind_id = kind_id;
        this.codigo = codigo;
        this.name = name;
        this.unit = unit;
    }

    public void setKind_id(long kind_id) {
        this.kind_id = kind_id;
    }

    public void setCodigo(long codigo) {
        this.codigo = codigo;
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
