/*
 * Sugar ORM row with the codes atvp_codigo, atv_codigo and prod_codigo, int type and status
 * fields, text and flag fields, and double quantities and values such as amount, unit_value and
 * total_value. Lombok's equals and hashCode compare only the fields declared here, and clone is
 * made public.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import lombok.Data;

@Data
public class AtividadeProdutos extends SugarRecord implements Cloneable{
    long atvp_codigo;
    long atv_codigo;
    long prod_codigo;
    int activity_type;
    int status;
    int atvp_chkcampoa;
    int atvp_chkcampob;
    String atvp_tipo;
    String atvp_tipob;
    boolean atvp_destino;
    boolean origin;
    boolean flat_rate;
    boolean deletable;
    boolean destroy;
    double size;
    double amount;
    double production;
    double productivity;
    double sold_amount;
    double stored_amount;
    double unit_value;
    double total_value;

    public AtividadeProdutos() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
