/*
 * Sugar ORM row with a codigo, a name and a unit, plus Lombok accessors and a public clone.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import lombok.Data;

@Data
public class Insumos extends SugarRecord implements Cloneable{
    long codigo;
    String name;
    String unit;

    public Insumos() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
