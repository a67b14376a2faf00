/*
 * Builds the JSON request bodies and endpoint paths that describe locally stored payables
 * (Movimentacao) and farm activities (AtividadesLavouras), reading the related rows through Sugar
 * ORM queries and serializing nested maps and lists with Gson. Each serialize method first
 * replaces the static crop_activity map, then fills it directly and through helper builders that
 * query child tables for payments, tags, supplies, allocations, crops, products, parameters and
 * resources. setDescription writes into that same static map rather than returning a value, so it
 * only works after a serialize call has created the map. The filled map is finally wrapped under a
 * key chosen from the payable type or activity type and converted to a JSON string.
 */
package br.com.jaltezo.trabalhador.utils;

import android.util.Log;

import br.com.jaltezo.trabalhador.model.AtividadeParametrosCustomizaveis;
import br.com.jaltezo.trabalhador.model.AtividadeProdutos;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.CamposAtividade;
import br.com.jaltezo.trabalhador.model.Insumos;
import br.com.jaltezo.trabalhador.model.LavourasMaquinasAtivasAtividade;
import br.com.jaltezo.trabalhador.model.LavourasRecursoAtividade;
import br.com.jaltezo.trabalhador.model.Movimentacao;
import br.com.jaltezo.trabalhador.model.MovimentacaoAlocacao;
import br.com.jaltezo.trabalhador.model.MovimentacaoInsumos;
import br.com.jaltezo.trabalhador.model.MovimentacaoRecursos;
import br.com.jaltezo.trabalhador.model.OriginProducts;
import br.com.jaltezo.trabalhador.model.PagamentoTags;
import br.com.jaltezo.trabalhador.model.Products;
import br.com.jaltezo.trabalhador.model.RecursosAtividade;
import br.com.jaltezo.trabalhador.model.SubTiposAtividades;

import com.google.gson.Gson;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static br.com.jaltezo.trabalhador.utils.Var.ANOTHER_ACTIVITY;
import static br.com.jaltezo.trabalhador.utils.Var.BUILDING_ACTIVITY;
import static br.com.jaltezo.trabalhador.utils.Var.CHECKED;
import static br.com.jaltezo.trabalhador.utils.Var.CROP_ACTIVITY;
import static br.com.jaltezo.trabalhador.utils.Var.DAY_ACTIVITY;
import static br.com.jaltezo.trabalhador.utils.Var.MACHINE_ACTIVITY;
import static br.com.jaltezo.trabalhador.utils.Var.NEW;
import static br.com.jaltezo.trabalhador.utils.Var.OPERATIONAL_ACTIVITY;
import static br.com.jaltezo.trabalhador.utils.Var.UNKNOW;
import static com.orm.SugarRecord.find;

//gera os json de movimentações e atividades
public class CreateJsonAtualize {

    /**
     * Map for the record being serialized, shared by serializePurchasesJson, serializeActivityJson
     * and setDescription; each serialize call replaces it with a new HashMap, and setDescription
     * writes into whichever map the latest call created.
     */
    static private Map<String, Object> crop_activity;


    /**
     * Maps the payable type to its collection path and, for records not flagged NEW, appends the
     * record code: a maintenance with code 42 that is not NEW gives "/maintenances/42", a NEW one
     * gives "/maintenances".
     */
    public static String getURLPurchases(Movimentacao mov) {
        String path = "";

        // A type not listed leaves path empty, so a non-NEW record yields just "/" plus its code;
        // a null payable type makes the string switch throw NullPointerException.
        switch (mov.getPayable_type()) {
            case "employee_expense":
                path = "/employee_expenses";
                break;
            case "training":
                path = "/trainings";
                break;
            case "supply_purchase":
                path = "/supply_purchases";
                break;
            case "acquisition":
                path = "/acquisitions";
                break;
            case "maintenance":
                path = "/maintenances";
                break;
            case "building_acquisition":
                path = "/building_acquisitions";
                break;
            case "building_maintenance":
                path = "/building_maintenances";
                break;
            case "crop_sale":
                path = "/crop_sales";
                break;
            case "herd_sale":
                path = "/herd_sales";
                break;
            case "other_expense":
                path = "/other_expenses";
                break;
            case "other_resource_expense":
                path = "/other_resource_expenses";
                break;
        }

        if (mov.getUpdated() != NEW) {
            path = path + "/" + mov.getCodigo();
        }

        return path;
    }


    /**
     * Returns the tag codes of every PagamentoTags row whose column named by relationName equals
     * payCodigo; the column name is placed straight into the where clause, so callers pass a real
     * column such as "movcodigo" or "pagcodigo".
     */
    public static List<Long> getTags(long payCodigo, String relationName) {
        List<Long> result = new ArrayList<>();

        //
        // Condition clauses
        //
        String whereClause = relationName + " = " + payCodigo;

        //
        // Execute the Query
        //
        List<PagamentoTags> entries = find(PagamentoTags.class, whereClause);

        // No matching rows gives an empty list rather than null, so callers can always serialize
        // the result as a JSON array.
        if (entries.isEmpty()) {
            return result;
        }

        // Rows are added in the order the query returns them; duplicate tag codes in the table are
        // kept as duplicates.
        for (PagamentoTags tag : entries) {
            result.add(tag.getTag_codigo());
        }

        return result;
    }

    //gera o Map dos insumos
    private static List<Map<String, Object>> getSuppliesPayments(Movimentacao mov) {
        // Builds one map per MovimentacaoInsumos row of this movement, used as the "supplies" list
        // when a new supply purchase is serialized; each map carries the supply code, amount, unit
        // and total cost plus its cost centre and business unit.
        List<Map<String, Object>> result = new ArrayList<>();

        long movCodigo = mov.getCodigo();
        List<MovimentacaoInsumos> all = MovimentacaoInsumos.find(MovimentacaoInsumos.class, " movcodigo = " + movCodigo);

        for (MovimentacaoInsumos entry : all) {
            Map<String, Object> map = new HashMap<>();
            map.put("supply_id", entry.getIns_codigo());
            map.put("amount", entry.getAmount());
            map.put("unit_cost", entry.getUnit_cost());
            map.put("total_cost", entry.getTotal_cost());

            map.put("cost_center_id", entry.getCost_center_id());
            map.put("business_unit_id", entry.getBusiness_unit_id());

            // Business unit -2 marks a transfer, so the source and destination units and cost
            // centres are added; -1 marks a split across several units, handled in the next
            // branch.
            if (entry.getBusiness_unit_id() == -2L) {
                map.put("business_unit_in",  entry.getBusiness_unit_in());
                map.put("business_unit_out",  entry.getBusiness_unit_out());
                map.put("cost_center_in",  entry.getCost_center_in());
                map.put("cost_center_out",  entry.getCost_center_out());
            } else if (entry.getBusiness_unit_id() == -1L) {
                // For a split, the allocation rows matching both this movement and this supply
                // become a map keyed by unit code, e.g. unit 3 with 0.6 and unit 5 with 0.4 gives
                // {"3":0.6,"5":0.4}; a repeated unit code keeps the last row's value.
                Map<String, Double> unitCost = new HashMap<>();

                //busca as alocações
                long movtipo = mov.getCodigo();
                long inscodigo = entry.getIns_codigo();
                // The movement code is used again here, held in movtipo, and combined with the
                // supply code so each supply only gets its own allocations.
                List<MovimentacaoAlocacao> alocations = find(MovimentacaoAlocacao.class,
                        " movcodigo = " + movtipo + " and inscodigo = " +  inscodigo);

                for (MovimentacaoAlocacao entry2 : alocations) {
                    unitCost.put(String.valueOf(entry2.getUni_codigo()), entry2.getValue());
                }

                // Stored under business_unit_ids inside the supply entry, unlike businessUnits,
                // which feeds the top-level key of the same name.
                map.put("business_unit_ids", unitCost);
            }


            result.add(map);
        }

        return result;
    }

    //gera o Map de alocação para rateio
    private static Map<String,Object> businessUnits(Movimentacao mov) {
        //
        // Resultado Map
        //
        Map<String, Object> result = new HashMap<>();

        // Collects every MovimentacaoAlocacao row of the movement into a map keyed by the
        // allocation's own codigo (not its unit code) with its value; an empty table gives an
        // empty map.
        long movCodigo = mov.getCodigo();
        List<MovimentacaoAlocacao> entries = find(MovimentacaoAlocacao.class, " movcodigo = " + movCodigo);

        for (MovimentacaoAlocacao entry : entries) {
            result.put(String.valueOf(entry.getCodigo()), entry.getValue());
        }

        return result;
    }

    /**
     * Single-record form: the same movement supplies both the edited fields and the id, supplies,
     * allocations and crop-sale payments.
     */
    public static String serializePurchasesJson(Movimentacao mov) {
        return serializePurchasesJson(mov, mov);
    }

    //gerador do json da Movimentação
    public static String serializePurchasesJson(Movimentacao mov, Movimentacao movOriginal) {
        // mov gives most fields while movOriginal gives the id, the new-supply list, the
        // allocation map and the crop-sale payments, so a caller can serialize edited values
        // against the original record's code and child rows.
        String payableType = mov.getPayable_type();

        Map<String, Object> params = new HashMap<>();



        // A fresh map per call, so nothing from an earlier payable or activity leaks into this
        // body.
        crop_activity = new HashMap<>();

        //
        // Previsão
        //
        crop_activity.put("prevision", Boolean.parseBoolean(mov.getPrevision()));

        //
        // Código do Registro
        //
        if (movOriginal.getUpdated() != NEW) {
            // The id is only sent when the original is not NEW; a NEW record's body has no id key.
            crop_activity.put("id", movOriginal.getCodigo());
        }

        //
        // Não é o registro do pai
        //
        if (mov.getMovpai_codigo()>0) {

            // The parent key is built from the type, e.g. a maintenance with parent code 7 gets
            // "maintenance_id": 7; zero or negative parent codes add nothing.
            crop_activity.put(payableType + "_id", mov.getMovpai_codigo());
        }

        // Transfer case (-2): in/out units and cost centres are sent in addition to any single
        // business unit added below.
        if (mov.getBusiness_unit_id() == -2L) {
            crop_activity.put("business_unit_in",  mov.getBusiness_unit_in());
            crop_activity.put("business_unit_out",  mov.getBusiness_unit_out());
            crop_activity.put("cost_center_in",  mov.getCost_center_in());
            crop_activity.put("cost_center_out",  mov.getCost_center_out());
        }

        // Every type except a NEW supply purchase sends its unit fields here; a NEW supply
        // purchase carries them per supply inside getSuppliesPayments instead.
        if (!payableType.equals("supply_purchase") || mov.getUpdated() != NEW) {
            if(!payableType.equals("crop_sale")){
                crop_activity.put("business_unit_id", mov.getBusiness_unit_id());
                crop_activity.put("cost_center_id", mov.getCost_center_id());
            }else{
                // A crop sale never sends business_unit_id or cost_center_id; only a non-external
                // sale sends the in/out pairs.
                if(payableType.equals("crop_sale") && mov.isExtern() == false){
                    crop_activity.put("business_unit_in",  mov.getBusiness_unit_in());
                    crop_activity.put("business_unit_out",  mov.getBusiness_unit_out());
                    crop_activity.put("cost_center_in",  mov.getCost_center_in());
                    crop_activity.put("cost_center_out",  mov.getCost_center_out());
                }
            }
        }

        //
        // Data
        //
        if (!payableType.equals("employee_expense")) {
            // Employee expenses skip date, invoice and counterparty because they carry
            // payment_date and job_year_month further down.
            crop_activity.put("at", DateUtilsGlass.formatDate(mov.getAt()));

            //
            // Invoice
            //
            crop_activity.put("invoice", mov.getInvoice());

            //
            // Contraparte
            //
            if ((mov.getCounterparty_id()>0)) {
                // A counterparty is only sent when its id is positive; both branches send the same
                // key and value.
                if (!payableType.equals("supply_purchase") || mov.getUpdated() != NEW) {

                    crop_activity.put("counterparty_id", mov.getCounterparty_id());
                } else {

                    crop_activity.put("counterparty_id", mov.getCounterparty_id());

                }
            }
        }

        //
        // Tags
        //

        crop_activity.put("payable_tag_ids", getTags(mov.getCodigo(), "movcodigo"));

        //
        // Descrição
        //
        if (!payableType.equals("supply_purchase") || mov.getUpdated() != NEW) {crop_activity.put("description", mov.getDescription());}

        //
        // Pagamentos
        //
        if (payableType.equals("crop_sale")) {
            // Crop-sale payments are read from movOriginal and sent under "employee_expense";
            // every other type reads them from mov and sends them under
            // "date_payments_attributes".
            crop_activity.put("employee_expense", getPagamentos(movOriginal));
        } else {

            crop_activity.put("date_payments_attributes", getPagamentos(mov));
        }


        // Each payable type adds its own field set to the shared body; the chain is tested in
        // order and a type that matches none adds nothing more.
        if (payableType.equals("employee_expense")) {
            crop_activity.put("person_id", mov.getAdm_resource());
            crop_activity.put("percentage_allocation", mov.getPercentage_allocation());
            crop_activity.put("salary", mov.getSalary());
            crop_activity.put("charges", mov.getCharges());
            crop_activity.put("hours", mov.getHours());

            crop_activity.put("payment_date", DateUtilsGlass.formatDate(mov.getPayment_date()));

            // job_year_month is stored as "MM/YY" or just "MM"; both forms are turned into a day-1
            // date string.
            String[] data = mov.getJob_year_month().split("/");

            // A month with no year, e.g. "03", becomes "01/03/" followed by the current date run
            // through DateUtilsGlass.formatDateYY.
            if (data.length == 1) {

                crop_activity.put("job_year_month", "01/"+data[0]+"/" +DateUtilsGlass.formatDateYY(new Date()));

            } else {

                // With a two-digit year the century is fixed to 20, so "03/24" becomes
                // "01/03/2024"; a value with more than one slash only uses the first two parts.
                crop_activity.put("job_year_month", "01/"+data[0]+"/20"+data[1]);

            }



        } else if (payableType.equals("training")) {
            crop_activity.put("period", mov.isPeriod());
            crop_activity.put("person_id", mov.getAdm_resource());
            crop_activity.put("value", mov.getValue());
        } else if (payableType.equals("supply_purchase")) {
            // A NEW supply purchase sends the full list of its supply lines from movOriginal; an
            // existing one is sent as a single supply with its amount and costs.
            if (mov.getUpdated() == NEW) {
                crop_activity.put("supplies", getSuppliesPayments(movOriginal));
            } else {
                crop_activity.put("supply_id", mov.getAdm_resource());
                crop_activity.put("amount", mov.getAmount());
                crop_activity.put("unit_cost", mov.getUnit_cost());
                crop_activity.put("total_cost", mov.getTotal_cost());
            }
        } else if (payableType.equals("acquisition")) {
            crop_activity.put("buy", mov.isBuy());
            crop_activity.put("machine_id", mov.getAdm_resource());
            crop_activity.put("value", mov.getValue());
        } else if (payableType.equals("maintenance")) {
            crop_activity.put("machine_id", mov.getAdm_resource());
            crop_activity.put("value", mov.getValue());
        } else if (payableType.equals("building_acquisition")) {
            // Building acquisitions and maintenances always send buy as true, unlike machine
            // acquisitions, which read it from the record.
            crop_activity.put("buy", true);
            crop_activity.put("building_id", mov.getAdm_resource());
            crop_activity.put("value", mov.getValue());
        } else if (payableType.equals("building_maintenance")) {
            crop_activity.put("buy", true);
            crop_activity.put("building_id", mov.getAdm_resource());
            crop_activity.put("value", mov.getValue());
        } else if (payableType.equals("crop_sale")) {
            crop_activity.put("amount", mov.getAmount());
            crop_activity.put("unit_value", mov.getUnit_value());
            crop_activity.put("total_value", mov.getTotal_value());
            crop_activity.put("crop_id", mov.getCrop_id());
        } else if (payableType.equals("other_expense")) {
            crop_activity.put("other_resource_id", mov.getAdm_resource());
            crop_activity.put("value", mov.getValue());
        } else if (payableType.equals("other_resource_expense")) {
            crop_activity.put("other_resource_id", mov.getAdm_resource());
            crop_activity.put("amount", mov.getAmount());
            crop_activity.put("unit_cost", mov.getUnit_cost());
            crop_activity.put("total_cost", mov.getTotal_cost());
        }

        // The body is wrapped under the payable type, e.g. {"maintenance": {...}}, which is why
        // keys such as "<type>_id" follow the same naming.
        params.put(payableType, crop_activity);


        // A -1 split puts business_unit_ids next to the wrapped body, not inside it, taken from
        // movOriginal's allocations.
        if (mov.getBusiness_unit_id() == -1L) {
            params.put("business_unit_ids", businessUnits(movOriginal));
        }


        // Gson serializes the nested maps and lists as they stand at this point; values put as
        // null are left out under Gson's default settings.
        String retorno = new Gson().toJson(params);


        return retorno;
    }

    //gera a lista de pagamentos
    private static List<Map<String, Object>> getPagamentos(Movimentacao mov) {
        // Builds the payment list for a movement: an employee expense gets one payment computed
        // from its own fields, every other type gets one entry per MovimentacaoRecursos row.
        String payableType = mov.getPayable_type();

        List<Map<String, Object>> resources = new ArrayList<>();

        // Employee expenses have no stored payment rows, so a single payment is synthesized.
        if (payableType.equals("employee_expense")) {
            Map<String, Object> value = new HashMap<>();
            value.put("prevision", mov.getPrevision());
            // The payment amount is salary plus charges, e.g. 2000.0 and 600.0 give 2600.0.
            value.put("value", mov.getSalary() + mov.getCharges());
            value.put("at", DateUtilsGlass.formatDate(mov.getPayment_date()));
            // Sent as the string "false", while the row-based payments below send a boolean.
            value.put("_destroy", "false");
            value.put("position", mov.getPosition());

            resources.add(value);
        } else {
            long movCodigo = mov.getCodigo();
            // No rows for the movement leaves the list empty, which is serialized as [].
            List<MovimentacaoRecursos> all = MovimentacaoRecursos.find(MovimentacaoRecursos.class, " movcodigo = " + movCodigo);
            if (!all.isEmpty()) {
                for (MovimentacaoRecursos result : all) {
                    Map<String, Object> value = new HashMap<>();

                    // Rows flagged as new (recm_novo) go without an id and without a parent link,
                    // so only existing payments are addressed by id.
                    if (!result.isRecm_novo()) {
                        value.put("id", result.getCodigo());
                    }

                    // This entry is later replaced in the same map by the tags read with the
                    // payment's own code.
                    value.put("individual_tags", getTags(mov.getCodigo(), "pagcodigo"));

                    value.put("prevision", result.getPrevision());

                    if (!result.isRecm_novo()) {
                        // Only some types add a parent-link key; training, building_acquisition
                        // and any type not listed add none.
                        switch (payableType) {
                            case "employee_expense":


                                value.put("employee_expense_id", result.getEmployee_expense_id());
                                break;
                            case "training":
                                break;
                            case "supply_purchase":

                                value.put("supply_purchase_id", result.getSupply_purchase_id());
                                break;
                            case "acquisition":

                                value.put("machines_acquisition_id", result.getMachines_acquisition_id());
                                break;
                            case "maintenance":

                                value.put("machines_maintenance_id", result.getMachines_maintenance_id());
                                break;
                            case "building_acquisition":

                                break;
                            case "building_maintenance":

                                value.put("buildings_maintenance_id", result.getBuildings_maintenance_id());
                                break;
                        }
                    }
                    // The destroy flag and the row values are sent for new and existing payments
                    // alike.
                    value.put("_destroy", result.isDestroy());
                    value.put("at", DateUtilsGlass.formatDate(result.getAt()));
                    value.put("value", result.getValue());
                    // Replaces the earlier individual_tags value, so the tags sent are those whose
                    // pagcodigo equals this payment row's code.
                    value.put("individual_tags", getTags( result.getCodigo(), "pagcodigo"));
                    resources.add(value);
                }
            }
        }

        return resources;
    }

    /**
     * Returns the produced supply of an activity as a map of prevision, date, destiny supply id
     * and the first matching product's sold amount, total value and unit value.
     */
    public static Map<String, Object> insumosMap(AtividadesLavouras activity) {

        try {
            long atividadeCodigo = activity.getCodigo();
            String activityTypeCondition = activity.getFilterActivityType();

            // Only products flagged final in PRODUCTS, not sent as destiny (atvpdestino 0), not
            // destroyed and passing the activity's own type filter fragment are read.
            String whereClause =
                    " exists(select 1 from PRODUCTS p where p.codigo = prodcodigo and p.prodfinal = 1)" +
                            " and atvpdestino = " + 0 +
                            " and atvcodigo = " + atividadeCodigo + activityTypeCondition +
                            " and destroy = " + 0;


            // The activity-type fragment from getFilterActivityType is appended as is, so it must
            // start with its own " and ...".
            List<AtividadeProdutos> entries = find(AtividadeProdutos.class, whereClause);
            // With no matching product, get(0) throws and the catch below turns it into an empty
            // map, so callers must handle {} as "no product".
            AtividadeProdutos entry = entries.get(0);
            double amount = entry.getSold_amount(); //Quantidade
            double total_cost = entry.getTotal_value(); //Custo Total
            double unit_cost = entry.getUnit_value(); //Custo Unitário;

            Map<String, Object> result = new HashMap<>();


            // The product's sold amount is sent as amount, its total value as total_cost and its
            // unit value as unit_cost.
            result.put("prevision", activity.isPrevision());
            result.put("at", DateUtilsGlass.formatDate(activity.getAt()));
            result.put("supply_id", activity.getDestiny_supply_id());
            result.put("amount", amount);
            result.put("total_cost", total_cost);
            result.put("unit_cost", unit_cost);

            return result;

        } catch (Exception e) {

            e.printStackTrace();
        }
        // Reached only after an exception; the stack trace is printed and an empty map is returned
        // instead of null.
        Map<String, Object> result = new HashMap<>();

        return result;
    }

    //gera o json da atividade
    public static String serializeActivityJson(AtividadesLavouras activity) {

        // The activity's sub-kind decides the commercialization destiny fields and, through
        // lstProducts, which product fields are sent.
        long subTipoAtividadeCodigo = activity.getSub_kind_activity();

        String whereClause = " codigo = " + subTipoAtividadeCodigo;


        // A SubTiposAtividades row with this code must exist, since get(0) throws on an empty list
        // and no catch surrounds it.
        List<SubTiposAtividades> entries = find(SubTiposAtividades.class, whereClause);
        SubTiposAtividades result = entries.get(0);

        String specific_case = result.getSpecific_case();
        String sold_kind = result.getSold_kind();


        Map<String, Object> params = new HashMap<>();


        crop_activity = new HashMap<>();

        //
        // Produção (commercialization)
        //

        Log.e("LOG", "specific_case: " + specific_case);
        Log.e("LOG", "soldKind: " + sold_kind);
        // Commercialization with sold_kind intern or transfer sends either the destiny crop and
        // its destiny products, when production is the destination, or the destiny supply; other
        // sold kinds send neither.
        if (specific_case.equals("commercialization") ) {
            // equals is called on the values read from the sub-kind row, so a null specific_case
            // or sold_kind throws NullPointerException here.
            if(sold_kind.equals("intern")){
                if (activity.isDestino_producao()) {
                    crop_activity.put("destiny_crop_id", activity.getDestiny_crop_id());
                    crop_activity.put("activity_destiny_products",  lstProductsDestiny(activity));
                } else {
                    crop_activity.put("destiny_supply_id", activity.getDestiny_supply_id());
                }
            } else if (sold_kind.equals("transfer")) {
                if (activity.isDestino_producao()) {
                    crop_activity.put("destiny_crop_id", activity.getDestiny_crop_id());
                    crop_activity.put("activity_destiny_products", lstProductsDestiny(activity));
                } else {
                    crop_activity.put("destiny_supply_id", activity.getDestiny_supply_id());
                }
            }
        }

        //
        // Sub tipo de atividade
        //

        crop_activity.put("sub_kind_activity_id", activity.getSub_kind_activity());


        //
        // Custo
        //

        crop_activity.put("cost",  activity.getCost());

        //
        // Previsão
        //

        crop_activity.put("prevision", activity.isPrevision());

        //
        // Descrição
        //

        setDescription(activity.getCodigo());


        // Like the payable parent key, the parent activity is only linked when its code is
        // positive.
        if (activity.getAtvpai_codigo() > 0) {
            crop_activity.put("activity_id", activity.getAtvpai_codigo());
        }

        // Day, crop and operational activities share the crop format: crops, products, resources
        // with crop lists, and a wrapper key chosen from prevision and NEW state.
        if (activity.getActivity_type() == DAY_ACTIVITY ||
                activity.getActivity_type() == CROP_ACTIVITY ||
                activity.getActivity_type() == OPERATIONAL_ACTIVITY) {

            // setDescription has already run by this point, so description and at from the
            // activity fields are already in the map.
            crop_activity.put("crops", lstCrops(activity.getCodigo()));

            //
            // Desativada
            //
            crop_activity.put("activated", activity.getStatus() == null || activity.getStatus().equals("") || !activity.getStatus().equals("D"));

            // Activated is false only when status is exactly "D"; null, empty or any other status
            // counts as active.
            crop_activity.put("products", lstProducts(activity));

            // true asks lstResources to attach each resource's crop codes, which only these
            // crop-based types need.
            crop_activity.put("resources", lstResources(activity, true));
            crop_activity.put("operational", true);

            // These flags pick the wrapper: a crop prevision, a new operational prevision or a new
            // root non-prevision record go under crop_activity; the rest are tested for
            // day_crop_activity.
            boolean cropAtividadePrevisionFiltrado = activity.getActivity_type() == CROP_ACTIVITY && activity.isPrevision() ? true : false;
            boolean operationalAtividadePrevisionNew = activity.getActivity_type() == OPERATIONAL_ACTIVITY && activity.getUpdated() == NEW && activity.isPrevision() ? true : false;
            boolean isRegistroRaizNew = (activity.getUpdated() == NEW && activity.getAtvpai_codigo() == 0 && !activity.isPrevision());

            boolean isDayActivity = activity.getActivity_type() == DAY_ACTIVITY;
            boolean isCropAtividadeNotPrevision = activity.getActivity_type() == CROP_ACTIVITY && !activity.isPrevision();
            boolean isOperacionalAtividadeNot_Previsao = activity.getActivity_type() == OPERATIONAL_ACTIVITY && !activity.isPrevision();
            boolean isOperationalAtividadePrevisionNotNew = activity.getActivity_type() == OPERATIONAL_ACTIVITY && activity.isPrevision() && activity.getUpdated() != NEW;





            // Tested first, so a NEW root non-prevision day activity goes under crop_activity, not
            // day_crop_activity.
            if (cropAtividadePrevisionFiltrado ||
                    operationalAtividadePrevisionNew ||
                    isRegistroRaizNew) {


                params.put("crop_activity", crop_activity);
            } else if ( isDayActivity ||
                        isOperacionalAtividadeNot_Previsao ||
                        isOperationalAtividadePrevisionNotNew) {

                // A day record also names its parent under day_crop_activity_id, besides the
                // activity_id already set.
                if (activity.getAtvpai_codigo() > 0) {
                    crop_activity.put("day_crop_activity_id", activity.getAtvpai_codigo());
                }
                params.put("day_crop_activity", crop_activity);

            }

            // Added after the map was placed in params; it still appears in the JSON because
            // params holds the same map object, not a copy.
            if (activity.getActivity_type() == OPERATIONAL_ACTIVITY) {
                crop_activity.put("activity_customizable_parameters_attributes",lstParametersCustomizable(activity.getCodigo()));
            }

        } else if (activity.getActivity_type() == MACHINE_ACTIVITY) {
            // Machine, building and other activities send resources without crop lists and, with
            // fields from the earlier steps, no crops or products.
            crop_activity.put("resources", lstResources(activity, false));
            crop_activity.put("machine_id", lstMachine(activity.getCodigo()));

            // Wrapped as {"machine_activity": {...}}; the operational flag set just after still
            // ends up inside because it is the same map.
            params.put("machine_activity", crop_activity);

            // Operational is true for machine and other activities and false for building
            // activities.
            crop_activity.put("operational", true);

        } else if (activity.getActivity_type() == BUILDING_ACTIVITY) {
            crop_activity.put("resources", lstResources(activity, false));
            crop_activity.put("building_id", lstBuilding(activity.getCodigo()));

            params.put("building_activity", crop_activity);

            crop_activity.put("operational", false);

        } else if (activity.getActivity_type() == ANOTHER_ACTIVITY) {
            crop_activity.put("resources", lstResources(activity, false));

            params.put("other_activity", crop_activity);

            crop_activity.put("operational", true);
        }
        System.out.println("retorno: " + params);



            System.out.println("RETORNOUUU");


        // Serialized only after all branches finished, so every later put into crop_activity is
        // included.
        String json =new Gson().toJson(params);

        System.out.println("json: " + json);

        return json;
    }

    //gera o Map dos cultivos
    public static List<Map<String, Object>> lstCrops(long vtActivityCodigo) {
        // One {"id", "size"} entry per crop row linked to the activity, where size is the row's
        // hectare value; no rows gives an empty list.
        List<Map<String, Object>> result = new ArrayList<>();

        List<LavourasMaquinasAtivasAtividade> entries = LavourasMaquinasAtivasAtividade.find(LavourasMaquinasAtivasAtividade.class,
                " atvcodigo = " + vtActivityCodigo);


        if (!entries.isEmpty()) {
            for (LavourasMaquinasAtivasAtividade entry : entries) {
                Map<String, Object> map = new HashMap<>();
                map.put("id", entry.getLav_codigo());
                map.put("size", entry.getHa());
                result.add(map);
            }
        }

        return result;
    }

    //gera o Map dos Parâmetros cutomizaveis
    public static List<Map<String, Object>> lstParametersCustomizable(long vtActivityCodigo) {
        // One entry per customizable parameter row of the activity, carrying the parameter code,
        // its value and a destroy flag.
        List<Map<String, Object>> result = new ArrayList<>();

        //
        // Condition clauses
        //
        String whereClause="";
        whereClause += " atvcodigo = " + vtActivityCodigo;

        //
        // Execute the Query
        //
        List<AtividadeParametrosCustomizaveis> entries = find(AtividadeParametrosCustomizaveis.class, whereClause);

        for (AtividadeParametrosCustomizaveis entry : entries) {
            Map<String, Object> map = new HashMap<>();
            map.put("customizable_parameter_id", entry.getParam_codigo());
            map.put("value", entry.getValue());
            // The destroy flag defaults to the row's deletable state.
            map.put("_destroy", entry.isDeletable());
            // An item whose check state is UNKNOW is always sent for deletion, whatever
            // isDeletable returned.
            if(entry.getChkitem() == UNKNOW){
                map.put("_destroy", true);
            }
            result.add(map);
        }

        return result;
    }
    //retorna o código da máquina da atividade
    public static long lstMachine(long vtActivityCodigo) {
        // Only the first linked row is read; with no rows the machine id is 0.
        List<Map<String, Object>> result = new ArrayList<>();
        long id = 0;

        // Reads the same LavourasMaquinasAtivasAtividade table as lstCrops; the first row returned
        // by the query decides the id.
        List<LavourasMaquinasAtivasAtividade> entries = LavourasMaquinasAtivasAtividade.find(LavourasMaquinasAtivasAtividade.class,
                " atvcodigo = " + vtActivityCodigo);

        if (!entries.isEmpty()) {
            for (LavourasMaquinasAtivasAtividade machine : entries) {
                id = machine.getMaq_codigo();
                break;
            }
        }

        return id;
    }

    //retorna o código da construção da atividade
    public static long lstBuilding(long vtActivityCodigo) {
        // Same lookup as lstMachine, but the first row's building code is returned; 0 when the
        // activity has no linked rows.
        List<Map<String, Object>> result = new ArrayList<>();
        long id = 0;

        List<LavourasMaquinasAtivasAtividade> entries = LavourasMaquinasAtivasAtividade.find(LavourasMaquinasAtivasAtividade.class,
                " atvcodigo = " + vtActivityCodigo);

        if (!entries.isEmpty()) {
            for (LavourasMaquinasAtivasAtividade machine : entries) {
                id = machine.getBld_codigo();
                break;
            }
        }

        return id;
    }

    //gerar a descrição da atividade
    public static void setDescription(long vtActivityCodigo) {


        // Copies the activity's "description" and "at" field rows into the static map; other form
        // names are ignored and, for a repeated form, the last row wins.
        List<CamposAtividade> entries = find(CamposAtividade.class, " atvcodigo = " + vtActivityCodigo);

        if (!entries.isEmpty()) {
            for (CamposAtividade entry : entries) {
                if(entry.getForm().equals("description")){
                    // The placeholder value "INSERIR VALOR" is sent as an empty string, so an
                    // unfilled description field does not reach the request.
                    Object descriptionObj = "INSERIR VALOR".equals(entry.getValue()) ?  "" : entry.getValue();
                    crop_activity.put("description", descriptionObj);

                } else if(entry.getForm().equals("at")){
                    // The stored text is parsed to a Date and formatted again through
                    // DateUtilsGlass, so the request gets the format that formatDate(Date)
                    // produces.
                    Date data = DateUtilsGlass.formatDate(entry.getValue());
                    crop_activity.put("at", DateUtilsGlass.formatDate(data));

                }





            }
        }


    }


    /**
     * Builds the product list of an activity from its non-destiny, non-destroyed product rows;
     * operational activities get origin-aware fields, other types get sales and storage values
     * with production zeroed.
     */
    public static List<Map<String, Object>> lstProducts(AtividadesLavouras activity) {

        boolean prevision = activity.isPrevision();
        int activityType = activity.getActivity_type();
        long subTipoAtividadeCodigo = activity.getSub_kind_activity();

        long activityCodigo = activity.getCodigo();
        String activityTypeCondition = activity.getFilterActivityType();


        // The order-by text is appended to the where string that find receives, so rows come back
        // with the highest atvpcodigo first.
        String orderByClause = " order by atvpcodigo desc";
        // "1=1" lets every real condition start with " and", including the type filter fragment
        // returned by getFilterActivityType.
        String whereClause =
                " 1=1" +
                        " and atvpdestino = " + 0 +
                        " and atvcodigo = " + activityCodigo + activityTypeCondition +
                        " and destroy = " + 0 + orderByClause;


        List<Map<String, Object>> result = new ArrayList<>();


        // Returns before the sub-kind lookup when there are no products, so an activity without
        // products needs no sub-kind row here.
        List<AtividadeProdutos> entries = find(AtividadeProdutos.class, whereClause);
        if (entries.isEmpty()) {
            return result;
        }

        String specificCase;
        // The sub-kind's specific_case decides which value fields a final product sends; get(0)
        // throws if the sub-kind row is missing.
        String whereClause2 = " codigo = " + subTipoAtividadeCodigo;
            List<SubTiposAtividades> entries2 = find(SubTiposAtividades.class, whereClause2);
            SubTiposAtividades resul = entries2.get(0);

            specificCase = resul.getSpecific_case();


        for (AtividadeProdutos entry : entries) {
            Map<String, Object> map = new HashMap<>();

            // Operational products look up their origin link: a product flagged as origin is
            // searched by prodcodigo, any other by originid, both compared to the product code.
            if (activityType == OPERATIONAL_ACTIVITY) {

                //
                // search if the product is origin
                //

                String whereClauseOrigin = (
                        entry.isOrigin() ?
                                " prodcodigo" :
                                " originid"
                ) + " = " + entry.getProd_codigo();

                //
                // Check the product
                //

                List<OriginProducts> origins = find(OriginProducts.class, whereClauseOrigin);


                // No origin link: every value field is sent, origin_id is null and the size goes
                // both as flat_rate and rate.
                if (origins.isEmpty()) {
                    map.put("product_id", entry.getProd_codigo());
                    map.put("is_intermediate", false);
                    map.put("has_intermediate", entry.isOrigin());
                    map.put("_destroy", false);
                    map.put("production", entry.getProduction());
                    map.put("productivity", entry.getProductivity());
                    map.put("sold_amount", entry.getSold_amount());
                    map.put("stored_amount", entry.getStored_amount());
                    map.put("total_value", entry.getTotal_value());
                    map.put("amount", entry.getAmount());
                    map.put("unit_value", entry.getUnit_value());
                    map.put("origin_id", null);
                    map.put("flat_rate", entry.getSize());
                    map.put("rate", entry.getSize());
                } else {

                    // The first origin link is used and the product's row from Products must
                    // exist, since get(0) throws on an empty result.
                    OriginProducts originProducts = origins.get(0);

                    List<Products> products = Select.from(Products.class).
                            where(Condition.prop("codigo").
                                    eq(entry.getProd_codigo())).list();

                    Products product = products.get(0);

                    map.put("product_id", entry.getProd_codigo());
                    map.put("rate", entry.getSize());

                    // A non-final product is sent as intermediate and then only carries production
                    // and productivity.
                    map.put("is_intermediate", product.isProd_final() ? false : true);
                    map.put("has_intermediate", entry.isOrigin());
                    map.put("_destroy", entry.isDestroy());

                    // origin_id is only sent when the product is not its own origin, e.g. product
                    // 12 with origin 12 sends none and with origin 9 sends 9.
                    if (entry.getProd_codigo() != originProducts.getOrigin_id()) {
                        map.put("origin_id", originProducts.getOrigin_id());
                    }

                    // Final products send only the fields of the sub-kind's case: buy sends amount
                    // and values, commercialization sold amount and values, productivity or
                    // productivity_2 production figures, storing the production as stored_amount,
                    // any other case just amount.
                    if (product.isProd_final()) {
                        if (specificCase.equals("buy")) {
                            map.put("amount", entry.getAmount());
                            map.put("unit_value", entry.getUnit_value());
                            map.put("total_value", entry.getTotal_value());

                        } else if (specificCase.equals("commercialization")) {
                            map.put("sold_amount", entry.getSold_amount());
                            map.put("unit_value",entry.getUnit_value());
                            map.put("total_value",entry.getTotal_value());

                        } else if (specificCase.equals("productivity")  || specificCase.equals("productivity_2")) {
                            map.put("production", entry.getProduction());
                            map.put("productivity", entry.getProductivity());
                        } else if (specificCase.equals("storing")) {
                            // For storing, the stored amount is taken from the production field,
                            // not from the stored-amount field.
                            map.put("stored_amount", entry.getProduction());
                        } else {
                            map.put("amount", entry.getAmount());
                        }
                    }else{
                        map.put("production", entry.getProduction());
                        map.put("productivity", entry.getProductivity());
                    }
                }
            } else {
                // Non-operational products always send production 0 (productivity times zero) and
                // productivity 0.0, with their sales and storage values.
                map.put("product_id", entry.getProd_codigo());

                map.put("production", entry.getProductivity() * 0);

                double filterProd = 0;
                filterProd = entry.getProduction() > filterProd ? entry.getProduction() : 0.0;

                map.put("productivity", 0.0);

                map.put("sold_amount", entry.getSold_amount());
                map.put("unit_value", entry.getUnit_value());
                map.put("total_value", entry.getTotal_value());

                map.put("stored_amount", entry.getStored_amount());
                // In a non-prevision activity a product whose check state is UNKNOW is sent for
                // deletion; previsions never get a destroy flag here.
                if (!prevision && entry.getAtvp_chkcampoa() == UNKNOW) {
                    map.put("_destroy", true);
                }

            }
            result.add(map);
        }

        return result;
    }


    //gera o Map dos produtos de destino
    public static List<Map<String, Object>> lstProductsDestiny(AtividadesLavouras activity) {

        // Same as lstProducts but for destiny rows (atvpdestino 1), and the row matching the
        // activity's destiny product is marked "first".
        boolean prevision = activity.isPrevision();
        int activityType = activity.getActivity_type();
        long subTipoAtividadeCodigo = activity.getSub_kind_activity();

        long activityCodigo = activity.getCodigo();
        String activityTypeCondition = activity.getFilterActivityType();


        String orderByClause = " order by atvpcodigo desc";


        // Differs from lstProducts only in selecting atvpdestino = 1, the products sent as
        // destination of a commercialization.
        String whereClause =
                " 1=1" +
                        " and atvpdestino = " + 1 +
                        " and atvcodigo = " + activityCodigo + activityTypeCondition +
                        " and destroy = " + 0 + orderByClause;


        List<Map<String, Object>> result = new ArrayList<>();


        List<AtividadeProdutos> entries = find(AtividadeProdutos.class, whereClause);
        if (entries.isEmpty()) {
            return result;
        }

        String specificCase;
        String whereClause2 = " codigo = " + subTipoAtividadeCodigo;
        List<SubTiposAtividades> entries2 = find(SubTiposAtividades.class, whereClause2);
        SubTiposAtividades resul = entries2.get(0);

        specificCase = resul.getSpecific_case();



        for (AtividadeProdutos entry : entries) {
            Map<String, Object> map = new HashMap<>();

            // Marks the destiny product the activity points to; every other entry has no "first"
            // key at all rather than false.
            if (entry.getProd_codigo() == activity.getDestiny_product_id()) {
                map.put("first", true);
            }

            // From here the per-row fields follow the same rules as lstProducts: origin-aware for
            // operational activities, zeroed production otherwise.
            if (activityType == OPERATIONAL_ACTIVITY) {

                //
                // search if the product is origin
                //

                String whereClauseOrigin = (
                        entry.isOrigin() ?
                                " prodcodigo" :
                                " originid"
                ) + " = " + entry.getProd_codigo();

                //
                // Check the product
                //

                List<OriginProducts> origins = find(OriginProducts.class, whereClauseOrigin);


                if (origins.isEmpty()) {
                    map.put("product_id", entry.getProd_codigo());
                    map.put("is_intermediate", false);
                    map.put("has_intermediate", entry.isOrigin());
                    map.put("_destroy", false);
                    map.put("production", entry.getProduction());
                    map.put("productivity", entry.getProductivity());
                    map.put("sold_amount", entry.getSold_amount());
                    map.put("stored_amount", entry.getStored_amount());
                    map.put("total_value", entry.getTotal_value());
                    map.put("amount", entry.getAmount());
                    map.put("unit_value", entry.getUnit_value());
                    map.put("origin_id", null);
                    map.put("flat_rate", entry.getSize());
                    map.put("rate", entry.getSize());
                } else {

                    OriginProducts originProducts = origins.get(0);

                    List<Products> products = Select.from(Products.class).
                            where(Condition.prop("codigo").
                                    eq(entry.getProd_codigo())).list();

                    Products product = products.get(0);

                    map.put("product_id", entry.getProd_codigo());
                    map.put("rate", entry.getSize());

                    map.put("is_intermediate", product.isProd_final() ? false : true);
                    map.put("has_intermediate", entry.isOrigin());
                    map.put("_destroy", entry.isDestroy());

                    if (entry.getProd_codigo() != originProducts.getOrigin_id()) {
                        map.put("origin_id", originProducts.getOrigin_id());
                    }

                    if (product.isProd_final()) {
                        if (specificCase.equals("buy")) {
                            map.put("amount", entry.getAmount());
                            map.put("unit_value", entry.getUnit_value());
                            map.put("total_value", entry.getTotal_value());

                        } else if (specificCase.equals("commercialization")) {
                            map.put("sold_amount", entry.getSold_amount());
                            map.put("unit_value",entry.getUnit_value());
                            map.put("total_value",entry.getTotal_value());

                        } else if (specificCase.equals("productivity") || specificCase.equals("productivity_2")) {
                            map.put("production", entry.getProduction());
                            map.put("productivity", entry.getProductivity());
                        } else if (specificCase.equals("storing")) {
                            map.put("stored_amount", entry.getProduction());
                        } else {
                            map.put("amount", entry.getAmount());
                        }
                    }else{
                        map.put("production", entry.getProduction());
                        map.put("productivity", entry.getProductivity());
                    }
                }
            } else {
                map.put("product_id", entry.getProd_codigo());

                map.put("production", entry.getProductivity() * 0);

                double filterProd = 0;
                filterProd = entry.getProduction() > filterProd ? entry.getProduction() : 0.0;
                map.put("productivity", 0.0);

                map.put("sold_amount", entry.getSold_amount());
                map.put("unit_value", entry.getUnit_value());
                map.put("total_value", entry.getTotal_value());

                map.put("stored_amount", entry.getStored_amount());
                if (!prevision && entry.getAtvp_chkcampoa() == UNKNOW) {
                    map.put("_destroy", true);
                }

            }
            result.add(map);
        }

        return result;
    }

    //diferença entre duas datas na unidade informada
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        // Positive when date2 is after date1; TimeUnit.convert truncates, so 90 minutes asked in
        // HOURS gives 1.
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    /**
     * Whole hours from date2 to date1, truncated toward zero: 5,400,000 ms (1.5 h) gives 1, and
     * date1 before date2 gives a negative count.
     */
    private static int hoursDifference(Date date1, Date date2) {

        // 1000 * 60 * 60 = 3,600,000 ms per hour, which fits an int.
        final int MILLI_TO_HOUR = 1000 * 60 * 60;
        return (int) ((date1.getTime() - date2.getTime()) / MILLI_TO_HOUR);
    }

    //gera o Map dos resources
    public static List<Map<String, Object>> lstResources(AtividadesLavouras activity, boolean getLavoura) {
        // Builds one map per resource row of the activity that has crop links (or any row for
        // other activities), with the resource kind, its id, quantity and start/end or
        // initial/final values, and skips or deletes rows whose start check is UNKNOW outside
        // previsions.
        List<Map<String, Object>> result = new ArrayList<>();

        long activityCodigo = activity.getCodigo();
        int activityType = activity.getActivity_type();

        // Both the activity code and its activity type must match, so rows stored for another type
        // with the same code are left out.
        String whereClause = " atvcodigo = " + activityCodigo;
        whereClause += " and activitytype = " + activityType;

        //
        // Execute the Query
        //
        List<RecursosAtividade> entries = find(RecursosAtividade.class, whereClause);


        if (!entries.isEmpty()) {
            for (RecursosAtividade entry : entries) {

                Date at = activity.getAt();
                boolean prevision = activity.isPrevision();

                boolean reca_novo = entry.isReca_novo();
                // Both flags read the start-hour check, so they are always equal.
                boolean recaChkHrIn = entry.getReca_chkhrinicio() == UNKNOW;
                boolean recaChkHrInAux = entry.getReca_chkhrinicio() == UNKNOW;
                // The labels count as visible in any prevision, and outside previsions only when
                // the start check is not UNKNOW.
                boolean hasVisibleLabelIn = (recaChkHrIn == false && prevision == false || prevision);
                boolean hasVisibleLabelFinish = (recaChkHrInAux == false && prevision == false || prevision);
                boolean recaTypeValor = entry.getReca_tipovalor().equals("V");

                Map<String, Object> resource = new HashMap<>();
                resource.put("resource", entry.getReca_tipo());

                if (!reca_novo) {

                    resource.put("id", entry.getReca_codigo());
                }

                // A prevision keeps every resource; otherwise both branches reduce to keeping it
                // only when the start check is not UNKNOW.
                boolean keepInstance =
                        !prevision ?
                                (recaTypeValor ?
                                        recaChkHrIn == false :
                                        !(recaChkHrIn && recaChkHrInAux)) :
                                true;


                //crities clauses
                boolean critie01 = false;
                boolean critie02 = false;

                Select select = Select.from(LavourasRecursoAtividade.class);

                // First criterion: the resource has at least one crop link row in
                // LavourasRecursoAtividade.
                critie01 = select.where(
                        Condition.prop("recacodigo").eq(entry.getReca_codigo())
                ).count() > 0;

                // Second criterion: other activities take every resource, since they have no crops
                // to link.
                critie02 = activity.getActivity_type() == ANOTHER_ACTIVITY;

                //
                // Check the criteries
                //
                if (critie01 || critie02) {

                    System.out.println("lstResources(1)");
                    //
                    // Add Cultivos
                    //
                    if (getLavoura) {
                        // Codes of every crop linked to this resource; only sent when the caller
                        // asked for crops.
                        List<Long> crops = new ArrayList<>();

                        List<LavourasRecursoAtividade> entries3 = Select.from(LavourasRecursoAtividade.class).where(
                                Condition.prop("recacodigo").eq(entry.getReca_codigo())
                        ).list();

                        for (LavourasRecursoAtividade entry4 : entries3) {
                            crops.add(entry4.getLav_codigo());
                        }

                        resource.put("crops", crops);
                    }

                    //
                    // Hora inicio/fim
                    //
                    double hrinicio = 0;
                    double hrfim = 0;

                    //
                    // Recurso é valor?
                    //
                    if (recaTypeValor) {


                        // A value-type resource ("V") sends its total value as qty_required and no
                        // time or amount fields.
                        resource.put("qty_required", entry.getReca_valortotal());
                    } else {


                        // Times like "8.5h" lose the "h" and parse to 8.5; previsions always parse
                        // both, so an empty or non-numeric time throws NumberFormatException.
                        if (prevision) {
                            hrinicio = Double.parseDouble(entry.getReca_hrinicio().replace("h", ""));
                            hrfim = Double.parseDouble(entry.getReca_hrfim().replace("h", ""));
                        } else {
                            // Outside previsions a time is only parsed when its check is CHECKED
                            // and it is not empty; otherwise it stays 0.
                            if (entry.getReca_chkhrinicio() == CHECKED && !entry.getReca_hrinicio().equals("")) {
                                hrinicio = Double.parseDouble(entry.getReca_hrinicio().replace("h", ""));
                            }

                            if (entry.getReca_chkhrfim() == CHECKED && !entry.getReca_hrfim().equals("")) {
                                hrfim = Double.parseDouble(entry.getReca_hrfim().replace("h", ""));
                            }
                        }
                    }

                    System.out.println("RECA_TIPO: " + entry.getReca_tipo().toUpperCase());

                    // The switch chooses the id key and quantity rule per resource kind; an
                    // unknown kind sends only the common fields.
                    switch (entry.getReca_tipo()) {
                        case "people":


                            resource.put("person_id", entry.getReca_recursocodigo());


                            if (!recaTypeValor) {

                                DateUtilsGlass.formatDate(at);
                                String inTime = entry.getReca_hrinicio();
                                String finalTime = entry.getReca_hrfim();
                                // People measure their quantity from the start and end strings
                                // through DateUtilsGlass, not from the parsed hrinicio and hrfim.
                                int diferenca = DateUtilsGlass.getHoursMinutesInt(inTime, finalTime);

                                resource.put("qty_required",diferenca);

                                if (hasVisibleLabelIn) {
                                    // Start and end are combined with the activity date into two
                                    // formatted strings, index 0 for start and 1 for end.
                                    String formatado[] = DateUtilsGlass.formatDateResource(at, inTime, finalTime);
                                    resource.put("start_date", formatado[0]);
                                    resource.put("end_date", formatado[1]);
                                }
                            }
                            break;

                        case "supplies":


                            List<Insumos> entries2 = Select.from(Insumos.class).where(
                                    Condition.prop("codigo").eq(entry.getReca_recursocodigo())
                            ).list();
                            // The supply row must exist, since get(0) throws when no Insumos
                            // matches the resource code.
                            Insumos insumo = entries2.get(0);

                            resource.put("supply_id", entry.getReca_recursocodigo());

                            if (!recaTypeValor) {


                                // For supplies the start and end fields hold amounts and are
                                // parsed without removing "h"; the quantity is their absolute
                                // difference, e.g. 100 and 70 give 30.
                                double hrInicio = Double.parseDouble(entry.getReca_hrinicio());
                                double hrFim = Double.parseDouble(entry.getReca_hrfim());
                                resource.put("qty_required", hrInicio > hrFim ? hrInicio - hrFim : hrFim - hrInicio);

                                if (hasVisibleLabelIn) {
                                    resource.put("initial_amount", entry.getReca_hrinicio());
                                }

                                if (hasVisibleLabelFinish) {
                                    resource.put("final_amount", entry.getReca_hrfim());
                                }
                            }
                            break;

                        case "machinery":


                            resource.put("machine_id", entry.getReca_recursocodigo());

                            if (!recaTypeValor) {


                                // The absolute difference of the parsed hours, e.g. 8.0 and 12.5
                                // give 4.5; an unchecked hour outside a prevision counts as 0.
                                resource.put("qty_required", hrinicio > hrfim ? hrinicio - hrfim : hrfim - hrinicio);

                                if (hasVisibleLabelIn) {
                                    resource.put("start_date", entry.getReca_hrinicio());
                                }

                                if (hasVisibleLabelFinish) {
                                    resource.put("end_date", entry.getReca_hrfim());
                                }
                            }

                            break;

                        case "buildings":

                            resource.put("building_id", entry.getReca_recursocodigo());


                            if (!recaTypeValor) {


                                resource.put("qty_required", hrinicio > hrfim ? hrinicio - hrfim : hrfim - hrinicio);

                                if (hasVisibleLabelIn) {
                                    resource.put("start_date", entry.getReca_hrinicio());
                                }

                                if (hasVisibleLabelFinish) {
                                    resource.put("end_date", entry.getReca_hrfim());
                                }
                            }

                            break;


                        case "others":

                            resource.put("other_id", entry.getReca_recursocodigo());

                            if (!recaTypeValor) {
                                resource.put("qty_required", hrinicio > hrfim ? hrinicio - hrfim : hrfim - hrinicio);

                                if (hasVisibleLabelIn) {
                                    resource.put("initial_amount", entry.getReca_hrinicio());
                                }

                                if (hasVisibleLabelFinish) {
                                    resource.put("final_amount", entry.getReca_hrfim());
                                }
                            }
                            break;
                    }

                    // A new resource that fails keepInstance is dropped entirely, since it has no
                    // id to delete.
                    if (reca_novo) {
                        if (!keepInstance) {
                            continue;
                        }
                    } else if (!keepInstance) {
                        // An existing resource that fails keepInstance is still sent, with its id
                        // and _destroy true.
                        resource.put("_destroy", true);
                    }

                    result.add(resource);
                }
            }
        }

        return result;
    }
}
