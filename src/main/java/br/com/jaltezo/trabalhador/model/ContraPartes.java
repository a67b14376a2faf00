/*
 * Sugar ORM row with a codigo, name, contact fields, relationship_start date and supplier and
 * client flags, with Lombok accessors and a public clone.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import java.util.Date;

import lombok.Data;

@Data
public class ContraPartes extends SugarRecord implements Cloneable{
    long codigo;
    String name;
    String phone;
    String address;
    Date relationship_start;
    String email;
    String mobile;
    String cpf_cnpj;
    boolean supplier;
    boolean client;

    public ContraPartes() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
