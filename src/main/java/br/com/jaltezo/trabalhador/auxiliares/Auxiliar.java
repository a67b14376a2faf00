/*
 * Coordinates saving, recalculating, validating, completing, discarding and deleting a farm
 * activity (AtividadesLavouras) while it is edited on a NewAtividadeConclusao screen, persisting
 * through Sugar ORM queries built from SQL strings. saveLavourasSelecionadas rewrites the
 * activity's crop, machine or building links and, for operational activities, calls
 * recalculaProduto, which sums hectares with calculaTotalHA. preFinAtividade runs a fixed chain of
 * checks, including validacaoItens and existeProdutoObrigatorioPendente, before asking the screen
 * to finalize the activity. Most methods cast the Context to NewAtividadeConclusao and read or
 * refresh its moduleList, so they expect to run from that screen. The static helpers build a
 * product-removal click listener, parse numeric ids and load an activity by code.
 */
package br.com.jaltezo.trabalhador.auxiliares;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import br.com.jaltezo.trabalhador.AlertDialogManager;
import br.com.jaltezo.trabalhador.NewAtividadeAux;
import br.com.jaltezo.trabalhador.NewAtividadeConclusao;
import br.com.jaltezo.trabalhador.NewRecursoAux;
import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.celulas.CellUnidadeOperacional;
import br.com.jaltezo.trabalhador.model.AtividadeParametrosCustomizaveis;
import br.com.jaltezo.trabalhador.model.AtividadeProdutos;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.Categorias;
import br.com.jaltezo.trabalhador.model.Instalacoes;
import br.com.jaltezo.trabalhador.model.Lavouras;
import br.com.jaltezo.trabalhador.model.LavourasMaquinasAtivasAtividade;
import br.com.jaltezo.trabalhador.model.LavourasRecursoAtividade;
import br.com.jaltezo.trabalhador.model.Maquinas;
import br.com.jaltezo.trabalhador.model.OriginProducts;
import br.com.jaltezo.trabalhador.model.Products;
import br.com.jaltezo.trabalhador.model.RecursosAtividade;
import br.com.jaltezo.trabalhador.model.SubTiposAtividades;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-activity helper: instance methods act on the activity given at construction and on the
 * screen held as context, while the dialog-driven methods take the activity and context as
 * parameters.
 */
public class Auxiliar {
    /**
     * Host screen; when it is a NewAtividadeConclusao, its moduleList supplies the product and
     * parameter lists these methods read and refresh.
     */
    private Context context;
    /**
     * Activity whose code scopes every query in saveLavourasSelecionadas, recalculaProduto and
     * existeProdutoObrigatorioPendente.
     */
    private AtividadesLavouras atividade;
    /**
     * View handed on to NewRecursoAux after resources are removed for unchecked crops.
     */
    private View v;

    public Auxiliar(Context context, View v, AtividadesLavouras atividade) {
        this.context = context;
        this.v = v;
        this.atividade = atividade;
    }

    /**
     * Each map needs a "checked" Boolean and a "json" entity; crop entries also need a "value" in
     * hectares. A null or empty list returns before anything is deleted, so the existing links
     * survive.
     */
    public void saveLavourasSelecionadas(List<Map<String, Object>> lstLavSelecionados) {
        if (lstLavSelecionados == null || lstLavSelecionados.isEmpty()) {
            return;
        }

        // Set once any resource link is removed, so the NewRecursoAux follow-up at the end runs at
        // most once per call.
        boolean removedRecurso = false;
        long atvcodigo = atividade.getCodigo();
        // All existing link rows for this activity are deleted first and only the entries accepted
        // below are re-inserted, so the table ends up mirroring the selected entries.
        LavourasMaquinasAtivasAtividade.deleteAll(LavourasMaquinasAtivasAtividade.class, " atvcodigo = " + atvcodigo);
        List<Map<String, Object>> lstSalvos = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> map : lstLavSelecionados) {
            try {
                Map<String, Object> mapNew;
                // A missing "checked" key throws on unboxing; the catch below then skips that
                // entry and the loop goes on with the rest.
                boolean checked = (Boolean) map.get("checked");
                boolean isValidActivity = atividade.getActivity_type() == Var.CROP_ACTIVITY || atividade.getActivity_type() == Var.DAY_ACTIVITY || atividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY;
                // Machine and building activities fall outside the three listed types, so every
                // one of their entries is saved whether or not it is checked; only crop, day and
                // operational activities honour the checkbox.
                if (checked || !isValidActivity) {
                    LavourasMaquinasAtivasAtividade laa = new LavourasMaquinasAtivasAtividade();
                    laa.setAtv_codigo(atividade.getCodigo());
                    mapNew = new HashMap<String, Object>();
                    mapNew.put("checked", true);
                    if (atividade.getActivity_type() == Var.MACHINE_ACTIVITY) {
                        Maquinas mac = new Gson().fromJson(String.valueOf(map.get("json")), Maquinas.class);
                        mapNew.put("json", new Gson().toJson(mac));
                        laa.setMaq_codigo(mac.getCodigo());
                    } else if (atividade.getActivity_type() == Var.BUILDING_ACTIVITY) {
                        Instalacoes mac = new Gson().fromJson(String.valueOf(map.get("json")), Instalacoes.class);
                        mapNew.put("json", new Gson().toJson(mac));
                        laa.setBld_codigo(mac.getCodigo());
                    } else {
                        // The hectare value is parsed from its string form, so a value of 12.5 or
                        // "12.5" gives 12.5, while a non-numeric value throws and the entry is
                        // skipped.
                        double ha = Double.parseDouble(String.valueOf(map.get("value")));
                        Lavouras lav = new Gson().fromJson(String.valueOf(map.get("json")), Lavouras.class);
                        mapNew.put("value", ha);
                        mapNew.put("json", new Gson().toJson(lav));
                        laa.setLav_codigo(lav.getCodigo());
                        laa.setHa(ha);
                    }
                    // One link row is saved per accepted entry; lstSalvos collects the normalised
                    // maps, with "checked" forced to true.
                    laa.save();
                    lstSalvos.add(mapNew);
                } else {
                    // Lavoura desmarcada: remove os recursos vinculados a ela
                    Lavouras lav = new Gson().fromJson(String.valueOf(map.get("json")), Lavouras.class);

                    // An unchecked entry is always read as a crop, because this branch is only
                    // reached for crop, day or operational activities.
                    long recacodigoRemove = 0;
                    long atvcodigoInside = atividade.getCodigo();
                    long lavcodigo = lav.getCodigo();
                    // Finds the activity's resources that are linked to this crop through
                    // LAVOURAS_RECURSO_ATIVIDADE; the subquery joins on recacodigo and filters by
                    // both activity and crop code.
                    List<RecursosAtividade> lstRecLav = RecursosAtividade.find(RecursosAtividade.class,
                            " recacodigo in ( " +
                                    "select lra.recacodigo from LAVOURAS_RECURSO_ATIVIDADE lra, RECURSOS_ATIVIDADE atv " +
                                    "where 1=1 " +
                                    "and atv.recacodigo = lra.recacodigo " +
                                    " and atv.atvcodigo = " + atvcodigoInside + " " +
                                    "and lra.lavcodigo = " + lavcodigo + ")");

                    Log.e("LOG", "lstRecursos: " + lstRecLav.size());
                    if (!lstRecLav.isEmpty()) {
                        removedRecurso = true;
                        for (RecursosAtividade recurso : lstRecLav) {
                            recacodigoRemove = recurso.getReca_codigo();

                            //deletar de LAVOURAS_RECURSO_ATIVIDADE
                            List<LavourasRecursoAtividade> lstLavRec = LavourasRecursoAtividade.find(LavourasRecursoAtividade.class,
                                    " recacodigo = " + recacodigoRemove);
                            Log.e("LOG", "lstLavRecursos: " + lstLavRec.size());
                            // A resource linked to just this one crop loses both its link and
                            // itself; a resource shared with other crops keeps existing and only
                            // loses its link to this crop.
                            if (lstLavRec.size() == 1) {
                                lstLavRec.get(0).delete();
                                recurso.delete();
                            } else {
                                long recaCodigo1 = recurso.getReca_codigo();
                                long lavCodigo1 = lav.getCodigo();
                                LavourasRecursoAtividade.deleteAll(LavourasRecursoAtividade.class,
                                        " recacodigo = " + recaCodigo1 +
                                                " and lavcodigo = " + lavCodigo1);
                            }

                        }
                    }
                }
            } catch (Exception e) {
                // Failures are per entry: a bad map is logged and skipped, and the entries after
                // it are still processed.
                e.printStackTrace();
            }
        }

        // Hectare totals may have changed, so the operational product's production or productivity
        // is recomputed from the new links.
        if(atividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY)
            recalculaProduto();

        // Only runs when at least one resource or resource link was removed above.
        if (removedRecurso)
            new NewRecursoAux(context, atividade, v);
    }

    /**
     * Recomputes the first product of the screen's product list from the activity's total
     * hectares, saves it, updates its unit cell and refreshes the list.
     */
    public void recalculaProduto() {
        double totalHa = calculaTotalHA(atividade.getCodigo());

        List<AtividadeProdutos> lstAtividadeProdutos = new ArrayList<>();
        // Products come only from a NewAtividadeConclusao screen; any other context leaves the
        // list empty and the method returns without changes.
        if (context.getClass() == NewAtividadeConclusao.class) {
            NewAtividadeConclusao pac = (NewAtividadeConclusao) context;
            if (pac.moduleList == null)
                Log.e("LOG", "pac.moduleList == null");
            if (pac.moduleList.getLstProdutosForm() == null)
                Log.e("LOG", "pac.moduleList.getLstProdutosForm() == null");
            lstAtividadeProdutos = ((NewAtividadeConclusao) context).moduleList.getLstProdutosForm();
        }
        if (lstAtividadeProdutos.isEmpty())
            return;
        // Only the first product is recalculated; later entries in the list are left as they are.
        AtividadeProdutos atividadeProduto = lstAtividadeProdutos.get(0);
        long prodCodigo = atividadeProduto.getProd_codigo();
        // Expects a Products row for the code; an empty result throws IndexOutOfBoundsException,
        // which is not caught here.
        Products products = Products.find(Products.class, " codigo = " + prodCodigo).get(0);

        // Origin products and final products keep their figures unchanged.
        if (atividadeProduto.isOrigin() || products.isProd_final())
            return;

        double productivity = atividadeProduto.getProductivity();
        double production = atividadeProduto.getProduction();
        // A null type counts as "PRODUCAO": production is kept and productivity derived; any other
        // type keeps productivity and derives production.
        if (atividadeProduto.getAtvp_tipo() == null ? true : atividadeProduto.getAtvp_tipo().equals("PRODUCAO")) {
            // Example: production 300 over 12.5 ha gives productivity 24; with zero hectares
            // productivity is set to 0 instead of dividing by zero.
            atividadeProduto.setProductivity(totalHa == 0 ? 0 : production / totalHa);
            atividadeProduto.setProduction(production);

        } else {
            // Example: productivity 24 over 12.5 ha gives production 300; with zero hectares
            // production becomes 0.
            atividadeProduto.setProductivity(productivity);
            atividadeProduto.setProduction(productivity * totalHa);

        }
        atividadeProduto.save();

        // Updates the product's unit and value display after the new figures are saved.
        new CellUnidadeOperacional(context, atividade).configValueUnit(atividadeProduto);

        // Rebuilds the screen's list so the recalculated product is shown.
        if (context.getClass() == NewAtividadeConclusao.class) {
            ((NewAtividadeConclusao) context).moduleList.processaLista();
        }
    }

    /**
     * Adds the stored hectares of every link row for the activity code; with no rows the total is
     * 0. Example: rows of 4.0 and 8.5 give 12.5.
     */
    public double calculaTotalHA(long atvcodigo) {
        double total = 0;

        List<LavourasMaquinasAtivasAtividade> lstLavouras = LavourasMaquinasAtivasAtividade.find(LavourasMaquinasAtivasAtividade.class, " atvcodigo = " + atvcodigo);
        for (LavourasMaquinasAtivasAtividade lav : lstLavouras) {
            total += lav.getHa();
        }
        return total;
    }

    /**
     * Asks for confirmation before deleting; the context must be a NewAtividadeConclusao, since
     * the first button casts it without checking.
     */
    public void preDeleteAtividade(final Context context, final AtividadesLavouras atividade) {
        View view = AlertDialogManager.showAlertDialogOptions(context, true, true, "Deseja realmente deletar a atividade?");
        ((Button) view.findViewById(R.id.btn1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first button only closes the dialog and reloads and rebuilds the screen's
                // lists.
                AlertDialogManager.dismissDialog();
                NewAtividadeConclusao pac = (NewAtividadeConclusao) context;
                pac.moduleList.carregaDados();
                pac.moduleList.processaLista();
            }
        });
        ((Button) view.findViewById(R.id.btn2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Grouped activities are those whose parent code is this activity's code and whose
                // activity type matches.
                long atvCodigo = atividade.getCodigo();
                int atvActType = atividade.getActivity_type();
                final List<AtividadesLavouras> lstAtividade = AtividadesLavouras.find(AtividadesLavouras.class, " atvpaicodigo = " +
                        atvCodigo + " and activitytype = " + atvActType);
                // Without grouped activities the activity is deleted at once and the screen
                // closes.
                if (lstAtividade.size() == 0) {
                    NewAtividadeAux.deleteAtividade(atividade);
                    if (context.getClass() == NewAtividadeConclusao.class) {
                        NewAtividadeConclusao pac = (NewAtividadeConclusao) context;
                        pac.finish();
                    }
                } else {
                    // With grouped activities a second dialog decides whether they are removed
                    // too.
                    View view = AlertDialogManager.showAlertDialogOptions(context, true, true, "Deseja remover as atividades agrupadas a esta?");
                    ((Button) view.findViewById(R.id.btn1)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This choice deletes only the parent activity and leaves the grouped
                            // ones in place.
                            NewAtividadeAux.deleteAtividade(atividade);
                            if (context.getClass() == NewAtividadeConclusao.class) {
                                NewAtividadeConclusao pac = (NewAtividadeConclusao) context;
                                pac.finish();
                            }
                        }
                    });
                    ((Button) view.findViewById(R.id.btn2)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Grouped activities are deleted only for a forecast (prevision)
                            // activity; otherwise this button deletes just the parent, like the
                            // other one.
                            if (atividade.isPrevision()) {
                                for (AtividadesLavouras atv : lstAtividade) {
                                    NewAtividadeAux.deleteAtividade(atv);
                                }
                            }
                            NewAtividadeAux.deleteAtividade(atividade);

                            if (context.getClass() == NewAtividadeConclusao.class) {
                                NewAtividadeConclusao pac = (NewAtividadeConclusao) context;
                                pac.finish();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs the completion checks in a fixed order and shows a toast for the first one that fails;
     * only when every check passes does it call finalizarAtividade on the screen. The context must
     * be a NewAtividadeConclusao.
     */
    public void preFinAtividade(final Context context, final AtividadesLavouras atividade) {
        Log.e("LOG", "preFinAtividade");
        SubTiposAtividades stact = NewAtividadeAux.getSubTiposAtividades(atividade.getSub_kind_activity());
        Categorias catact = NewAtividadeAux.getCategoriaAtividade(atividade.getKind_activity(), stact.getActivity_type());
        String specificCase = stact.getSpecific_case();

        // Pending-record count, products and parameters are read from the screen's current lists,
        // not from the database.
        NewAtividadeConclusao pac = (NewAtividadeConclusao) context;
        int qtdPendentes = pac.moduleList.getQtdPendentes();
        List<AtividadeProdutos> lstProdutos = pac.moduleList.getLstProdutosForm();
        List<AtividadeParametrosCustomizaveis> lstParametros = pac.moduleList.getLstParametrosForm();

        // Destination checks apply only to internal or transfer commercialization activities that
        // have at least one product.
        if (!lstProdutos.isEmpty() && (specificCase.equals("commercialization") && (stact.getSold_kind().equals("intern") || stact.getSold_kind().equals("transfer")))) {

            // When the output goes to a production, both a destination crop and a destination
            // product must be chosen, and a non-destroyed destination product row must exist for
            // the activity.
            if (atividade.isDestino_producao()) {
                if (atividade.getDestiny_crop_id() == 0) {
                    Toast.makeText(context, "Selecione a Produção Destino para Continuar", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (atividade.getDestiny_product_id() == 0) {
                    Toast.makeText(context, "Selecione o Produto Destino para Continuar", Toast.LENGTH_SHORT).show();
                    return;
                }
                long atvcodigo = atividade.getCodigo();
                String condicao = atividade.getFilterActivityType();
                // The activity-type filter is appended to the condition so that only rows of this
                // activity's type match.
                List<AtividadeProdutos> lstDestino = AtividadeProdutos.find(AtividadeProdutos.class,
                        " atvpdestino = 1 " +
                                "and atvcodigo = " + atvcodigo + condicao + " and destroy = 0");
                if (lstDestino.isEmpty()) {
                    Toast.makeText(context, "Nenhum Produto Destino encontrado, selecione para continuar", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                // When the output does not go to a production, a destination supply must be chosen
                // instead.
                if (atividade.getDestiny_supply_id() == 0) {
                    Toast.makeText(context, "Selecione o Insumo Destino para continuar", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // Parameters pass when the list is non-empty; a non-forecast activity also needs at least
        // one parameter whose check state is not UNKNOW.
        boolean parametro_ok = false;
        if (!lstParametros.isEmpty()) {
            parametro_ok = true;
            if (!atividade.isPrevision()) {
                int iten_checked_1 = 0;
                for (AtividadeParametrosCustomizaveis param : lstParametros) {
                    if (param.getChkitem() != Var.UNKNOW)
                        iten_checked_1++;
                }
                parametro_ok = iten_checked_1 > 0;
            }
        }
        // Example: a customizable-parameter activity whose only two parameters are both UNKNOW
        // stops here with the parameters toast.
        if (specificCase.equals("customizable_parameter") && !parametro_ok) {
            Toast.makeText(context, "Adicione parâmetros para continuar", Toast.LENGTH_SHORT).show();
        } else if (!specificCase.equals("customizable_parameter") && !specificCase.equals("normal") &&
                !catact.getValue().equals("machine") && lstProdutos.isEmpty()) {
            Toast.makeText(context, "Adicione produtos para continuar", Toast.LENGTH_SHORT).show();
        } else if (!validacaoItens(context, atividade, 1)) {
            Toast.makeText(context, "Você tem valores de recursos não inseridos", Toast.LENGTH_SHORT).show();
        } else if (!validacaoItens(context, atividade, 2)) {
            Toast.makeText(context, "Você tem valores de produtos não inseridos", Toast.LENGTH_SHORT).show();
        } else if (!validacaoItens(context, atividade, 3)) {
            Toast.makeText(context, "Você tem valores de parâmetros não inseridos", Toast.LENGTH_SHORT).show();
        } else if (atividade.isPrevision()) {
            if (context.getClass() == NewAtividadeConclusao.class) {
                ((NewAtividadeConclusao) context).finalizarAtividade();
            }
        } else if (qtdPendentes > 0) {
            // Pending records block completion; the second button voids them through
            // NewRecursoAux.anularRecursos instead of finalizing.
            View view = AlertDialogManager.showAlertDialogOptions(context, true, true, "Existem registros pendentes nesta atividade. Deseja anulá-los e salvar a atividade?");
            ((Button) view.findViewById(R.id.btn1)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialogManager.hideDialog();
                }
            });
            ((Button) view.findViewById(R.id.btn2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewRecursoAux.anularRecursos();
                }
            });
        } else if (existeProdutoObrigatorioPendente(atividade)) {
            Toast.makeText(context, "Conclua os produtos para continuar", Toast.LENGTH_SHORT).show();
        } else {
            // Last guard before finalizing: customizable-parameter activities need at least one
            // parameter row.
            if (specificCase.equals("customizable_parameter")) {
                if (lstParametros.isEmpty()) {
                    Toast.makeText(context, "Adicione registros customizáveis para continuar", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (qtdPendentes > 0) {

                View view = AlertDialogManager.showAlertDialogOptions(context, true, true, "A Atividade não pode ser concluída. Existem registros obrigatórios não-concluídos");
                view.findViewById(R.id.btn1).setVisibility(View.GONE);
                ((Button) view.findViewById(R.id.btn2)).setText("OK");
                ((Button) view.findViewById(R.id.btn2)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialogManager.hideDialog();
                    }
                });
            } else if (context.getClass() == NewAtividadeConclusao.class) {
                ((NewAtividadeConclusao) context).finalizarAtividade();
            }
        }
    }

    /**
     * Returns true when an operational-unit activity still has products whose first check field,
     * or second check field for final origin products, is unchecked or unknown; forecasts and
     * other categories always return false. It reads products from the field context, not from the
     * activity argument.
     */
    public boolean existeProdutoObrigatorioPendente(AtividadesLavouras atividade) {
        boolean retorno = false;
        boolean removerAtividade = false;

        SubTiposAtividades stact = NewAtividadeAux.getSubTiposAtividades(atividade.getSub_kind_activity());
        Categorias catact = NewAtividadeAux.getCategoriaAtividade(atividade.getKind_activity(), stact.getActivity_type());
        String specificCase = stact.getSpecific_case();


        NewAtividadeConclusao pac = (NewAtividadeConclusao) context;
        List<AtividadeProdutos> lstProdutos = pac.moduleList.getLstProdutosForm();
        List<AtividadeParametrosCustomizaveis> lstParametros = pac.moduleList.getLstParametrosForm();

        // Forecasts never block completion on unchecked products.
        if (atividade.isPrevision())
            return false;

        if (!catact.getValue().equals("operational_unit"))
            return false;


        int iten_nao_checked = 0;
        int iten_unknow = 0;

        for (AtividadeProdutos atp : lstProdutos) {

            List<Products> lstProd2 = Select.from(Products.class).
                    where(Condition.prop("codigo").eq(atp.getProd_codigo())).
                    list();
            // Expects a Products row for each product code; an empty result throws.
            Products prod = lstProd2.get(0);

            // The first check field counts for every product, whether unchecked or unknown.
            if (atp.getAtvp_chkcampoa() == Var.UNCHECKED) iten_nao_checked++;
            else if (atp.getAtvp_chkcampoa() == Var.UNKNOW) iten_unknow++;

            // True only for an origin product that is final in a commercialization or buy
            // activity; only then is the second check field counted as well.
            removerAtividade = (atp.isOrigin() && prod.isProd_final()) && (prod.isProd_final() && (specificCase.equals("commercialization")
                    || specificCase.equals("buy")));

            if (removerAtividade) {
                if (atp.getAtvp_chkcampob() == Var.UNCHECKED) iten_nao_checked++;
                else if (atp.getAtvp_chkcampob() == Var.UNKNOW) iten_unknow++;
            }
        }

        // Example: a single product with the first check field CHECKED and the second UNKNOW on a
        // final origin sale gives one unknown, so the result is true.
        if (iten_nao_checked > 0 || iten_unknow > 0) {

            retorno = true;
        }


        return retorno;
    }

    /**
     * 1 - Recursos
     * 2 - Produtos
     * 3 - Parâmetros
     */
    public boolean validacaoItens(Context context, AtividadesLavouras atividade, int tipo) {
        // Returns true when the chosen group has no missing values and false at the first missing
        // one: 1 checks resource values, 2 product figures, 3 parameter values. Any other type
        // returns true. The context must be a NewAtividadeConclusao.
        Log.e("LOG", "validacaoItens-" + tipo);
        SubTiposAtividades stact = NewAtividadeAux.getSubTiposAtividades(atividade.getSub_kind_activity());
        Categorias catact = NewAtividadeAux.getCategoriaAtividade(atividade.getKind_activity(), stact.getActivity_type());
        String specificCase = stact.getSpecific_case();

        NewAtividadeConclusao pac = (NewAtividadeConclusao) context;
        List<AtividadeProdutos> lstProdutos = pac.moduleList.getLstProdutosForm();
        List<AtividadeParametrosCustomizaveis> lstParametros = pac.moduleList.getLstParametrosForm();

        // Starts true and is set to false when a missing value is found, so true means the items
        // are complete.
        boolean error = true;

        // Resources are read back from their stored JSON through
        // NewAtividadeAux.getRecursosSelecionados.
        if (tipo == 1) {
            List<Map<String, Object>> lstRecursos = NewAtividadeAux.getRecursosSelecionados(atividade);
            for (Map<String, Object> map : lstRecursos) {
                RecursosAtividade ra = new Gson().fromJson(String.valueOf(map.get("json")), RecursosAtividade.class);
                // Type "D" means a duration resource, checked by its start and end times; any
                // other type is checked by its total value.
                boolean isDuracao = ra.getReca_tipovalor().equals("D");
                String valor_1 = "";
                String valor_2 = "";

                // A time counts as empty when nothing is left after removing "00h00" and every
                // '0'; for example "00h00" and "000" are empty, while "01h30" becomes "1h3" and
                // counts as filled.
                if (isDuracao) {
                    if (ra.getReca_hrinicio() != null)
                        valor_1 = ra.getReca_hrinicio().replace("00h00", "").replace("0", "");
                    if (ra.getReca_hrfim() != null)
                        valor_2 = ra.getReca_hrfim().replace("00h00", "").replace("0", "");

                    // A duration fails only when both start and end are empty; one filled end is
                    // enough.
                    if (valor_1.isEmpty() && valor_2.isEmpty()) {
                        error = false;
                        break;
                    }
                } else {
                    // The total value uses the same zero-stripping rule, so "0" and "000" count as
                    // missing.
                    if (ra.getReca_valortotal() != null)
                        valor_1 = ra.getReca_valortotal().replace("00h00", "").replace("0", "");
                    if (valor_1.isEmpty()) {
                        error = false;
                        break;
                    }
                }
            }
        } else if (tipo == 2) {
            // Product figures are checked only for customizable-parameter activities or for
            // activities that are neither normal nor in the machine category; all others pass.
            if (specificCase.equals("customizable_parameter") || (!specificCase.equals("normal") &&
                    !catact.getValue().equals("machine"))) {
                // Forecasts only need a non-empty list: parameters for customizable-parameter
                // activities, products otherwise.
                if (atividade.isPrevision()) {
                    if (specificCase.equals("customizable_parameter")) {
                        if (lstParametros.size() <= 0) {
                            error = false;
                        }
                    } else {
                        if (lstProdutos.size() <= 0) {
                            error = false;
                        }
                    }
                } else {
                    // Counts products with the first check field CHECKED; only used for activities
                    // outside the operational-unit category.
                    int numMarcados = 0;
                    for (AtividadeProdutos prod : lstProdutos) {

                        if (catact.getValue().equals("operational_unit")) {
                            // Origin products are matched on their own code column and other
                            // products on the origin id column.
                            String columnKey = prod.isOrigin() ? "prodcodigo" : "originid";
                            List<OriginProducts> lstOriginProduto = OriginProducts.find(OriginProducts.class, columnKey + " = " + prod.getProd_codigo());
                            // A product with no origin link fails only when all seven figures are
                            // zero; any single non-zero figure passes it.
                            if (lstOriginProduto.isEmpty()) {
                                if (prod.getProduction() == 0 && prod.getProductivity() == 0 && prod.getSold_amount() == 0 &&
                                        prod.getStored_amount() == 0 && prod.getTotal_value() == 0 && prod.getAmount() == 0 &&
                                        prod.getUnit_value() == 0) {
                                    error = false;
                                    break;
                                }
                            } else {
                                // A linked product's rule depends on whether it is final and on
                                // the activity's specific case.
                                OriginProducts op = lstOriginProduto.get(0);
                                List<Products> lstProd2 = Select.from(Products.class).
                                        where(Condition.prop("codigo").eq(prod.getProd_codigo())).
                                        list();
                                Products prod2 = lstProd2.get(0);
                                // Final products: buy needs amount, unit value or total;
                                // commercialization needs sold amount, unit value or total;
                                // productivity cases need production or productivity; storing
                                // needs production; any other case needs an amount.
                                if (prod2.isProd_final()) {
                                    if (specificCase.equals("buy")) {
                                        if (prod.getAmount() == 0 && prod.getUnit_value() == 0 && prod.getTotal_value() == 0) {
                                            error = false;
                                            break;
                                        }
                                    } else if (specificCase.equals("commercialization")) {
                                        if (prod.getSold_amount() == 0 && prod.getUnit_value() == 0 && prod.getTotal_value() == 0) {
                                            error = false;
                                            break;
                                        }
                                    } else if (specificCase.equals("productivity") || specificCase.equals("productivity_2")) {
                                        if (prod.getProduction() == 0 && prod.getProductivity() == 0) {
                                            error = false;
                                            break;
                                        }
                                    } else if (specificCase.equals("storing")) {
                                        if (prod.getProduction() == 0) {
                                            error = false;
                                            break;
                                        }
                                    } else {
                                        if (prod.getAmount() == 0) {
                                            error = false;
                                            break;
                                        }
                                    }
                                } else {
                                    // Non-final linked products need production or productivity.
                                    if (prod.getProduction() == 0 && prod.getProductivity() == 0) {
                                        error = false;
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Outside the operational-unit category a product is first counted if
                            // checked, then tested by specific case; cases not listed here pass.
                            if (prod.getAtvp_chkcampoa() == Var.CHECKED) numMarcados++;
                            if (specificCase.equals("productivity")) {
                                if (prod.getProduction() == 0 && prod.getProductivity() == 0) {
                                    error = false;
                                    break;
                                }
                            } else if (specificCase.equals("storing")) {
                                if (prod.getProduction() == 0 && prod.getStored_amount() == 0) {
                                    error = false;
                                    break;
                                }
                            } else if (specificCase.equals("commercialization")) {
                                if (prod.getSold_amount() == 0 && prod.getUnit_value() == 0) {
                                    error = false;
                                    break;
                                }
                            }
                        }
                    }

                    // Example: two products with non-zero figures but neither checked still fail
                    // here, because at least one checked product is required outside the
                    // operational-unit category.
                    if (error && !catact.getValue().equals("operational_unit") && numMarcados == 0) {
                        error = false;
                        Log.e("LOG", "TIPO 2 : 9");
                    }
                }
            }
        } else if (tipo == 3) {
            // Parameters: an UNKNOW check state fails but the loop goes on, while a zero value
            // fails and stops the loop.
            for (AtividadeParametrosCustomizaveis param : lstParametros) {
                if (param.getChkitem() == Var.UNKNOW) {
                    error = false;
                }
                if (param.getValue() == 0) {
                    error = false;
                    break;
                }
            }
        }
        // True means complete; preFinAtividade shows its toast for the first group that returns
        // false.
        return error;
    }

    /**
     * A new, non-forecast activity closes the screen with no prompt; anything else asks whether to
     * save first.
     */
    public void descartarAtividade(final Context context, final AtividadesLavouras atividade) {
        if (atividade.getUpdated() == Var.NEW && !atividade.isPrevision()) {
            if (context.getClass() == NewAtividadeConclusao.class) {
                ((NewAtividadeConclusao) context).finish();
            }
        } else {
            // The first button discards and the second routes into the normal completion checks.
            View view = AlertDialogManager.showAlertDialogOptions(context, true, true, "Você tem informações não salvas que serão perdidas. Deseja salvar a Atividade?");
            ((Button) view.findViewById(R.id.btn1)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A never-saved activity is deleted outright; an existing one only has its
                    // pending edits reverted through tempUtils.
                    if (atividade.getUpdated() == Var.NEW) {
                        NewAtividadeAux.deleteAtividade(atividade);
                        Toast.makeText(context, "Atividade descartada", Toast.LENGTH_LONG).show();
                    } else {
                        if (context.getClass() == NewAtividadeConclusao.class) {
                            ((NewAtividadeConclusao) context).tempUtils.descartaAtividadeAlteracoes();
                        }
                    }
                    // The dialog is closed before the screen finishes on both paths.
                    AlertDialogManager.dismissDialog();

                    if (context.getClass() == NewAtividadeConclusao.class) {
                        ((NewAtividadeConclusao) context).finish();
                    }
                }
            });
            ((Button) view.findViewById(R.id.btn2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs the full preFinAtividade chain, so saving from here can still stop on a
                    // validation toast.
                    AlertDialogManager.dismissDialog();

                    if (context.getClass() == NewAtividadeConclusao.class) {
                        ((NewAtividadeConclusao) context).aux.preFinAtividade(context, atividade);
                    }
                }
            });
        }
    }

    /**
     * Builds a click listener that confirms and then removes products of the activity; the second
     * dialog button performs the removal, the first only closes the dialog.
     */
    public static View.OnClickListener removerProdutoUnidadeOperacional(final Context context, final AtividadesLavouras atividade, final AtividadeProdutos atvp) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = AlertDialogManager.showAlertDialogOptions(context, true, true, "Deseja realmente remover o produto?");
                view.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialogManager.dismissDialog();
                    }
                });
                view.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The whole group of products sharing atvp's destination flag is removed,
                        // not only atvp itself.
                        AlertDialogManager.dismissDialog();

                        // Removing a destination product clears the chosen destination crop and
                        // product on the activity, so preFinAtividade asks for them again.
                        if (atvp.isAtvp_destino()) {
                            atividade.setDestiny_crop_id(0);
                            atividade.setDestiny_product_id(0);
                            atividade.save();

                            //Apaga todos os produtos destino
                            long atvcodigo = atividade.getCodigo();
                            String condicao = atividade.getFilterActivityType();

                            AtividadeProdutos.deleteAll(AtividadeProdutos.class, " atvpdestino = 1 " +
                                    "and atvcodigo = " + atvcodigo + condicao);
                        } else {
                            // A closed activity soft-deletes its non-destination products by
                            // setting the destroy flag and saving; an open one deletes the rows
                            // outright.
                            if (atividade.isClosed()) {
                                long atvcodigo = atividade.getCodigo();
                                String condicao = atividade.getFilterActivityType();

                                List<AtividadeProdutos> lstAtvPro = AtividadeProdutos.find(AtividadeProdutos.class, " atvpdestino = 0 and atvcodigo = " + atvcodigo + condicao);
                                for (AtividadeProdutos atvPro : lstAtvPro) {
                                    atvPro.setDestroy(true);
                                    atvPro.save();
                                }

                            } else {
                                long atvcodigo = atividade.getCodigo();
                                String condicao = atividade.getFilterActivityType();
                                AtividadeProdutos.deleteAll(AtividadeProdutos.class, " atvpdestino = 0 and atvcodigo = " + atvcodigo + condicao);
                            }
                        }


                        // Reloads and rebuilds the screen's lists so the removal shows at once.
                        if (context.getClass() == NewAtividadeConclusao.class) {
                            NewAtividadeConclusao pac = (NewAtividadeConclusao) context;
                            pac.moduleList.carregaDados();
                            pac.moduleList.processaLista();
                        }
                    }
                });
            }
        };
    }

    /**
     * Parses an id that may arrive as a double string, as Gson produces for numbers read into an
     * Object: "42.0" becomes 42. Null or unparsable input such as "42.5" returns 0.
     */
    public static long parseLong(Object longString) {
		try {
			return Long.parseLong(longString.toString().replace(".0", ""));
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Loads an activity by code, restricted to the given activity type; returns null when no row
	 * matches or the lookup throws.
	 */
	public static AtividadesLavouras getAtividade(long atvCod, int activityType){
		AtividadesLavouras atividade = null;
		try {
			// A throwaway instance supplies the SQL filter for the activity type, which is
			// appended to the code condition.
			String condicao = new AtividadesLavouras().getFilterActivityType(activityType);
			List<AtividadesLavouras> lstAtividade = AtividadesLavouras.find(AtividadesLavouras.class, " codigo = " + atvCod+condicao);
			// An empty result throws here and is caught, leaving null as the return value.
			atividade = lstAtividade.get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return atividade;
	}
}
