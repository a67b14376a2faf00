/*
 * Sugar ORM row with a codigo, name, uni_codigo and factor. The four-argument constructor sets
 * every field, and the empty one lets Sugar build rows when reading. Lombok adds the accessors.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import lombok.Data;

@Data
public class CentroCusto extends SugarRecord implements Cloneable{
    long codigo;
    String name;
    long uni_codigo;
    long factor;

    public CentroCusto() {
    }

    public CentroCusto(long codigo, String name, long uni_codigo, long factor) {
        this.codigo = codigo;
        this.name = name;
        this.uni_codigo = uni_codigo;
        this.factor = factor;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
