package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class MovimentacaoRecursos extends SugarRecord implements Cloneable{
    long codigo;
    long mov_codigo;
    String payable_type;
    /**
     * Starts at the construction time: the lists format getAt() of every parcel, also of those
     * that only set payment_date.
     */
    Date at = new Date();
    double value;
    long position;
    String prevision;
    long date_payment_id;
    long factor;
    long counterparty_id;
    double salary;
    double charges;
    double hours;
    String job_year_month;
    Date payment_date;
    String description;
    long allocation;
    double amount;
    /**
     * True for a parcel made on the device (sent without id); rows read from the server set it
     * false.
     */
    boolean recm_novo = true;
    boolean destroy;
    boolean early;
    Date finish;
    String value_paidout;
    long employee_expense_id;
    long supply_purchase_id;
    long machines_acquisition_id;
    long machines_maintenance_id;
    long buildings_maintenance_id;

    public MovimentacaoRecursos() {
    }

    /**
     * Tags linked to this parcel through PAGAMENTO_TAGS (pag_codigo = codigo).
     */
    public List<Tags> getTags() {
        return Tags.find(Tags.class, " exists(select 1 from PAGAMENTO_TAGS tag where tag.TAGCODIGO = CODIGO and tag.PAGCODIGO = ?)", String.valueOf(codigo));
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
