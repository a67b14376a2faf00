/*
 * Sugar ORM row with a codigo, name, specific_case, mobile_icon and activity_type, all text except
 * codigo, with a public clone.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import lombok.Data;

@Data
public class FiltroSubTiposAtividades extends SugarRecord implements Cloneable{
    long codigo;
    String name;
    String specific_case;
    String mobile_icon;
    String activity_type;

    public FiltroSubTiposAtividades() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
