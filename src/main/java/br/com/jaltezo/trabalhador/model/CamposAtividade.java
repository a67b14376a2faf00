/*
 * Sugar ORM row tying a form, label and text value to atv_codigo and mov_codigo, with
 * activity_type and status, Lombok accessors and a public clone.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import lombok.Data;

@Data
public class CamposAtividade extends SugarRecord implements Cloneable{
    long cmpa_codigo;
    long atv_codigo;
    long mov_codigo;
    int activity_type;
    int status;
    String form;
    String label;
    String value;

    public CamposAtividade() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
