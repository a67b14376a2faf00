/*
 * Reconciles a locally stored financial movement with a server response map. Unless the type is
 * employee_expense, it first records whether the response carried "errors". On success it deletes
 * the local record and rebuilds it from the nested map stored under the payable type's key. It
 * then writes the dependent rows: supply links, allocations, tag links and payment or resource
 * rows. Numbers are read as String.valueOf then Double.parseDouble, so values like 42.0 become 42
 * after the long cast, and any exception ends the call with false.
 */
package br.com.jaltezo.trabalhador.financas;

import android.util.Log;

import br.com.jaltezo.trabalhador.model.CentroCusto;
import br.com.jaltezo.trabalhador.model.Movimentacao;
import br.com.jaltezo.trabalhador.model.MovimentacaoAlocacao;
import br.com.jaltezo.trabalhador.model.MovimentacaoInsumos;
import br.com.jaltezo.trabalhador.model.MovimentacaoRecursos;
import br.com.jaltezo.trabalhador.model.PagamentoTags;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.Var;

import java.util.List;
import java.util.Map;

/**
 * Stateless holder for one static method; callers need no instance.
 */
public class MovimentacaoUtils {
    /**
     * mMoviment is the pending local record; values is the parsed response, expected to hold
     * either "errors" or a map under the movement's payable type. Returns true only when no error
     * entry was found and every later step finished without throwing.
     */
    public static boolean saveMovimentacao(Movimentacao mMoviment,Map<String,Object> values){
        boolean success = false;
        try {
            Log.e("LOG","saveMovimentacao(0)");
            // The old local code is kept here because mMoviment is deleted below, and payment rows
            // stored under this code are cleared later.
            long movcodigo = mMoviment.getCodigo();
            String type = mMoviment.getPayable_type();


            // For employee_expense the error check and the save of the old record are skipped, and
            // the call is treated as successful outright.
            if (!type.equals("employee_expense")) {

                mMoviment.setUpdated(Var.UPDATED);
                // On an error the brackets are stripped and a star is prefixed, e.g. "[invalid
                // value]" becomes "*invalid value". The record is flagged Var.UPDATE instead of
                // Var.UPDATED and saved, and the method returns false.
                if (values.get("errors") != null) {
                    String message = String.valueOf(values.get("errors"));
                    success = false;
                    message = message.replace("[", "");
                    message = message.replace("]", "");
                    mMoviment.setUpdated(Var.UPDATE);
                    mMoviment.setErrormessage("*" + message);
                } else {
                    success = true;
                }
                // Persists whichever flag and message were set above, so a failed record stays
                // stored locally with its error text.
                mMoviment.save();
            }else{
                success = true;
            }
            if (success) {

                // The replacement copies only the type, the parent code and the updated flag from
                // the old record; every other field comes from the response.
                Movimentacao oMoviment = new Movimentacao();

                oMoviment.setUpdated(Var.UPDATED);
                oMoviment.setPayable_type(mMoviment.getPayable_type());
                oMoviment.setMovpai_codigo(mMoviment.getMovpai_codigo());

                // The old row is removed before the new one is saved. If a later step throws, this
                // deletion stays in place while the method returns false.
                mMoviment.delete();

                Log.e("LOG","saveMovimentacao(2)");
                // If the response has no entry under the type key, mov is null and the next line
                // throws, which the catch turns into false.
                Map<String, Object> mov = (Map<String, Object>) values.get(oMoviment.getPayable_type());

                Log.e("LOG","saveMovimentacao(4)");

                // The server id becomes the local code, e.g. a JSON number parsed as 42.0 gives
                // the string "42.0" and then 42.
                oMoviment.setCodigo((long) Double.parseDouble(String.valueOf(mov.get("id"))));
                // Employee expenses take their date from payment_date through formatDateStr and
                // formatDate; every other type formats "at" with the yyyy-MM-dd pattern.
                if (oMoviment.getPayable_type().equals("employee_expense"))
                    oMoviment.setAt(DateUtilsGlass.formatDate(DateUtilsGlass.formatDateStr(String.valueOf(mov.get("payment_date")))));
                else
                    oMoviment.setAt(DateUtilsGlass.formatDateFormat(String.valueOf(mov.get("at")),"yyyy-MM-dd"));
                oMoviment.setDescription(String.valueOf(mov.get("description")));
                // A present "kind" maps to sentinel unit ids: "allocation" gives -1 and any other
                // kind gives -2. These sentinels pick the allocation or transfer branch below. If
                // neither key is present, the unit id is left unset.
                if (mov.get("kind") != null)//allocation
                    oMoviment.setBusiness_unit_id(String.valueOf(mov.get("kind")).equals("allocation") ? -1l : -2l);
                else if (mov.get("business_unit_id") != null)
                    oMoviment.setBusiness_unit_id((long) Double.parseDouble(String.valueOf(mov.get("business_unit_id"))));
                // A missing cost_center_id becomes the string "null" and throws
                // NumberFormatException. The value is kept in a local variable for the CentroCusto
                // lookups further down.
                long cost_center_id = (long) Double.parseDouble(String.valueOf(mov.get("cost_center_id")));
                oMoviment.setCost_center_id(cost_center_id);
                // A missing prevision is stored as the literal text "null" because of
                // String.valueOf.
                oMoviment.setPrevision(String.valueOf(mov.get("prevision")));

                Log.e("LOG","saveMovimentacao(5)");
                // Type-specific fields follow. adm_resource is read from person_id, machine_id,
                // supply_id or building_id depending on the type, and each type matches exactly
                // one of these sources, so none overwrites another.
                if (type.equals("training") || type.equals("maintenance") || type.equals("building_acquisition") || type.equals("building_maintenance"))
                    oMoviment.setValue(Double.parseDouble(String.valueOf(mov.get("value"))));

                if (type.equals("training") || type.equals("employee_expense"))
                    oMoviment.setAdm_resource((long) Double.parseDouble(String.valueOf(mov.get("person_id"))));

                if (type.equals("training") || type.equals("maintenance") || type.equals("supply_purchase") || type.equals("acquisition") ||
                        type.equals("building_acquisition") || type.equals("building_maintenance") || type.equals("herd_sale")) {
                    // A missing counterparty is stored as 0 rather than failing the parse.
                    oMoviment.setCounterparty_id((long) (mov.get("counterparty_id") == null ? 0.0 : Double.parseDouble(String.valueOf(mov.get("counterparty_id")))));
                }
                if (type.equals("training") || type.equals("maintenance") || type.equals("supply_purchase") || type.equals("acquisition") ||
                        type.equals("building_acquisition") || type.equals("building_maintenance")|| type.equals("employee_expense") || type.equals("herd_sale")) {
                    oMoviment.setInvoice(String.valueOf(mov.get("invoice")));
                }
                if (type.equals("maintenance") || type.equals("acquisition"))
                    oMoviment.setAdm_resource((long) Double.parseDouble(String.valueOf(mov.get("machine_id"))));
                // Costs are cast to long, so fractions are dropped, e.g. a unit_cost of 12.75 is
                // stored as 12.
                if (type.equals("supply_purchase"))
                    oMoviment.setUnit_cost((long) Double.parseDouble(String.valueOf(mov.get("unit_cost"))));
                if (type.equals("supply_purchase"))
                    oMoviment.setTotal_cost((long) Double.parseDouble(String.valueOf(mov.get("total_cost"))));
                if (type.equals("supply_purchase") || type.equals("herd_sale"))
                    oMoviment.setAmount((long) Double.parseDouble(String.valueOf(mov.get("amount"))));
                if (type.equals("supply_purchase"))
                    oMoviment.setAdm_resource((long) Double.parseDouble(String.valueOf(mov.get("supply_id"))));
                if (type.equals("building_acquisition") || type.equals("building_maintenance"))
                    oMoviment.setAdm_resource((long) Double.parseDouble(String.valueOf(mov.get("building_id"))));
                if (type.equals("building_acquisition"))
                    oMoviment.setBuy((Boolean) mov.get("buy"));
                if (type.equals("employee_expense"))
                    oMoviment.setJob_year_month(String.valueOf(mov.get("job_year_month")));
                if (type.equals("employee_expense"))
                    oMoviment.setPercentage_allocation((long) Double.parseDouble(String.valueOf(mov.get("percentage_allocation"))));
                if (type.equals("employee_expense"))
                    oMoviment.setCharges(Double.parseDouble(String.valueOf(mov.get("charges"))));
                if (type.equals("employee_expense"))
                    oMoviment.setSalary(Double.parseDouble(String.valueOf(mov.get("salary"))));
                if (type.equals("employee_expense"))
                    oMoviment.setHours(Double.parseDouble(String.valueOf(mov.get("hours"))));
                if (type.equals("herd_sale"))
                    oMoviment.setUnit_value(Double.parseDouble(String.valueOf(mov.get("unit_value"))));
                if (type.equals("herd_sale"))
                    oMoviment.setTotal_value(Double.parseDouble(String.valueOf(mov.get("total_value"))));
                // For the "extern" type the flag of the same name is copied as a Boolean.
                if (type.equals("extern"))
                    oMoviment.setExtern((Boolean) mov.get("extern"));

                Log.e("LOG","saveMovimentacao(4)");
                // Saved before the child rows because each of them references this record's code.
                oMoviment.save();

                // Supply purchases also get a link row that mirrors the quantities, costs, cost
                // center and unit id just stored on the movement.
                if (type.equals("supply_purchase")) {
                    MovimentacaoInsumos oMovInsumos = new MovimentacaoInsumos();

                    oMovInsumos.setMov_codigo(oMoviment.getCodigo());
                    oMovInsumos.setIns_codigo(oMoviment.getAdm_resource());
                    oMovInsumos.setAmount(oMoviment.getAmount());
                    oMovInsumos.setUnit_cost(oMoviment.getUnit_cost());
                    oMovInsumos.setTotal_cost(oMoviment.getTotal_cost());
                    oMovInsumos.setCost_center_id(oMoviment.getCost_center_id());
                    oMovInsumos.setBusiness_unit_id(oMoviment.getBusiness_unit_id());

                    // Sentinel -2 (a non-allocation kind) reads source and destination units and
                    // cost centers. Each missing value becomes 0.
                    if (oMoviment.getBusiness_unit_id() == -2) {
                        long business_unit_in = (long) (mov.get("business_unit_in") == null ? 0.0 : Double.parseDouble(String.valueOf(mov.get("business_unit_in"))));
                        long business_unit_out = (long) (mov.get("business_unit_out") == null ? 0.0 : Double.parseDouble(String.valueOf(mov.get("business_unit_out"))));
                        long cost_center_in = (long) (mov.get("cost_center_in") == null ? 0.0 : Double.parseDouble(String.valueOf(mov.get("cost_center_in"))));
                        double cost_center_out = mov.get("cost_center_out") == null ? 0 : Double.parseDouble(String.valueOf(mov.get("cost_center_out")));
                        oMovInsumos.setBusiness_unit_in(business_unit_in);
                        oMovInsumos.setBusiness_unit_out(business_unit_out);
                        oMovInsumos.setCost_center_in(cost_center_in);
                        oMovInsumos.setCost_center_out((long) cost_center_out);
                    } else if (oMoviment.getBusiness_unit_id() == -1) {
                        List<Map<String, Object>> listAllocation = (List<Map<String, Object>>) mov.get("business_unit_ids");
                        for (Map<String, Object> map : listAllocation) {
                            long business_id = (long) Double.parseDouble(String.valueOf(map.get("id")));
                            double amount = Double.parseDouble(String.valueOf(map.get("percent")));
                            MovimentacaoAlocacao alocacao = new MovimentacaoAlocacao(oMoviment.getCodigo(), oMoviment.getAdm_resource(), business_id, amount);
                            alocacao.save();
                        }
                    }

                    // The link row is saved after either branch has filled or skipped the in/out
                    // fields.
                    oMovInsumos.save();
                }


                // Each listed tag id gets its own PagamentoTags row tied to the new code; an empty
                // or absent list adds none.
                if (mov.get("payable_tag_ids") != null) {
                    List<Object> ltag = (List<Object>) mov.get("payable_tag_ids");
                    if (!ltag.isEmpty()) {
                        for (int k = 0; k < ltag.size(); k++) {
                            long tag_codigo = (long) Double.parseDouble(String.valueOf(ltag.get(k)));
                            PagamentoTags mPagamentoTags = new PagamentoTags();
                            mPagamentoTags.setTag_codigo(tag_codigo);
                            mPagamentoTags.setMov_codigo(oMoviment.getCodigo());
                            mPagamentoTags.save();
                        }
                    }
                }

                // Employee expenses get exactly one resource row. Its code is the response id, its
                // position is 1, both salary and amount are the salary, and it carries the cost
                // center's factor.
                if (oMoviment.getPayable_type().equals("employee_expense")) {
                    Log.e("LOG", "mov: " + mov);
                    MovimentacaoRecursos mMovRec;

                    long id = (long) Double.parseDouble(String.valueOf(mov.get("id")));
                    double salary = Double.parseDouble(String.valueOf(mov.get("salary")));
                    double hours = Double.parseDouble(String.valueOf(mov.get("hours")));
                    String jobYearMonth = String.valueOf(mov.get("job_year_month"));
                    String paymentDate = String.valueOf(mov.get("payment_date"));
                    String previsao = String.valueOf(mov.get("prevision"));
                    String description = String.valueOf(mov.get("description"));

                    // The query assumes at least one CentroCusto with this code exists; an empty
                    // result makes get(0) throw and the method returns false.
                    List<CentroCusto> lCustoo = CentroCusto.find(CentroCusto.class, " codigo = " + cost_center_id);
                    CentroCusto oCentroCusto = lCustoo.get(0);
                    mMovRec = new MovimentacaoRecursos();
                    mMovRec.setFactor(oCentroCusto.getFactor());
                    mMovRec.setCodigo(id);
                    mMovRec.setMov_codigo(oMoviment.getCodigo());
                    mMovRec.setPayable_type(oMoviment.getPayable_type());
                    mMovRec.setPosition(1l);
                    mMovRec.setSalary(salary);
                    mMovRec.setAmount(salary);
                    mMovRec.setHours(hours);
                    mMovRec.setJob_year_month(jobYearMonth);
                    mMovRec.setPayment_date(DateUtilsGlass.formatDate(DateUtilsGlass.formatDateStr(paymentDate)));
                    mMovRec.setPrevision(previsao);
                    mMovRec.setDescription(description);
                    mMovRec.save();
                } else {
                    // Every other type builds one resource row per entry in date_payments. When
                    // that list is absent, no rows are deleted or written.
                    List<Map<String, Object>> listPayment = (List<Map<String, Object>>) mov.get("date_payments");
                    Log.e("LOG", "payments");
                    if (listPayment != null) {
                        // Deletion uses the old local code captured at the start, while the new
                        // rows below are keyed by the server code.
                        MovimentacaoRecursos.deleteAll(MovimentacaoRecursos.class, " movcodigo = ?", String.valueOf(movcodigo));
                        List<CentroCusto> lCusto = CentroCusto.find(CentroCusto.class, " codigo = " + cost_center_id);
                        CentroCusto oCentroCusto = lCusto.get(0);
                        for (Map<String, Object> pay : listPayment) {
                            Log.e("LOG", "for payments: " + pay);
                            MovimentacaoRecursos mMovRec = new MovimentacaoRecursos();
                            // Each row built in this loop is created with recm_novo set to false.
                            mMovRec.setRecm_novo(false);
                            mMovRec.setMov_codigo(oMoviment.getCodigo());
                            mMovRec.setPayable_type(oMoviment.getPayable_type());
                            mMovRec.setFactor(oCentroCusto.getFactor());
                            mMovRec.setCodigo((long) Double.parseDouble(String.valueOf(pay.get("id"))));
                            mMovRec.setPosition((long) Double.parseDouble(String.valueOf(pay.get("position"))));
                            // date_payment_id is optional; when it is absent the field is simply
                            // left unset.
                            if (pay.get("date_payment_id") != null) {
                                Log.e("LOG","pay.get(\"date_payment_id\") != null: " +pay.get("date_payment_id"));
                                mMovRec.setDate_payment_id((long) Double.parseDouble(String.valueOf(pay.get("date_payment_id"))));
                            }

                            // Only the listed types copy the date, value and prevision of the
                            // installment. Any other type, such as "extern", keeps only the code,
                            // position, factor and optional date_payment_id.
                            if (oMoviment.getPayable_type().equals("training") || oMoviment.getPayable_type().equals("herd_sale") || oMoviment.getPayable_type().equals("crop_sale") || oMoviment.getPayable_type().equals("maintenance") || oMoviment.getPayable_type().equals("supply_purchase") ||
                                    oMoviment.getPayable_type().equals("acquisition") || oMoviment.getPayable_type().equals("building_acquisition") || oMoviment.getPayable_type().equals("building_maintenance")
                                    || oMoviment.getPayable_type().equals("other_expense") || oMoviment.getPayable_type().equals("other_resource_expense")) {
                                mMovRec.setAt(DateUtilsGlass.formatDateFormat(String.valueOf(pay.get("at")),"yyyy-MM-dd"));
                                mMovRec.setValue(Double.parseDouble(String.valueOf(pay.get("value"))));
                                mMovRec.setPrevision(String.valueOf(pay.get("prevision")));
                            }
                            mMovRec.save();
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            success = false;
        }

        return success;
    }
}
