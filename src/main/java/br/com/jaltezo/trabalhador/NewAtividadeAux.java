/*
 * Reads, builds and deletes the stored records tied to one AtividadesLavouras activity through the
 * ORM's find, deleteAll and Select queries. These records are its link rows
 * (LavourasMaquinasAtivasAtividade), its resource rows (RecursosAtividade) and the Lavouras,
 * Maquinas, Instalacoes, Pessoas, Insumos or Outros records those rows point at. Most methods read
 * the activity's codigo and activity type, query the link or resource table by that code, then
 * fetch each referenced record. They either return the record itself or wrap it in a map holding a
 * Gson "json" copy, a display name and a "checked" flag. The activity type decides which of a link
 * row's three codes is followed: MACHINE_ACTIVITY uses the machine code, BUILDING_ACTIVITY the
 * building code, and anything else the Lavouras code. addRecursoUserActivity depends on
 * getLavourasMaquinasAtivasAtividade to copy the activity's links onto a new resource, and
 * deleteAtividade removes the rows the other methods read.
 */
package br.com.jaltezo.trabalhador;

import android.content.Context;
import android.graphics.Color;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;

import br.com.jaltezo.trabalhador.model.AtividadeParametrosCustomizaveis;
import br.com.jaltezo.trabalhador.model.AtividadeProdutos;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.CamposAtividade;
import br.com.jaltezo.trabalhador.model.Categorias;
import br.com.jaltezo.trabalhador.model.Instalacoes;
import br.com.jaltezo.trabalhador.model.Insumos;
import br.com.jaltezo.trabalhador.model.Lavouras;
import br.com.jaltezo.trabalhador.model.LavourasMaquinasAtivasAtividade;
import br.com.jaltezo.trabalhador.model.LavourasRecursoAtividade;
import br.com.jaltezo.trabalhador.model.Maquinas;
import br.com.jaltezo.trabalhador.model.Outros;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.model.RecursosAtividade;
import br.com.jaltezo.trabalhador.model.SubTiposAtividades;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NewAtividadeAux
{

    /**
     * Deletes an activity and every dependent row in a fixed order, and returns true on every
     * path. A null activity, or a code and type filter that match no stored activity, returns true
     * without deleting anything.
     */
    public static boolean deleteAtividade(AtividadesLavouras itemAtividade){

        if(itemAtividade == null) return true;

        long atividadeCodigo = itemAtividade.getCodigo();
        // The count uses the same code plus the activity-type clause from getFilterActivityType as
        // the final delete, so only an activity that would actually be removed triggers the
        // cascade.
        int count = AtividadesLavouras.find(AtividadesLavouras.class, " codigo = " + atividadeCodigo + itemAtividade.getFilterActivityType()).size();

        Log.e("LOG", "count: " + count );
        if(count == 0) return true;

        // Each delete below appends a filter string from the activity to the SQL where clause. An
        // empty filter therefore means every row with this activity code is removed.
        CamposAtividade.deleteAll(CamposAtividade.class, " atvcodigo = " + atividadeCodigo + itemAtividade.getFilterActivityType());
        // This must run before the RecursosAtividade delete further down, because its subquery
        // finds the resource codes through RECURSOS_ATIVIDADE. Once those rows are gone, the
        // subquery matches nothing and these link rows would stay behind. The "r." argument
        // prefixes the filter's column with the subquery's table alias.
        LavourasRecursoAtividade.deleteAll(LavourasRecursoAtividade.class, " recacodigo in (select r.recacodigo from RECURSOS_ATIVIDADE r where r.atvcodigo = " + atividadeCodigo + itemAtividade.getFilterActivityType("r.") + ")");
        // The link rows are filtered with getFilterLavouras instead of the activity-type filter
        // that the other tables use.
        LavourasMaquinasAtivasAtividade.deleteAll(LavourasMaquinasAtivasAtividade.class, " atvcodigo = " + atividadeCodigo + itemAtividade.getFilterLavouras());
        AtividadeProdutos.deleteAll(AtividadeProdutos.class, " atvcodigo = " + atividadeCodigo + itemAtividade.getFilterActivityType());
        RecursosAtividade.deleteAll(RecursosAtividade.class, " atvcodigo = " + atividadeCodigo + itemAtividade.getFilterActivityType());
        // Customisable parameters are matched by activity code alone, with no type filter.
        AtividadeParametrosCustomizaveis.deleteAll(AtividadeParametrosCustomizaveis.class, " atvcodigo = " + atividadeCodigo);
        // The activity row itself goes last, after every table that refers to its code.
        AtividadesLavouras.deleteAll(AtividadesLavouras.class, " codigo = " + atividadeCodigo + itemAtividade.getFilterActivityType());
        return true;
    }

    /**
     * Returns only the entities of the activity that already have a LavourasRecursoAtividade row
     * for the resource code recursoCodigo, each as a map with "checked" set to true. Entities
     * without such a row are looked at but never returned. An activity with no links, or no linked
     * entity tied to this resource, gives an empty list.
     */
    public static List<Map<String, Object>> configLavourasMaquinasAtividade(AtividadesLavouras itemAtividade, long recursoCodigo){

        SubTiposAtividades objSubTipo = NewAtividadeAux.getSubTiposAtividades(itemAtividade.getSub_kind_activity());
        NewAtividadeAux.getCategoriaAtividade(itemAtividade.getKind_activity(), objSubTipo == null ? null : objSubTipo.getActivity_type() );
        List<Map<String, Object>> lstLavouras = new ArrayList<>();

        // The activity type picks which entity kind is listed and which column of
        // LavourasRecursoAtividade ties it to the resource: maqcodigo for machines, bldcodigo for
        // buildings and lavcodigo otherwise.
        if(itemAtividade.getActivity_type() == Var.MACHINE_ACTIVITY){

           List<Maquinas> lstMaquinas = getMaquinasUsadasNaAtividade(itemAtividade);
           List lavSelectd = new ArrayList();

            for (Maquinas objMaquina : lstMaquinas) {
                Map<String, Object> objLav = new ArrayMap<>();
                // The "json" entry is a Gson serialisation of the entity, so callers can rebuild
                // the object with Gson.fromJson on the matching class.
                objLav.put("json", new Gson().toJson(objMaquina));

                // Any row with this machine code and resource code counts as a link, and several
                // matching rows still produce one entry.
                List<LavourasRecursoAtividade> lstVinculoColheitaCana = LavourasRecursoAtividade.find(LavourasRecursoAtividade.class, " maqcodigo = "+objMaquina.getCodigo() + " and recacodigo = " + recursoCodigo);
                // "checked" is set to false first and overwritten only when a link exists, so
                // every map built here carries the key.
                objLav.put("checked", false);

                if (lstVinculoColheitaCana.isEmpty() == false) {
                    objLav.put("checked", true);
                    lstLavouras.add(objLav);
                }

                lavSelectd.add(objLav);
            }

        } else if(itemAtividade.getActivity_type() == Var.BUILDING_ACTIVITY){

            List<Instalacoes> lstInstalacoes = getInstalacoesUsadasNaAtividade(itemAtividade);
            List lavSelectd = new ArrayList();

            for (Instalacoes instalacao : lstInstalacoes) {
                Map<String, Object> objLav = new ArrayMap<>();
                objLav.put("json", new Gson().toJson(instalacao));

                // This is the same test as the machine branch, written with the Select builder
                // against the building code column.
                List<LavourasRecursoAtividade> lstVinculoColheitaCana = Select.from(LavourasRecursoAtividade.class).
                        where(Condition.prop("bldcodigo").eq(instalacao.getCodigo()))
                        .and(Condition.prop("recacodigo").eq(recursoCodigo))
                        .list();

                objLav.put("checked", false);

                if (lstVinculoColheitaCana.isEmpty() == false) {
                    objLav.put("checked", true);
                    lstLavouras.add(objLav);
                }

                lavSelectd.add(objLav);
            }

        } else {

            List<Lavouras> lstLavourasAtividade = getLavourasUsadasNaAtividade(itemAtividade);
            List lavSelectd = new ArrayList();

            for (Lavouras lavAtividade : lstLavourasAtividade) {
                Map<String, Object> objLav = new ArrayMap<>();
                objLav.put("json", new Gson().toJson(lavAtividade));
                // Only the Lavouras branch adds "name" and "value". Maps for machines and
                // buildings carry just "json" and "checked".
                objLav.put("name", lavAtividade.getName());
                List<LavourasRecursoAtividade> lstVinculoColheitaCana = Select.from(LavourasRecursoAtividade.class).
                        where(Condition.prop("lavcodigo").eq(lavAtividade.getCodigo()))
                        .and(Condition.prop("recacodigo").eq(recursoCodigo))
                        .list();

                if (lstVinculoColheitaCana.size() > 0) {
                    // A linked Lavouras entry keeps the size exactly as getSize returns it.
                    objLav.put("value", lavAtividade.getSize());
                    objLav.put("checked", true);
                    lstLavouras.add(objLav);
                } else {
                    // An unlinked entry gets the size truncated to a whole number through its text
                    // form. For example, 12.7 becomes "12.7", then 12.7 as a double, then 12 after
                    // the long cast.
                    objLav.put("value", (long) Double.parseDouble(String.valueOf(lavAtividade.getSize())));
                    objLav.put("checked", false);
                }

                lavSelectd.add(objLav);
            }

        }

        // Holds just the linked entries, in the order their entities were found.
        return lstLavouras;

    }

    /**
     * Follows each link row of the activity to its machine code and returns the machines in link
     * order. Link rows are not filtered by type, and a code that matches no machine is skipped.
     * Two link rows with the same machine code put that machine in the list twice.
     */
    public static List<Maquinas> getMaquinasUsadasNaAtividade(AtividadesLavouras itemAtividade) {

        long atividadeCodigo = (itemAtividade.getCodigo());
        List<LavourasMaquinasAtivasAtividade> lstLaa = LavourasMaquinasAtivasAtividade.find(LavourasMaquinasAtivasAtividade.class, " atvcodigo = " + atividadeCodigo);
        List<Maquinas> lstMaquinas = new ArrayList<>();

        if (lstLaa.size() > 0) {

            for (LavourasMaquinasAtivasAtividade laa : lstLaa) {

                long codMaquina = (laa.getMaq_codigo());
                List<Maquinas> lstMaq = Maquinas.find(Maquinas.class, " codigo = " + codMaquina);

                if (lstMaq.isEmpty() == false) {
                    // When several machines share a code, only the first one the query returns is
                    // used.
                    lstMaquinas.add(lstMaq.get(0));
                }

            }

        }

        return lstMaquinas;

    }

    /**
     * Builds one building per link row of the activity, in link order, looked up by the row's
     * building code. Rows whose building code matches no building are left out.
     */
    public static List<Instalacoes> getInstalacoesUsadasNaAtividade(AtividadesLavouras itemAtividade) {

        long atividadeCodigo = (itemAtividade.getCodigo());
        // Every link row of the activity is read here, whatever its kind. Which buildings come
        // back depends only on getBld_codigo of each row.
        List<LavourasMaquinasAtivasAtividade> lstLaa = LavourasMaquinasAtivasAtividade.find(LavourasMaquinasAtivasAtividade.class, " atvcodigo = " + atividadeCodigo);
        List<Instalacoes> lstInstalacoes = new ArrayList<>();

        if (lstLaa.size() > 0) {

            for (LavourasMaquinasAtivasAtividade laa : lstLaa) {

                long codInstalacao = (laa.getBld_codigo());
                List<Instalacoes> lstInst = Select.from(Instalacoes.class).where(Condition.prop("codigo").eq(codInstalacao)).list();
                if (lstInst.isEmpty() == false) {
                    lstInstalacoes.add(lstInst.get(0));
                }

            }

        }

        return lstInstalacoes;

    }

    /**
     * Does for Lavouras what the two methods above do for machines and buildings: it follows each
     * link row's Lavouras code and keeps the first match. The result is in link order, with
     * unmatched codes dropped and duplicates kept.
     */
    public static List<Lavouras> getLavourasUsadasNaAtividade(AtividadesLavouras itemAtividade)
    {
        long atividadeCodigo = (itemAtividade.getCodigo());
        List<LavourasMaquinasAtivasAtividade> lstLaa = LavourasMaquinasAtivasAtividade.find(LavourasMaquinasAtivasAtividade.class, " atvcodigo = " + atividadeCodigo);
        List<Lavouras> lstLav = new ArrayList<>();

        // There is no size check before the loop, since looping over an empty list already gives
        // an empty result.
        for (LavourasMaquinasAtivasAtividade laa : lstLaa)
        {
            long codLavoura = (laa.getLav_codigo());
            List<Lavouras> lstLavoura = Lavouras.find(Lavouras.class, " codigo = " + codLavoura);

            if (lstLavoura.isEmpty() == false)
            {
                lstLav.add(lstLavoura.get(0));
            }
        }

        return lstLav;

    }

    /**
     * Builds a newline-separated list of the names of the entities linked to the activity, for
     * display. A code with no matching record contributes a fixed "not found" text instead of a
     * name.
     */
    public static String getLavourasMaquinasDaAtividade(AtividadesLavouras itemAtividade) {

        long atividadeCodigo = (itemAtividade.getCodigo());

        // activity type 4 or unset: only crop links are listed
        boolean comLavoura = itemAtividade.getActivity_type() == 4 || itemAtividade.getActivity_type() <= 0;
        // For other types only rows with a Lavouras code of 0 are read, and those are named by
        // machine code, then building code. SQLite accepts == as equality.
        String filter = comLavoura ? " and lavcodigo > 0" : " and lavcodigo == 0";
        List<LavourasMaquinasAtivasAtividade> lstLaa = LavourasMaquinasAtivasAtividade.find(LavourasMaquinasAtivasAtividade.class, " atvcodigo = " + atividadeCodigo + filter);

        String strLav = "";
        if (lstLaa.size() > 0) {

            for (LavourasMaquinasAtivasAtividade laa : lstLaa) {

                // Within a row the Lavouras code wins over the machine code, and the machine code
                // wins over the building code. A row is named by exactly one of them.
                if (laa.getLav_codigo() > 0) {
                    long codLavoura = (laa.getLav_codigo());
                    List<Lavouras> lstLavoura = Lavouras.find(Lavouras.class, " codigo = " + codLavoura);
                    strLav += (lstLavoura.isEmpty() == true ? "\nLavoura n\u00e3o encontrada" : "\n" + lstLavoura.get(0).getName() );
                } else if (laa.getMaq_codigo() > 0) {

                    long codLavoura = (laa.getMaq_codigo());
                    List<Maquinas> lstLavoura = Maquinas.find(Maquinas.class, " codigo = " + codLavoura);
                    // The machine and building "not found" texts end with an extra newline, which
                    // leaves a blank line before the next entry.
                    strLav += (lstLavoura.isEmpty() == true ? "\nM\u00e1quina n\u00e3o encontrada\n" : "\n" + lstLavoura.get(0).getName() );

                } else {

                    long codLavoura = (laa.getBld_codigo());
                    List<Instalacoes> lstLavoura = Instalacoes.find(Instalacoes.class, " codigo = " + codLavoura);
                    strLav += (lstLavoura.isEmpty() == true ? "\nInstala\u00e7\u00e3o n\u00e3o encontrada\n" : "\n" + lstLavoura.get(0).getName() );

                }
            }
        }

        // Every piece starts with "\n", so the first character is dropped. For example, "\nA\nB"
        // becomes "A\nB". An empty result is returned unchanged, and so is a single "\n" from one
        // empty name, because only strings longer than one character are trimmed.
        strLav = strLav.length() > 1 ? strLav.substring(1) : strLav;

        return strLav;

    }

    /**
     * Lists every entity linked to the activity as a display map with "json", "name" and "checked"
     * set to true, and adds "value" with the size for Lavouras. addRecursoUserActivity reads these
     * maps back through their "json" entries.
     */
    public static List<Map<String, Object>> getLavourasMaquinasAtivasAtividade(AtividadesLavouras itemAtividade) {

        long atividadeCodigo = (itemAtividade.getCodigo());

        List<LavourasMaquinasAtivasAtividade> lstLaa = LavourasMaquinasAtivasAtividade.find(LavourasMaquinasAtivasAtividade.class, " atvcodigo = " + atividadeCodigo);
        List<Map<String, Object>> lstLav = new ArrayList<>();

        Log.e("lstLaa", "lstLaa: " + lstLaa.size());

        if (lstLaa.size() > 0) {

            for (LavourasMaquinasAtivasAtividade laa : lstLaa) {

                // The branch depends only on the activity, so all rows are read through the same
                // code column. A row whose code in that column matches nothing adds no map.
                if (itemAtividade.getActivity_type() == Var.MACHINE_ACTIVITY) {

                    Log.e("lstLaa", "M");
                    long codMaq = (laa.getMaq_codigo());
                    List<Maquinas> lstMaq = Select.from(Maquinas.class).where(Condition.prop("codigo").eq(codMaq)).list();

                    if (lstMaq.size() > 0) {
                        Maquinas lavoura = lstMaq.get(0);
                        Map<String, Object> objLav = new ArrayMap<>();
                        objLav.put("json", new Gson().toJson(lavoura));
                        objLav.put("name", lavoura.getName());
                        objLav.put("checked", true);
                        lstLav.add(objLav);
                    }

                } else if (itemAtividade.getActivity_type() == Var.BUILDING_ACTIVITY){

                    Log.e("lstLaa", "B");
                    long codLav = (laa.getBld_codigo());
                    List<Instalacoes> lstBld = Select.from(Instalacoes.class) .where(Condition.prop("codigo").eq(codLav)).list();

                    if (lstBld.size() > 0) {
                        Instalacoes lavoura = lstBld.get(0);
                        Map<String, Object> objLav = new ArrayMap<>();
                        objLav.put("json", new Gson().toJson(lavoura));
                        objLav.put("name", lavoura.getName());
                        objLav.put("checked", true);
                        lstLav.add(objLav);
                    }

                } else {
                    long codLavoura = (laa.getLav_codigo());
                    List<Lavouras> lstLav1 = Select.from(Lavouras.class).where(Condition.prop("codigo").eq(codLavoura)).list();
                    Log.e("lstLaa", "lstLav: " + lstLav1.size());

                    if (lstLav1.size() > 0) {
                        Lavouras lavoura = lstLav1.get(0);
                        Map<String, Object> objLav = new ArrayMap<>();
                        objLav.put("json", new Gson().toJson(lavoura));
                        objLav.put("name", lavoura.getName());
                        objLav.put("checked", true);
                        // "value" is the size exactly as getSize returns it, with no rounding,
                        // unlike the unlinked case in configLavourasMaquinasAtividade.
                        objLav.put("value", lavoura.getSize());
                        lstLav.add(objLav);
                    }
                }
            }
        }

        return lstLav;

    }

    /**
     * Lists each distinct resource of the activity and type once, as a map. "subLabel" holds the
     * resource type, "label" and "item" hold the name and Gson copy of the referenced record, and
     * "json" holds the resource row itself.
     */
    public static List<Map<String, Object>> getRecursosExistentes(AtividadesLavouras itemAtividade) {

        long atividadeCodigo = itemAtividade.getCodigo();
        List<Map<String, Object>> lstRecurso = new ArrayList<>();

        int tipoAtividade = itemAtividade.getActivity_type();
        // Grouping is on the resource type and code, so each distinct resource comes back as one
        // row. SQLite decides which row of each group supplies the other columns.
        List<RecursosAtividade> lstRecursoExiste = RecursosAtividade.find(RecursosAtividade.class, " atvcodigo = " + atividadeCodigo + " and activitytype = " + tipoAtividade + " group by recatipo, recarecursocodigo" + " order by recatipo, recarecursocodigo desc");

        // Each row is turned into one map in query order. The sort is by recatipo ascending and
        // then recarecursocodigo descending, because the desc applies only to the last column.
        if (lstRecursoExiste.size() > 0) {

            for (RecursosAtividade objRecurso : lstRecursoExiste) {

                System.out.println("reca: " + new Gson().toJson(objRecurso));

                Map<String, Object> mapRecurso = new ArrayMap<>();
                mapRecurso.put("subLabel", objRecurso.getReca_tipo());

                if (objRecurso.getReca_tipo() == null) {
                    // A row with no type gets the placeholder label "--" and no "item" entry.
                    mapRecurso.put("label", "--");
                } else {
                    // A type outside these five strings matches no case, and its map gets no
                    // "label" or "item". The lookups call get(0) directly, so a resource code with
                    // no matching record throws IndexOutOfBoundsException out of this method.
                    switch (objRecurso.getReca_tipo()) {
                        case "people":
                            Pessoas pessoa = Select.from(Pessoas.class).where(Condition.prop("codigo").eq(objRecurso.getReca_recursocodigo())).list().get(0);
                            mapRecurso.put("label", pessoa.getName());
                            mapRecurso.put("item", new Gson().toJson(pessoa));
                            break;
                        case "machinery":
                            Maquinas maquina = Select.from(Maquinas.class).where(Condition.prop("codigo").eq(objRecurso.getReca_recursocodigo())).list().get(0);
                            mapRecurso.put("label", maquina.getName());
                            mapRecurso.put("item", new Gson().toJson(maquina));
                            break;
                        case "supplies":
                            Insumos insumo = Select.from(Insumos.class).where(Condition.prop("codigo").eq(objRecurso.getReca_recursocodigo())).list().get(0);
                            mapRecurso.put("label", insumo.getName());
                            mapRecurso.put("item", new Gson().toJson(insumo));
                            break;
                        case "buildings":
                            Instalacoes instalacoes = Select.from(Instalacoes.class).where(Condition.prop("codigo").eq(objRecurso.getReca_recursocodigo())).list().get(0);
                            mapRecurso.put("label", instalacoes.getName());
                            mapRecurso.put("item", new Gson().toJson(instalacoes));
                            break;
                        case "others":
                            Outros outros = Select.from(Outros.class).where(Condition.prop("codigo").eq(objRecurso.getReca_recursocodigo())).list().get(0);
                            mapRecurso.put("label", outros.getName());
                            mapRecurso.put("item", new Gson().toJson(outros));
                            break;
                    }
                }


                // The resource row is stored after the switch so every map carries it, whichever
                // case ran.
                mapRecurso.put("json", new Gson().toJson(objRecurso));
                lstRecurso.add(mapRecurso);
            }

        }

        return lstRecurso;

    }

    /**
     * Builds the same maps as getRecursosExistentes, in the same order, with an added "codigo"
     * entry holding the resource code. There is no grouping, though, so a resource recorded in
     * several rows of the activity appears once per row.
     */
    public static List<Map<String, Object>> getRecursosSelecionados(AtividadesLavouras itemAtividade)
    {

        long atividadeCodigo = (itemAtividade.getCodigo());
        List<Map<String, Object>> lstRecurso = new ArrayList<>();
        int tipoAtividade = itemAtividade.getActivity_type();

        List<RecursosAtividade> lstRecursoExiste =
            RecursosAtividade.find(RecursosAtividade.class, " atvcodigo = " + atividadeCodigo + " and activitytype = " + tipoAtividade +
                          " order by recatipo, recarecursocodigo desc");

        if (lstRecursoExiste.size() > 0)
        {

            for (RecursosAtividade objRecurso : lstRecursoExiste)
            {

                System.out.println("reca: " + new Gson().toJson(objRecurso));

                Map<String, Object> mapRecurso = new ArrayMap<>();
                mapRecurso.put("subLabel", objRecurso.getReca_tipo());
                mapRecurso.put("codigo", objRecurso.getReca_recursocodigo());

                // A null type is checked first, because a switch on a null String throws
                // NullPointerException.
                if (objRecurso.getReca_tipo() == null)
                {
                    mapRecurso.put("label", "--");
                }
                else
                {
                    // As in getRecursosExistentes, an unknown type leaves the map without "label"
                    // or "item". A resource code that matches no record makes get(0) throw.
                    switch (objRecurso.getReca_tipo())
                    {
                        case "people":
                            Pessoas pessoa = Select.from(Pessoas.class).where(Condition.prop("codigo").eq(objRecurso.getReca_recursocodigo())).list().get(0);
                            mapRecurso.put("label", pessoa.getName());
                            mapRecurso.put("item", new Gson().toJson(pessoa));
                            break;
                        case "machinery":
                            Maquinas maquina = Select.from(Maquinas.class).where(Condition.prop("codigo").eq(objRecurso.getReca_recursocodigo())).list().get(0);
                            mapRecurso.put("label", maquina.getName());
                            mapRecurso.put("item", new Gson().toJson(maquina));
                            break;
                        case "supplies":
                            Insumos insumo = Select.from(Insumos.class).where(Condition.prop("codigo").eq(objRecurso.getReca_recursocodigo())).list().get(0);
                            mapRecurso.put("label", insumo.getName());
                            mapRecurso.put("item", new Gson().toJson(insumo));
                            break;
                        case "buildings":
                            Instalacoes instalacoes = Select.from(Instalacoes.class).where(Condition.prop("codigo").eq(objRecurso.getReca_recursocodigo())).list().get(0);
                            mapRecurso.put("label", instalacoes.getName());
                            mapRecurso.put("item", new Gson().toJson(instalacoes));
                            break;
                        case "others":
                            Outros outros = Select.from(Outros.class).where(Condition.prop("codigo").eq(objRecurso.getReca_recursocodigo())).list().get(0);
                            mapRecurso.put("label", outros.getName());
                            mapRecurso.put("item", new Gson().toJson(outros));
                            break;
                    }
                }


                mapRecurso.put("json", new Gson().toJson(objRecurso));
                lstRecurso.add(mapRecurso);
            }

        }

        return lstRecurso;

    }

    /**
     * Creates a thin divider view with a minimum height of 2 pixels and a light grey background.
     * The caller supplies the layout parameters when adding it.
     */
    public static View viewSeparator(Context ctx) {
        View view = new View(ctx);
        view.setMinimumHeight(2);
        view.setBackgroundColor(Color.parseColor("#d3d3d3"));
        return view;
    }

    /**
     * Finds a category by code, or, when the code is 0, by its value column bound to typeValue as
     * a query argument. Any exception, including get(0) on an empty result, is swallowed and
     * returns null, so callers must check for null.
     */
    public static Categorias getCategoriaAtividade(long codCategoria, String typeValue) {

        try {
            return codCategoria == 0 ?  Categorias.find(Categorias.class, " value = ?", typeValue).get(0) : Categorias.find(Categorias.class, " codigo = " + codCategoria).get(0);
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Returns the person behind the activity's first "people" resource, ordered by resource code
     * ascending, or null when it has none. Resources of every activity type are considered.
     */
    public static Pessoas userActivity(AtividadesLavouras itemAtividade) {
        long atividadeCodigo = itemAtividade.getCodigo();
        List<RecursosAtividade> recursoUsuario = RecursosAtividade.find(RecursosAtividade.class, " atvcodigo = " + atividadeCodigo + " and recatipo = 'people' order by recacodigo");

        Pessoas objResposavel = null;
        if (recursoUsuario.size() > 0) {
            long codDefaultUser = (recursoUsuario.get(0).getReca_recursocodigo());
            // There is no guard here, so a resource that points at a missing person code throws
            // from get(0).
            objResposavel = Pessoas.find(Pessoas.class, " codigo = " + codDefaultUser).get(0);
        }

        return objResposavel;
    }

    /**
     * For a machine activity, the machine comes from the activity's resource_adm code and is
     * looked up directly. A missing code throws from get(0) instead of returning null.
     */
    public static Maquinas machineActivity(AtividadesLavouras itemAtividade) {

        if(itemAtividade.getActivity_type() == Var.MACHINE_ACTIVITY){
            long codMachine = itemAtividade.getResource_adm();
            return Maquinas.find(Maquinas.class, " codigo = " + codMachine).get(0);
        }

        long atividadeCodigo = itemAtividade.getCodigo();
        // For other types, the first "machinery" resource by resource code is used. With no such
        // resource, the method returns null.
        List<RecursosAtividade> recursoUsuario = RecursosAtividade.find(RecursosAtividade.class, " atvcodigo = " + atividadeCodigo + " and recatipo = 'machinery' order by recacodigo");

        Maquinas objMaquina = null;
        if (recursoUsuario.isEmpty() == false) {
            long codDefaultUser = (recursoUsuario.get(0).getReca_recursocodigo());
            objMaquina = Maquinas.find(Maquinas.class, " codigo = " + codDefaultUser).get(0);
        }

        return objMaquina;
    }

    /**
     * Looks up a sub-type by code and returns null when nothing matches, since get(0) on an empty
     * list throws and the catch turns that into null. configLavourasMaquinasAtividade relies on
     * this null to pass a null type value on.
     */
    public static SubTiposAtividades getSubTiposAtividades(long codSubTipoAtividade)
    {

        try
        {
            SubTiposAtividades stpAtv =  SubTiposAtividades.find(SubTiposAtividades.class, " codigo = " + codSubTipoAtividade).get(0);
            return stpAtv ;
        }
        catch (Exception e)
        {
            return null;
        }

    }

    /**
     * Adds the person as a new "people" resource of the activity, then ties that resource to every
     * entity currently linked to the activity. The link rows are built from
     * getLavourasMaquinasAtivasAtividade, so they follow the same activity-type branching.
     */
    public static void addRecursoUserActivity(AtividadesLavouras itemAtividade, Pessoas pessoas) {

        RecursosAtividade objRecurso = new RecursosAtividade();
        objRecurso.setReca_novo(true);
        // The resource code is the current time in milliseconds, and the link rows below reuse it
        // as their recacodigo.
        objRecurso.setReca_codigo(new Date().getTime());
        objRecurso.setAtv_codigo(itemAtividade.getCodigo());
        objRecurso.setActivity_type(itemAtividade.getActivity_type());
        objRecurso.setReca_tipo("people");
        objRecurso.setReca_recursocodigo(pessoas.getCodigo());
        // The new resource starts with both times at "00h00", both time checkboxes unchecked,
        // status "A", value type "D", and both the new flag and deletable set to true.
        objRecurso.setReca_hrinicio("00h00");
        objRecurso.setReca_hrfim("00h00");
        objRecurso.setReca_chkhrinicio(Var.UNCHECKED);
        objRecurso.setReca_chkhrfim(Var.UNCHECKED);
        objRecurso.setReca_status("A");
        objRecurso.setReca_tipovalor("D");
        objRecurso.setDeletable(true);
        // The resource is saved before the links are created. Each link row stores only the
        // resource code, which is already set at this point.
        objRecurso.save();

        List<Map<String, Object>> lstLavourasMaquinas = getLavourasMaquinasAtivasAtividade(itemAtividade);
        Log.e("LOG", "lstLavourasMaquinas: " + lstLavourasMaquinas.size());

        if(itemAtividade.getActivity_type() == Var.MACHINE_ACTIVITY){
            for (Map obj : lstLavourasMaquinas) {
                // Each entity is rebuilt from the map's "json" entry, only to read its code for
                // the link row.
                Maquinas lavoura = new Gson().fromJson(String.valueOf(obj.get("json")), Maquinas.class);
                LavourasRecursoAtividade novoVinculo = new LavourasRecursoAtividade();
                novoVinculo.setReca_codigo(objRecurso.getReca_codigo());
                novoVinculo.setMaq_codigo(lavoura.getCodigo());
                novoVinculo.save();
            }
        } else if(itemAtividade.getActivity_type() == Var.BUILDING_ACTIVITY){
            for (Map obj : lstLavourasMaquinas) {
                Instalacoes lavoura = new Gson().fromJson(String.valueOf(obj.get("json")), Instalacoes.class);
                LavourasRecursoAtividade novoVinculo = new LavourasRecursoAtividade();
                novoVinculo.setReca_codigo(objRecurso.getReca_codigo());
                novoVinculo.setBld_codigo(lavoura.getCodigo());
                novoVinculo.save();
            }
        } else {
            // Any activity type other than machine or building links through the Lavouras code,
            // matching the maps getLavourasMaquinasAtivasAtividade built for that type.
            for (Map obj : lstLavourasMaquinas) {
                Lavouras lavoura = new Gson().fromJson(String.valueOf(obj.get("json")), Lavouras.class);
                LavourasRecursoAtividade novoVinculo = new LavourasRecursoAtividade();
                novoVinculo.setReca_codigo(objRecurso.getReca_codigo());
                novoVinculo.setLav_codigo(lavoura.getCodigo());
                novoVinculo.save();
            }
        }

    }

}
