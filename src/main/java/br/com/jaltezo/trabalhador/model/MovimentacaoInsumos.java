/*
 * Sugar ORM row linking mov_codigo and ins_codigo, with amount, unit_cost and total_cost, and in,
 * out and id fields for cost center and business unit. Lombok supplies the accessors, and clone is
 * made public.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import lombok.Data;

@Data
public class MovimentacaoInsumos extends SugarRecord implements Cloneable{
    long mov_codigo;
    long ins_codigo;
    double amount;
    double unit_cost;
    double total_cost;
    long cost_center_id;
    long cost_center_in;
    long cost_center_out;
    long business_unit_id;
    long business_unit_in;
    long business_unit_out;

    public MovimentacaoInsumos() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
