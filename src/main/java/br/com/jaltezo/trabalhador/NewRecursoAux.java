/*
 * Drives the dialogs that add, edit, validate and clear the resources, products and customizable
 * parameters attached to one activity. The constructor fills the static fields that every other
 * member reads, so it must run before the handler or any static method is used. A message to
 * handChargeRegistros opens the options dialog, clickItemRecurso swaps its list from resource
 * kinds to records of the chosen kind, and picking a record calls newRecurso. Confirming that
 * dialog goes through saveUpdateRecurso, which writes the resource and its per-crop, per-machine
 * or per-building links. Product and parameter branches save through openProduct, addOrigin or
 * openParametroCustomizavel, and most paths end in resetActivity to reload the host screen.
 */
package br.com.jaltezo.trabalhador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jaltezo.trabalhador.adapter.LavourasRecursosAdapter;
import br.com.jaltezo.trabalhador.adapter.ParametrosCustomizaveisAdapter;
import br.com.jaltezo.trabalhador.adapter.ProdutosAdapter;
import br.com.jaltezo.trabalhador.adapter.RecursosAdapter;
import br.com.jaltezo.trabalhador.adapter.RecursosDeleteAdapter;
import br.com.jaltezo.trabalhador.adapter.RecursosExistentesAdapter;
import br.com.jaltezo.trabalhador.model.AtividadeParametrosCustomizaveis;
import br.com.jaltezo.trabalhador.model.AtividadeProdutos;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.Categorias;
import br.com.jaltezo.trabalhador.model.Instalacoes;
import br.com.jaltezo.trabalhador.model.Insumos;
import br.com.jaltezo.trabalhador.model.Lavouras;
import br.com.jaltezo.trabalhador.model.LavourasRecursoAtividade;
import br.com.jaltezo.trabalhador.model.Maquinas;
import br.com.jaltezo.trabalhador.model.OriginProducts;
import br.com.jaltezo.trabalhador.model.Outros;
import br.com.jaltezo.trabalhador.model.ParametrosCustomizavel;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.model.Products;
import br.com.jaltezo.trabalhador.model.RecursosAtividade;
import br.com.jaltezo.trabalhador.model.SubTiposAtividades;
import br.com.jaltezo.trabalhador.utils.Alert;
import br.com.jaltezo.trabalhador.utils.CheckBoxTriStates;
import br.com.jaltezo.trabalhador.utils.DB;
import br.com.jaltezo.trabalhador.utils.FloatUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static br.com.jaltezo.trabalhador.utils.Var.ANOTHER_ACTIVITY;
import static br.com.jaltezo.trabalhador.utils.Var.BUILDING_ACTIVITY;
import static br.com.jaltezo.trabalhador.utils.Var.CROP_ACTIVITY;
import static br.com.jaltezo.trabalhador.utils.Var.DAY_ACTIVITY;
import static br.com.jaltezo.trabalhador.utils.Var.MACHINE_ACTIVITY;
import static br.com.jaltezo.trabalhador.utils.Var.OPERATIONAL_ACTIVITY;
import static br.com.jaltezo.trabalhador.utils.Var.UNCHECKED;
import static br.com.jaltezo.trabalhador.utils.Var.UNKNOW;

/**
 * Every member is static, so all dialogs share one set of state; creating an instance only loads
 * that state for the activity given to the constructor, and a second instance overwrites it for
 * everyone.
 */
public class NewRecursoAux {

    /**
     * The activity being edited; its type, code, prevision flag and sub-kind decide which branches
     * every dialog takes.
     */
    public static AtividadesLavouras atividadeModel = new AtividadesLavouras();
    public static SubTiposAtividades subTipoModel = new SubTiposAtividades();
    /**
     * Category resolved from the activity's kind and the subtype's activity type; its value
     * ("machine", "operational_unit", and others) steers the product branch and is handed to the
     * crop list adapter.
     */
    public static Categorias categoriaModel = new Categorias();
    /**
     * Draft resource shared by the options dialog, the edit dialog and the save step; reca_tipo
     * must be set on it before newRecurso runs, and editRecurso replaces it with the record being
     * edited.
     */
    public static RecursosAtividade novoRecursoModel = new RecursosAtividade();
    /**
     * Rows describing the crops, machines or buildings of the activity; each row's "json" entry is
     * deserialized by saveUpdateRecurso, and for crops its "value" entry is parsed as the hectare
     * figure.
     */
    public static List<Map<String, Object>> lstLavourasMaquinas = new ArrayList<>();
    /**
     * Rows whose "json" entry holds a serialized RecursosAtividade; read by
     * existeRecursoObrigatorioPendente and reloaded by anularRecursos.
     */
    public static List<Map<String, Object>> lstRecursosSel = new ArrayList<>();
    /**
     * Rows shown in the existing-resources section; the click handler reads their "subLabel" as
     * the resource type and their "item" as the resource JSON.
     */
    public static List<Map<String, Object>> lstRecursosExistentes = new ArrayList<>();
    public static Gson gson = new Gson();
    /**
     * Host context captured by the constructor; resetActivity compares its exact class to decide
     * whether to reload the host list.
     */
    public static Context context;
    /**
     * viewDialog holds the options or delete dialog most recently shown, and the handler reuses it
     * when a dialog is already open; decorView is the host view used to close the keyboard in
     * resetActivity.
     */
    public static View viewDialog, decorView;

    /**
     * The subtype lookup has to come before the category lookup, because the category is resolved
     * with the subtype's activity type.
     */
    public NewRecursoAux(Context context, AtividadesLavouras atividade, View decorView) {
        NewRecursoAux.context = context;
        atividadeModel = atividade;
        NewRecursoAux.decorView = decorView;
        subTipoModel = NewAtividadeAux.getSubTiposAtividades(atividade.getSub_kind_activity());
        categoriaModel = NewAtividadeAux.getCategoriaAtividade(atividade.getKind_activity(), subTipoModel.getActivity_type());
        // A fresh draft carries only the activity type until the user picks a resource kind.
        novoRecursoModel = new RecursosAtividade();
        novoRecursoModel.setActivity_type(atividade.getActivity_type());
        lstLavourasMaquinas = NewAtividadeAux.getLavourasMaquinasAtivasAtividade(atividade);
        lstRecursosSel = NewAtividadeAux.getRecursosSelecionados(atividade);
        lstRecursosExistentes = NewAtividadeAux.getRecursosExistentes(atividade);
    }

    /**
     * Builds the options dialog on the handler's thread; the message content is ignored, so any
     * message triggers the same rebuild.
     */
    @SuppressLint("HandlerLeak")
    public static Handler handChargeRegistros = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // A new dialog, and a fresh draft, are created only when none is showing;
                // otherwise the earlier viewDialog is filled again, so the draft keeps whatever
                // type was already chosen.
                if (!AlertDialogManager.dialogIsShowing()) {
                    viewDialog = AlertDialogManager.showView(context, R.layout.dialog_options_recursos, true, true);
                    novoRecursoModel = new RecursosAtividade();
                } else {
                    Log.e("LOG", "ALERT IS SHOWING");
                }
                // Stays null only if no dialog was ever shown, in which case nothing is built.
                if (viewDialog != null) {
                    View lnlProdutos = viewDialog.findViewById(R.id.lnlProdutos);
                    // The five kinds are added in a fixed order because clickItemRecurso maps list
                    // positions 0 to 4 to people, supplies, machinery, buildings and others;
                    // reordering these entries changes which table a tap opens.
                    final List<Map<String, Object>> lstRecursosDisp = new ArrayList<>();
                    Map<String, Object> itemPessoas = new HashMap<>();
                    itemPessoas.put("label", "Pessoa");
                    itemPessoas.put("icon", "ic_people");
                    lstRecursosDisp.add(itemPessoas);
                    Map<String, Object> itemInsumos = new HashMap<>();
                    itemInsumos.put("label", "Insumo");
                    itemInsumos.put("icon", "ic_supplies");
                    lstRecursosDisp.add(itemInsumos);
                    Map<String, Object> itemMaquinas = new HashMap<>();
                    itemMaquinas.put("label", "Máquina");
                    itemMaquinas.put("icon", "ic_machines");
                    lstRecursosDisp.add(itemMaquinas);
                    Map<String, Object> itemInstalacao = new HashMap<>();
                    itemInstalacao.put("label", "Instalação");
                    itemInstalacao.put("icon", "ic_buildings");
                    lstRecursosDisp.add(itemInstalacao);
                    Map<String, Object> itemOutros = new HashMap<>();
                    itemOutros.put("label", "Outro");
                    itemOutros.put("icon", "ic_other");
                    lstRecursosDisp.add(itemOutros);
                    TextView txtTopLabel = (TextView) viewDialog.findViewById(R.id.txtTopLabel);
                    txtTopLabel.setText("Adicionar Registro");
                    // The search box stays hidden while the list shows kinds; clickItemRecurso
                    // shows it once a kind is chosen.
                    viewDialog.findViewById(R.id.lnlSearch).setVisibility(View.GONE);
                    RecursosAdapter adapterRecDisp = new RecursosAdapter(context, lstRecursosDisp);
                    final ListView lv_recursosdisponiveis = (ListView) viewDialog.findViewById(R.id.lv_recursosdisponiveis);
                    lv_recursosdisponiveis.setAdapter(adapterRecDisp);
                    JaltezoUtils.getTotalHeightofListView(lv_recursosdisponiveis);
                    lv_recursosdisponiveis.setItemsCanFocus(false);
                    // The same list object is passed to the click handler and the adapter, so the
                    // handler can swap the rows in place and the adapter shows the new content.
                    lv_recursosdisponiveis.setOnItemClickListener(clickItemRecurso(lstRecursosDisp, lnlProdutos, viewDialog, adapterRecDisp, lv_recursosdisponiveis));
                    final EditText txtSearch = (EditText) viewDialog.findViewById(R.id.txtSearch);
                    // Enter on key-down hides the soft keyboard and consumes the event, so it does
                    // not end up as a line break in the search text.
                    txtSearch.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_ENTER:
                                        InputMethodManager imm = (InputMethodManager)
                                                context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
                                        return true;
                                }
                            }
                            return false;
                        }
                    });
                    txtSearch.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(final Editable s) {
                            Log.e("LOG", "s: " + s.toString());
                            // Pasted or typed line breaks are stripped by writing the cleaned text
                            // back; that setText fires this watcher again, and the second pass,
                            // now without breaks, runs the query.
                            if (s.toString().contains("\n") || s.toString().contains("\r")) {
                                Log.e("LOG", "countain");
                                txtSearch.setText(s.toString().replace("\n", "").replace("\r", ""));
                                JaltezoUtils.hideKeyboard(context, txtSearch);
                            } else {
                                // Clears the shared list in place rather than replacing it,
                                // because the adapter and the click handler hold this exact
                                // reference.
                                lstRecursosDisp.removeAll(lstRecursosDisp);
                                List list = new ArrayList();
                                if (s.toString().length() == 0) {
                                    // classe and label come from the last kind picked in
                                    // clickItemRecurso, so the search only makes sense after that
                                    // step; an empty box lists every record of the kind in
                                    // ascending label order.
                                    list = Select.from(classe).orderBy(label + " asc").list();
                                } else {
                                    // Matches the text anywhere in the label column; typing "ana"
                                    // wraps into the pattern "%ana%" and matches both "Ana" and
                                    // "Mariana" under SQLite's ASCII case-insensitive LIKE.
                                    list = Select.from(classe).where(Condition.prop(label).like("%" + s + "%")).orderBy(label + " asc").list();
                                }
                                for (Object obj : list) {
                                    Map<String, Object> item = new HashMap<>();
                                    // The label is read by turning the record into JSON and back
                                    // into a map and taking the field named by label, so it works
                                    // for any of the five record classes without casting.
                                    item.put("label", new Gson().fromJson(new Gson().toJson(obj), HashMap.class).get(label));
                                    item.put("json", new Gson().toJson(obj));
                                    lstRecursosDisp.add(item);
                                    // The adapter is notified after each added row; with no
                                    // matches the loop never runs and the list is left empty.
                                    adapterRecDisp.notifyDataSetChanged();
                                }
                                JaltezoUtils.getTotalHeightofListView(lv_recursosdisponiveis);
                            }
                        }
                    });
                    // doProcess is 1 for an operational activity that has no non-destroyed product
                    // rows yet; an operational activity with two such rows gets 0 and the product
                    // section is skipped.
                    int doProcess = (atividadeModel.getActivity_type() == OPERATIONAL_ACTIVITY
                            && DB.getSqlCount(context, " from ATIVIDADE_PRODUTOS where destroy = 0 and atvcodigo = " + atividadeModel.getCodigo()) == 0) ? 1 : 0;
                    // Any non-operational activity always gets 1, whatever its product rows.
                    doProcess = (atividadeModel.getActivity_type() != OPERATIONAL_ACTIVITY) ? 1 : doProcess;
                    if (doProcess == 1) {
                        ListView lv_produtos = (ListView) viewDialog.findViewById(R.id.lv_produtos);
                        // getSpecific_case must not return null here, since equals is called on it
                        // directly.
                        final String specific_case = subTipoModel.getSpecific_case();
                        Log.e("LOG", "specific_case: " + specific_case);
                        // Parameter subtypes list the parameters of the activity's category,
                        // grouped by code so repeated definitions appear once and ordered by name.
                        if (specific_case.equals("customizable_parameter")) {
                            TextView txtLabelListProduct = (TextView) viewDialog.findViewById(R.id.txtLabelListProduct);
                            txtLabelListProduct.setText("Adicionar Registro");
                            long kind = categoriaModel.getCodigo();
                            final List<ParametrosCustomizavel> lstParametros = ParametrosCustomizavel.find(ParametrosCustomizavel.class, " kindid = " + kind + " group by codigo order by name");
                            Log.e("LOG", "lstParametros: " + lstParametros.size());
                            Log.e("LOG", "KIND: " + categoriaModel.getCodigo());
                            JaltezoUtils.setVisibility(new View[]{
                                    lnlProdutos}, View.VISIBLE);
                            lv_produtos.setAdapter(new ParametrosCustomizaveisAdapter(context, lstParametros));
                            lv_produtos.setItemsCanFocus(false);
                            lv_produtos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The options dialog is hidden before the duplicate check, so
                                    // the toast for an existing parameter shows with the dialog
                                    // hidden.
                                    AlertDialogManager.hideDialog();
                                    ParametrosCustomizavel parametroCustomizavel = lstParametros.get(position);
                                    // Counts rows of this activity for the tapped parameter with
                                    // deletable = 0; any such row means the parameter was already
                                    // added and the form is not opened.
                                    String sql = " from ATIVIDADE_PARAMETROS_CUSTOMIZAVEIS where atvcodigo = " + atividadeModel.getCodigo() + " and paramcodigo = " + parametroCustomizavel.getCodigo() + " and deletable = 0";
                                    if (DB.getSqlCount(context, sql) == 0) {
                                        openParametroCustomizavel(
                                                gson.toJson(parametroCustomizavel),
                                                false);
                                    } else {
                                        Toast.makeText(context, "Parâmetro já existente", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            JaltezoUtils.getTotalHeightofListView(lv_produtos);
                        } else if (!specific_case.equals("normal") && !categoriaModel.getValue().equals("machine")) { //CASOS ESPECIFICOS
                            JaltezoUtils.setVisibility(new View[]{lnlProdutos}, View.VISIBLE);
                            StringBuilder filtroLavouras = new StringBuilder();
                            // Operational units restrict the query to final products.
                            filtroLavouras.append(categoriaModel.getValue().equals("operational_unit") ? " prodfinal = 1 and " : "");
                            // The IN list is seeded with 0 so it stays valid when the activity has
                            // no crops; crops 5 and 7 produce "lavcodigo in (0,5,7) group by
                            // codigo".
                            filtroLavouras.append(" lavcodigo in (0");
                            List<Map<String, Object>> lstLavouras = NewAtividadeAux.getLavourasMaquinasAtivasAtividade(atividadeModel);
                            for (Map<String, Object> lavoura : lstLavouras) {
                                Lavouras lavouraSel = new Gson().fromJson(String.valueOf(lavoura.get("json")), Lavouras.class);
                                filtroLavouras.append("," + lavouraSel.getCodigo());
                            }
                            filtroLavouras.append(")");
                            filtroLavouras.append(" group by codigo");

                            List<Products> lstProdutos = new ArrayList<>();
                            // A product is kept only when it has a row for every crop of the
                            // activity; product 10 with rows for crops 5 and 7 stays, product 11
                            // with a row only for crop 5 is dropped.
                            for (Products produto : Products.find(Products.class, filtroLavouras.toString())) {
                                boolean prodExiste = true;
                                for (Map<String, Object> lavoura : lstLavouras) {
                                    Lavouras lavouraSel = new Gson().fromJson(String.valueOf(lavoura.get("json")), Lavouras.class);
                                    // One query per product and crop, so the cost grows with
                                    // products times crops.
                                    if (Products.find(Products.class, " codigo = " + produto.getCodigo() + " and lavcodigo = " + lavouraSel.getCodigo()).size() == 0) {
                                        prodExiste = false;
                                    }
                                }
                                if (prodExiste) {
                                    lstProdutos.add(produto);
                                }
                            }

                            lv_produtos.setAdapter(new ProdutosAdapter(context, lstProdutos));
                            lv_produtos.setItemsCanFocus(false);
                            lv_produtos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Operational units add the product and its chain of origin
                                    // products through addOrigin; other categories open the
                                    // product form.
                                    if (categoriaModel.getValue().equals("operational_unit")) {
                                        Products prod = lstProdutos.get(position);
                                        addOrigin(atividadeModel.getCodigo(), prod.getCodigo());
                                    } else {
                                        Products prod = lstProdutos.get(position);
                                        // Any earlier row for this product in the activity blocks
                                        // adding it again, and the options dialog stays visible
                                        // with the toast.
                                        String sql = " from ATIVIDADE_PRODUTOS where atvcodigo = " + atividadeModel.getCodigo() + " and prodcodigo = " + prod.getCodigo();
                                        if (DB.getSqlCount(context, sql) == 0) {
                                            AlertDialogManager.hideDialog();
                                            openProduct(new Gson().toJson(prod), false);
                                        } else {
                                            Toast.makeText(context, "Produto já existente", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                            JaltezoUtils.getTotalHeightofListView(lv_produtos);
                        }
                    }
                    // Resources already used elsewhere are always offered, whatever branch ran
                    // above.
                    viewDialog.findViewById(R.id.lnlRecursosExistentes).setVisibility(View.VISIBLE);
                    RecursosExistentesAdapter adapterExistentes = new RecursosExistentesAdapter(context, lstRecursosExistentes);
                    final ListView lv_recursosexistentes = (ListView) viewDialog.findViewById(R.id.lv_recursosexistentes);
                    lv_recursosexistentes.setAdapter(adapterExistentes);
                    JaltezoUtils.getTotalHeightofListView(lv_recursosexistentes);
                    lv_recursosexistentes.setItemsCanFocus(false);
                    lv_recursosexistentes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            AlertDialogManager.hideDialog();
                            // position indexes the static lstRecursosExistentes, the same list
                            // passed to the adapter, so the two must not diverge while the dialog
                            // is open.
                            Map<String, Object> recursoExistentes = lstRecursosExistentes.get(position);
                            // subLabel carries the type string ("people", "supplies" and so on)
                            // that newRecurso switches on; the "item" entry becomes the "json"
                            // that newRecurso deserializes.
                            String ressubLabel = String.valueOf(recursoExistentes.get("subLabel"));
                            novoRecursoModel.setReca_tipo(ressubLabel);
                            Map<String, Object> itemSel = new HashMap<>();
                            itemSel.put("json", recursoExistentes.get("item"));
                            newRecurso(itemSel);
                        }
                    });
                }
            } catch (Exception e) {
                // Any failure while building the dialog is only printed, leaving whatever part of
                // the dialog was already set up on screen.
                System.out.println("e: " + e.getMessage());
            }
        }
    };

    /**
     * Search state shared between clickItemRecurso, which sets it, and the search watcher, which
     * queries with it.
     */
    static Class classe = null;
    static String label = "";

    /**
     * Opens the edit dialog for a resource not yet saved; novoRecursoModel.getReca_tipo must
     * already hold one of the five type strings, and recurso must carry the chosen record's JSON
     * under "json".
     */
    public static void newRecurso(Map<String, Object> recurso) {
        System.out.println("RecursoAux newRecurso");
        Calendar calDfault = Calendar.getInstance();
        calDfault.setTime(new Date());
        int hora = calDfault.get(Calendar.HOUR_OF_DAY);
        int minutos = calDfault.get(Calendar.MINUTE);

        // A new dialog is shown for the form; the options dialog was dismissed or hidden by the
        // caller beforehand.
        final View vAtividade = AlertDialogManager.showView(context, R.layout.dialog_edt_atividade, true, false);

        // The per-crop or per-unit breakdown is shown only for day, crop and operational
        // activities.
        if (atividadeModel.getActivity_type() == DAY_ACTIVITY || atividadeModel.getActivity_type() == CROP_ACTIVITY
                || atividadeModel.getActivity_type() == OPERATIONAL_ACTIVITY) {
            boolean isOperacional = atividadeModel.getActivity_type() == OPERATIONAL_ACTIVITY;
            TextView infoLavouras = (TextView) vAtividade.findViewById(R.id.infoCropList);
            infoLavouras.setText("Detalhamento por " + (isOperacional ? "Unidade" : "Lavoura"));
            vAtividade.findViewById(R.id.lnlItens).setVisibility(View.VISIBLE);
        }

        final RadioButton rdoDate = (RadioButton) vAtividade.findViewById(R.id.rdoDate);
        final RadioButton rdoValue = (RadioButton) vAtividade.findViewById(R.id.rdoValue);
        final View lnlInicio = vAtividade.findViewById(R.id.lnlInicio);
        final View lnlFim = vAtividade.findViewById(R.id.lnlFim);
        final LinearLayout lnlTotal = (LinearLayout) vAtividade.findViewById(R.id.lnlTotal);
        // The form starts with start and end visible and the total hidden, matching date mode.
        JaltezoUtils.setVisibility(new View[]{
                lnlTotal}, View.GONE);
        final EditText txtVlrTotal = (EditText) vAtividade.findViewById(R.id.txtTotalVlr);
        RadioGroup radioInicio = (RadioGroup) vAtividade.findViewById(R.id.grpTipo);
        // Switching to date mode clears the total so a stale amount is not saved; value mode hides
        // start and end but keeps their text.
        radioInicio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.rdoDate) {
                    txtVlrTotal.setText("");
                    JaltezoUtils.setVisibility(new View[]{
                            lnlInicio, lnlFim}, View.VISIBLE);
                    JaltezoUtils.setVisibility(new View[]{
                            lnlTotal}, View.GONE);
                } else if (i == R.id.rdoValue) {
                    JaltezoUtils.setVisibility(new View[]{
                            lnlInicio, lnlFim}, View.GONE);
                    JaltezoUtils.setVisibility(new View[]{
                            lnlTotal}, View.VISIBLE);
                }
            }
        });

        JaltezoUtils.setVisibility(new View[]{vAtividade, lnlInicio, lnlFim}, View.VISIBLE);
        CheckBoxTriStates chkTotal = (CheckBoxTriStates) vAtividade.findViewById(R.id.chkTotal);
        chkTotal.setState(UNCHECKED);
        CheckBoxTriStates chkHrInicio = (CheckBoxTriStates) vAtividade.findViewById(R.id.chkHrInicio);
        chkHrInicio.setState(UNCHECKED);
        CheckBoxTriStates chkHrFim = (CheckBoxTriStates) vAtividade.findViewById(R.id.chkHrFim);
        chkHrFim.setState(UNCHECKED);

        // Forecast activities do not track the check states, so all three tri-state boxes are
        // hidden.
        if (atividadeModel.isPrevision()) {
            JaltezoUtils.setVisibility(new View[]{
                    chkTotal, chkHrInicio, chkHrFim}, View.GONE);
        }

        final EditText txtInicio = (EditText) vAtividade.findViewById(R.id.txtInicio);
        final EditText txtFim = (EditText) vAtividade.findViewById(R.id.txtFim);

        final TextView txtUnitInicio = (TextView) vAtividade.findViewById(R.id.txtUnitInicio);
        final TextView txtUnitFim = (TextView) vAtividade.findViewById(R.id.txtUnitFim);
        // Machinery, buildings, supplies and others are measured as decimal quantities with a
        // unit; people are measured as clock times.
        if (novoRecursoModel.getReca_tipo().equals("machinery") ||
                novoRecursoModel.getReca_tipo().equals("buildings") || novoRecursoModel.getReca_tipo().equals("supplies") ||
                novoRecursoModel.getReca_tipo().equals("others")) {
            txtInicio.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            txtFim.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            txtUnitInicio.setVisibility(View.VISIBLE);
            txtUnitFim.setVisibility(View.VISIBLE);
        } else {
            // With touch focus disabled a tap opens the time picker through the click listener
            // instead of the keyboard; both fields start at "00h00", which saveUpdateRecurso
            // treats as no value.
            txtInicio.setFocusableInTouchMode(false);
            txtInicio.setText("00h00");
            txtInicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JaltezoUtils.setTimePicker(context, txtInicio, calDfault);
                }
            });
            txtFim.setFocusableInTouchMode(false);
            txtFim.setText("00h00");
            txtFim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JaltezoUtils.setTimePicker(context, txtFim, calDfault);
                }
            });
        }

        TextView txtTipoRecurso = (TextView) vAtividade.findViewById(R.id.txtTipoRecurso);
        TextView txtRecurso = (TextView) vAtividade.findViewById(R.id.txtRecurso);
        TextView txtHintVlrTotal = (TextView) vAtividade.findViewById(R.id.txtHintVlrTotal);

        // Deserializes the selected record with the class for the current type and stores its code
        // as the resource code; a type outside the five cases leaves the code unset and the labels
        // empty.
        switch (novoRecursoModel.getReca_tipo()) {
            case "people":
                txtTipoRecurso.setText("Pessoa");
                Pessoas pessoaSel = new Gson().fromJson(String.valueOf(recurso.get("json")), Pessoas.class);
                txtRecurso.setText(pessoaSel.getName());
                novoRecursoModel.setReca_recursocodigo(pessoaSel.getCodigo());
                break;
            case "buildings":
                txtTipoRecurso.setText("Instalação");
                Instalacoes instalacaoSel = new Gson().fromJson(String.valueOf(recurso.get("json")), Instalacoes.class);
                txtRecurso.setText(instalacaoSel.getName());
                novoRecursoModel.setReca_recursocodigo(instalacaoSel.getCodigo());
                break;
            case "machinery":
                txtTipoRecurso.setText("Máquinas");
                Maquinas maquinaSel = new Gson().fromJson(String.valueOf(recurso.get("json")), Maquinas.class);
                txtRecurso.setText(maquinaSel.getName());
                novoRecursoModel.setReca_recursocodigo(maquinaSel.getCodigo());
                break;
            case "others":
                txtTipoRecurso.setText("Outros");
                Outros outroSel = new Gson().fromJson(String.valueOf(recurso.get("json")), Outros.class);
                txtRecurso.setText(outroSel.getName());
                // Others and supplies carry their own unit, shown beside the total and both
                // quantity fields.
                txtHintVlrTotal.setText(outroSel.getUnit());
                txtUnitInicio.setText(outroSel.getUnit());
                txtUnitFim.setText(outroSel.getUnit());
                novoRecursoModel.setReca_recursocodigo(outroSel.getCodigo());
                break;
            case "supplies":
                txtTipoRecurso.setText("Insumo");
                Insumos insumoSel = new Gson().fromJson(String.valueOf(recurso.get("json")), Insumos.class);
                txtRecurso.setText(insumoSel.getName());
                txtHintVlrTotal.setText(insumoSel.getUnit());
                txtUnitInicio.setText(insumoSel.getUnit());
                txtUnitFim.setText(insumoSel.getUnit());
                novoRecursoModel.setReca_recursocodigo(insumoSel.getCodigo());
                break;
        }

        // The selection starts as a copy of all crops or machines, so everything is selected by
        // default; saveUpdateRecurso later links the resource to each row left in this copy.
        List<Map<String, Object>> lavSelecionadas = new ArrayList<>();
        lavSelecionadas.addAll(lstLavourasMaquinas);
        LavourasRecursosAdapter adapter = new LavourasRecursosAdapter(context, lstLavourasMaquinas, lavSelecionadas, categoriaModel.getValue());
        ListView lv_lavourasrecurso = (ListView) vAtividade.findViewById(R.id.lv_lavourasrecurso);
        lv_lavourasrecurso.setAdapter(adapter);
        JaltezoUtils.getTotalHeightofListView(lv_lavourasrecurso);
        lv_lavourasrecurso.setItemsCanFocus(false);

        // Cancel discards the draft by reloading the host screen without saving.
        Button btnCancel = (Button) vAtividade.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JaltezoUtils.closeKeyboard(context, vAtividade);
                resetActivity();
            }
        });
        Button btnConfirm = (Button) vAtividade.findViewById(R.id.btnConfEdtAtv);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JaltezoUtils.closeKeyboard(context, vAtividade);
                // An empty selection blocks saving only for day and crop activities; other types
                // can save with no links.
                if (lavSelecionadas.size() <= 0 && (atividadeModel.getActivity_type() == DAY_ACTIVITY || atividadeModel.getActivity_type() == CROP_ACTIVITY)) {
                    boolean isOperacional = atividadeModel.getActivity_type() == OPERATIONAL_ACTIVITY;
                    Toast.makeText(context, "Selecione uma " + (isOperacional ? "unidade" : "lavoura") + " para continuar!....", Toast.LENGTH_SHORT).show();
                } else {
                    saveUpdateRecurso(lavSelecionadas, vAtividade);
                }
            }
        });
    }

    /* Fluxo Resource Edit
     * 1. Open Dialog Edt_Atividade
     * 2. List all Machines/Lavouras
     * 3. Click Confirm
     * 4. Validate input data
     */
    public static void editRecurso(RecursosAtividade recurso) {
        // Unlike newRecurso, works on a record already built; the tri-state values and times are
        // restored from it before confirming.
        System.out.println("RecursoAux editRecurso");
        // Records not flagged as new are forced into value mode, so the "D" branch below is
        // reached only for new records.
        if (!recurso.isReca_novo()) {
            recurso.setReca_tipovalor("V");
        }
        final View vAtividade = AlertDialogManager.showView(context, R.layout.dialog_edt_atividade, true, false);

        if (atividadeModel.getActivity_type() == DAY_ACTIVITY || atividadeModel.getActivity_type() == CROP_ACTIVITY
                || atividadeModel.getActivity_type() == OPERATIONAL_ACTIVITY) {
            boolean isOperacional = atividadeModel.getActivity_type() == OPERATIONAL_ACTIVITY;
            TextView infoLavouras = (TextView) vAtividade.findViewById(R.id.infoCropList);
            infoLavouras.setText("Detalhamento por " + (isOperacional ? "Unidade" : "Lavoura"));
            vAtividade.findViewById(R.id.lnlItens).setVisibility(View.VISIBLE);
        }

        final View lnlInicio = vAtividade.findViewById(R.id.lnlInicio);
        final View lnlFim = vAtividade.findViewById(R.id.lnlFim);
        final TextInputEditText txtVlrTotal = (TextInputEditText) vAtividade.findViewById(R.id.txtTotalVlr);
        final LinearLayout lnlTotal = (LinearLayout) vAtividade.findViewById(R.id.lnlTotal);
        final RadioButton rdoDate = (RadioButton) vAtividade.findViewById(R.id.rdoDate);
        final RadioButton rdoValue = (RadioButton) vAtividade.findViewById(R.id.rdoValue);

        RadioGroup grpTipo = (RadioGroup) vAtividade.findViewById(R.id.grpTipo);
        grpTipo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.rdoDate) {
                    txtVlrTotal.setText("");
                    JaltezoUtils.setVisibility(new View[]{
                            lnlInicio, lnlFim}, View.VISIBLE);
                    JaltezoUtils.setVisibility(new View[]{
                            lnlTotal}, View.GONE);
                } else if (i == R.id.rdoValue) {
                    JaltezoUtils.setVisibility(new View[]{
                            lnlInicio, lnlFim}, View.GONE);
                    JaltezoUtils.setVisibility(new View[]{
                            lnlTotal}, View.VISIBLE);
                }
            }
        });

        CheckBoxTriStates chkTotal = (CheckBoxTriStates) vAtividade.findViewById(R.id.chkTotal);
        chkTotal.setState(UNCHECKED);
        CheckBoxTriStates chkHrInicio = (CheckBoxTriStates) vAtividade.findViewById(R.id.chkHrInicio);
        chkHrInicio.setState(UNCHECKED);
        CheckBoxTriStates chkHrFim = (CheckBoxTriStates) vAtividade.findViewById(R.id.chkHrFim);
        chkHrFim.setState(UNCHECKED);

        // Forecast activities hide all three check boxes, others show them.
        int previsionVisibility = atividadeModel.isPrevision() ? View.GONE : View.VISIBLE;
        JaltezoUtils.setVisibility(new View[]{
                chkHrInicio, chkHrFim, chkTotal}, previsionVisibility);

        // The draft becomes the edited record itself, so saveUpdateRecurso updates it in place
        // instead of creating a new one.
        novoRecursoModel = recurso;

        final EditText txtInicio = (EditText) vAtividade.findViewById(R.id.txtInicio);
        txtInicio.setText(recurso.getReca_hrinicio());
        final EditText txtFim = (EditText) vAtividade.findViewById(R.id.txtFim);
        txtFim.setText(recurso.getReca_hrfim());

        // Quantity types keep a decimal keyboard; people use the time picker, which here gets no
        // default calendar.
        if (novoRecursoModel.getReca_tipo().equals("machinery") ||
                novoRecursoModel.getReca_tipo().equals("buildings") || novoRecursoModel.getReca_tipo().equals("supplies") ||
                novoRecursoModel.getReca_tipo().equals("others")) {
            txtInicio.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            txtFim.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            txtInicio.setFocusableInTouchMode(false);
            txtInicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JaltezoUtils.setTimePicker(context, txtInicio, null);
                }
            });
            txtFim.setFocusableInTouchMode(false);
            txtFim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JaltezoUtils.setTimePicker(context, txtFim, null);
                }
            });
        }

        TextView txtTipoRecurso = (TextView) vAtividade.findViewById(R.id.txtTipoRecurso);
        TextView txtHintVlrTotal = (TextView) vAtividade.findViewById(R.id.txtHintVlrTotal);
        // "h" is the default unit, overwritten below for others and supplies.
        txtHintVlrTotal.setText("h");
        TextView txtUnitInicio = (TextView) vAtividade.findViewById(R.id.txtUnitInicio);
        txtUnitInicio.setText("h");
        TextView txtUnitFim = (TextView) vAtividade.findViewById(R.id.txtUnitFim);
        txtUnitFim.setText("h");
        TextView txtRecurso = (TextView) vAtividade.findViewById(R.id.txtRecurso);
        switch (novoRecursoModel.getReca_tipo()) {
            case "people":
                txtTipoRecurso.setText("Pessoa");
                // The record is looked up by code and the first match used; get(0) needs the
                // record to exist, or an IndexOutOfBoundsException is thrown.
                Pessoas pessoaSel = Pessoas.find(Pessoas.class, " codigo = ? ",
                        String.valueOf(novoRecursoModel.getReca_recursocodigo())).get(0);
                txtRecurso.setText(pessoaSel.getName());
                break;
            case "buildings":
                txtTipoRecurso.setText("Instalações");
                Instalacoes instalacaoSel = Instalacoes.find(Instalacoes.class, " codigo = ? ",
                        String.valueOf(novoRecursoModel.getReca_recursocodigo())).get(0);
                txtRecurso.setText(instalacaoSel.getName());
                break;
            case "machinery":
                txtTipoRecurso.setText("Máquinas");
                Maquinas maquinaSel = Maquinas.find(Maquinas.class, " codigo = ? ",
                        String.valueOf(novoRecursoModel.getReca_recursocodigo())).get(0);
                txtRecurso.setText(maquinaSel.getName());
                break;
            case "others":
                txtTipoRecurso.setText("Outros");
                Outros outroSel = Outros.find(Outros.class, " codigo = ? ",
                        String.valueOf(novoRecursoModel.getReca_recursocodigo())).get(0);
                txtRecurso.setText(outroSel.getName());
                txtHintVlrTotal.setText(outroSel.getUnit());
                txtUnitInicio.setText(outroSel.getUnit());
                txtUnitFim.setText(outroSel.getUnit());
                break;
            case "supplies":
                txtTipoRecurso.setText("Insumos");
                Insumos insumoSel = Insumos.find(Insumos.class, " codigo = ? ",
                        String.valueOf(novoRecursoModel.getReca_recursocodigo())).get(0);
                txtRecurso.setText(insumoSel.getName());
                txtHintVlrTotal.setText(insumoSel.getUnit());
                txtUnitInicio.setText(insumoSel.getUnit());
                txtUnitFim.setText(insumoSel.getUnit());
                break;
        }

        // Date mode restores start and end with their check states; value mode restores the total,
        // whose check state is stored in the same field as the start check.
        if (novoRecursoModel.getReca_tipovalor().equals("D")) {
            rdoDate.setChecked(true);
            JaltezoUtils.setVisibility(new View[]{
                    lnlInicio, lnlFim}, View.VISIBLE);
            JaltezoUtils.setVisibility(new View[]{
                    lnlTotal}, View.GONE);
            if (!atividadeModel.isPrevision()) {
                chkHrInicio.setState(novoRecursoModel.getReca_chkhrinicio());
                txtInicio.setText(novoRecursoModel.getReca_hrinicio());
                chkHrFim.setState(novoRecursoModel.getReca_chkhrfim());
                txtFim.setText(novoRecursoModel.getReca_hrfim());
            }
        } else if (novoRecursoModel.getReca_tipovalor().equals("V")) {
            rdoValue.setChecked(true);
            JaltezoUtils.setVisibility(new View[]{
                    lnlInicio, lnlFim}, View.GONE);
            JaltezoUtils.setVisibility(new View[]{
                    lnlTotal}, View.VISIBLE);
            txtVlrTotal.setText(novoRecursoModel.getReca_valortotal());
            if (!atividadeModel.isPrevision()) {
                chkTotal.setState(novoRecursoModel.getReca_chkhrinicio());
            }
        }

        // The crop or machine rows already linked to this resource form the initial selection.
        List lavSelecionadas = NewAtividadeAux.configLavourasMaquinasAtividade(atividadeModel, novoRecursoModel.getReca_codigo());
        System.out.println("lavSelecionadas: " + lavSelecionadas);
        System.out.println("lstLavourasMaquinas: " + lstLavourasMaquinas);

        LavourasRecursosAdapter adapter = new LavourasRecursosAdapter(context, lstLavourasMaquinas, lavSelecionadas, categoriaModel.getValue());
        ListView lv_lavourasrecurso = (ListView) vAtividade.findViewById(R.id.lv_lavourasrecurso);
        lv_lavourasrecurso.setAdapter(adapter);
        JaltezoUtils.getTotalHeightofListView(lv_lavourasrecurso);
        lv_lavourasrecurso.setItemsCanFocus(false);

        Button btnCancel = (Button) vAtividade.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JaltezoUtils.closeKeyboard(context, vAtividade);
                resetActivity();
            }
        });

        final CheckBoxTriStates final_chkTotal = chkTotal;
        final CheckBoxTriStates final_chkHrFim = chkHrFim;
        Button btnConfirm = (Button) vAtividade.findViewById(R.id.btnConfEdtAtv);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JaltezoUtils.closeKeyboard(context, vAtividade);
                // Machine and building activities always link every machine or building, so the
                // selection is replaced by the full list.
                if (atividadeModel.getActivity_type() == MACHINE_ACTIVITY || atividadeModel.getActivity_type() == BUILDING_ACTIVITY) {
                    lavSelecionadas.removeAll(lavSelecionadas);
                    lavSelecionadas.addAll(lstLavourasMaquinas);
                }
                // Forecasts are pending whenever nothing is selected; otherwise, nothing selected
                // counts as pending only while the relevant checks are not UNKNOW. Example: date
                // mode, empty selection, start UNCHECKED and end CHECKED is pending; with start
                // UNKNOW it saves with no links.
                boolean pendente = atividadeModel.isPrevision() ? lavSelecionadas.size() == 0 :
                        (lavSelecionadas.size() == 0
                                && (novoRecursoModel.getReca_tipovalor() != null && !novoRecursoModel.getReca_tipovalor().equals("") ?
                                (novoRecursoModel.getReca_tipovalor().equals("D") ?
                                        (chkHrInicio.getState() != Var.UNKNOW && final_chkHrFim.getState() != Var.UNKNOW) :
                                        final_chkTotal.getState() != Var.UNKNOW) :
                                final_chkTotal.getState() != Var.UNKNOW));
                // Activities of ANOTHER_ACTIVITY type are never blocked by the pending check.
                if (pendente && atividadeModel.getActivity_type() != ANOTHER_ACTIVITY) {
                    boolean isOperacional = atividadeModel.getActivity_type() == OPERATIONAL_ACTIVITY;
                    Toast.makeText(context, "Selecione uma " + (isOperacional ? "Unidade" : "Lavoura")
                            + " para continuar!...", Toast.LENGTH_SHORT).show();
                } else {
                    saveUpdateRecurso(lavSelecionadas, vAtividade);
                }
            }
        });
    }

    /**
     * Validates the form, writes novoRecursoModel and then one link row per selected entry; the
     * caller must have set novoRecursoModel, since the values are read from the dialog and written
     * onto it.
     */
    public static void saveUpdateRecurso(List<Map<String, Object>> lavSelecionadas, View vAtividade) {
        System.out.println("RecursoAux saveUpdateRecurso");
        RadioButton rdoDate = (RadioButton) vAtividade.findViewById(R.id.rdoDate);
        RadioButton rdoValue = (RadioButton) vAtividade.findViewById(R.id.rdoValue);
        EditText txtTotalVlr = (EditText) vAtividade.findViewById(R.id.txtTotalVlr);
        TextView txtInicio = (TextView) vAtividade.findViewById(R.id.txtInicio);
        TextView txtFim = (TextView) vAtividade.findViewById(R.id.txtFim);
        CheckBoxTriStates chkTotal = (CheckBoxTriStates) vAtividade.findViewById(R.id.chkTotal);
        CheckBoxTriStates chkHrInicio = (CheckBoxTriStates) vAtividade.findViewById(R.id.chkHrInicio);
        CheckBoxTriStates chkHrFim = (CheckBoxTriStates) vAtividade.findViewById(R.id.chkHrFim);

        // A value counts as missing when it is empty, "0" or "00h00"; in real activities, value
        // mode reports it only while the total check is not UNKNOW, so a total marked UNKNOW can
        // be saved blank.
        int errorValor = (rdoValue.isChecked() && (txtTotalVlr.getText().toString().length() == 0 || txtTotalVlr.getText().toString().equals("0") || txtTotalVlr.getText().toString().equals("00h00"))) ? 1 : 0;
        int errorValorChk = (rdoValue.isChecked() && (chkTotal.getState() != UNKNOW && (txtTotalVlr.getText().toString().length() == 0 || txtTotalVlr.getText().toString().equals("0") || txtTotalVlr.getText().toString().equals("00h00")))) ? 1 : 0;
        errorValor = atividadeModel.isPrevision() ? errorValor : errorValorChk;
        int errorInicio = (rdoDate.isChecked() && (txtInicio.getText().toString().length() == 0 || txtInicio.getText().toString().equals("0") || txtInicio.getText().toString().equals("00h00"))) ? 1 : 0;
        // For real activities an empty start is accepted when its check is UNKNOW, but "0" or
        // "00h00" still fails whatever the check.
        int errorInicioChk = (rdoDate.isChecked() && ((chkHrInicio.getState() != UNKNOW && txtInicio.getText().toString().length() == 0) || txtInicio.getText().toString().equals("0") || txtInicio.getText().toString().equals("00h00"))) ? 1 : 0;
        errorInicio = atividadeModel.isPrevision() ? errorInicio : errorInicioChk;
        int errorFim = (rdoDate.isChecked() && (txtFim.getText().toString().length() == 0 || txtFim.getText().toString().equals("0") || txtFim.getText().toString().equals("00h00"))) ? 1 : 0;
        int errorFimChk = (rdoDate.isChecked() && ((chkHrFim.getState() != UNKNOW && txtFim.getText().toString().length() == 0) || (txtFim.getText().toString().equals("0") || txtFim.getText().toString().equals("00h00")))) ? 1 : 0;
        errorFim = atividadeModel.isPrevision() ? errorFim : errorFimChk;
        // Only both start and end failing blocks a save; start "00h00" with end "08h30" sets
        // errorInicio 1 and errorFim 0 and goes through.
        if (errorValor == 1) {
            Toast.makeText(context, "Digite o Valor Total", Toast.LENGTH_SHORT).show();
        } else if (errorInicio == 1 && errorFim == 1) {
            Toast.makeText(context, "Digite um Valor", Toast.LENGTH_SHORT).show();
        } else {

            // New records get the current time in milliseconds as their code; existing ones first
            // drop all their link rows, so the rows written below replace them instead of adding
            // to them.
            if (novoRecursoModel.isReca_novo()) {
                novoRecursoModel.setReca_codigo(new Date().getTime());
            } else {
                LavourasRecursoAtividade.deleteAll(LavourasRecursoAtividade.class, "recacodigo = ?",
                        String.valueOf(novoRecursoModel.getReca_codigo()));
            }

            novoRecursoModel.setReca_tipo(novoRecursoModel.getReca_tipo());
            novoRecursoModel.setAtv_codigo(atividadeModel.getCodigo());
            novoRecursoModel.setActivity_type(atividadeModel.getActivity_type());
            // Value mode stores the total and puts the total check into the start-check field; the
            // times already on the record are left as they were.
            if (rdoValue.isChecked()) {
                novoRecursoModel.setReca_tipovalor("V");
                novoRecursoModel.setReca_valortotal(txtTotalVlr.getText().toString());
                if (!atividadeModel.isPrevision()) {
                    novoRecursoModel.setReca_chkhrinicio(chkTotal.getState());
                }
            } else if (rdoDate.isChecked()) {
                novoRecursoModel.setReca_tipovalor("D");
                novoRecursoModel.setReca_hrinicio(txtInicio.getText().toString());
                novoRecursoModel.setReca_hrfim(txtFim.getText().toString());
                // Forecasts store UNKNOW for both checks, so existeRecursoObrigatorioPendente
                // never counts them as pending.
                if (atividadeModel.isPrevision()) {
                    novoRecursoModel.setReca_chkhrinicio(Var.UNKNOW);
                    novoRecursoModel.setReca_chkhrfim(Var.UNKNOW);
                } else {
                    novoRecursoModel.setReca_chkhrinicio(chkHrInicio.getState());
                    novoRecursoModel.setReca_chkhrfim(chkHrFim.getState());
                }
            }
            // The resource is saved before its links, and each link reuses its code.
            novoRecursoModel.setReca_status("A");
            novoRecursoModel.save();
            for (Map<String, Object> map : lavSelecionadas) {
                try {
                    LavourasRecursoAtividade lavouraRecursoAtividade = new LavourasRecursoAtividade();
                    lavouraRecursoAtividade.setReca_codigo(novoRecursoModel.getReca_codigo());

                    // Machine activities link by machine code, building activities by building
                    // code, and every other type by crop code plus hectares.
                    if (atividadeModel.getActivity_type() == MACHINE_ACTIVITY) {
                        Maquinas maquina = new Gson().fromJson(String.valueOf(map.get("json")), Maquinas.class);
                        lavouraRecursoAtividade.setMaq_codigo(maquina.getCodigo());
                    } else if (atividadeModel.getActivity_type() == BUILDING_ACTIVITY) {
                        Instalacoes instalacao = new Gson().fromJson(String.valueOf(map.get("json")), Instalacoes.class);
                        lavouraRecursoAtividade.setBld_codigo(instalacao.getCodigo());
                    } else {
                        Lavouras lavoura = new Gson().fromJson(String.valueOf(map.get("json")), Lavouras.class);
                        lavouraRecursoAtividade.setLav_codigo(lavoura.getCodigo());
                        // The hectare figure is parsed from the row's "value"; a row without it
                        // fails with NumberFormatException because String.valueOf(null) gives
                        // "null".
                        lavouraRecursoAtividade.setHa(Double.parseDouble(String.valueOf(map.get("value"))));
                    }
                    lavouraRecursoAtividade.save();
                } catch (Exception e) {
                    Log.e("LOG", "e: " + e.getMessage());
                }
            }
            JaltezoUtils.closeKeyboard(context, vAtividade);
            // Closes and reloads only when the host is NewAtividadeConclusao; the toast shows
            // either way.
            resetActivity();
            Toast.makeText(context, "#1 - Recurso processado com sucesso!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dismisses the dialog and reloads the host's list data and view, in that order, but only when
     * the context's exact class is NewAtividadeConclusao; a subclass or any other host leaves the
     * dialog open.
     */
    public static void resetActivity() {
        System.out.println("RecursoAux resetActivity");
        if (context.getClass() == NewAtividadeConclusao.class) {
            JaltezoUtils.closeKeyboard(context, decorView);
            AlertDialogManager.dismissDialog();
            NewAtividadeConclusao newAtividade = ((NewAtividadeConclusao) context);
            newAtividade.moduleList.carregaDados();
            newAtividade.moduleList.processaLista();
        }
    }

    /**
     * Returns the listener for the options list, which works in two steps tracked by
     * AlertDialogManager's step counter: before step 1 a tap picks a kind, at step 1 a tap picks a
     * record of that kind.
     */
    public static AdapterView.OnItemClickListener clickItemRecurso(
            final List<Map<String, Object>> lstRecursosDisp, final View lnlProdutos,
            final View viewDialog, final RecursosAdapter adapterRecDisp,
            final ListView lv_recursosdisponiveis) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("LOG", "CLICOOU EM UM RECURSO");
                final Map<String, Object> recurso = lstRecursosDisp.get(position);
                // At step 1 the tapped row is a record with "label" and "json", so the options
                // dialog is closed and the edit form opened.
                if (AlertDialogManager.getPasso() == 1) {
                    System.out.println("recurso: " + recurso);
                    AlertDialogManager.dismissDialog();
                    newRecurso(recurso);
                    JaltezoUtils.setVisibility(new View[]{
                            lnlProdutos}, View.VISIBLE);
                } else {
                    JaltezoUtils.setVisibility(new View[]{
                            lnlProdutos}, View.GONE);
                    // Resets search state first so a position outside 0 to 4 leaves classe null
                    // and changes nothing.
                    classe = null;
                    label = "name";
                    // Positions follow the order of the five kinds built in the handler, and each
                    // sets the draft's type string read later by newRecurso and saveUpdateRecurso.
                    switch (position) {
                        case 0:
                            novoRecursoModel.setReca_tipo("people");
                            classe = Pessoas.class;
                            label = "name";
                            break;
                        case 1:
                            novoRecursoModel.setReca_tipo("supplies");
                            classe = Insumos.class;
                            label = "name";
                            break;
                        case 2:
                            novoRecursoModel.setReca_tipo("machinery");
                            classe = Maquinas.class;
                            label = "name";
                            break;
                        case 3:
                            novoRecursoModel.setReca_tipo("buildings");
                            classe = Instalacoes.class;
                            label = "name";
                            break;
                        case 4:
                            novoRecursoModel.setReca_tipo("others");
                            classe = Outros.class;
                            label = "name";
                            break;
                    }
                    // The tapped kind's label becomes the dialog title and the word in the "not
                    // found" toast.
                    if (classe != null) {
                        String item = recurso.get("label").toString();
                        String condicao = " 1=1";
                        // For people the activity's own user is left out of the list when one is
                        // found.
                        if (classe == Pessoas.class) {
                            Pessoas usuario = NewAtividadeAux.userActivity(atividadeModel);
                            if(usuario != null) {
                                condicao = " 1=1 and codigo != " + usuario.getCodigo();
                            }
                        }
                        // Grouping by code shows each record once even when the table holds
                        // repeated rows.
                        List list = Select.from(classe).where(condicao).groupBy("codigo").orderBy(label + " asc").list();
                        // With no records the dialog stays at the kinds step and only a toast is
                        // shown.
                        if (list.size() == 0) {
                            Alert.TOAST(context, "Nenhum " + item + " foi encontrado");
                        } else {
                            // Moves to step 1 and shows the search box, which queries the same
                            // classe and label set above.
                            AlertDialogManager.setPasso(1);
                            viewDialog.findViewById(R.id.lnlSearch).setVisibility(View.VISIBLE);
                            viewDialog.findViewById(R.id.lnlRecursosExistentes).setVisibility(View.GONE);
                            TextView txtTopLabel = (TextView) viewDialog.findViewById(R.id.txtTopLabel);
                            txtTopLabel.setText(item);
                            // The kinds are replaced in place by records, each row holding its
                            // label and full JSON, so the next tap on the same list opens the
                            // form.
                            lstRecursosDisp.removeAll(lstRecursosDisp);
                            Iterator iterator = list.iterator();
                            while (iterator.hasNext()) {
                                Object obj = iterator.next();
                                Map<String, Object> item_ = new HashMap<>();
                                item_.put("label", new Gson().fromJson(new Gson().toJson(obj), HashMap.class).get(label));
                                item_.put("json", new Gson().toJson(obj));
                                lstRecursosDisp.add(item_);
                                adapterRecDisp.notifyDataSetChanged();
                            }
                            JaltezoUtils.getTotalHeightofListView(lv_recursosdisponiveis);
                        }
                    }
                }
            }
        };
    }

    /**
     * Walks forward through OriginProducts rows whose originid is the current product, saving one
     * row for the current product and then repeating for the product it leads to; the walk ends,
     * with a reload and toast, at the first product that is no one's origin.
     */
    public static void addOriginDestino(long atv_codigo, long prod_codigo, boolean destino) {
        System.out.println("RecursoAux addOriginDestino");
        // Example: product 3 has a row pointing to product 8, and 8 has none, so a row for 3 is
        // saved, the call repeats for 8, and finding nothing it reloads and shows the toast.
        List<OriginProducts> lstOrigens = OriginProducts.find(OriginProducts.class, " originid = " + prod_codigo);
        if (lstOrigens.isEmpty()) {
            resetActivity();
            Toast.makeText(context, "Produto processado com sucesso!", Toast.LENGTH_SHORT).show();
        } else {
            // The product is looked up but not used afterwards; get(0) still needs it to exist.
            Products prodParent = Products.find(Products.class, "codigo = " + prod_codigo).get(0);
            AtividadeProdutos atividadeProdutos = new AtividadeProdutos();
            atividadeProdutos.setAtvp_codigo(new Date().getTime());
            atividadeProdutos.setAtv_codigo(atv_codigo);
            atividadeProdutos.setProd_codigo(prod_codigo);
            atividadeProdutos.setAtvp_destino(destino);
            atividadeProdutos.setActivity_type(atividadeModel.getActivity_type());
            OriginProducts origem = lstOrigens.get(0);
            atividadeProdutos.setOrigin(true);
            atividadeProdutos.setFlat_rate(origem.isFlat_rate());
            atividadeProdutos.setSize(origem.getRate());
            atividadeProdutos.save();
            // Only the first matching origin row is followed, so a product with several targets
            // adds only one branch.
            addOriginDestino(atv_codigo, origem.getProd_codigo(), destino);
        }
    }

    /**
     * Saves a row for the chosen product, then repeats for its origin product until one has no
     * origin row; that last product is saved as a non-origin row and ends the chain.
     */
    public static void addOrigin(long atv_codigo, long prod_codigo) {
        System.out.println("RecursoAux addOrigin");
        AtividadeProdutos atividadeProdutos = new AtividadeProdutos();
        // Each step takes a new code from JaltezoUtils.novoCodigo, so each product in the chain
        // gets its own row.
        atividadeProdutos.setAtvp_codigo(JaltezoUtils.novoCodigo());
        atividadeProdutos.setAtv_codigo(atv_codigo);
        atividadeProdutos.setProd_codigo(prod_codigo);
        atividadeProdutos.setAtvp_destino(false);
        atividadeProdutos.setActivity_type(atividadeModel.getActivity_type());

        // Looks up by product code and follows originid, which is the reverse of addOriginDestino.
        List<OriginProducts> lstOrigens = OriginProducts.find(OriginProducts.class, " prodcodigo = " + prod_codigo);
        // Example: product 5 has an origin row pointing to 2, and 2 has none, so product 5 is
        // saved with origin true and its rate, then product 2 is saved with origin false, and the
        // dialog hides and the screen reloads.
        if (lstOrigens.isEmpty()) {
            atividadeProdutos.setOrigin(false);
            atividadeProdutos.save();
            AlertDialogManager.hideDialog();
            resetActivity();
            Toast.makeText(context, "#2 - Recurso processado com sucesso!", Toast.LENGTH_SHORT).show();
        } else {
            OriginProducts origem = lstOrigens.get(0);
            atividadeProdutos.setOrigin(true);
            atividadeProdutos.setFlat_rate(origem.isFlat_rate());
            atividadeProdutos.setSize(origem.getRate());
            atividadeProdutos.save();
            // Only the first origin row is followed when a product has several.
            addOrigin(atv_codigo, origem.getOrigin_id());
        }
    }

    /**
     * Opens a dialog listing every row in the activity that shares the product code, or the
     * resource code, of the given JSON, so the user can choose which one to delete.
     */
    public static void selectDeleteResource(String jsonItem, boolean isProduto, String subLabel) {
        System.out.println("RecursoAux selectDeleteResource");
        viewDialog = AlertDialogManager.showView(context, R.layout.dialog_select_delete, true, true);
        TextView txtAtividade = (TextView) viewDialog.findViewById(R.id.txtAtividade);
        ListView lstItens = (ListView) viewDialog.findViewById(R.id.lstItens);
        // Products pass their list in the first list slot with null in the second; resources do
        // the reverse, and the adapter is told which case applies through isProduto.
        if (isProduto) {
            List<AtividadeProdutos> lstItensAtividade;
            txtAtividade.setText("Selecione um produto para deletar");
            AtividadeProdutos produtoAtividade = new Gson().fromJson(jsonItem, AtividadeProdutos.class);
            long atv_codigo = produtoAtividade.getAtv_codigo();
            long prod_codigo = produtoAtividade.getProd_codigo();
            // Product rows are matched on activity code and product code.
            lstItensAtividade = AtividadeProdutos.find(AtividadeProdutos.class, " atvcodigo = " + atv_codigo + " and prodcodigo = " + prod_codigo);
            lstItens.setAdapter(new RecursosDeleteAdapter(context, isProduto, subLabel, lstItensAtividade, null));
        } else {
            List<RecursosAtividade> lstItensAtividade;
            txtAtividade.setText("Selecione um recurso para deletar");
            RecursosAtividade recursoAtividade = new Gson().fromJson(jsonItem, RecursosAtividade.class);
            long atv_codigo = recursoAtividade.getAtv_codigo();
            long reca_recursocodigo = recursoAtividade.getReca_recursocodigo();
            // Resource rows are matched on activity code and resource code, so repeated uses of
            // the same person or machine all appear.
            lstItensAtividade = RecursosAtividade.find(RecursosAtividade.class, " atvcodigo = " + atv_codigo + " and recarecursocodigo = " + reca_recursocodigo);
            lstItens.setAdapter(new RecursosDeleteAdapter(context, false, subLabel, null, lstItensAtividade));
            lstItens.setItemsCanFocus(false);
        }
    }

    /**
     * Edits a parameter value for the activity; isEdit tells whether jsonItem is a saved
     * AtividadeParametrosCustomizaveis or a ParametrosCustomizavel definition that starts a new
     * entry.
     */
    public static void openParametroCustomizavel(final String jsonItem, boolean isEdit) {
        System.out.println("RecursoAux openParametroCustomizavel");
        View vCustomizaveis = AlertDialogManager.showView(context, R.layout.dialog_formedit, true, true);
        AtividadeParametrosCustomizaveis parametroItem;
        CheckBoxTriStates chkItem = (CheckBoxTriStates) vCustomizaveis.findViewById(R.id.chkItem);
        chkItem.setVisibility(atividadeModel.isPrevision() ? View.GONE : View.VISIBLE);
        TextView txtLabel = (TextView) vCustomizaveis.findViewById(R.id.txtLabel);
        TextView txtHintVlrTotal = (TextView) vCustomizaveis.findViewById(R.id.txtHintVlrTotal);
        txtHintVlrTotal.setVisibility(View.VISIBLE);
        // Editing looks up the definition for its name and unit; get(0) needs the definition to
        // still exist.
        if (isEdit) {
            parametroItem = gson.fromJson(jsonItem, AtividadeParametrosCustomizaveis.class);
            long param_codigo = parametroItem.getParam_codigo();
            ParametrosCustomizavel parametro = ParametrosCustomizavel.find(ParametrosCustomizavel.class, " codigo = " + param_codigo).get(0);
            txtLabel.setText(parametro.getName());
            txtHintVlrTotal.setText(parametro.getUnit());
            if (!atividadeModel.isPrevision()) {
                chkItem.setState((int) parametroItem.getChkitem());
            }
        } else {
            // A new entry is built but not saved until Confirm, starting with check UNCHECKED and
            // linked to this activity and parameter.
            ParametrosCustomizavel parametro = gson.fromJson(jsonItem, ParametrosCustomizavel.class);
            txtLabel.setText(parametro.getName());
            txtHintVlrTotal.setText(parametro.getUnit());
            parametroItem = new AtividadeParametrosCustomizaveis();
            parametroItem.setChkitem(UNCHECKED);
            parametroItem.setAtv_codigo(atividadeModel.getCodigo());
            parametroItem.setParam_codigo(parametro.getCodigo());
            parametroItem.setActivity_type(atividadeModel.getActivity_type());
            chkItem.setState(UNCHECKED);
        }

        // The current value is shown as text, so a new entry shows whatever default getValue
        // returns.
        final EditText txtDescricao = (EditText) vCustomizaveis.findViewById(R.id.txtDescricao);
        txtDescricao.setText(String.valueOf(parametroItem.getValue()));
        txtDescricao.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The key listener restricts typed characters to digits and '.', overriding the keyboard
        // flags set just above.
        txtDescricao.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        txtDescricao.setImeOptions(EditorInfo.IME_ACTION_DONE);
        txtDescricao.setLines(1);
        if (!atividadeModel.isPrevision()) {
            vCustomizaveis.findViewById(R.id.spaceLabel).setVisibility(View.VISIBLE);
        }

        Button btnCancel = (Button) vCustomizaveis.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JaltezoUtils.closeKeyboard(context, txtDescricao);
                AlertDialogManager.dismissDialog();
            }
        });
        final AtividadeParametrosCustomizaveis parametroItem_final = parametroItem;
        Button btnConfirm = (Button) vCustomizaveis.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero is rejected and the dialog stays open so the value can be corrected.
                double quantidade = FloatUtils.unFormatDecimal(txtDescricao.getText().toString());
                if(quantidade == 0D) {
                    Toast.makeText(context, "Valor deve ser maior que 0", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only real activities store the check state; forecasts keep the value set when
                // the entry was created or loaded.
                if (!atividadeModel.isPrevision()) {
                    parametroItem_final.setChkitem(chkItem.getState());
                }
                parametroItem_final.setValue(quantidade);
                // The host is reloaded only after the save, so its list shows the new value.
                parametroItem_final.save();
                JaltezoUtils.closeKeyboard(context, txtDescricao);
                AlertDialogManager.dismissDialog();
                resetActivity();
                Toast.makeText(context, "#1 - Registro Processado com Sucesso", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the product form for the activity's specific case and saves an AtividadeProdutos row
     * on Confirm; json is an existing product row when isEdit is true and a Products record
     * otherwise.
     */
    public static void openProduct(String json, boolean isEdit) {
        System.out.println("RecursoAux openProduct");

        // The subtype is read fresh by the activity's sub-kind code; get(0) needs it to exist, and
        // its specific case drives both validation and which fields are stored.
        SubTiposAtividades subTipo = SubTiposAtividades.find(SubTiposAtividades.class, " codigo = " + atividadeModel.getSub_kind_activity()).get(0);
        // The layout and pre-filled fields come from AlertDialogManager.showAddProduct, based on
        // the case, the JSON and the forecast flag.
        final View vProd = AlertDialogManager.showAddProduct(context, subTipo.getSpecific_case(), json, isEdit, atividadeModel.isPrevision());
        CheckBoxTriStates chkCampoA = (CheckBoxTriStates) vProd.findViewById(R.id.chkCampoA);
        CheckBoxTriStates chkCampoB = (CheckBoxTriStates) vProd.findViewById(R.id.chkCampoB);

        final EditText txtItemA = (EditText) vProd.findViewById(R.id.txtItemA);
        vProd.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JaltezoUtils.closeKeyboard(context, vProd);
                resetActivity();
            }
        });

        vProd.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText txtItemB = (EditText) vProd.findViewById(R.id.txtItemB);
                double value_a = FloatUtils.unFormatDecimal(txtItemA.getText().toString());
                double value_b = FloatUtils.unFormatDecimal(txtItemB.getText().toString());
                // productivity and storing need a non-zero first value; commercialization needs
                // both values non-zero, which also keeps the division below from dividing by zero.
                if(subTipo.getSpecific_case().equals("productivity") && value_a == 0D) {
                    Toast.makeText(context, "Valor deve ser maior que 0", Toast.LENGTH_SHORT).show();
                    return;
                } else if(subTipo.getSpecific_case().equals("storing") && value_a == 0D) {
                    Toast.makeText(context, "Valor deve ser maior que 0", Toast.LENGTH_SHORT).show();
                    return;
                } else if(subTipo.getSpecific_case().equals("commercialization") && (value_a == 0D || value_b == 0D)) {
                    Toast.makeText(context, "Valor deve ser maior que 0", Toast.LENGTH_SHORT).show();
                    return;
                }

                Products produto = new Products();
                AtividadeProdutos atividadeProdutos = new AtividadeProdutos();
                // Editing reloads the row and its product by code, and takes the check states from
                // the form even for forecasts; new rows get a millisecond code, with checks forced
                // to UNCHECKED in forecasts.
                if (isEdit) {
                    atividadeProdutos = new Gson().fromJson(json, AtividadeProdutos.class);
                    produto = Select.from(Products.class).where(Condition.prop("codigo").eq(atividadeProdutos.getProd_codigo())).list().get(0);
                    atividadeProdutos.setAtvp_chkcampoa(chkCampoA.getState());
                    atividadeProdutos.setAtvp_chkcampob(chkCampoB.getState());
                } else {
                    produto = new Gson().fromJson(json, Products.class);
                    atividadeProdutos.setAtvp_codigo(new Date().getTime());
                    if (atividadeModel.isPrevision()) {
                        atividadeProdutos.setAtvp_chkcampoa(UNCHECKED);
                        atividadeProdutos.setAtvp_chkcampob(UNCHECKED);
                    } else {
                        atividadeProdutos.setAtvp_chkcampoa(chkCampoA.getState());
                        atividadeProdutos.setAtvp_chkcampob(chkCampoB.getState());
                    }
                }
                atividadeProdutos.setProd_codigo(produto.getCodigo());
                atividadeProdutos.setAtv_codigo(atividadeModel.getCodigo());
                atividadeProdutos.setActivity_type(atividadeModel.getActivity_type());
                RadioButton rdoProdutividade = (RadioButton) vProd.findViewById(R.id.rdoProdutividade);
                RadioButton rdoProducao = (RadioButton) vProd.findViewById(R.id.rdoProducao);
                // The radio choice is stored as "PRODUTIVIDADE" or "PRODUCAO" and also decides how
                // commercialization values are read.
                atividadeProdutos.setAtvp_tipo(rdoProdutividade.isChecked() ? "PRODUTIVIDADE" : "PRODUCAO");
                boolean produtividade = rdoProdutividade.isChecked();
                // Only the field for the current case is set; any other case saves the row with
                // just codes, type and checks.
                if (subTipo.getSpecific_case().equals("productivity")) {
                    atividadeProdutos.setProductivity(value_a);
                } else if (subTipo.getSpecific_case().equals("storing")) {
                    atividadeProdutos.setStored_amount(value_a);
                } else if (subTipo.getSpecific_case().equals("commercialization")) {
                    // When the productivity radio is checked, the first value is a unit price: 2.5
                    // with 100 sold gives total 250. Otherwise the first value is the total: 250
                    // with 100 sold gives unit 2.5.
                    if (produtividade) {
                        atividadeProdutos.setUnit_value(value_a);
                        atividadeProdutos.setTotal_value(value_a * value_b);
                    } else {
                        atividadeProdutos.setTotal_value(value_a);
                        atividadeProdutos.setUnit_value(value_a / value_b);
                    }
                    atividadeProdutos.setSold_amount(value_b);
                }
                atividadeProdutos.save();
                JaltezoUtils.closeKeyboard(context, vProd);
                resetActivity();
                Toast.makeText(context, "Produto processado com sucesso!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true as soon as one selected resource still has an UNCHECKED check: only the start
     * check in value mode, or either the start or end check in date mode.
     */
    public static boolean existeRecursoObrigatorioPendente() {
        System.out.println("RecursoAux existeRecursoObrigatorioPendente");
        boolean pendente = false;
        // Reads the list loaded by the constructor or by the last anularRecursos call, not the
        // database.
        for (Map<String, Object> recursoAtividade : lstRecursosSel) {
            RecursosAtividade recursoAtividadeSel = new Gson().fromJson(String.valueOf(recursoAtividade.get("json")), RecursosAtividade.class);
            // A null value type would throw here, so every selected resource must have "V" or some
            // other type string stored.
            if (recursoAtividadeSel.getReca_tipovalor().equals("V")) {
                if (recursoAtividadeSel.getReca_chkhrinicio() == Var.UNCHECKED) {
                    pendente = true;
                    break;
                }
            } else {
                if (recursoAtividadeSel.getReca_chkhrinicio() == Var.UNCHECKED) {
                    pendente = true;
                    break;
                }
                if (recursoAtividadeSel.getReca_chkhrfim() == Var.UNCHECKED) {
                    pendente = true;
                    break;
                }
            }
        }
        return pendente;
    }

    /**
     * Reloads the selected resources and sets every check that is not CHECKED to UNKNOW, saving
     * each one; with no resources it only shows a toast and nothing is reset.
     */
    public static void anularRecursos() {
        System.out.println("RecursoAux anularRecursos");
        lstRecursosSel = NewAtividadeAux.getRecursosSelecionados(atividadeModel);
        if (lstRecursosSel.size() == 0) {
            Toast.makeText(context, "A atividade deve conter ao menos um recurso!", Toast.LENGTH_SHORT).show();
        } else {
            // Each record is rebuilt from its JSON and saved, so the database is updated but the
            // maps in lstRecursosSel keep their old JSON.
            for (Map<String, Object> recursoAtividade : lstRecursosSel) {
                RecursosAtividade recursoAtividadeSel = new Gson().fromJson(String.valueOf(recursoAtividade.get("json")), RecursosAtividade.class);
                // Value mode touches only the start check, which stands for the total; date mode
                // touches both.
                if (recursoAtividadeSel.getReca_tipovalor().equals("V")) {
                    if (recursoAtividadeSel.getReca_chkhrinicio() != Var.CHECKED) {
                        recursoAtividadeSel.setReca_chkhrinicio(Var.UNKNOW);
                    }
                } else {
                    if (recursoAtividadeSel.getReca_chkhrinicio() != Var.CHECKED) {
                        recursoAtividadeSel.setReca_chkhrinicio(Var.UNKNOW);
                    }
                    if (recursoAtividadeSel.getReca_chkhrfim() != Var.CHECKED) {
                        recursoAtividadeSel.setReca_chkhrfim(Var.UNKNOW);
                    }
                }
                recursoAtividadeSel.save();
            }
            // Runs once after all records are saved.
            resetActivity();
        }
    }

    /**
     * getTransformation returns the source unchanged, so text using this method is shown as typed
     * rather than masked.
     */
    private static class NumericKeyBoardTransformationMethod extends
            PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return source;
        }
    }

}
