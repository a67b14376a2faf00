/*
 * Builds and refreshes the checklist screen of one activity record inside the scroll container of
 * a given root view. carregaDados loads the activity's form fields, products, destination products
 * and custom parameters from the ORM tables into list fields. processaLista then posts a message
 * to handOkList, whose handleMessage clears the container and rebuilds every row from those lists
 * and from the selected resources, while counting pending, done and ignored items. Row listeners
 * open dialogs or pickers that save changes and call reset, which closes any dialog, reloads and
 * posts a fresh redraw. The constructor runs restart but loads nothing, so a caller must call
 * reset, or carregaDados and then processaLista, before rows appear.
 */
package br.com.jaltezo.trabalhador.conclusao;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jaltezo.trabalhador.AlertDialogManager;
import br.com.jaltezo.trabalhador.AtividadePlanejadaTab;
import br.com.jaltezo.trabalhador.NewAtividadeAux;
import br.com.jaltezo.trabalhador.NewAtividadeConclusao;
import br.com.jaltezo.trabalhador.NewRecursoAux;
import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.adapter.AtividadesChkAdapter;
import br.com.jaltezo.trabalhador.auxiliares.Auxiliar;
import br.com.jaltezo.trabalhador.celulas.CellUnidadeOperacional;
import br.com.jaltezo.trabalhador.model.AtividadeParametrosCustomizaveis;
import br.com.jaltezo.trabalhador.model.AtividadeProdutos;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.CamposAtividade;
import br.com.jaltezo.trabalhador.model.Categorias;
import br.com.jaltezo.trabalhador.model.Forms;
import br.com.jaltezo.trabalhador.model.Instalacoes;
import br.com.jaltezo.trabalhador.model.Insumos;
import br.com.jaltezo.trabalhador.model.Lavouras;
import br.com.jaltezo.trabalhador.model.LavourasMaquinasAtivasAtividade;
import br.com.jaltezo.trabalhador.model.LavourasRecursoAtividade;
import br.com.jaltezo.trabalhador.model.Maquinas;
import br.com.jaltezo.trabalhador.model.OriginProducts;
import br.com.jaltezo.trabalhador.model.Outros;
import br.com.jaltezo.trabalhador.model.ParametrosCustomizavel;
import br.com.jaltezo.trabalhador.model.Products;
import br.com.jaltezo.trabalhador.model.RecursosAtividade;
import br.com.jaltezo.trabalhador.model.SubTiposAtividades;
import br.com.jaltezo.trabalhador.utils.CheckBoxTriStates;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.DialogUtils;
import br.com.jaltezo.trabalhador.utils.FloatUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lombok.Data;

@Data
public class ModuleList {

    /**
     * Status values copied from Var and compared with the status fields of form fields, product
     * rows, parameters and resources. CHECKED counts as done, UNCHECKED as pending and UNKNOW as
     * ignored, though each row type treats unmatched values in its own way.
     */
    private int CHECKED = Var.CHECKED;
    private int UNCHECKED = Var.UNCHECKED;
    private int UNKNOW = Var.UNKNOW;

    /**
     * Activity type codes compared with atividade.getActivity_type(). Crop, day and operational
     * types get the activity-size row and a crop-style subtitle on resources; machine and building
     * types get their own subtitles, and ANOTHER_ACTIVITY gets none.
     */
    private int OPERATIONAL_ACTIVITY = Var.OPERATIONAL_ACTIVITY;
    private int ANOTHER_ACTIVITY = Var.ANOTHER_ACTIVITY;
    private int CROP_ACTIVITY = Var.CROP_ACTIVITY;
    private int DAY_ACTIVITY = Var.DAY_ACTIVITY;
    private int MACHINE_ACTIVITY = Var.MACHINE_ACTIVITY;
    private int BUILDING_ACTIVITY = Var.BUILDING_ACTIVITY;

    /**
     * Color int used as the text color of unchecked, non-date form fields. It is set only in the
     * constructor.
     */
    private int JALTEZO_GREEN;

    /**
     * The context serves many roles: it inflates cells, builds dialogs and shows toasts. When its
     * exact class is NewAtividadeConclusao, it is also cast to update the toolbar, run the search
     * on the UI thread and read the green color.
     */
    private Context context;
    private Auxiliar aux;
    private NewRecursoAux recursoAux;
    /**
     * Shared Gson used to pass a custom parameter to recursoAux as JSON. The product and resource
     * listeners build their own Gson instances for the same purpose.
     */
    private Gson gson = new Gson();

    /**
     * Root view that holds the scrollPerguntas container and the three counter TextViews. The
     * handler looks these up again on each redraw, so the view must stay attached with those ids.
     */
    private View v;
    private AtividadesLavouras atividade;
    private Categorias categoriasModel;
    private SubTiposAtividades subAtividadesModel;
    /**
     * Builds product cells for operational-unit categories and for destination products. It is
     * recreated in restart with the current activity.
     */
    private CellUnidadeOperacional cellUnidadeOperacional;

    /**
     * Sub-type case read from subAtividadesModel in restart. It picks the product description text
     * and enables the second product check and the destination section for "commercialization". It
     * is used with equals directly, so the sub-type must supply a non-null value.
     */
    private String specific_case;
    private Double totalHa;


    /**
     * Counters reset to zero at the start of every redraw and raised per checked, unchecked or
     * ignored item. They reach the screen only outside prevision mode, which makes any increments
     * done in clickRegistro last only until the next redraw.
     */
    private int qtdPendentes = 0;
    private int qtdConcluidos = 0;
    private int qtdAnulados = 0;
    /**
     * Pixel values of 8dp and 16dp, computed once in the constructor. They serve as the right and
     * vertical padding of description texts.
     */
    private int pxdp8 = 0;
    private int pxdp16 = 0;

    /**
     * Filled by carregaDados and read only by the handler. They start empty, so a redraw before
     * any load shows no field, product or parameter rows.
     */
    private List<CamposAtividade> lstCamposForm = new ArrayList<>();
    private List<AtividadeProdutos> lstProdutosForm = new ArrayList<>();
    private List<AtividadeProdutos> lstProdutosDestinoForm = new ArrayList<>();
    private List<AtividadeParametrosCustomizaveis> lstParametrosForm = new ArrayList<>();

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that builds ModuleList. Every sendMessage therefore runs the redraw later on that thread,
     * after the current click or callback has returned.
     */
    @SuppressLint("HandlerLeak")
    Handler handOkList = new Handler() {
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {

            qtdPendentes = 0;
            qtdConcluidos = 0;
            qtdAnulados = 0;

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Removing all children first means each redraw starts from an empty container, and
            // the listeners of the old cells go with their views.
            LinearLayout linScroll = (LinearLayout) v.findViewById(R.id.scrollPerguntas);
            linScroll.removeAllViews();
            linScroll.removeAllViewsInLayout();

            View viewCell;

            for (CamposAtividade cmpa : lstCamposForm) {

                // Each field's form code must match a Forms row, or get(0) throws on the empty
                // result. A Forms type of "date" switches both the text color and the click
                // behavior.
                Forms currentForm = Select.from(Forms.class).where(Condition.prop("codigo").eq(cmpa.getForm())).list().get(0);
                boolean tpData = currentForm.getType().equals("date");

                // Fields whose form is "description" are skipped here and drawn by the last loop,
                // so they always appear below resources.
                if (currentForm.getLabel() != "" && !cmpa.getForm().equals("description")) {
                    viewCell = inflater.inflate(R.layout.forms_cell, null);

                    //ICONES
                    ImageView imgEdit = viewCell.findViewById(R.id.imgEdit);
                    ImageView imgStatus = viewCell.findViewById(R.id.imgStatusRecurso);
                    // In prevision mode the status checkbox is replaced by an edit icon. The same
                    // swap is repeated for every cell type below.
                    if (atividade.isPrevision()) {
                        imgStatus.setVisibility(View.GONE);
                        imgEdit.setVisibility(View.VISIBLE);
                    } else {
                        imgStatus.setVisibility(View.VISIBLE);
                        imgEdit.setVisibility(View.GONE);
                    }

                    LinearLayout llRoot = (LinearLayout) viewCell.findViewById(R.id.lnlRoot);
                    TextView txtLabel = (TextView) viewCell.findViewById(R.id.txtLabel);
                    TextView txtDescricao = (TextView) viewCell.findViewById(R.id.txtDescricao);
                    txtDescricao.setPadding(0, pxdp16, pxdp8, pxdp16);//LEFT, TOP, RIGHT, BOTTOM

                    txtLabel.setText(currentForm.getLabel());
                    // The "at" field stores a date string. It is parsed and shown in long form,
                    // while other fields show their stored value as it is.
                    if (cmpa.getForm().equals("at")) {
                        txtDescricao.setText(DateUtilsGlass.formatDateExtenso(DateUtilsGlass.formatDate(cmpa.getValue())));
                    } else {
                        txtDescricao.setText(cmpa.getValue());
                    }

                    // Only CHECKED and UNCHECKED are counted or given an icon here. Form fields
                    // never count as ignored, and any other status leaves the layout's default
                    // icon. The counts also run in prevision mode, but they are not shown there.
                    if (cmpa.getStatus() == UNCHECKED) {
                        qtdPendentes++;
                        if (!tpData)
                            txtDescricao.setTextColor(JALTEZO_GREEN);
                        imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_off);
                    } else if (cmpa.getStatus() == CHECKED) {
                        qtdConcluidos++;
                        imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_on);
                    }
                    // clickRegistro receives the cell so it can change this cell's status icon
                    // when the edit dialog opens.
                    llRoot.setOnClickListener(clickRegistro(cmpa, currentForm, viewCell));

                    linScroll.addView(viewCell);
                }
            }

            // The activity-size row appears only for crop, day and operational activities, and
            // always sits right after the plain form fields.
            if (atividade.getActivity_type() == CROP_ACTIVITY || atividade.getActivity_type() == DAY_ACTIVITY || atividade.getActivity_type() == OPERATIONAL_ACTIVITY) {
                long codigo = atividade.getCodigo();
                // The row sums the hectares of every LavourasMaquinasAtivasAtividade row of this
                // activity. For example, rows of 12.5 and 7.5 give 20.0, which is shown through
                // FloatUtils.formatDecimal with the unit from JaltezoUtils.
                List<LavourasMaquinasAtivasAtividade> lmaaList = Select.from(LavourasMaquinasAtivasAtividade.class).where(Condition.prop("atvcodigo").eq(codigo)).list();

                double totalHa = 0.0;
                int qtd = lmaaList.size();

                for (LavourasMaquinasAtivasAtividade lmaa : lmaaList) {
                    totalHa += lmaa.getHa();
                }

                String catValue = categoriasModel.getValue();

                viewCell = inflater.inflate(R.layout.recursos_cell, null);

                //ICONES
                ImageView imgEdit = viewCell.findViewById(R.id.imgEdit);
                ImageView imgStatus = viewCell.findViewById(R.id.imgStatusRecurso);
                if (atividade.isPrevision()) {
                    imgStatus.setVisibility(View.GONE);
                    imgEdit.setVisibility(View.VISIBLE);
                } else {
                    imgStatus.setVisibility(View.VISIBLE);
                    imgEdit.setVisibility(View.GONE);
                }

                // LABEL
                TextView txtLabel = (TextView) viewCell.findViewById(R.id.txtLabel);
                txtLabel.setText("Tamanho da Atividade");
                TextView txtDescription = (TextView) viewCell.findViewById(R.id.txtDescription);
                String unit = JaltezoUtils.getUnidadeMedidaHa(atividade.getCodigo());

                txtDescription.setText(FloatUtils.formatDecimal(totalHa) + " " + unit);

                // Outside prevision, the row counts as done when the size was confirmed through
                // setCropSon or the activity is closed; otherwise it counts as pending. In
                // prevision mode it adds to no counter.
                if (!atividade.isPrevision()) {
                    if (atividade.isRealizarTamanhoAtividade() || atividade.isClosed()) {
                        qtdConcluidos++;
                    } else {
                        qtdPendentes++;
                    }
                    imgStatus.setBackgroundResource((atividade.isRealizarTamanhoAtividade() || atividade.isClosed()) ? R.mipmap.ic_checkbox_on : R.mipmap.ic_checkbox_off);
                }

                TextView txtSubDescription = (TextView) viewCell.findViewById(R.id.txtSubDescription);
                // With more than one linked row, the subtitle shows a count, for example "3
                // Lavouras", or "3 Produções" when the category value is operational_unit. With
                // exactly one, it shows that Lavouras name. With none, or when the lookup finds
                // nothing, it shows "--".
                if (qtd > 1) {
                    txtSubDescription.setText(qtd + ((catValue.equals("operational_unit")) ? " Produções" : " Lavouras"));
                } else {
                    if (lmaaList.isEmpty()) {
                        txtSubDescription.setText("--");
                    } else {
                        long lav_codigo = lmaaList.get(0).getLav_codigo();
                        List<Lavouras> l = Lavouras.find(Lavouras.class, " codigo = " + lav_codigo);
                        if (l.isEmpty()) {
                            txtSubDescription.setText("--");
                        } else {
                            Lavouras la = l.get(0);
                            txtSubDescription.setText(la.getName());
                        }
                    }
                }

                // Tapping the row opens the crop selection dialog. That dialog's confirm or cancel
                // changes the done state read above.
                viewCell.findViewById(R.id.lnlRoot).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setCropSon(atividade);
                    }
                });

                // The size row has no remove button, even in prevision mode.
                ImageButton btnRemove = (ImageButton) viewCell.findViewById(R.id.btnRemove);
                btnRemove.setVisibility(View.GONE);

                linScroll.addView(viewCell);
            }

            // carregaDados loads only parameters with deletable = 0. A row removed here is
            // therefore dropped from the next load instead of being deleted from the table.
            for (AtividadeParametrosCustomizaveis apc : lstParametrosForm) {

                viewCell = inflater.inflate(R.layout.forms_cell, null);

                //ICONES
                ImageView imgEdit = viewCell.findViewById(R.id.imgEdit);
                ImageView imgStatus = viewCell.findViewById(R.id.imgStatusRecurso);
                if (atividade.isPrevision()) {
                    imgStatus.setVisibility(View.GONE);
                    imgEdit.setVisibility(View.VISIBLE);
                } else {
                    imgStatus.setVisibility(View.VISIBLE);
                    imgEdit.setVisibility(View.GONE);
                }

                long param_codigo = apc.getParam_codigo();
                List<ParametrosCustomizavel> list = ParametrosCustomizavel.find(ParametrosCustomizavel.class, " codigo = " + param_codigo);
                // Each parameter row must point to an existing ParametrosCustomizavel, or get(0)
                // throws. Its name and unit label the cell.
                final ParametrosCustomizavel pc = list.get(0);

                // IMG STATUS
                if (!atividade.isPrevision()) {
                    // UNKNOW counts as ignored and UNCHECKED as pending. Any other value, not only
                    // CHECKED, counts as done with the checked icon.
                    if (apc.getChkitem() == UNKNOW) {
                        imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_agnored);
                        qtdAnulados++;
                    } else if (apc.getChkitem() == UNCHECKED) {
                        imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_off);
                        qtdPendentes++;
                    } else {
                        imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_on);
                        qtdConcluidos++;
                    }
                }

                // LABEL
                TextView txtLabel = (TextView) viewCell.findViewById(R.id.txtLabel);
                txtLabel.setText(pc.getName());

                TextView txtDescription = (TextView) viewCell.findViewById(R.id.txtDescricao);
                txtDescription.setText(FloatUtils.formatDecimal(apc.getValue()) + " " + pc.getUnit());

                ImageButton ibRemove = (ImageButton) viewCell.findViewById(R.id.btnRemove);
                ibRemove.setVisibility(atividade.isPrevision() ? View.VISIBLE : View.GONE);

                // Marks the parameter row deletable, saves it, and reloads the lists through
                // carregaDados. The following loads exclude the row.
                ibRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        apc.setDeletable(true);
                        apc.save();

                        carregaDados();
                    }
                });

                View.OnClickListener ocl = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the parameter editor with the row serialized to JSON. The second
                        // argument is passed as true.
                        recursoAux.openParametroCustomizavel(gson.toJson(apc), true);
                    }
                };

                viewCell.findViewById(R.id.lnlRoot).setOnClickListener(ocl);

                linScroll.addView(viewCell);
            }

            // Holds the product code of the previous product cell, so that consecutive rows of the
            // same product are drawn as one visual group. It starts at 0 and is updated only in
            // the non-operational branch.
            long prodCodigoAnterior = 0;
            for (AtividadeProdutos atvp : lstProdutosForm) {
                Log.e("LOG", "categoriasModel.getValue(): " + categoriasModel.getValue());

                // Operational-unit categories get their product cells from CellUnidadeOperacional
                // instead. This branch skips grouping, status counting and remove buttons, and
                // changes none of the counters here.
                if (categoriasModel.getValue().equals("operational_unit")) {
                    linScroll.addView(cellUnidadeOperacional.getView(atvp));
                } else {
                    // The product row must reference an existing Products row, or get(0) throws.
                    // Its name and unit fill the label and the description.
                    Products product = Select.from(Products.class).where(Condition.prop("codigo").eq(atvp.getProd_codigo())).list().get(0);
                    long prod_codigo = atvp.getProd_codigo();

                    viewCell = inflater.inflate(R.layout.recursos_cell, null);

                    //ICONES
                    ImageView imgEdit = viewCell.findViewById(R.id.imgEdit);
                    ImageView imgStatus = viewCell.findViewById(R.id.imgStatusRecurso);
                    if (atividade.isPrevision()) {
                        imgStatus.setVisibility(View.GONE);
                        imgEdit.setVisibility(View.VISIBLE);
                    } else {
                        imgStatus.setVisibility(View.VISIBLE);
                        imgEdit.setVisibility(View.GONE);
                    }

                    // Same product code as the previous cell: the new cell drops its toolbar and
                    // top margin and keeps 8dp sides and a 4dp bottom, while the previous cell's
                    // root loses its bottom margin. For example, codes A, A, B give one joined
                    // pair, then a separate B. The previous cell can be fetched as the last child
                    // because the product cell was the last view added in this loop.
                    if (prodCodigoAnterior == prod_codigo) {
                        int px = JaltezoUtils.dpToPx(context, 8);
                        int pxBT = JaltezoUtils.dpToPx(context, 4);

                        LinearLayout root = (LinearLayout) viewCell.findViewById(R.id.lnlRoot);
                        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); //width,height
                        LinearLayout lnlToolbar = (LinearLayout) viewCell.findViewById(R.id.lnlToolbar);
                        lnlToolbar.setVisibility(View.GONE);
                        llparams.setMargins(px, 0, px, pxBT); //left,top,right,bottom
                        root.setLayoutParams(llparams);


                        LinearLayout.LayoutParams llparams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); //width,height
                        llparams2.setMargins(px, 0, px, 0); //left,top,right,bottom
                        linScroll.getChildAt(linScroll.getChildCount() - 1).findViewById(R.id.lnlRoot).setLayoutParams(llparams2);
                    }

                    TextView txtLabel = (TextView) viewCell.findViewById(R.id.txtLabel);
                    txtLabel.setText(product.getName());

                    TextView txtDescription = (TextView) viewCell.findViewById(R.id.txtDescription);

                    // Outside prevision, field a is always checked, and field b is added only for
                    // commercialization, with ok counting CHECKED answers and resp counting UNKNOW
                    // answers. For example, in commercialization, a CHECKED with b UNCHECKED gives
                    // ok 1, the incomplete icon, one done and one pending. Any UNKNOW answer
                    // replaces the icon with the ignored one.
                    if (!atividade.isPrevision()) {
                        int resp = 0;
                        int ok = 0;

                        if (atvp.getAtvp_chkcampoa() == CHECKED) {
                            ok++;
                            qtdConcluidos++;
                        } else if (atvp.getAtvp_chkcampoa() == UNCHECKED) {
                            qtdPendentes++;
                        } else if (atvp.getAtvp_chkcampoa() == UNKNOW) {
                            resp++;
                            qtdAnulados++;
                        }

                        if (specific_case.equals("commercialization")) {
                            if (atvp.getAtvp_chkcampob() == CHECKED) {
                                ok++;
                                qtdConcluidos++;
                            } else if (atvp.getAtvp_chkcampob() == UNCHECKED) {
                                qtdPendentes++;
                            } else if (atvp.getAtvp_chkcampob() == UNKNOW) {
                                resp++;
                                qtdAnulados++;
                            }
                        }

                        txtDescription.setPadding(0, pxdp16, pxdp8, pxdp16);//LEFT, TOP, RIGHT, BOTTOM

                        if (ok == 0) {
                            //0 == Nenhum marcado
                            imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_off);
                        } else if (ok == 1) {
                            //1 == 1 Marcado
                            imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_on);
                            if (specific_case.equals("commercialization")) {
                                imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_incomplete);
                            }
                        } else if (ok == 2) {
                            //2 == 2 Marcados
                            imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_on);
                        }

                        if (resp > 0) {
                            imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_agnored);
                            txtDescription.setText("--");
                        }
                    }


                    final String texto;
                    // The description depends on the sub-type case: productivity and storing show
                    // the amount with the product unit. Commercialization shows a label chosen by
                    // the row type, with getUnit_value as currency, then the sold quantity on a
                    // new line. Any other case leaves the text empty. Commercialization requires a
                    // non-null row type.
                    switch (specific_case) {
                        case "productivity":
                            texto = String.valueOf(atvp.getProductivity()) + " " + product.getUnit();
                            break;
                        case "storing":
                            texto = String.valueOf(atvp.getStored_amount()) + " " + product.getUnit();
                            break;
                        case "commercialization":
                            texto = (((atvp.getAtvp_tipo().equals("PRODUTIVIDADE")) ? "Vlr Unitário: " : "Vlr Total: ") + FloatUtils.formataMoeda(atvp.getUnit_value())) + "\nQtd: " + atvp.getSold_amount();
                            break;
                        default:
                            texto = "";
                            break;
                    }

                    txtDescription.setText(texto);
                    txtDescription.setPadding(0, pxdp16, pxdp8, pxdp16);//LEFT, TOP, RIGHT, BOTTOM

                    // Oculta sub descrição
                    viewCell.findViewById(R.id.txtSubDescription).setVisibility(View.GONE);

                    viewCell.findViewById(R.id.lnlRoot).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the product opens its editor with the row as JSON. Any
                            // changes come back through that editor, not through this class.
                            recursoAux.openProduct(new Gson().toJson(atvp), true);
                        }
                    });


                    ImageButton ibRemove = (ImageButton) viewCell.findViewById(R.id.btnRemove);
                    ibRemove.setVisibility(atividade.isPrevision() ? View.VISIBLE : View.GONE);

                    ibRemove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The second argument true marks the JSON as a product row. The
                            // resource remove button passes false, and both pass the sub-type
                            // case.
                            String json = new Gson().toJson(atvp);
                            recursoAux.selectDeleteResource(json, true, specific_case);
                        }
                    });

                    linScroll.addView(viewCell);
                    prodCodigoAnterior = prod_codigo;
                }
            }

            /*Preço de Destino*/
            boolean iteProducao = !lstProdutosForm.isEmpty();
            String locationLandType = subAtividadesModel.getSold_kind();

            if (iteProducao && specific_case.equals("commercialization") && (locationLandType.equals("intern") || locationLandType.equals("transfer"))) {
                boolean destino_producao = atividade.isDestino_producao(); // TODO: Verificar a utilização

                viewCell = inflater.inflate(R.layout.destino_cell, null);

                final RadioButton rdoOutra = (RadioButton) viewCell.findViewById(R.id.rdoOutra);
                final RadioButton rdoInsumo = (RadioButton) viewCell.findViewById(R.id.rdoInsumo);

                // The flag chooses between two layouts: true selects rdoOutra and shows
                // destination production and product rows, false selects rdoInsumo and shows the
                // supply row. The buttons are set before the listener is attached, so this initial
                // selection posts no redraw.
                if (destino_producao) {
                    rdoOutra.setChecked(true);
                } else {
                    rdoInsumo.setChecked(true);
                }

                RadioGroup radio = (RadioGroup) viewCell.findViewById(R.id.grpDestino);
                // A change writes the choice into the in-memory activity without calling save,
                // then posts a redraw so the matching branch is drawn from the new flag.
                radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        atividade.setDestino_producao(rdoOutra.isChecked());
                        handOkList.sendMessage(handOkList.obtainMessage());
                    }
                });

                linScroll.addView(viewCell);

                // Supply branch: a single row that names the supply and sums up the final product
                // row.
                if (!destino_producao) {
                    Log.e("LOG", "Estoque insumos");
                    // INSUMO DESTINO (PERGUNTA 03)
                    viewCell = inflater.inflate(R.layout.recursos_cell, null);

                    viewCell.findViewById(R.id.btnRemove).setVisibility(View.GONE);
                    viewCell.findViewById(R.id.imgStatusRecurso).setVisibility(View.GONE);
                    viewCell.findViewById(R.id.txtSubDescription).setVisibility(View.GONE);

                    // LINHA Insumo destino, descrição
                    viewCell.findViewById(R.id.lnlRoot).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The picker opens only while no supply is set (id 0 or less). Once a
                            // supply has been chosen, tapping the row does nothing.
                            if (atividade.getDestiny_supply_id() <= 0) {
                                final DialogUtils du = new DialogUtils();
                                // Lists every Insumos row, using the filter " 1=1 " ordered by
                                // name. Picking one saves its code on the activity and calls
                                // reset, which redraws this row with the chosen name.
                                ListView lv = (ListView) du.getDialogList(context, "Insumo", Insumos.class, " 1=1 ", "name").findViewById(R.id.lv_recursosdisponiveis);

                                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        AlertDialogManager.dismissDialog();

                                        Insumos il = (Insumos) du.getObjectSelected(i, Insumos.class);
                                        atividade.setDestiny_supply_id(il.getCodigo());
                                        atividade.save();

                                        reset();
                                    }
                                });
                            }
                        }
                    });


                    TextView txtLabel = viewCell.findViewById(R.id.txtLabel);
                    txtLabel.setText("Insumo");

                    TextView txtDescription = viewCell.findViewById(R.id.txtDescription);
                    txtDescription.setText("Clique aqui para selecionar");

                    // With a supply set, the row shows its name and the figures of the first
                    // non-destination, non-destroyed product row whose product has prodfinal = 1.
                    // At least one such row must exist, or get(0) throws. DecimalFormat("#.###")
                    // keeps at most three decimals, so 3.14159 prints as 3.142 and 12.0 as 12.
                    if (atividade.getDestiny_supply_id() > 0) {
                        long destiny_supply_id = atividade.getDestiny_supply_id();
                        List<Insumos> lstAux = Insumos.find(Insumos.class, " codigo = " + destiny_supply_id);
                        Insumos insumoDestino = lstAux.get(0);
                        txtLabel.setText(insumoDestino.getName());

                        long codigo = atividade.getCodigo();
                        String filtro = atividade.getFilterActivityType();

                        List<AtividadeProdutos> lstAux2 = AtividadeProdutos.find(AtividadeProdutos.class, " exists(select 1 from PRODUCTS p where p.codigo = prodcodigo and p.prodfinal = 1) and atvpdestino = 0  and atvcodigo = " + codigo + filtro + " and destroy = 0");
                        AtividadeProdutos atvpArr = lstAux2.get(0);

                        Log.e("LOG", "GSON FINAL: " + new Gson().toJson(atvpArr));
                        txtDescription.setText("Quantidade: " + new DecimalFormat("#.###").format(atvpArr.getSold_amount()) +
                                " - Val.Unit: " + new DecimalFormat("#.###").format(atvpArr.getUnit_value()) +
                                " - Val.Total: " + new DecimalFormat("#.###").format(atvpArr.getTotal_value()));
                    }


                    linScroll.addView(viewCell);
                } else {
                    // LINHA Produção destino, cabeçalho (expandível)
                    viewCell = inflater.inflate(R.layout.recursos_cell, null);

                    viewCell.findViewById(R.id.btnRemove).setVisibility(View.GONE);
                    viewCell.findViewById(R.id.imgStatusRecurso).setVisibility(View.GONE);
                    viewCell.findViewById(R.id.txtSubDescription).setVisibility(View.GONE);

                    TextView txtLabel = viewCell.findViewById(R.id.txtLabel);
                    txtLabel.setText("Produção destino");

                    TextView txtDescription = viewCell.findViewById(R.id.txtDescription);

                    // An id of 0 means nothing has been chosen and shows "Selecione". A set id
                    // with no matching Lavouras row shows "Não encontrada".
                    if (atividade.getDestiny_crop_id() == 0) {
                        txtDescription.setText("Selecione");
                    } else {
                        txtDescription.setText("Não encontrada");
                        long dci = atividade.getDestiny_crop_id();
                        List<Lavouras> lstl = Lavouras.find(Lavouras.class, " codigo = " + dci);

                        if (!lstl.isEmpty()) {
                            Lavouras l = lstl.get(0);
                            txtDescription.setText(l.getName());
                        }
                    }


                    // LINHA Produção destino, descrição
                    viewCell.findViewById(R.id.lnlRoot).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final DialogUtils du = new DialogUtils();

                            // Lavouras are filtered by the kind code of the SubTiposAtividades row
                            // that this sub-type points to, which must exist. The choice is kept
                            // only on the in-memory activity before reset redraws, and no save
                            // happens here.
                            long cod = subAtividadesModel.getSub_kind_activity_id();
                            SubTiposAtividades sta = SubTiposAtividades.find(SubTiposAtividades.class, " codigo = " + cod).get(0);

                            ListView lv = (ListView) du.getDialogList(context, "Produção destino", Lavouras.class, " kindoperationalunitid = " + sta.getKind_codigo(), "name", 1).findViewById(R.id.lv_recursosdisponiveis);

                            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    Lavouras ll = (Lavouras) du.getObjectSelected(i, Lavouras.class);
                                    atividade.setDestiny_crop_id(ll.getCodigo());
                                    AlertDialogManager.dismissDialog();
                                    reset();
                                }
                            });
                        }
                    });


                    linScroll.addView(viewCell);
                    // LINHA Produto destino (PERGUNTA 04) - apenas expansão da pergunta anterior (05)
                    viewCell = inflater.inflate(R.layout.recursos_cell, null);

                    viewCell.findViewById(R.id.btnRemove).setVisibility(View.GONE);
                    viewCell.findViewById(R.id.imgStatusRecurso).setVisibility(View.GONE);
                    viewCell.findViewById(R.id.txtSubDescription).setVisibility(View.GONE);

                    // LINHA Produção destino, descrição
                    txtLabel = viewCell.findViewById(R.id.txtLabel);
                    txtLabel.setText("Produto destino");

                    txtDescription = viewCell.findViewById(R.id.txtDescription);
                    // Same display rule as the production row: 0 shows "Selecione", an unknown id
                    // shows "Não encontrada", otherwise the product name.
                    if (atividade.getDestiny_product_id() == 0) {
                        txtDescription.setText("Selecione");
                    } else {
                        txtDescription.setText("Não encontrada");
                        long dpi = atividade.getDestiny_product_id();
                        List<Products> lstp = Products.find(Products.class, " codigo = " + dpi);

                        if (!lstp.isEmpty()) {
                            Products p = lstp.get(0);
                            txtDescription.setText(p.getName());
                        }
                    }

                    // LINHA Produto destino, descrição
                    viewCell.findViewById(R.id.lnlRoot).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A destination product can be chosen only after a destination
                            // production, because the picker lists Products by lavcodigo equal to
                            // that production.
                            if (atividade.getDestiny_crop_id() == 0) {
                                Toast.makeText(context, "Selecione a Produção", Toast.LENGTH_LONG).show();
                            } else {
                                final DialogUtils du = new DialogUtils();
                                ListView lv = (ListView) du.getDialogList(context, "Produto destino", Products.class, " lavcodigo = " + atividade.getDestiny_crop_id(), "name").findViewById(R.id.lv_recursosdisponiveis);
                                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        Log.e("LOG","CLICK PRODUTO DESTINO");

                                        // Saves the chosen product id. It then takes the oldest
                                        // non-destination, non-destroyed product row (ascending
                                        // atvpcodigo), which must exist, and rebuilds the
                                        // destination rows from it. configProdutoDestino ends in
                                        // reset, which redraws.
                                        Products is = (Products) du.getObjectSelected(i, Products.class);
                                        atividade.setDestiny_product_id(is.getCodigo());
                                        atividade.save();

                                        long codigo = atividade.getCodigo();
                                        String filtro = atividade.getFilterActivityType();

                                        List<AtividadeProdutos> lstAux = AtividadeProdutos.find(AtividadeProdutos.class, " atvpdestino = 0 and atvcodigo = " + codigo + filtro + " and destroy = 0 order by atvpcodigo asc");
                                        AtividadeProdutos atvp = lstAux.get(0);

                                        configProdutoDestino(is, atvp);
                                    }
                                });
                            }
                        }
                    });

                    linScroll.addView(viewCell);


                    // Produção destino (PERGUNTA 04)
                    for (AtividadeProdutos atvp : lstProdutosDestinoForm) {
                        linScroll.addView(cellUnidadeOperacional.getView(atvp));
                    }
                }
            }
            /*Preço de Destino*/


            long codigo_anterior = 0;

            // Resource entries come as maps with "codigo", "json" and "label" keys. p is the index
            // of the current entry, used to look ahead at the next one for grouping.
            List<Map<String, Object>> arrRecursos = NewAtividadeAux.getRecursosSelecionados(atividade);

            int p = 0;
            for (Map<String, Object> map : arrRecursos) {
                long codigo = (long) Double.parseDouble(String.valueOf(map.get("codigo"))); // o valor do map vem como double
                long atvCodigo = atividade.getCodigo();
                int recursosNaAtv = RecursosAtividade.find(RecursosAtividade.class, " atvcodigo = " + atvCodigo + " and recarecursocodigo = " + codigo).size();

                List<LavourasRecursoAtividade> ls;
                LavourasRecursoAtividade recA;

                View recursoCell = inflater.inflate(R.layout.recursos_cell, null);

                //ICONES
                ImageView imgEdit = recursoCell.findViewById(R.id.imgEdit);
                ImageView imgStatus = recursoCell.findViewById(R.id.imgStatusRecurso);
                if (atividade.isPrevision()) {
                    imgStatus.setVisibility(View.GONE);
                    imgEdit.setVisibility(View.VISIBLE);
                } else {
                    imgStatus.setVisibility(View.VISIBLE);
                    imgEdit.setVisibility(View.GONE);
                }

                // The resource is rebuilt from the map's "json" text. All texts, statuses and the
                // edit and remove actions below use this copy.
                final RecursosAtividade r = new Gson().fromJson(String.valueOf(map.get("json")), RecursosAtividade.class);

                String label = String.valueOf(map.get("label"));
                ((TextView) recursoCell.findViewById(R.id.txtLabel)).setText(label);
                // fim do label

                long recaCodigo = r.getReca_recursocodigo();

                // Look-ahead for grouping: when the next entry has the same resource code, this
                // cell's lnlADM loses its bottom margin. For the last entry, get(p + 1) throws,
                // and the empty catch leaves the margins unchanged.
                try {
                    Map<String, Object> map_seguinte = arrRecursos.get(p + 1);
                    String json_seguinte = String.valueOf(map_seguinte.get("json"));
                    RecursosAtividade r_seguinte = new Gson().fromJson(json_seguinte, RecursosAtividade.class);

                    if (recaCodigo == r_seguinte.getReca_recursocodigo()) {
                        LinearLayout lnl = (LinearLayout) recursoCell.findViewById(R.id.lnlADM);

                        LinearLayout.LayoutParams llparams = (LinearLayout.LayoutParams) lnl.getLayoutParams();
                        llparams.setMargins(llparams.leftMargin, llparams.topMargin, llparams.rightMargin, 0);

                        lnl.setLayoutParams(llparams);
                    }
                } catch (Exception e) {
                }


                LinearLayout llToolbar = (LinearLayout) recursoCell.findViewById(R.id.lnlToolbar);
                // Look-back for grouping: when the previous entry had the same resource code, this
                // cell loses its top margin and toolbar. With three entries of one code, the first
                // keeps its top margin and toolbar, the middle loses both margins, and the last
                // keeps its bottom margin. Only adjacent entries join.
                if (codigo_anterior == recaCodigo) {

                    LinearLayout lnl = (LinearLayout) recursoCell.findViewById(R.id.lnlADM);

                    LinearLayout.LayoutParams llparams = (LinearLayout.LayoutParams) lnl.getLayoutParams();
                    llparams.setMargins(llparams.leftMargin, 0, llparams.rightMargin, llparams.bottomMargin);

                    lnl.setLayoutParams(llparams);

                    llToolbar.setVisibility(View.GONE);
                }
                codigo_anterior = r.getReca_recursocodigo();

                final LinearLayout lnlRecurso = (LinearLayout) recursoCell.findViewById(R.id.lnlRoot);

                // DESCRIÇÃO
                String texto;
                TextView txtDescription;

                // Value type "D" shows a start and end pair. Buildings append "h", so 7 and 11
                // give "7h - 11h". Supplies append the supply unit. People, other types and a null
                // type show the bare pair.
                if (r.getReca_tipovalor().equals("D")) {
                    if (r.getReca_tipo() == null)
                        texto = r.getReca_hrinicio() + " - " + r.getReca_hrfim();
                    else
                        switch (r.getReca_tipo()) {
                            case "buildings":
                                Instalacoes inst = Select.from(Instalacoes.class).where(Condition.prop("codigo").eq(r.getReca_recursocodigo())).list().get(0);

                                texto = r.getReca_hrinicio() + "h - " + r.getReca_hrfim() + "h";
                                break;

                            case "supplies":
                                Insumos ins = Select.from(Insumos.class).where(Condition.prop("codigo").eq(r.getReca_recursocodigo())).list().get(0);

                                texto = r.getReca_hrinicio() + " - " + r.getReca_hrfim() + " " + ins.getUnit();
                                break;

                            case "people":
                            default:
                                texto = r.getReca_hrinicio() + " - " + r.getReca_hrfim();
                                break;
                        }
                } else {
                    // Other value types parse the total as a double and print it with at most
                    // three decimals. Supplies use the supply unit and "others" the Outros unit;
                    // any other type uses " h", so "2.5" becomes "2.5 h". A null or empty total
                    // prints 0 with the same unit. Here the resource type must not be null.
                    String vl_total = r.getReca_valortotal();
                    double vl_total_double;

                    if (r.getReca_tipo().equals("supplies")) {
                        Insumos ins = Select.from(Insumos.class).where(Condition.prop("codigo").eq(r.getReca_recursocodigo())).list().get(0);

                        if (vl_total != null && vl_total.length() != 0) {
                            vl_total_double = Double.parseDouble(String.valueOf(r.getReca_valortotal()));
                            texto = new DecimalFormat("#.###").format(vl_total_double) + " " + ins.getUnit();
                        } else
                            texto = "0 " + ins.getUnit();
                    } else if (r.getReca_tipo().equals("others")) {
                        Outros outros = Select.from(Outros.class).where(Condition.prop("codigo").eq(r.getReca_recursocodigo())).list().get(0);

                        if (vl_total != null && vl_total.length() != 0) {
                            vl_total_double = Double.parseDouble(String.valueOf(r.getReca_valortotal()));
                            texto = new DecimalFormat("#.###").format(vl_total_double) + " " + outros.getUnit();
                        } else
                            texto = "0 " + outros.getUnit();
                    } else {
                        if (vl_total != null && vl_total.length() != 0) {
                            vl_total_double = Double.parseDouble(String.valueOf(r.getReca_valortotal()));
                            texto = new DecimalFormat("#.###").format(vl_total_double) + " h";
                        } else
                            texto = "0 h";
                    }

                }


                txtDescription = (TextView) recursoCell.findViewById(R.id.txtDescription);
                txtDescription.setText(texto);
                txtDescription.setPadding(0, pxdp16, pxdp8, pxdp16);//LEFT, TOP, RIGHT, BOTTOM
                // FIM DESCRIÇÃO

                // IMG STATUS
                if (!atividade.isPrevision()) {
                    // Type "D" checks the start and the end separately, with their own counts. For
                    // example, a CHECKED start with an UNKNOW end gives ok 1 and resp 1, so the
                    // ignored icon wins and the text is cleared, with one done and one ignored
                    // counted. Other types use only the start check.
                    if (r.getReca_tipovalor().equals("D")) {
                        int resp = 0;
                        int ok = 0;

                        if (r.getReca_chkhrinicio() == CHECKED) {
                            ok++;
                            qtdConcluidos++;
                        } else if (r.getReca_chkhrinicio() == UNCHECKED) {
                            qtdPendentes++;
                        } else if (r.getReca_chkhrinicio() == UNKNOW) {
                            resp++;
                            qtdAnulados++;
                        }
                        if (r.getReca_chkhrfim() == CHECKED) {
                            ok++;
                            qtdConcluidos++;
                        } else if (r.getReca_chkhrfim() == UNCHECKED) {
                            qtdPendentes++;
                        } else if (r.getReca_chkhrfim() == UNKNOW) {
                            resp++;
                            qtdAnulados++;
                        }

                        if (ok == 0) {
                            //0 == Nenhum marcado
                            imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_off);
                        } else if (ok == 1) {
                            //1 == 1 Marcado
                            imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_incomplete);
                        } else if (ok == 2) {
                            //2 == 2 Marcados
                            imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_on);
                        }

                        if (resp > 0) {
                            imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_agnored);
                            txtDescription.setText("");
                        }
                    } else {
                        if (r.getReca_chkhrinicio() == CHECKED) {
                            imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_on);
                            qtdConcluidos++;
                        } else if (r.getReca_chkhrinicio() == UNCHECKED) {
                            imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_off);
                            qtdPendentes++;
                        } else if (r.getReca_chkhrinicio() == UNKNOW) {
                            imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_agnored);
                            qtdAnulados++;
                        }
                    }
                }

                // DESCRIÇÃO EXTRA
                txtDescription = (TextView) recursoCell.findViewById(R.id.txtSubDescription);
                txtDescription.setText("");

                // For any type but ANOTHER_ACTIVITY, the subtitle defaults to "Não Encontrado" and
                // then uses the LavourasRecursoAtividade rows of this resource. Crop, day and
                // operational types show a count of "Lavouras", or "Produções" for operational.
                // Machine and building types show their own counts. A single linked row shows that
                // item's name. Unlike the size row, the word is chosen by activity type, not by
                // category.
                if (atividade.getActivity_type() != ANOTHER_ACTIVITY) {
                    txtDescription.setText("Não Encontrado");

                    ls = LavourasRecursoAtividade.find(LavourasRecursoAtividade.class, " recacodigo = " + r.getReca_codigo());
                    if (!ls.isEmpty()) {
                        recA = ls.get(0);
                        if (atividade.getActivity_type() == CROP_ACTIVITY || atividade.getActivity_type() == DAY_ACTIVITY || atividade.getActivity_type() == OPERATIONAL_ACTIVITY) {
                            boolean isOperational = atividade.getActivity_type() == OPERATIONAL_ACTIVITY;
                            txtDescription.setText(ls.size() + ((isOperational) ? " Produções" : " Lavouras"));
                            if (ls.size() == 1) {
                                List<Lavouras> lstLav = Lavouras.find(Lavouras.class, " codigo = " + recA.getLav_codigo());
                                if (!lstLav.isEmpty()) {
                                    txtDescription.setText(lstLav.get(0).getName());
                                }
                            }
                        } else if (atividade.getActivity_type() == MACHINE_ACTIVITY) {
                            txtDescription.setText(ls.size() + " Maquinas");
                            if (ls.size() == 1) {
                                List<Maquinas> lstMaq = Maquinas.find(Maquinas.class, " codigo = " + recA.getMaq_codigo());
                                if (!lstMaq.isEmpty()) {
                                    txtDescription.setText(lstMaq.get(0).getName());
                                }
                            }
                        } else if (atividade.getActivity_type() == BUILDING_ACTIVITY) {
                            txtDescription.setText(ls.size() + " Instalações");
                            if (ls.size() == 1) {
                                List<Instalacoes> lstInst = Instalacoes.find(Instalacoes.class, " codigo = " + recA.getBld_codigo());
                                if (!lstInst.isEmpty()) {
                                    txtDescription.setText(lstInst.get(0).getName());
                                }
                            }
                        } else {
                            txtDescription.setText("");
                        }
                    }
                }
                // FIM DESCRIÇÃO EXTRA

                lnlRecurso.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the resource hands the deserialized copy to recursoAux for
                        // editing.
                        recursoAux.editRecurso(r);
                    }
                });

                // CONFIG TE DELETAR RECURSO
                ImageButton ibRemove = (ImageButton) recursoCell.findViewById(R.id.btnRemove);
                ibRemove.setVisibility(atividade.isPrevision() ? View.VISIBLE : View.GONE);

                ibRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String json = new Gson().toJson(r);
                        recursoAux.selectDeleteResource(json, false, specific_case);
                    }
                });

                linScroll.addView(recursoCell);
                p++;
            }

            /** PERGUNTAS TEXT **/
            for (CamposAtividade cmpa : lstCamposForm) {
                String form = cmpa.getForm();
                List<Forms> lstForms = Forms.find(Forms.class, " codigo = ?", form);
                Forms currentForm = lstForms.get(0);

                if (currentForm.getLabel() != "" && cmpa.getForm().equals("description")) {
                    viewCell = inflater.inflate(R.layout.forms_cell, null);

                    ImageView editImg = (ImageView) viewCell.findViewById(R.id.imgEdit);

                    editImg.setVisibility(atividade.isPrevision() ? View.VISIBLE : View.GONE);

                    ImageView imgStatus = (ImageView) viewCell.findViewById(R.id.imgStatusRecurso);
                    imgStatus.setVisibility(atividade.isPrevision() ? View.GONE : View.VISIBLE);

                    LinearLayout llRoot = (LinearLayout) viewCell.findViewById(R.id.lnlRoot);

                    TextView txtLabel = (TextView) viewCell.findViewById(R.id.txtLabel);
                    txtLabel.setText(currentForm.getLabel());

                    TextView txtDescricao = (TextView) viewCell.findViewById(R.id.txtDescricao);

                    // The description text is shown in the default color, with no green for
                    // unchecked entries as the first pass uses.
                    txtDescricao.setText(cmpa.getValue());

                    if (cmpa.getStatus() == UNCHECKED) {
                        qtdPendentes++;
                        imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_off);
                    } else if (cmpa.getStatus() == CHECKED) {
                        qtdConcluidos++;
                        imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_on);
                    }

                    llRoot.setOnClickListener(clickRegistro(cmpa, currentForm, viewCell));

                    viewCell.setPadding(0, 0, 0, JaltezoUtils.dpToPx(context, 100));

                    linScroll.addView(viewCell);
                }
            }

            // The counters are written only outside prevision. In prevision mode the three texts
            // keep whatever they showed before.
            if (!atividade.isPrevision()) {
                Log.e("LOG", "qtdPendentes: " + qtdPendentes);
                Log.e("LOG", "qtdConcluidos: " + qtdConcluidos);
                Log.e("LOG", "qtdAnulados: " + qtdAnulados);

                ((TextView) v.findViewById(R.id.txtQtdPendentes)).setText(String.valueOf(qtdPendentes));
                ((TextView) v.findViewById(R.id.txtQtdConcluidos)).setText(String.valueOf(qtdConcluidos));
                ((TextView) v.findViewById(R.id.txtQtdAnulados)).setText(String.valueOf(qtdAnulados));
            }
        }
    };

    /**
     * Stores the context and root view, converts the paddings, reads the green color, builds the
     * Auxiliar helper and runs restart. Nothing is loaded or drawn until reset, or carregaDados
     * followed by processaLista, is called.
     */
    public ModuleList(Context context, View v, AtividadesLavouras atividade) {
        this.context = context;
        this.v = v;
        pxdp8 = JaltezoUtils.dpToPx(context, 8);
        pxdp16 = JaltezoUtils.dpToPx(context, 16);

        // The exact-class check leaves out subclasses. In any other context JALTEZO_GREEN stays 0,
        // which as a color int is fully transparent.
        if (context.getClass() == NewAtividadeConclusao.class) {
            JALTEZO_GREEN = ((NewAtividadeConclusao) context).getResources().getColor(R.color.jaltezo_green);
        }

        this.atividade = atividade;
        aux = new Auxiliar(context, v, atividade);
        restart();
    }

    /**
     * Rebuilds the helpers that depend on the activity's sub kind and kind: the resource helper,
     * sub-type, case, category, operational cell builder and total hectares. Call it again after
     * those activity fields change, because the handler reads these fields directly.
     * getSubTiposAtividades must return a sub-type, since its fields are read right away.
     */
    public void restart() {
        recursoAux = new NewRecursoAux(context, atividade, v);
        subAtividadesModel = NewAtividadeAux.getSubTiposAtividades(atividade.getSub_kind_activity());

        specific_case = subAtividadesModel.getSpecific_case();

        categoriasModel = NewAtividadeAux.getCategoriaAtividade(atividade.getKind_activity(), subAtividadesModel.getActivity_type());

        cellUnidadeOperacional = new CellUnidadeOperacional(context, atividade);
        totalHa = aux.calculaTotalHA(atividade.getCodigo());
    }

    /**
     * Common end of every saving action: close any open dialog, reload the lists from the tables,
     * then post a redraw. The redraw runs after the calling listener returns.
     */
    public void reset() {
        AlertDialogManager.dismissDialog();
        carregaDados();
        processaLista();
    }

    /**
     * Each query appends getFilterActivityType to its WHERE clause by string concatenation, so the
     * filter must begin with its own connector, such as " and ...". Products are split by
     * atvpdestino, with 0 for sold or used products and 1 for destination ones, and destroyed rows
     * are left out.
     */
    public void carregaDados() {
        long codigo = atividade.getCodigo();
        String filtro = atividade.getFilterActivityType();

        // Campo de textos e números da atividade
        this.lstCamposForm = CamposAtividade.find(CamposAtividade.class, " atvcodigo = " + codigo + filtro);

        // Produtos da atividades
        codigo = atividade.getCodigo();
        filtro = atividade.getFilterActivityType();
        this.lstProdutosForm = AtividadeProdutos.find(AtividadeProdutos.class, " atvpdestino = 0 and atvcodigo = " + codigo + filtro + " and destroy = 0 order by atvpcodigo desc");

        // For operational activities whose newest product (highest atvpcodigo) is final, the list
        // is reloaded oldest first. For example, codes 100 and 200 load as 200, 100. If product
        // 200 is final, they are reloaded as 100, 200. The product must exist, or get(0) throws.
        if (!lstProdutosForm.isEmpty()) {
            if (atividade.getActivity_type() == OPERATIONAL_ACTIVITY) {
                long prod_codigo = lstProdutosForm.get(0).getProd_codigo();
                Products pro = Products.find(Products.class, " codigo = " + prod_codigo).get(0);

                if (pro.isProd_final()) {
                    codigo = atividade.getCodigo();
                    filtro = atividade.getFilterActivityType();
                    this.lstProdutosForm = AtividadeProdutos.find(AtividadeProdutos.class, " atvpdestino = 0 and atvcodigo = " + codigo + filtro + " and destroy = 0 order by atvpcodigo asc");
                }
            }
        }

        // Produtos da atividade DESTINO
        codigo = atividade.getCodigo();
        filtro = atividade.getFilterActivityType();
        this.lstProdutosDestinoForm = AtividadeProdutos.find(AtividadeProdutos.class, " atvpdestino = 1 and atvcodigo = " + codigo + filtro + " and destroy = 0 order by atvpcodigo desc");

        // The same ordering rule is applied to destination products, based on the newest
        // destination row's product.
        if (!lstProdutosDestinoForm.isEmpty()) {
            if (atividade.getActivity_type() == OPERATIONAL_ACTIVITY) {
                long prod_codigo = lstProdutosDestinoForm.get(0).getProd_codigo();
                Products pro = Products.find(Products.class, " codigo = " + prod_codigo).get(0);

                if (pro.isProd_final()) {
                    codigo = atividade.getCodigo();
                    filtro = atividade.getFilterActivityType();
                    this.lstProdutosDestinoForm = AtividadeProdutos.find(AtividadeProdutos.class, " atvpdestino = 1 and atvcodigo = " + codigo + filtro + " and destroy = 0 order by atvpcodigo asc");
                }
            }
        }

        // Parâmetros customizáveis da atividade
        codigo = atividade.getCodigo();
        filtro = atividade.getFilterActivityType();
        // Only parameters not marked deletable are loaded, which is how the remove button hides
        // them.
        this.lstParametrosForm = AtividadeParametrosCustomizaveis.find(AtividadeParametrosCustomizaveis.class, " deletable = 0 and atvcodigo = " + codigo + filtro);
    }

    /**
     * Only posts a message and returns at once. Drawing happens later in handOkList with whatever
     * the lists hold at that moment.
     */
    public void processaLista() {
        handOkList.sendMessage(handOkList.obtainMessage());
    }

    /**
     * Returns the tap handler for one form field row. Date fields open a date picker, and other
     * fields open a text or number edit dialog. Both save the field and call reset, so the whole
     * list is reloaded and redrawn.
     */
    public View.OnClickListener clickRegistro(final CamposAtividade cmpa, final Forms currentForm, final View dView) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("LOG", "clickRegistro");
                Log.e("LOG", "currentForm.getType(): " + currentForm.getType());

                if (currentForm.getType().equals("date")) {
                    // The stored value must parse to a date, since the picker is seeded with its
                    // year, month and day.
                    Date at = DateUtilsGlass.formatDate(cmpa.getValue());

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(at);
                    int ano = calendar.get(Calendar.YEAR);
                    int mes = calendar.get(Calendar.MONTH);
                    int dia = calendar.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog.OnDateSetListener dpKeyListener = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int anoPick, int mesPick, int diaPick) {
                            // Calendar months count from 0, so mesPick 2 is stored as 3, and day 5
                            // of year Y becomes "5/3/Y". Picking a date always marks the field
                            // CHECKED.
                            String str = String.valueOf(diaPick) + "/" + String.valueOf(mesPick + 1) + "/" + String.valueOf(anoPick);
                            cmpa.setValue(str);
                            cmpa.setStatus(CHECKED);
                            cmpa.save();

                            // The "at" field is also the activity's own date. It is copied to the
                            // activity and saved, and the toolbar subtitle is refreshed only when
                            // the context is exactly NewAtividadeConclusao.
                            if (cmpa.getForm().equals("at")) {
                                Date at = DateUtilsGlass.formatDate(cmpa.getValue());
                                atividade.setAt(at);
                                atividade.save();

                                if (context.getClass() == NewAtividadeConclusao.class) {
                                    Toolbar t = (Toolbar) ((NewAtividadeConclusao) context).v.findViewById(R.id.toolbar);
                                    TextView subTitle = (TextView) t.findViewById(R.id.toolbarSubTitle);
                                    subTitle.setText(DateUtilsGlass.formatDateExtenso(atividade.getAt()));
                                }
                            }

                            Toast.makeText(context, "#2 - Registro Processado com Sucesso", Toast.LENGTH_SHORT).show();
                            reset();
                        }
                    };
                    DatePickerDialog dpKeyDialog = new DatePickerDialog(context, dpKeyListener, ano, mes, dia);

                    // Replacing the negative button makes cancel mark the field UNCHECKED and save
                    // it before reset, so dismissing with Cancel also clears a previous check.
                    dpKeyDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cmpa.setStatus(UNCHECKED);
                            cmpa.save();
                            reset();
                        }
                    });

                    dpKeyDialog.show();
                } else {
                    View dialog = AlertDialogManager.showView(context, R.layout.dialog_formedit, false, true);
                    final CheckBoxTriStates chkItem = (CheckBoxTriStates) dialog.findViewById(R.id.chkItem);

                    // Outside prevision, the status checkbox appears as two-state
                    // (setTriType(false)) and starts from the stored status. In prevision mode it
                    // stays hidden, and its state is not read on confirm.
                    if (!atividade.isPrevision()) {
                        chkItem.setVisibility(View.VISIBLE);
                        chkItem.setTriType(false);
                        chkItem.setState((int) cmpa.getStatus());
                    }

                    TextView txtLabel = ((TextView) dialog.findViewById(R.id.txtLabel));

                    if (!currentForm.getType().equals("date"))
                        txtLabel.setText(currentForm.getLabel());

                    final EditText txtDesc = ((EditText) dialog.findViewById(R.id.txtDescricao));
                    // Type "text" gets a text keyboard. Every other type, including "number", gets
                    // a numeric one.
                    txtDesc.setInputType(currentForm.getType().equals("text") ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER);

                    Button btnCancelar = (Button) dialog.findViewById(R.id.btnCancel);
                    btnCancelar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancel saves nothing. reset closes the dialog again and redraws from
                            // the stored rows.
                            AlertDialogManager.dismissDialog();
                            JaltezoUtils.hideKeyboard(context, txtDesc);
                            reset();
                        }
                    });

                    JaltezoUtils.closeKeyboard(context, txtDesc);

                    Button btnConfirmar = (Button) dialog.findViewById(R.id.btnConfirm);
                    btnConfirmar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialogManager.dismissDialog();
                            // The typed text replaces the stored value on confirm, whatever the
                            // field type.
                            cmpa.setValue(txtDesc.getText().toString());

                            // Outside prevision the status is the checkbox's, as shown and left
                            // by the user. In prevision mode the checkbox is hidden, and each
                            // confirm of a field other than description flips the stored status:
                            // UNCHECKED becomes CHECKED and CHECKED becomes UNCHECKED, and any
                            // other value is kept.
                            if (!atividade.isPrevision())
                                cmpa.setStatus(chkItem.getState());
                            else if (!cmpa.getForm().equals("description")) {
                                if (cmpa.getStatus() == UNCHECKED) {
                                    cmpa.setStatus(CHECKED);
                                } else if (cmpa.getStatus() == CHECKED) {
                                    cmpa.setStatus(UNCHECKED);
                                }
                            }

                            cmpa.save();
                            JaltezoUtils.hideKeyboard(context, txtDesc);
                            Toast.makeText(context, "#3 - Registro Processado com Sucesso", Toast.LENGTH_SHORT).show();
                            reset();
                        }
                    });


                    // Text fields open with the stored value. Number fields open empty while the
                    // value is the placeholder "INSERIR VALOR". The qtdConcluidos increments here
                    // change only the in-memory count, because the next redraw resets it.
                    if (currentForm.getType().equals("text")) {
                        txtDesc.setText(cmpa.getValue());

                        ImageView imgStatus = (ImageView) dView.findViewById(R.id.imgStatusRecurso);

                        if (cmpa.getStatus() == UNCHECKED) {
                            imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_off);
                        } else if (cmpa.getStatus() == CHECKED) {
                            qtdConcluidos++;
                            imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_on);
                        }
                    } else if (currentForm.getType().equals("number") && !cmpa.getValue().equals("INSERIR VALOR")) {
                        txtDesc.setText(cmpa.getValue());
                        qtdConcluidos++;
                    }

                    // The dialog is shown only after all of its listeners and texts have been set.
                    AlertDialogManager.showDialog();
                }
            }
        };
    }

    /**
     * Rebuilds every destination row of the activity for the chosen product p, based on the sold
     * row finalProd. It deletes the old destination rows, writes one row for each product that p
     * leads to through OriginProducts, then a copy of finalProd for p, then rows for the products
     * that p comes from, and ends with reset.
     */
    public void configProdutoDestino(Products p, AtividadeProdutos finalProd) {
        Log.e("LOG", "configProdutoDestino: " + new Gson().toJson(finalProd));
        Log.e("LOG", "finalProd.getAtvp_codigo(): " + finalProd.getAtvp_codigo());
        // Code of the source row. The backward pass below uses it as a lower bound, so that only
        // later non-destination rows are copied for the origin products.
        long atvp_id_ordem = finalProd.getAtvp_codigo();
        Log.e("LOG", "atvp_id_ordem: " + atvp_id_ordem);

        long codigo = atividade.getCodigo();
        // All destination rows of the activity are deleted, whatever the activity-type filter. As
        // a result, the first forward step always finds none and takes its amounts from finalProd.
        AtividadeProdutos.deleteAll(AtividadeProdutos.class, " ATVPDESTINO = 1 AND ATVCODIGO = " + codigo);

        boolean temOrigin;

        // Produtos destino
        long prod_codigo = p.getCodigo();
        // temOrigin is true when p is made from another product. isOrigin holds the rows that name
        // p as their origin, and only when it has rows does the forward chain run.
        List<OriginProducts> lOPTemp = OriginProducts.find(OriginProducts.class, " prodcodigo = " + prod_codigo);
        temOrigin = !lOPTemp.isEmpty();

        // SE ESSE PRODUTO FOR ORIGEM
        long co = p.getCodigo();
        List<OriginProducts> isOrigin = OriginProducts.find(OriginProducts.class, " originid = " + co);

        if (!isOrigin.isEmpty()) {
            OriginProducts nextOrigin;
            long lastProd = p.getCodigo();
            boolean precisaRodar = true;

            // Follows the first OriginProducts row whose origin is the last product, creating one
            // destination row per successor. The loop runs until a product has no successor, so
            // the links must form a chain that ends.
            while (precisaRodar) {
                List<OriginProducts> arrayOP;
                arrayOP = OriginProducts.find(OriginProducts.class, " originid = " + lastProd);

                if (!arrayOP.isEmpty()) {
                    nextOrigin = arrayOP.get(0);
                    lastProd = nextOrigin.getProd_codigo();

                    AtividadeProdutos atvp_destino = new AtividadeProdutos();
                    // Row codes come from the current time in milliseconds. Rows saved later
                    // therefore sort after earlier ones in the atvpcodigo orderings used by the
                    // queries.
                    atvp_destino.setAtvp_codigo(new Date().getTime());
                    atvp_destino.setAtv_codigo(atividade.getCodigo());
                    atvp_destino.setProd_codigo(nextOrigin.getProd_codigo());
                    atvp_destino.setAtvp_destino(true);
                    atvp_destino.setActivity_type(atividade.getActivity_type());
                    atvp_destino.setOrigin(true);

                    // conf produtividade
                    atvp_destino.setFlat_rate(nextOrigin.isFlat_rate());
                    atvp_destino.setSize(nextOrigin.getRate());

                    // Produtos destino
                    long atvCodigo = atividade.getCodigo();
                    String atvFiltro = atividade.getFilterActivityType();
                    List<AtividadeProdutos> alistProDestino = AtividadeProdutos.find(AtividadeProdutos.class, " atvpdestino = 1 and atvcodigo = " + atvCodigo + atvFiltro + " and destroy = 0 order by atvpcodigo desc");

                    // The first successor finds no destination rows, because they were deleted
                    // above, so it splits the sold product by rate. With rate 0.5, sold 100 and
                    // total 200, it gets quantity 50, unit value 4 and total 200. A rate of 0 or
                    // less leaves quantity and unit value unset and only copies the total. Each
                    // later successor splits the newest destination row, the previous successor,
                    // the same way: with rate 0.5 the 50 above give quantity 25, unit value 8 and
                    // total 200. A quantity of 0 gives Infinity or NaN in double arithmetic.
                    if (alistProDestino.isEmpty()) {
                        if (nextOrigin.getRate() > 0) {
                            double qtdRateada = nextOrigin.getRate() * finalProd.getSold_amount();

                            double vlRateada = finalProd.getTotal_value() / qtdRateada;

                            atvp_destino.setSold_amount(qtdRateada);
                            atvp_destino.setUnit_value(vlRateada);
                        }

                        atvp_destino.setTotal_value(finalProd.getTotal_value());
                    } else {
                        AtividadeProdutos atp = alistProDestino.get(0);
                        if (nextOrigin.getRate() > 0) {
                            atvp_destino.setSold_amount(nextOrigin.getRate() * atp.getSold_amount());
                            atvp_destino.setUnit_value(atp.getTotal_value() / atvp_destino.getSold_amount());
                        }
                        atvp_destino.setTotal_value(atp.getTotal_value());
                    }

                    atvp_destino.save();
                } else {
                    precisaRodar = false;
                }
            }

        }

        //Colocando produto destino na tela (id já existe, tem que alterar para que possam ser adicionados mais)
        finalProd.setId(null);
        finalProd.setAtvp_codigo(new Date().getTime());
        finalProd.setProd_codigo(p.getCodigo());
        finalProd.setAtvp_destino(true);

        finalProd.save();

        if (temOrigin) {
            OriginProducts nextOrigin;
            long lastProd = p.getCodigo();
            boolean precisaRodar = true;

            // Walks backwards from p through each product's origin. It stops when there is no
            // OriginProducts row or when a row names the current product as its own origin.
            while (precisaRodar) {
                List<OriginProducts> arrayOP;
                arrayOP = OriginProducts.find(OriginProducts.class, " prodcodigo = " + lastProd);

                if (!arrayOP.isEmpty()) {

                    nextOrigin = arrayOP.get(0);

                    // Recuperando última origem (nextOrigin)
                    if (lastProd != nextOrigin.getOrigin_id()) {
                        lastProd = nextOrigin.getOrigin_id();

                        long prod_codigoAux = nextOrigin.getOrigin_id();
                        List<Products> pList = Products.find(Products.class, " codigo = " + prod_codigoAux);
                        Log.e("LOG","PRODUTO: "+pList.get(0).getName());


                        // Produtos destino da atividade
                        long atvCodigo = atividade.getCodigo();
                        String atvFiltro = atividade.getFilterActivityType();
                        // Finds the non-destination rows created after the last one used. For
                        // example, with source code 100 and rows 200 and 300, the first origin
                        // gets a copy of 200 and the next a copy of 300. A third origin finds none
                        // and gets an empty destination row.
                        List<AtividadeProdutos> arrlistProDestino = AtividadeProdutos.find(AtividadeProdutos.class, " 1=1 and atvpdestino = 0  and atvcodigo = " + atvCodigo + atvFiltro + "  and destroy = 0  and atvpcodigo > " + atvp_id_ordem + " order by atvpcodigo asc");

                        Log.e("LOG", "arrProdAnteriores >: " + new Gson().toJson(arrlistProDestino));

                        List<OriginProducts> lOPTemp3;
                        lOPTemp3 = OriginProducts.find(OriginProducts.class, " prodcodigo = " + lastProd);
                        // The new row is flagged as origin when this ancestor itself comes from
                        // another product.
                        boolean origin = !lOPTemp3.isEmpty();

                        Log.e("LOG", "origin: " + origin);

                        if (arrlistProDestino.isEmpty()) {
                            AtividadeProdutos atvp2 = new AtividadeProdutos();
                            atvp2.setAtvp_codigo(new Date().getTime());
                            atvp2.setAtv_codigo(atividade.getCodigo());
                            atvp2.setProd_codigo(nextOrigin.getOrigin_id());
                            atvp2.setAtvp_destino(true);
                            atvp2.setActivity_type(atividade.getActivity_type());
                            atvp2.setOrigin(origin);

                            atvp2.save();
                        } else {
                            // TODO: VERIFICAR AQUI
                            AtividadeProdutos atv = arrlistProDestino.get(0);

                            // Moving the bound to the copied row's code makes the next ancestor
                            // take the following row. Clearing the id makes save insert a copy and
                            // leave the non-destination row in place.
                            atvp_id_ordem = atv.getAtvp_codigo();
                            atv.setId(null);
                            atv.setAtvp_codigo(new Date().getTime());
                            atv.setProd_codigo(nextOrigin.getOrigin_id());
                            atv.setAtvp_destino(true);
                            atv.setOrigin(origin);
                            atv.save();
                        }
                    } else {
                        precisaRodar = false;
                    }
                } else {
                    precisaRodar = false;
                }
            }
        }

        reset();
    }

    /**
     * Opens the checklist dialog of crops or productions for activity a. The listed maps are
     * edited in place by the adapter and the search, and confirm stores the selection through aux.
     * Any exception while building the dialog is caught and ignored, so the dialog may not appear
     * at all.
     */
    public void setCropSon(final AtividadesLavouras a) {
        try {
            final List<Map<String, Object>> listItens = AtividadePlanejadaTab.getCropsFromActivity(a, null);

            final View dialogView = AlertDialogManager.showView(context, R.layout.dialog_check_options, true, false);

            // The adapter gets an all-checked option only when there is more than one item.
            boolean hasAllChecked = listItens.size() > 1;
            final AtividadesChkAdapter adapter = new AtividadesChkAdapter(context, listItens, "crop", true, hasAllChecked);


            EditText buscadorText = (EditText) dialogView.findViewById(R.id.txtSearch);
            buscadorText.addTextChangedListener(new TextWatcher() {

                // Debounces the search: each keystroke cancels the pending timer and schedules a
                // new one 1000 ms later, so only the text present after a pause of one second is
                // searched. The search runs only when the context is exactly
                // NewAtividadeConclusao.
                private Timer timer = new Timer();
                private final long DELAY = 1000; // in ms

                @Override
                public void afterTextChanged(Editable arg0) {
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(final CharSequence s, int start, int before, int count) {
                    if (context.getClass() == NewAtividadeConclusao.class) {
                        final NewAtividadeConclusao na = (NewAtividadeConclusao) context;

                        timer.cancel();
                        timer = new Timer();
                        timer.schedule(
                                new TimerTask() {
                                    @Override
                                    public void run() {
                                        // The list behind the shown adapter changes on the main thread.
                                        na.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The list is refilled in place, so the adapter,
                                                // which holds the same list, shows the filtered
                                                // items after notifyDataSetChanged.
                                                listItens.clear();
                                                listItens.addAll(AtividadePlanejadaTab.getCropsFromActivity(a, s.toString()));
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                },
                                DELAY
                        );
                    }
                }
            });

            ((TextView) dialogView.findViewById(R.id.txtAtividade)).setText(subAtividadesModel.getName());

            Button btnCancelar = (Button) dialogView.findViewById(R.id.btnCancel);
            btnCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside prevision, cancel marks the activity size as not confirmed and saves
                    // it. The redraw then shows that row as pending.
                    if (!a.isPrevision()) {
                        a.setRealizarTamanhoAtividade(false);
                        a.save();
                    }
                    JaltezoUtils.closeKeyboard(context, dialogView);
                    AlertDialogManager.hideDialog();
                    handOkList.sendMessage(handOkList.obtainMessage());
                }
            });

            Button btnConfirmar = (Button) dialogView.findViewById(R.id.btnConfirmarCkh);
            btnConfirmar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JaltezoUtils.closeKeyboard(context, v);
                    // Outside prevision, confirm marks the size as confirmed and saves it, then
                    // stores the checked crops. Only a redraw follows, which is enough because the
                    // size row reads its crop links from the table on every redraw.
                    if (!a.isPrevision()) {
                        a.setRealizarTamanhoAtividade(true);
                        a.save();
                    }

                    Toast.makeText(context, "#5 - Registro Processado com Sucesso", Toast.LENGTH_SHORT).show();
                    AlertDialogManager.hideDialog();
                    aux.saveLavourasSelecionadas(listItens);
                    processaLista();
                }
            });

            ListView lstDate = (ListView) dialogView.findViewById(R.id.lstChkAtividades);
            lstDate.setAdapter(adapter);
            JaltezoUtils.getTotalHeightofListView(lstDate);
            lstDate.setItemsCanFocus(false);
            lstDate.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            TextView txtSubAtividade = (TextView) dialogView.findViewById(R.id.txtSubAtividade);

            txtSubAtividade.setVisibility(View.VISIBLE);

            // The hint names productions for operational activities and crops (lavouras) for every
            // other type.
            if (a.getActivity_type() == Var.OPERATIONAL_ACTIVITY)
                txtSubAtividade.setText("Selecione produções com datas compatíveis");
            else
                txtSubAtividade.setText("Selecione lavouras com datas compatíveis");

        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the destination rows from the destination product already saved on the activity,
     * using the oldest non-destination product row, which must exist. Nothing happens when no
     * destination product is set (id 0 or less).
     */
    public void configProdutoDestino(){
        if (atividade.getDestiny_product_id() > 0) {
            long dpi = atividade.getDestiny_product_id();
            List<Products> lstp = Products.find(Products.class, " codigo = " + dpi);
            Products is = lstp.get(0);

            long codigo = atividade.getCodigo();
            String filtro = atividade.getFilterActivityType();

            List<AtividadeProdutos> lstAux = AtividadeProdutos.find(AtividadeProdutos.class, " atvpdestino = 0 and atvcodigo = " + codigo + filtro + " and destroy = 0 order by atvpcodigo asc");
            AtividadeProdutos atvp = lstAux.get(0);

            configProdutoDestino(is, atvp);
        }
    }
}
