/*
 * Sugar ORM row with a codigo, a value, a label and a mobile_icon name, with Lombok accessors and
 * a public clone.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import lombok.Data;

@Data
public class Categorias extends SugarRecord implements Cloneable{
    long codigo;
    String value;
    String label;
    String mobile_icon;

    public Categorias() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
