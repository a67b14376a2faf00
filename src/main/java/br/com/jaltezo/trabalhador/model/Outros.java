/*
 * Sugar ORM record for an item holding a numeric code, a name, a unit and a free-text description,
 * with Lombok generating getters, equals, hashCode and toString.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import lombok.Data;

@Data
public class Outros extends SugarRecord implements Cloneable{
    long codigo;
    String name;
    String unit;
    String description;

    /**
     * Sugar ORM builds instances reflectively when it loads rows, which needs this no-argument
     * constructor.
     */
    public Outros() {
    }

    public Outros(long codigo, String name, String unit, String description) {
        this.codigo = codigo;
        this.name = name;
        this.unit = unit;
        this.description = description;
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

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
