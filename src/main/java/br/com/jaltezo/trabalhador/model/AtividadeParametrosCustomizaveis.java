/*
 * Sugar ORM row holding codes, activity_type, chkitem, a double value and a deletable flag, with
 * Lombok accessors and a public clone that returns super.clone().
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import lombok.Data;

@Data
public class AtividadeParametrosCustomizaveis extends SugarRecord implements Cloneable{
    long codigo;
    long atv_codigo;
    long param_codigo;
    int activity_type;
    int chkitem;
    double value;
    boolean deletable;

    public AtividadeParametrosCustomizaveis() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
