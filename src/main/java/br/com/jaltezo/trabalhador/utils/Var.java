/*
 * Static, app-wide settings and lookup tables: the Sugar ORM database file name, the JSON media
 * type for OkHttp bodies, the server base address, a version label, feature switches, integer code
 * groups, menu label and icon tables, and per-form field descriptor tables. The type keys in the
 * second column of the item tables are the same strings that getPaymentType, getPaymentTypeIcon
 * and getTipoMovimentacao switch on to produce labels, icon names and category names.
 * getAdmResourceLabel reads a stored record's name through a Gson round trip, and extractLong
 * pulls numbers out of such maps. Every field is a non-final public static, so a write from any
 * caller is seen by every later reader.
 */
package br.com.jaltezo.trabalhador.utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.orm.SugarApp;
import com.orm.SugarRecord;

import java.util.List;
import java.util.Map;

import okhttp3.MediaType;

public class Var {
    /**
     * SQLite file that Sugar ORM uses; recreateDatabase deletes the file with exactly this name,
     * so a file stored under an earlier name is not removed by it.
     */
    public static String dataBaseName = "2018062111761.db";

    /**
     * Content type for OkHttp request bodies that carry JSON text encoded as UTF-8.
     */
    public static MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Base server address, kept with its trailing slash.
     */
    public static String urlPrimary =
            "https://app.agrosync.example/";

    public static String APP_VERSION =
            "App version 1.9.0.14.1";

    /**
     * Switches read at runtime; being non-final statics they can be flipped while the app runs,
     * and every reader sees the new value.
     */
    public static boolean SHOW_INFO_UNIDADEOPERACIONAL = false;

    public static boolean subkindActivate = false;

    public static boolean SHOW_FINANCEIRO = true;
    public static boolean SHOW_UNIDADEOPERACIONAL = true;

    public static int SPLASH_TIME_OUT = 3000;
    /**
     * Three groups of codes follow, and they share values: NEW, UNKNOW and DAY_ACTIVITY are all
     * -1, so a stored int means nothing unless the group it belongs to is known.
     */
    public static int NEW = -1;
    public static int UPDATE = 0;
    public static int UPDATED = 1;

    public static int UNKNOW = -1;
    public static int UNCHECKED = 0;
    public static int CHECKED = 1;

    /**
     * isCropActivity tests activity <= 0, so both DAY_ACTIVITY (-1) and CROP_ACTIVITY (0) count as
     * crop work and every code from 1 up does not.
     */
    public static int DAY_ACTIVITY = -1;
    public static int CROP_ACTIVITY = 0;
    public static int ANOTHER_ACTIVITY = 1;
    public static int MACHINE_ACTIVITY = 2;
    public static int BUILDING_ACTIVITY = 3;
    public static int OPERATIONAL_ACTIVITY = 4;
    public static int SUPPLY_ACTIVITY = 5;

    // Excludes movements that already have a linked payment
    public static String sqlAddPayment = " and codigo not in " +
            "(select a.codigo from MOVIMENTACAO_RECURSOS a where exists(select 1 from MOVIMENTACAO_RECURSOS b where b.datepaymentid = a.codigo))" ;

    /**
     * Deletes the file named by dataBaseName, then runs SugarApp.onCreate on a fresh instance so
     * Sugar can set up its database again; running these in the other order would delete what had
     * just been created.
     */
    public static void recreateDatabase(Context context){
        new SugarApp().deleteDatabase(Var.dataBaseName);
        new SugarApp().onCreate();
    }

    /**
     * True for any value of zero or below, so any negative number also counts, not just the named
     * codes: -1 and 0 give true, while MACHINE_ACTIVITY (2) gives false.
     */
    public static boolean isCropActivity(int activity){
        if (activity <= 0){
            return true;
        } else {
            return false;
        }
    }

    //LABELS GERAIS --------------------------------------------------------------------------------
    public static String[] itensList0 = new String[]{
        "Movimentação Planejada", "Movimentação Realizada"};

    /**
     * itensList1 and itensList1Icons are parallel arrays, so index i of one belongs with index i
     * of the other (2 pairs "Maquinário" with "ic_machines"); both must be edited together or
     * labels and icons drift apart.
     */
    public static String[] itensList1 = new String[]{
            "Pessoas", "Insumos", "Maquinário", "Instalações", "Outros"};

    public static String[] itensList1Icons = new String[]{
            "ic_people", "ic_supplies", "ic_machines", "ic_buildings", "ic_other"};

    public static String[] itensList3 = new String[]{"Construção", "Liquidação"};

    public static String[] itensList4 = new String[]{"Compra", "Venda"};

    public static String[] itensList5 = new String[]{"Anual", "Mensal"};

    /**
     * Each row holds a label, a type key and an icon name. The lookup methods below switch on
     * these keys, so a new key added here needs matching cases there, or it falls through to their
     * not-found text.
     */
    public static String[][] itensPessoas = new String[][]{
            {"Salários e Encargos", "employee_expense", "ic_people"},
            {"Treinamentos e Outras Despesas", "training", "ic_people"}};

    public static String[][] itensInsumos = new String[][]{
            {"Compra de Insumos", "supply_purchase", "ic_supplies"}};

    public static String[][] itensMaquinario = new String[][]{
            {"Compra ou Venda de Máquinas", "acquisition", "ic_machines_other"},
            {"Manutenção e Outras Despesas", "maintenance", "ic_machines_other"}};

    public static String[][] itensInstalacoes = new String[][]{
            {"Construção ou Liquidação de Instalações", "building_acquisition", "ic_buildings"},
            {"Reparos e Outras Despesas", "building_maintenance", "ic_buildings"}};

    /**
     * Empty table; the sale keys crop_sale and herd_sale appear only in the lookup methods below.
     */
    public static String[][] itensVenda = new String[][]{};

    public static String[][] itensOutros = new String[][]{
            {"Outras Transações Financeiras", "other_expense", "ic_transaction"},
            {"Transações Financeiras de Outros Recursos", "other_resource_expense", "ic_buildings_other"}};

    //LABELS FORM ----------------------------------------------------------------------------------
    public static Object[][] itensFormPessoasSalarios = new Object[][]{
            {"Unidade de Negócio", "text", Boolean.FALSE, "business_unit_id"},
            {"Centro de Custo", "text", Boolean.FALSE, "cost_center_id"},
            {"Filtros Dinâmicos", "text", Boolean.TRUE, "dinamic_filters"}};

    /**
     * Each form row holds a label, an input kind ("text", "date", "number" or "dinamic"), a
     * Boolean flag and the field key. Across these tables the FALSE flag appears only on the
     * business unit, cost center and crop rows, and every other field has TRUE.
     */
    public static Object[][] itensFormPessoasTreinamentos = new Object[][]{
            {"Data", "date", Boolean.TRUE, "at"},
            {"Unidade de Negócio", "text", Boolean.FALSE, "business_unit_id"},
            {"Centro de Custo", "text", Boolean.FALSE, "cost_center_id"},
            {"Valor", "number", Boolean.TRUE, "value"},
            {"Fornecedor", "text", Boolean.TRUE, "counterparty_id"},
            {"Filtros Dinâmicos", "dinamic", Boolean.TRUE, "dinamic_filters"},
            {"Número da Nota Fiscal", "number", Boolean.TRUE, "invoice"},
            {"Anotações", "text", Boolean.TRUE, "description"}};

    /**
     * Unlike itensFormInsumosCompra below, this form has no business unit, cost center, quantity
     * or cost rows, only the date, supplier, filters, invoice and notes.
     */
    public static Object[][] itensFormInsumosCompraNova = new Object[][]{
            {"Data", "date", Boolean.TRUE, "at"},
            {"Fornecedor", "text", Boolean.TRUE, "counterparty_id"},
            {"Filtros Dinâmicos", "dinamic", Boolean.TRUE, "dinamic_filters"},
            {"Número Nota Fiscal", "text", Boolean.TRUE, "invoice"},
            {"Anotações", "text", Boolean.TRUE, "description"}};

    /**
     * Quantity, unit cost and total cost are three separate keyed rows (amount, unit_cost,
     * total_cost); nothing in this table links them.
     */
    public static Object[][] itensFormInsumosCompra = new Object[][]{
            {"Data", "date", Boolean.TRUE, "at"},
            {"Unidade de Negócio", "text", Boolean.FALSE, "business_unit_id"},
            {"Centro de Custo", "text", Boolean.FALSE, "cost_center_id"},
            {"Quantidade", "number", Boolean.TRUE, "amount"},
            {"Custo Unitário", "number", Boolean.TRUE, "unit_cost"},
            {"Custo Total", "number", Boolean.TRUE, "total_cost"},
            {"Fornecedor", "text", Boolean.TRUE, "counterparty_id"},
            {"Filtros Dinâmicos", "dinamic", Boolean.TRUE, "dinamic_filters"},
            {"Número Nota Fiscal", "text", Boolean.TRUE, "invoice"},
            {"Anotações", "text", Boolean.TRUE, "description"}};

    /**
     * Same rows and kinds as the maintenance form below, so a change to one is not picked up by
     * the other.
     */
    public static Object[][] itensFormMaquinarioCompra = new Object[][]{
            {"Data", "date", Boolean.TRUE, "at"},
            {"Unidade de Negócio", "text", Boolean.FALSE, "business_unit_id"},
            {"Centro de Custo", "text", Boolean.FALSE, "cost_center_id"},
            {"Valor", "number", Boolean.TRUE, "value"},
            {"Fornecedor", "text", Boolean.TRUE, "counterparty_id"},
            {"Filtros Dinâmicos", "dinamic", Boolean.TRUE, "dinamic_filters"},
            {"Número da Nota Fiscal", "number", Boolean.TRUE, "invoice"},
            {"Anotações", "text", Boolean.TRUE, "description"}};

    public static Object[][] itensFormMaquinarioManutenção = new Object[][]{
            {"Data", "date", Boolean.TRUE, "at"},
            {"Unidade de Negócio", "text", Boolean.FALSE, "business_unit_id"},
            {"Centro de Custo", "text", Boolean.FALSE, "cost_center_id"},
            {"Valor", "number", Boolean.TRUE, "value"},
            {"Fornecedor", "text", Boolean.TRUE, "counterparty_id"},
            {"Filtros Dinâmicos", "dinamic", Boolean.TRUE, "dinamic_filters"},
            {"Número da Nota Fiscal", "number", Boolean.TRUE, "invoice"},
            {"Anotações", "text", Boolean.TRUE, "description"}};

    public static Object[][] itensFormInstalacoesContrucao = new Object[][]{
            {"Data", "date", Boolean.TRUE, "at"},
            {"Unidade de Negócio", "text", Boolean.FALSE, "business_unit_id"},
            {"Centro de Custo", "text", Boolean.FALSE, "cost_center_id"},
            {"Valor", "number", Boolean.TRUE, "value"},
            {"Fornecedor", "text", Boolean.TRUE, "counterparty_id"},
            {"Filtros Dinâmicos", "dinamic", Boolean.TRUE, "dinamic_filters"},
            {"Número da Nota Fiscal", "text", Boolean.TRUE, "invoice"},
            {"Anotações", "text", Boolean.TRUE, "description"}};

    public static Object[][] itensFormPessoasInstalacoesReparos = new Object[][]{
            {"Data", "date", Boolean.TRUE, "at"},
            {"Unidade de Negócio", "text", Boolean.FALSE, "business_unit_id"},
            {"Centro de Custo", "text", Boolean.FALSE, "cost_center_id"},
            {"Valor", "number", Boolean.TRUE, "value"},
            {"Fornecedor", "text", Boolean.TRUE, "counterparty_id"},
            {"Filtros Dinâmicos", "dinamic", Boolean.TRUE, "dinamic_filters"},
            {"Número da Nota Fiscal", "number", Boolean.TRUE, "invoice"},
            {"Anotações", "text", Boolean.TRUE, "description"}};

    /**
     * Uses the pairs business_unit_out/in and cost_center_out/in instead of business_unit_id and
     * cost_center_id, so code that looks fields up by key gets different keys from this form.
     */
    public static Object[][] itensFormVendaTransacaoInterna = new Object[][]{
            {"Data", "date", Boolean.TRUE, "at"},
            {"Lavoura", "text", Boolean.FALSE, "crop_id"},
            {"Unidade de Negócio Saída", "text", Boolean.FALSE, "business_unit_out"},
            {"Centro de Custo Saída", "text", Boolean.FALSE, "cost_center_out"},
            {"Unidade de Negócio Entrada", "text", Boolean.FALSE, "business_unit_in"},
            {"Centro de Custo Entrada", "text", Boolean.FALSE, "cost_center_in"},
            {"Quantidade", "number", Boolean.TRUE, "amount"},
            {"Unidade", "text", Boolean.TRUE, "unit_value"},
            {"Valor Total", "number", Boolean.TRUE, "total_value"},
            {"Filtros Dinâmicos", "dinamic", Boolean.TRUE, "dinamic_filters"},
            {"Número da Nota Fiscal", "text", Boolean.TRUE, "invoice"},
            {"Anotações", "text", Boolean.TRUE, "description"}};


    public static Object[][] itensFormVendaTransacaoExterna = new Object[][]{
        {"Data", "date", Boolean.TRUE, "at"},
        {"Lavoura", "text", Boolean.FALSE, "crop_id"},
        {"Unidade de Negócio", "text", Boolean.FALSE, "business_unit_id"},
        {"Centro de Custo", "text", Boolean.FALSE, "cost_center_id"},
        {"Quantidade", "number", Boolean.TRUE, "amount"},
        {"Unidade", "text", Boolean.TRUE, "unit_value"},
        {"Valor Total", "number", Boolean.TRUE, "total_value"},
        {"Cliente / Fornecedores", "text", Boolean.TRUE, "counterparty_id"},
        {"Filtros Dinâmicos", "dinamic", Boolean.TRUE, "dinamic_filters"},
        {"Número da Nota Fiscal", "text", Boolean.TRUE, "invoice"},
        {"Anotações", "text", Boolean.TRUE, "description"}};

    /**
     * Here the key unit_value has the label "Valor" and kind "number", while the two sale forms
     * above use the same key for "Unidade" with kind "text".
     */
    public static Object[][] itensFormVendaCompraAnimais = new Object[][]{
            {"Data", "date", Boolean.TRUE, "at"},
            {"Unidade de Negócio", "text", Boolean.FALSE, "business_unit_id"},
            {"Centro de Custo", "text", Boolean.FALSE, "cost_center_id"},
            {"Quantidade", "number", Boolean.TRUE, "amount"},
            {"Valor", "number", Boolean.TRUE, "unit_value"},
            {"Valor Total", "number", Boolean.TRUE, "total_value"},
            {"Cliente", "text", Boolean.TRUE, "counterparty_id"},
            {"Filtros Dinâmicos", "dinamic", Boolean.TRUE, "dinamic_filters"},
            {"Número da Nota Fiscal", "text", Boolean.TRUE, "invoice"},
            {"Anotações", "text", Boolean.TRUE, "description"}};

    public static Object[][] itensFormOutrosOutras = new Object[][]{
            {"Data", "date", Boolean.TRUE, "at"},
            {"Unidade de Negócio", "text", Boolean.FALSE, "business_unit_id"},
            {"Centro de Custo", "text", Boolean.FALSE, "cost_center_id"},
            {"Valor", "number", Boolean.TRUE, "value"},
            {"Cliente e Fornecedores", "text", Boolean.TRUE, "counterparty_id"},
            {"Filtros Dinâmicos", "dinamic", Boolean.TRUE, "dinamic_filters"},
            {"Número da Nota Fiscal", "number", Boolean.TRUE, "invoice"},
            {"Anotações", "text", Boolean.TRUE, "description"}};

    public static Object[][] itensFormOutrosTransacoes = new Object[][]{
            {"Data", "date", Boolean.TRUE, "at"},
            {"Unidade de Negócios", "text", Boolean.FALSE, "business_unit_id"},
            {"Centro de Custo", "text", Boolean.FALSE, "cost_center_id"},
            {"Quantidade", "number", Boolean.TRUE, "amount"},
            {"Valor Unitário", "number", Boolean.TRUE, "unit_cost"},
            {"Valor Total", "number", Boolean.TRUE, "total_cost"},
            {"Fornecedor", "text", Boolean.TRUE, "counterparty_id"},
            {"Filtros Dinâmicos", "dinamic", Boolean.TRUE, "dinamic_filters"},
            {"Número da Nota Fiscal", "number", Boolean.TRUE, "invoice"},
            {"Anotações", "text", Boolean.TRUE, "description"}};

    /**
     * Maps a type key to its display label: "employee_expense" gives "Salários e Encargos". Both
     * null and an unknown key give "Pagamento Não Encontrado". The null check must stay before the
     * switch, because a switch on a null String throws NullPointerException. Every call is logged
     * at error level.
     */
    public static String getPaymentType(String type){
        Log.e("LOG", "getPaymentType: " + type);
        String result = "Pagamento Não Encontrado";
        if (type == null) return "Pagamento Não Encontrado";
        switch (type){
            case "employee_expense":
                result = "Salários e Encargos";
                break;
            case "training":
                result = "Treinamentos e Outras Despesas";
                break;
            case "supply_purchase":
                result = "Compra de Insumos";
                break;
            case "acquisition":
                result = "Compra ou Venda de Máquinas";
                break;
            case "maintenance":
                result = "Manutenção e Outras Despesas";
                break;
            case "building_acquisition":
                result = "Construção ou Liquidação de Instalações";
                break;
            case "building_maintenance":
                result = "Reparos e Outras Despesas";
                break;
            case "crop_sale":
                result = "Venda de Produtos";
                break;
            case "herd_sale":
                result = "Transação Financeira da Compra e Venda de Animais";
                break;
            case "other_expense":
                result = "Outras Transações Financeiras";
                break;
            case "other_resource_expense":
                result = "Transações Financeiras de Outros Recursos";
                break;
        }
        return result;
    }

    /**
     * Covers the same keys as getPaymentType, and most of them map to an icon resource name
     * ("crop_sale" gives "ic_product_out"). A null or unknown key returns "Pagamento Não
     * encontrado", whose lowercase "e" differs from the getPaymentType text.
     */
    public static String getPaymentTypeIcon(String type){
        Log.e("LOG", "getPaymentType: " + type);
        String result = "Pagamento Não encontrado";
        if (type == null) return "Pagamento Não encontrado";
        switch (type){
            case "employee_expense":
                result = "ic_people";
                break;
            case "training":
                result = "Treinamentos e Outras Despesas";
                break;
            case "supply_purchase":
                result = "ic_supplies";
                break;
            case "acquisition":
                result = "ic_machines";
                break;
            case "maintenance":
                result = "Manutenção e Outras Despesas";
                break;
            case "building_acquisition":
                result = "ic_buildings";
                break;
            case "building_maintenance":
                result = "ic_buildings";
                break;
            case "crop_sale":
                result = "ic_product_out";
                break;
            case "herd_sale":
                result = "ic_transaction";
                break;
            case "other_expense":
                result = "ic_transaction";
                break;
            case "other_resource_expense":
                result = "ic_transaction";
                break;
        }
        return result;
    }

    /**
     * Groups type keys into categories, two keys per category except supply_purchase, which is
     * alone: "herd_sale" gives "Venda". "Maquinario" and "Instalacoes" have no accents, so they
     * are not equal to the itensList1 labels.
     */
    public static String getTipoMovimentacao(String type){
        Log.e("LOG", "getTipoMovimentacao: " + type);
        String result = "Tipo Movimentação Não encontrada";
        if (type == null) return "Tipo Movimentação Não encontrada";
        switch (type){
            case "employee_expense":
            case "training":
                result = "Pessoas";
                break;
            case "supply_purchase":
                result = "Insumos";
                break;
            case "acquisition":
            case "maintenance":
                result = "Maquinario";
                break;
            case "building_acquisition":
            case "building_maintenance":
                result = "Instalacoes";
                break;
            case "crop_sale":
            case "herd_sale":
                result = "Venda";
                break;
            case "other_expense":
            case "other_resource_expense":
                result = "Outros";
                break;
        }
        return result;
    }

    /**
     * Builds the where clause "codigo = <code>" and keeps only the first match. With no match it
     * returns the class's full name followed by " Não encontrado". The record is turned into JSON
     * and back into a Map so its "name" value can be read without knowing the class. A record with
     * no such field yields the text "null".
     */
    public static String getAdmResourceLabel(Class resourceClass, long code){
        Log.e("LOG", "getAdmResourceLabel: " + resourceClass.getName());
        List<?> result = SugarRecord.find(resourceClass, " codigo = " + code);
        if (result.isEmpty()) return resourceClass.getName() + " Não encontrado";
        Gson gson = new Gson();
        Map<String, Object> resultMap = gson.fromJson(gson.toJson(result.get(0)), Map.class);
        return String.valueOf(resultMap.get("name"));
    }

    /**
     * Goes through a String and a Double because Gson reads JSON numbers into a Map as Double, so
     * 42 arrives as 42.0. The cast truncates toward zero, so 7.9 becomes 7. A missing key becomes
     * "null" and throws NumberFormatException.
     */
    public static long extractLong(Map<String, Object> map, String key){
        return (long) Double.parseDouble(String.valueOf(map.get(key)));
    }

    /**
     * Shows zero as an empty string; -0.0 also counts, since -0.0 == 0 is true. Other values use
     * Java's default text, so 2.5 gives "2.5" and 3 gives "3.0".
     */
    public static String getDblZero(double value){
        if (value == 0){
            return "";
        } else {
            return String.valueOf(value);
        }
    }
    /**
     * Same rule as getDblZero, and the parameter is a double too, so 5 gives "5.0" rather than
     * "5".
     */
    public static String getLngZero(double lng){
        if (lng == 0){
            return "";
        } else {
            return String.valueOf(lng);
        }
    }
}
