/*
 * Sugar ORM row with a codigo and a name, with Lombok accessors and a public clone.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import lombok.Data;

@Data
public class Instalacoes extends SugarRecord implements Cloneable{
    long codigo;
    String name;

    public Instalacoes() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
