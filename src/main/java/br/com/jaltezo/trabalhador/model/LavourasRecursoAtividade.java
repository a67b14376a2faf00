/*
 * Sugar ORM row linking reca_codigo to lav_codigo, maq_codigo and bld_codigo, with a double ha,
 * activity_type and a public clone.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import lombok.Data;

@Data
public class LavourasRecursoAtividade extends SugarRecord implements Cloneable{
    long reca_codigo;
    long lav_codigo;
    long maq_codigo;
    long bld_codigo;
    double ha;
    int activity_type;

    public LavourasRecursoAtividade() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
