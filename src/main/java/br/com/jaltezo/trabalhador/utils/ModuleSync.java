/*
 * Pulls reference data and activities from a remote API into local SugarRecord tables, and pushes
 * closed local activities back to the server. Most sync methods fetch one endpoint through the
 * shared HttpUtils instance and parse the body with the shared Gson into maps. They then clear the
 * matching local table and rebuild it row by row, so the table holds only what the last call
 * returned. Numeric fields are turned into text and parsed as a double before the cast to long,
 * which accepts both 12 and 12.0. Some calls depend on order: syncPessoas resets the
 * show_activities flags that syncPermissions then sets, and syncLavouras clears the Lavouras and
 * Products rows that syncOperationalUnits adds to.
 */
package br.com.jaltezo.trabalhador.utils;

import android.content.Context;
import android.util.Log;

import br.com.jaltezo.trabalhador.model.Areas;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.Categorias;
import br.com.jaltezo.trabalhador.model.CentroCusto;
import br.com.jaltezo.trabalhador.model.ContraPartes;
import br.com.jaltezo.trabalhador.model.FiltroSubTiposAtividades;
import br.com.jaltezo.trabalhador.model.Forms;
import br.com.jaltezo.trabalhador.model.Instalacoes;
import br.com.jaltezo.trabalhador.model.InstalacoesInsumos;
import br.com.jaltezo.trabalhador.model.Insumos;
import br.com.jaltezo.trabalhador.model.Lavouras;
import br.com.jaltezo.trabalhador.model.Maquinas;
import br.com.jaltezo.trabalhador.model.MovimentacaoRecursos;
import br.com.jaltezo.trabalhador.model.OriginProducts;
import br.com.jaltezo.trabalhador.model.Outros;
import br.com.jaltezo.trabalhador.model.PagamentoTags;
import br.com.jaltezo.trabalhador.model.ParametrosCustomizavel;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.model.Products;
import br.com.jaltezo.trabalhador.model.SubTiposAtividades;
import br.com.jaltezo.trabalhador.model.Tags;
import br.com.jaltezo.trabalhador.model.UnidadeNegocio;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orm.SugarRecord;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members, and the three fields below are shared by every call, so the methods
 * keep no other state between calls.
 */
public class ModuleSync {

    /**
     * One HTTP helper reused by every fetch; getUrl receives a path starting with api/v1/ and the
     * caller's params map unchanged.
     */
    private static HttpUtils url = new HttpUtils();
    /**
     * Configured instance used for most parsing; getList writes with a plain new Gson and reads
     * back with this one.
     */
    private static Gson gson = HttpUtils.gsonBuilder();
    /**
     * Target type for reading a JSON array as a list of string-keyed maps; the anonymous TypeToken
     * subclass keeps the generic arguments that a plain List.class would lose.
     */
    private static Type type = new TypeToken<List<Map<String, Object>>>() {
    }.getType();

    /**
     * Renders the full stack trace, causes included, into a String through a PrintWriter over a
     * StringWriter, so the trace can be stored or shown as text instead of printed to the console.
     */
    public static String getError(Exception exception) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        exception.printStackTrace(pw);
        return (sw.toString());
    }

    /**
     * Normalizes an already parsed fragment into List<Map<String, Object>> by a JSON round trip:
     * the fragment is written with a fresh Gson and read back with the shared gson and type. A
     * null fragment is written as the text null, reads back as null and comes out as a new empty
     * list, so callers can loop without a null check. A fragment that is a JSON object rather than
     * an array makes fromJson throw, and the callers' catch blocks absorb that.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getList(Object data) {
        String json = new Gson().toJson(data);
        List arr = gson.fromJson(json, type);
        return (arr == null) ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) arr;
    }

    //Sincroniza categorias
    @SuppressWarnings("unchecked")
    public static void syncCategorias(Context context, Map<String, String> params) {
        // Rebuilds the categories and their customizable parameters from the categories array.
        // Both tables are cleared before the list is read, so if parsing fails after that point,
        // both stay empty until the next successful run.
        try {
            String json = url.getUrl("api/v1/activity_categories", params);
            Object arrJson = gson.fromJson(json, Map.class).get("categories");
            Categorias.deleteAll(Categorias.class);
            ParametrosCustomizavel.deleteAll(ParametrosCustomizavel.class);
            List<Map<String, Object>> arr = getList(arrJson);
            for (Map<String, Object> item : arr) {
                // The category code comes from kind_id, and the same value is stored in every
                // parameter row built below.
                long rec_codigo = Var.extractLong(item, "kind_id");
                // The map is written back to JSON and read as Categorias so Gson fills every
                // matching field; the codigo set on the next line then replaces any value Gson put
                // there.
                Categorias categorias = gson.fromJson(gson.toJson(item), Categorias.class);
                categorias.setCodigo(rec_codigo);
                categorias.save();

                // Parameters are tied to the category by kind_id.
                if (item.get("customizable_parameters") != null) {
                    // Each parameter becomes one ParametrosCustomizavel row with its own id; a
                    // category with kind_id 4 and two parameters gives two rows that both hold 4.
                    // A missing name or unit is stored as the text null, because String.valueOf
                    // turns a null value into that.
                    List<Map> arr2 = (List) item.get("customizable_parameters");
                    for (Map<String, Object> item2 : arr2) {
                        // Parsing through Double accepts an id that Gson produced as a double,
                        // such as 7.0, and the cast drops the fraction to give 7.
                        long id = (long) Double.parseDouble(String.valueOf(item2.get("id")));
                        String name = String.valueOf(item2.get("name"));
                        String unit = String.valueOf(item2.get("unit"));
                        new ParametrosCustomizavel(id, rec_codigo, name, unit).save();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pulls the current month's day, machine and other activities with one postActivitiesForMonth
     * call per kind, all three using the same year and month.
     */
    public static void syncActivitiesFromMonth(Context context, Map<String, String> params) {
        try {
            Calendar c_cal = Calendar.getInstance();
            c_cal.setTime(new Date());
            int year = c_cal.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, so one is added to get the month number the query
            // uses; March reads as 2 and is sent as month=3.
            int month = c_cal.get(Calendar.MONTH) + 1;
            // The day kind is requested from day_crop_activities, but its list is read from the
            // day_aggregated_activities key, which is why split and split2 are separate arguments.
            postActivitiesForMonth(context, Var.DAY_ACTIVITY, "day_crop_activities", "day_aggregated_activities", year, month, params);
            postActivitiesForMonth(context, Var.MACHINE_ACTIVITY, "machine_activities", "machine_activities", year, month, params);
            postActivitiesForMonth(context, Var.ANOTHER_ACTIVITY, "other_activities", "other_activities", year, month, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one kind of activity for a given year and month, then hands each returned item to
     * JaltezoUtils.removeAndSave with atividadeTipo as the kind. split names the endpoint and
     * split2 names the key of the list in the response. No table is cleared in this method itself.
     */
    @SuppressWarnings("unchecked")
    public static void postActivitiesForMonth(Context context, int atividadeTipo, String split, String split2, int year, int month, Map<String, String> params) {
        try {
            // The year and month go into the path's query string, so params is passed on
            // unchanged; with split machine_activities and month 3, the path ends in
            // machine_activities?year=...&month=3.
            String json = url.getUrl("api/v1/" + split + "?year=" + year + "&month=" + month, params);
            Map<String, Object> m = gson.fromJson(json, Map.class);
            // A response without a status is treated as 200. Gson reads a numeric status as a
            // double, so the text may be 200.0, which parses back to 200. Any other status skips
            // the items without error.
            long status = (long) Double.parseDouble(String.valueOf(m.get("status") == null ? "200" : m.get("status")));
            if (status == 200) {
                // carregaMapListas is called once, before any item reaches removeAndSave, so one
                // prepared instance serves the whole response.
                JaltezoUtils jaltezo = new JaltezoUtils();
                jaltezo.carregaMapListas();
                // A missing split2 key leaves arr null, so the loop throws and the catch below
                // absorbs it.
                List<Map<String, Object>> arr = (List) m.get(split2);
                for (Map<String, Object> item : arr) {
                    jaltezo.removeAndSave(
                            item, false, true, atividadeTipo, 0L);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the form settings with the top-level JSON array of the response, parsed straight
     * into maps with the shared type. Each setting expands into one Forms row per entry of its
     * form list. All of those rows share the setting's kind_id, codigo, label, order, type and
     * category.
     */
    @SuppressWarnings("unchecked")
    public static void syncForms(Context context, Map<String, String> params) {
        try {
            String json = url.getUrl("api/v1/form_setting", params);
            List arr = gson.fromJson(json, type);
            // The table is cleared only once an array has been parsed, so a body that parses to
            // null keeps the previous rows.
            if (arr != null) {
                Forms.deleteAll(Forms.class);
                for (Map<String, Object> item : (List<Map>) arr) {
                    // The form value is turned into text and parsed again, as a list of strings.
                    String teste = String.valueOf(item.get("form"));
                    List<String> formato = gson.fromJson(teste, ArrayList.class);
                    long kind_id = (long) Double.parseDouble(String.valueOf(item.get("kind_id")));
                    String cadastro_tipo = String.valueOf(item.get("codigo"));
                    String title = String.valueOf(item.get("label"));
                    // The order field becomes sort_key; parsing through Double makes both 3 and
                    // 3.0 give 3.
                    long sort_key = (long) Double.parseDouble(String.valueOf(item.get("order")));
                    String category = String.valueOf(item.get("category"));
                    String form_type = String.valueOf(item.get("type"));
                    // An empty form list still stores the setting once, with an empty string as
                    // its form entry; a list of two entries stores two rows that differ only in
                    // that entry.
                    if (formato.isEmpty()) {
                        new Forms(kind_id, cadastro_tipo, title, "", sort_key, form_type, category).save();
                    } else {
                        for (String arr2 : formato) {
                            new Forms(kind_id, cadastro_tipo, title, arr2, sort_key, form_type, category).save();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Sincroniza areas
    @SuppressWarnings("unchecked")
    public static void syncAreas(Context context, Map<String, String> params) {
        // Clears the areas, then saves each entry of the areas array through DB.saveForMap.
        try {
            String json = url.getUrl("api/v1/areas", params);
            Object arrJson = gson.fromJson(json, Map.class).get("areas");
            Areas.deleteAll(Areas.class);
            List<Map<String, Object>> arr = getList(arrJson);
            for (Map<String, Object> item : arr) {
                // The nested crops list is removed from the map before saving, so DB.saveForMap
                // receives only the area's own fields.
                item.remove("crops");
                DB.saveForMap(item, Areas.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Sincroniza tipos de atividades
    @SuppressWarnings("unchecked")
    public static void syncSubTiposAtividades(Context context, Map<String, String> params) {
        // Rebuilds the activity sub-kinds. A sub-kind is stored once for each unit listed in its
        // kind_operational_units, with that unit's id as kind_codigo; a sub-kind with an empty
        // list is stored once through DB.saveForMap.
        try {
            String json = url.getUrl("api/v1/sub_kind_activities", params);
            Object arrJson = gson.fromJson(json, Map.class).get("sub_kind_activities");
            SubTiposAtividades.deleteAll(SubTiposAtividades.class);
            List<Map<String, Object>> arr = getList(arrJson);
            for (Map<String, Object> item : arr) {
                List<Map> arr2 = (List) item.get("kind_operational_units");
                // A missing kind_operational_units key leaves arr2 null, so isEmpty throws and the
                // outer catch ends the loop with the table already cleared.
                if (arr2.isEmpty()) {
                    DB.saveForMap(item, SubTiposAtividades.class);
                } else {
                    for (Map<String, Object> item2 : arr2) {
                        long kind_codigo = Var.extractLong(item2, "id");
                        // The sub-kind map is deserialized afresh for each unit, so every unit
                        // gets its own record; three units give three rows that differ only in
                        // kind_codigo.
                        SubTiposAtividades sub = gson.fromJson(gson.toJson(item), SubTiposAtividades.class);
                        sub.setKind_codigo(kind_codigo);
                        sub.save();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Sincroniza instalacoes
    @SuppressWarnings("unchecked")
    public static void syncInstalacoes(Context context, Map<String, String> params) {
        // Rebuilds the buildings and the supplies listed under each one, from the buildings array.
        try {
            String json = url.getUrl("api/v1/buildings", params);
            List js = (List) gson.fromJson(json, Map.class).get("buildings");
            // Both tables are cleared before the null check below, so a response without buildings
            // leaves them empty.
            Instalacoes.deleteAll(Instalacoes.class);
            InstalacoesInsumos.deleteAll(InstalacoesInsumos.class);
            if (js != null) {
                for (Map<String, Object> map3 : (List<Map>) js) {
                    long codigo = (long) Double.parseDouble(String.valueOf(map3.get("id")));
                    String nome = String.valueOf(map3.get("name"));

                    // Only the id and name of a building are copied into the row.
                    Instalacoes instalacoes = new Instalacoes();
                    instalacoes.setCodigo(codigo);
                    instalacoes.setName(nome);
                    instalacoes.save();

                    // Each supply becomes an InstalacoesInsumos row holding the building codigo
                    // and the supply's id and name; a building without supplies adds no such rows.
                    List<Map> arr3 = (List) map3.get("supplies");
                    if (arr3 != null && !arr3.isEmpty()) {
                        for (Map<String, Object> mapInsumo : arr3) {
                            long prod_codigo = (long) Double.parseDouble(String.valueOf(mapInsumo.get("id")));
                            String prod_nome = String.valueOf(mapInsumo.get("name"));
                            new InstalacoesInsumos(codigo, prod_codigo, prod_nome).save();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Only IOException is caught here, so other exceptions, parsing and cast errors
            // included, reach the caller.
            e.printStackTrace();
        }
    }

    //Sincroniza insumos
    @SuppressWarnings("unchecked")
    public static void syncInsumos(Context context, Map<String, String> params) {
        // Replaces all supplies with the supplies array; getList turns a missing array into an
        // empty list, so such a response leaves the table empty.
        try {
            String json = url.getUrl("api/v1/supplies", params);
            Object arrJson = gson.fromJson(json, Map.class).get("supplies");
            Insumos.deleteAll(Insumos.class);
            DB.saveListForMap(getList(arrJson), Insumos.class);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Sincroniza lavouras
    @SuppressWarnings("unchecked")
    public static void syncLavouras(Context context, Map<String, String> params) {
        // Rebuilds the crops and their products from the crops array.
        try {
            String json = url.getUrl("api/v1/crops", params);
            Object arrJson = gson.fromJson(json, Map.class).get("crops");
            Lavouras.deleteAll(Lavouras.class);
            // Products are cleared along with crops. syncOperationalUnits adds to both tables
            // without clearing them, so it has to run after this method for its rows to remain.
            Products.deleteAll(Products.class);
            List<Map<String, Object>> arr = getList(arrJson);
            for (Map<String, Object> item : arr) {
                // The crop code is read before the map is saved, because the product rows below
                // need it as their link.
                long codigo = (long) Double.parseDouble(String.valueOf(item.get("codigo")));
                // The products list is set aside as JSON and removed from the map, so the crop row
                // is saved from its own fields only.
                String jsonProducts = gson.toJson(item.get("products"));
                item.remove("products");
                DB.saveForMap(item, Lavouras.class);
                // Reading the set-aside JSON back gives a plain list of maps; each product becomes
                // one Products row linked to codigo, with the flag set to true.
                List<Map> producstLav = gson.fromJson(jsonProducts, List.class);
                if (!producstLav.isEmpty()) {
                    for (Map prod : producstLav) {
                        long productId = (long) Double.parseDouble(String.valueOf(prod.get("id")));
                        String productUnit = String.valueOf(prod.get("unit"));
                        String productName = String.valueOf(prod.get("name"));
                        new Products(productId, codigo, true, productName, productUnit).save();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Sincroniza maquinas
    @SuppressWarnings("unchecked")
    public static void syncMaquinas(Context context, Map<String, String> params) {
        // Replaces all machines with the machines array. Only IOException is caught here, so other
        // exceptions reach the caller.
        try {
            String json = url.getUrl("api/v1/machines", params);
            Object arrJson = gson.fromJson(json, Map.class).get("machines");
            Maquinas.deleteAll(Maquinas.class);
            DB.saveListForMap(getList(arrJson), Maquinas.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //Sincroniza outros recursos
    @SuppressWarnings("unchecked")
    public static void syncOutros(Context context, Map<String, String> params) {
        // Replaces all other resources with the other_resources array, using the same
        // clear-then-save steps as syncInsumos.
        try {
            String json = url.getUrl("api/v1/other_resources", params);
            Object arrJson = gson.fromJson(json, Map.class).get("other_resources");
            Outros.deleteAll(Outros.class);
            DB.saveListForMap(getList(arrJson), Outros.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Sincroniza pessoas
    @SuppressWarnings("unchecked")
    public static void syncPessoas(Context context, Map<String, String> params) {
        // Rebuilds the people from the people array and saves every person with show_activities
        // false. syncPermissions sets the flag back to true for listed people, so it must run
        // after this method or its flags are reset.
        try {
            String json = url.getUrl("api/v1/people", params);
            Object arrJson = gson.fromJson(json, Map.class).get("people");
            Pessoas.deleteAll(Pessoas.class);
            List<Map<String, Object>> arr = getList(arrJson);
            for (Map<String, Object> item : arr) {
                Pessoas pessoas = gson.fromJson(gson.toJson(item), Pessoas.class);
                pessoas.setShow_activities(false);
                // When a mobile image URL is present, it is passed to urlToBitmap and the field is
                // replaced by bitmapToJson of the result, so this runs once per person with an
                // image during the sync.
                if(pessoas.getMobile_image_url() != null){
                    pessoas.setMobile_image_url(JaltezoUtils.bitmapToJson(JaltezoUtils.urlToBitmap(pessoas.getMobile_image_url())));
                }
                pessoas.save();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Sincroniza permissoes das pessoas
    @SuppressWarnings("unchecked")
    public static void syncPermissions(Context context, Map<String, String> params) {
        // Marks the people allowed to see activities. The permissions value is a list of person
        // codes: each code that matches a stored person sets that person's show_activities to
        // true, and codes with no match are skipped. No flag is reset here; the method relies on
        // syncPessoas having set every flag to false.
        try {
            String json = url.getUrl("api/v1/people/permissions", params);
            List arr = (List) gson.fromJson(json, Map.class).get("permissions");
            if (arr != null && !arr.isEmpty()) {
                for (Object arr2 : arr) {
                    long codigo = (long) Double.parseDouble(String.valueOf(arr2));
                    // The parsed code is placed into the where clause as a number; if several rows
                    // share it, only the first one returned is updated.
                    List<Pessoas> pessoas = Pessoas.find(Pessoas.class, " codigo = " + codigo);
                    if (!pessoas.isEmpty()) {
                        Pessoas pessoasSync = pessoas.get(0);
                        pessoasSync.setShow_activities(true);
                        pessoasSync.save();
                    }
                }
            }

        } catch (IOException e) {
            // Only IOException is caught here, so other exceptions reach the caller.
            e.printStackTrace();
        }
    }

    //Sincroniza tags
    @SuppressWarnings("unchecked")
    public static void syncTags(Context context, Map<String, String> params) {
        // Replaces the tags with the tags array, storing each tag as its id and name.
        try {
            String json = url.getUrl("api/v1/tags", params);
            List arr = (List) gson.fromJson(json, Map.class).get("tags");
            // Clearing waits until a list is present, so a response without tags keeps the
            // previous rows.
            if (arr != null) {
                Tags.deleteAll(Tags.class);
                for (Map<String, Object> item : (List<Map>) arr) {
                    long code = (long) Double.parseDouble(String.valueOf(item.get("id")));
                    String name = String.valueOf(item.get("name"));
                    new Tags(code, name).save();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Sincroniza as datas de pagamentos
    public static void syncPayments(Context context, Map<String, String> params) {
        // Refreshes the payment dates. Local movements marked Var.UPDATED are dropped along with
        // their tags and resources. Then every page of date_payments is fetched, and each entry is
        // saved as a MovimentacaoRecursos row with its individual tags.
        try {
            // The tags and resources of movements marked Var.UPDATED are removed first, by
            // MOVCODIGO, while those movements still exist to be looked up; then the movements
            // themselves, then any resource left without a movement. New payment rows are only
            // added afterwards, so these deletes never touch them.
            String sql2 = "DELETE FROM MOVIMENTACAO WHERE UPDATED = " + Var.UPDATED;
            String sql = "DELETE FROM PAGAMENTO_TAGS WHERE EXISTS(SELECT 1 FROM MOVIMENTACAO MOV " +
                    "WHERE MOV.CODIGO = MOVCODIGO AND MOV.UPDATED = " + Var.UPDATED + ")";
            SugarRecord.executeQuery(sql);
            String sql3 = "DELETE FROM MOVIMENTACAO_RECURSOS WHERE EXISTS(SELECT 1 FROM MOVIMENTACAO MOV " +
                    "WHERE MOV.CODIGO = MOVCODIGO AND MOV.UPDATED = " + Var.UPDATED + ")";
            SugarRecord.executeQuery(sql3);
            SugarRecord.executeQuery(sql2);
            String sql4 = "DELETE FROM MOVIMENTACAO_RECURSOS WHERE NOT EXISTS(SELECT 1 FROM MOVIMENTACAO MOV " +
                    "WHERE MOV.CODIGO = MOVCODIGO)";
            SugarRecord.executeQuery(sql4);
            // total_pages starts at 1, so the first page is always requested, and each non-empty
            // page replaces it with meta.total_pages. With a total of 3, pages 1, 2 and 3 are
            // fetched. An empty page leaves the count as it was.
            long total_pages = 1;
            long page = 1;
            while (page <= total_pages) {
                // The page number goes into the path, and params is passed unchanged.
                String json = url.getUrl("api/v1/date_payments?page=" + page, params);
                Map<String, Object> o = gson.fromJson(json, Map.class);
                List<Map<String, Object>> arr = getList(o.get("date_payments"));
                if (!arr.isEmpty()) {
                    Map<String, Object> meta = (Map) o.get("meta");
                    total_pages = (long) Double.parseDouble(String.valueOf(meta.get("total_pages")));
                    for (Map<String, Object> arr2 : arr) {
                        // Missing numeric fields default to 0, except factor, which defaults to
                        // -1.
                        long codigo = arr2.get("codigo") == null ? 0 : (long) Double.parseDouble(String.valueOf(arr2.get("codigo")));
                        // The at field is parsed with the yyyy-MM-dd pattern.
                        Date at = DateUtilsGlass.formatDateFormat(String.valueOf(arr2.get("at")), "yyyy-MM-dd");
                        double value = arr2.get("value") == null ? 0 : Double.parseDouble(String.valueOf(arr2.get("value")));
                        long position = arr2.get("position") == null ? 0 : (long) Double.parseDouble(String.valueOf(arr2.get("position")));
                        long mov_codigo = arr2.get("payable_id") == null ? 0 : (long) Double.parseDouble(String.valueOf(arr2.get("payable_id")));
                        long date_payment_id = arr2.get("date_payment_id") == null ? 0 : (long) Double.parseDouble(String.valueOf(arr2.get("date_payment_id")));
                        // A missing factor becomes -1, the same default that syncCostCenters uses
                        // for a cost center's factor.
                        long factor = arr2.get("factor") == null ? -1 : (long) Double.parseDouble(String.valueOf(arr2.get("factor")));
                        long cost_center_id = arr2.get("cost_center_id") == null ? 0 : (long) Double.parseDouble(String.valueOf(arr2.get("cost_center_id")));
                        long counterparty_id = arr2.get("counterparty_id") == null ? 0 : (long) Double.parseDouble(String.valueOf(arr2.get("counterparty_id")));

                        MovimentacaoRecursos movimentacaoRecursos = new MovimentacaoRecursos();
                        movimentacaoRecursos.setCodigo(codigo);
                        movimentacaoRecursos.setAt(at);
                        movimentacaoRecursos.setValue(value);
                        movimentacaoRecursos.setPosition(position);
                        movimentacaoRecursos.setPrevision(String.valueOf(arr2.get("prevision")));
                        movimentacaoRecursos.setMov_codigo(mov_codigo);
                        // payable_type is stored as text; a missing value becomes the text null,
                        // which the equals check below handles without error.
                        movimentacaoRecursos.setPayable_type(String.valueOf(arr2.get("payable_type")));
                        movimentacaoRecursos.setDate_payment_id(date_payment_id);
                        movimentacaoRecursos.setFactor(factor);
                        movimentacaoRecursos.setCounterparty_id(counterparty_id);

                        // For employee_expense entries, the value is also stored as the salary.
                        if(movimentacaoRecursos.getPayable_type().equals("employee_expense")){
                            movimentacaoRecursos.setSalary(value);
                        }
                        movimentacaoRecursos.save();

                        if(arr2.get("individual_tags") != null){
                            List pagamento_tags = (List) arr2.get("individual_tags");
                            if(!pagamento_tags.isEmpty()){
                                for(int i = 0; i<pagamento_tags.size();i++){
                                    // Each id in individual_tags gives one PagamentoTags row,
                                    // linked to the resource's codigo as read from the response
                                    // and saved with the flag true.
                                    PagamentoTags pagamentoTags = new PagamentoTags(movimentacaoRecursos.getCodigo(), (long) Double.parseDouble(String.valueOf(pagamento_tags.get(i))),true);
                                    pagamentoTags.save();
                                }
                            }
                        }
                    }
                }
                // page advances after every request, whether or not the page had entries, so the
                // loop ends once page passes the last known total.
                page++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Sincroniza as unidades de negocio
    public static void syncBusinessUnits(Context context, Map<String, String> params) {
        // Rebuilds the business units with one row per cost center of each unit. A unit listing
        // two cost centers gives two rows with the same codigo and name but different cost center
        // ids. A unit with an empty cost_centers list stores no row.
        try {
            String json = url.getUrl("api/v1/business_units", params);
            Object arrJson = gson.fromJson(json, Map.class).get("business_units");
            UnidadeNegocio.deleteAll(UnidadeNegocio.class);
            List<Map<String, Object>> arr = getList(arrJson);
            for (Map<String, Object> item : arr) {
                long codigo = item.get("codigo") == null ? 0 : (long) Double.parseDouble(String.valueOf(item.get("codigo")));
                String name = String.valueOf(item.get("name"));
                // A missing cost_centers key leaves the list null, so the loop throws and the sync
                // ends in the catch below.
                List<Map> arrCostCenters = (List) item.get("cost_centers");
                for (Map<String, Object> item2 : arrCostCenters) {
                    long cc_codigo = (long) Double.parseDouble(String.valueOf(item2.get("id")));
                    new UnidadeNegocio(codigo, name, cc_codigo).save();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Sincroniza os centros de custo
    public static void syncCostCenters(Context context, Map<String, String> params) {
        // Replaces all cost centers. A missing codigo becomes 0, a missing factor becomes -1, and
        // the third constructor argument is always 0.
        try {
            String json = url.getUrl("api/v1/cost_centers", params);
            Object arrJson = gson.fromJson(json, Map.class).get("cost_centers");
            CentroCusto.deleteAll(CentroCusto.class);
            List<Map<String, Object>> arr = getList(arrJson);
            for (Map<String, Object> item : arr) {
                long codigo = item.get("codigo") == null ? 0 : (long) Double.parseDouble(String.valueOf(item.get("codigo")));
                long factor = item.get("factor") == null ? -1 : (long) Double.parseDouble(String.valueOf(item.get("factor")));
                String name = String.valueOf(item.get("name"));
                new CentroCusto(codigo, name, 0L, factor).save();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Sincroniza as contrapartes
    public static void syncCounterParties(Context context, Map<String, String> params) {
        // Replaces all counterparties from the counterparties array, copying each field onto a new
        // ContraPartes one by one.
        try {
            String json = url.getUrl("api/v1/counterparties", params);
            Object arrJson = gson.fromJson(json, Map.class).get("counterparties");
            ContraPartes.deleteAll(ContraPartes.class);
            List<Map<String, Object>> arr = getList(arrJson);
            for (Map<String, Object> item : arr) {
                long codigo = item.get("codigo") == null ? 0 : (long) Double.parseDouble(String.valueOf(item.get("codigo")));
                ContraPartes contraPartes = new ContraPartes();
                contraPartes.setCodigo(codigo);
                contraPartes.setName(String.valueOf(item.get("name")));
                // parseBoolean yields true only for the text true in any letter case; a missing
                // flag becomes the text null and so reads as false.
                contraPartes.setSupplier(Boolean.parseBoolean(String.valueOf(item.get("supplier"))));
                contraPartes.setClient(Boolean.parseBoolean(String.valueOf(item.get("client"))));
                contraPartes.setPhone(String.valueOf(item.get("phone")));
                contraPartes.setAddress(String.valueOf(item.get("address")));
                // The relationship_start text goes through formatDateStr and then formatDate
                // before it is stored.
                contraPartes.setRelationship_start(DateUtilsGlass.formatDate(DateUtilsGlass.formatDateStr(String.valueOf(item.get("relationship_start")))));
                contraPartes.setEmail(String.valueOf(item.get("email")));
                contraPartes.setMobile(String.valueOf(item.get("mobile")));
                contraPartes.setCpf_cnpj(String.valueOf(item.get("cpf_cnpj")));
                contraPartes.save();
            }
        } catch (Exception e) {
            // The message is logged under the LOG tag as well as printed in the stack trace.
            Log.e("LOG", "e: " + e.getMessage());
            e.printStackTrace();
        }
    }

    //Sincroniza as unidades operacionais
    @SuppressWarnings("unchecked")
    public static void syncOperationalUnits(Context context, Map<String, String> params) {
        // Adds the operational units as crops flagged operacional, together with their products
        // and each product's origin. The list is read from the crops key of the operational_units
        // response. Only OriginProducts is cleared here; crop and product rows are added on top of
        // what syncLavouras left.
        try {
            String json = url.getUrl("api/v1/operational_units", params);
            Object arrJson = gson.fromJson(json, Map.class).get("crops");
            OriginProducts.deleteAll(OriginProducts.class);
            List<Map<String, Object>> arr = getList(arrJson);
            for (Map<String, Object> item : arr) {
                // Products are set aside as JSON and removed from the map before it is read as
                // Lavouras, so the crop is built from its own fields.
                String jsonProducts = gson.toJson(item.get("products"));
                item.remove("products");
                Lavouras lavouras = gson.fromJson(gson.toJson(item), Lavouras.class);
                // The operacional flag is set on every crop saved by this method.
                lavouras.setOperacional(true);
                lavouras.save();
                List<Map> producstLav = gson.fromJson(jsonProducts, List.class);
                if (!producstLav.isEmpty()) {
                    for (Map prod : producstLav) {
                        Products products = new Products();
                        products.setCodigo((long) Double.parseDouble(String.valueOf(prod.get("id"))));
                        products.setUnit(String.valueOf(prod.get("unit")));
                        products.setName(String.valueOf(prod.get("name")));
                        // Each product is linked to the crop's codigo, as deserialized from the
                        // response.
                        products.setLav_codigo(lavouras.getCodigo());
                        // The final field must be a JSON boolean or absent: the cast keeps null
                        // for a missing value and throws for any other type.
                        products.setProd_final((Boolean) prod.get("final"));
                        products.save();
                        // Only products with an origin object get an OriginProducts row, linked by
                        // the product's codigo. rate is kept as a double, the ids are parsed
                        // through Double, and flat_rate goes through parseBoolean.
                        if (prod.get("origin") != null) {
                            Map mapOrigin = (Map) prod.get("origin");
                            long origin_id = (long) Double.parseDouble(String.valueOf(mapOrigin.get("origin_id")));
                            String origin_name = String.valueOf(mapOrigin.get("origin_name"));
                            String origin_unit = String.valueOf(mapOrigin.get("unit"));
                            double origin_received_rate = Double.parseDouble(String.valueOf(mapOrigin.get("rate")));
                            long origin_culture_id = (long) Double.parseDouble(String.valueOf(mapOrigin.get("culture_id")));
                            boolean origin_flat_rate = Boolean.parseBoolean(String.valueOf(mapOrigin.get("flat_rate")));
                            String origin_rate_name = String.valueOf(mapOrigin.get("rate_name"));
                            OriginProducts originProducts = new OriginProducts();
                            originProducts.setOrigin_id(origin_id);
                            originProducts.setProd_codigo(products.getCodigo());
                            originProducts.setOrigin_name(origin_name);
                            originProducts.setUnit(origin_unit);
                            originProducts.setRate(origin_received_rate);
                            originProducts.setCulture_id(origin_culture_id);
                            originProducts.setFlat_rate(origin_flat_rate);
                            originProducts.setRate_name(origin_rate_name);
                            originProducts.save();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The table is cleared first. The inner try skips only the failing item, so one bad entry does
     * not stop the rest.
     */
    @SuppressWarnings("unchecked")
    public static void syncFilterSubKind(Context context,Map<String, String> params){
        try {
            // Reads the sub_kind_activities/all endpoint and stores one row per sub-kind with
            // codigo, name, specific_case, mobile_icon and activity_type, without expanding
            // operational units.
            String json = url.getUrl("api/v1/sub_kind_activities/all", params);
            Object arrJson = gson.fromJson(json, Map.class).get("sub_kind_activities");
            FiltroSubTiposAtividades.deleteAll(FiltroSubTiposAtividades.class);
            List<Map<String, Object>> arr = getList(arrJson);
            // Logs the number of entries received, before any of them is saved.
            Log.e("LOG","arr: "+arr.size());
            for (Map<String, Object> item : arr) {
                try {
                    // An entry whose codigo is missing or not numeric fails to parse here and is
                    // skipped by the inner catch, while the other entries are still saved.
                    long codigo = (long) Double.parseDouble(String.valueOf(item.get("codigo")));
                    String name = String.valueOf(item.get("name"));
                    String specific_case = String.valueOf(item.get("specific_case"));
                    String mobile_icon= String.valueOf(item.get("mobile_icon"));
                    String activity_type= String.valueOf(item.get("activity_type"));
                    FiltroSubTiposAtividades filtroSubTiposAtividades = new FiltroSubTiposAtividades();
                    filtroSubTiposAtividades.setCodigo(codigo);
                    filtroSubTiposAtividades.setName(name);
                    filtroSubTiposAtividades.setSpecific_case(specific_case);
                    filtroSubTiposAtividades.setMobile_icon(mobile_icon);
                    filtroSubTiposAtividades.setActivity_type(activity_type);
                    filtroSubTiposAtividades.save();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Método utilizado para atualizar as atividades no servidor
     *
     * @param context Contexto da aplicação
     * @param params  Parâmetros
     */
    @SuppressWarnings("unchecked")
    public static void syncActivities(Context context, Map<String, String> params) {
        // Pushes closed local activities not yet marked Var.UPDATED to the server, then pulls the
        // server's activities of four kinds.
        try {
            // The filter picks closed activities whose updated column differs from Var.UPDATED,
            // and it is reused for every query below.
            String extras = " updated != " + Var.UPDATED + " and closed = 1";
            String sql = "";
            sql += extras;
            // Parent activities, those with atvpaicodigo 0, are sent first in codigo order.
            List<AtividadesLavouras> arr = AtividadesLavouras.find(AtividadesLavouras.class, sql + " and atvpaicodigo = 0 order by codigo");
            for (AtividadesLavouras atividadesLavouras : arr) {
                Map<String, Object> mapRetorno = AtualizeActivities.syncActivity(context, atividadesLavouras);
                // On success, the server's newid is used to find the children: the child query
                // matches atvpaicodigo against newid and the parent's activity type. A parent
                // whose sync fails leaves its children to the pass further down.
                if ((boolean) mapRetorno.get("success")) {
                    long id = (long) Double.parseDouble(String.valueOf(mapRetorno.get("newid")));
                    int atividadeTipo = atividadesLavouras.getActivity_type();
                    List<AtividadesLavouras> arr2 = AtividadesLavouras.find(AtividadesLavouras.class, sql + " and atvpaicodigo = " + id + " and activitytype = " + atividadeTipo + " order by codigo");
                    for (AtividadesLavouras atividadesLavouras2 : arr2) {
                        AtualizeActivities.syncActivity(context, atividadesLavouras2);
                    }
                }
            }
            // Atividades filhas que ainda restaram sem sincronizar
            arr = AtividadesLavouras.find(AtividadesLavouras.class, sql + " and atvpaicodigo != 0 order by codigo");
            // The list is queried again after the parent pass, so it holds only the child rows the
            // filter still matches at that point.
            for (AtividadesLavouras atividadesLavouras : arr) {
                AtualizeActivities.syncActivity(context, atividadesLavouras);
            }
            // Pulling starts only after pushing has finished, and it covers the building kind,
            // which syncActivitiesFromMonth does not request.
            postActivities(context, Var.DAY_ACTIVITY, "day_crop_activities", "day_aggregated_activities", params);
            postActivities(context, Var.MACHINE_ACTIVITY, "machine_activities", "machine_activities", params);
            postActivities(context, Var.ANOTHER_ACTIVITY, "other_activities", "other_activities", params);
            postActivities(context, Var.BUILDING_ACTIVITY, "building_activities", "building_activities", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches every page of one activity kind and passes each item to removeAndSave with
     * atividadeTipo. Paging follows meta.total_pages in the same way as syncPayments. A status
     * other than 200 skips that page's items, but the loop still moves on to the next page.
     */
    @SuppressWarnings("unchecked")
    public static void postActivities(Context context, int atividadeTipo, String split, String split2, Map<String, String> params) {
        try {

            // carregaMapListas runs once before paging, so all pages share the same prepared
            // instance.
            JaltezoUtils jaltezo = new JaltezoUtils();
            jaltezo.carregaMapListas();
            long total_pages = 1;
            long page = 1;
            while (page <= total_pages) {
                String json = url.getUrl("api/v1/" + split + "?page=" + page, params);
                Map<String, Object> m = gson.fromJson(json, Map.class);
                List<Map<String, Object>> arr = (List) m.get(split2);
                // An empty page leaves total_pages unchanged; a missing list key makes isEmpty
                // throw, which ends paging in the catch below.
                if (!arr.isEmpty()) {
                    Map<String, Object> meta = (Map) m.get("meta");
                    total_pages = (long) Double.parseDouble(String.valueOf(meta.get("total_pages")));
                    // A response without a status counts as 200, and a status read as 200.0 parses
                    // back to 200.
                    long status = (long) Double.parseDouble(String.valueOf(m.get("status") == null ? "200" : m.get("status")));
                    if (status == 200) {
                        for (Map<String, Object> item : arr) {
                            jaltezo.removeAndSave(
                                    item, false, true, atividadeTipo, 0L);
                        }
                    }
                }
                page++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
