/*
 * Sugar ORM row linking atv_codigo to lav_codigo, maq_codigo and bld_codigo, with a double ha,
 * Lombok accessors and a public clone.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import lombok.Data;

@Data
public class LavourasMaquinasAtivasAtividade extends SugarRecord implements Cloneable{
    long atv_codigo;
    long lav_codigo;
    long maq_codigo;
    long bld_codigo;
    double ha;

    public LavourasMaquinasAtivasAtividade() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
