/*
 * Renders a read-only summary of an activity's recorded execution inside a tab of the host
 * AtividadePlanejadaTab. onCreateView reads the activity model from the host and resolves its
 * sub-type, specific case and category. onResume pulls the current list of AtividadesLavouras
 * entries from the host and posts a message to handOkList, whose handleMessage rebuilds the whole
 * list. For each entry it queries the local database through the ORM and appends cells in a fixed
 * order: filled-in fields, locations, products, resources, custom parameters, notes and a
 * separator. Because handleMessage reads fields set in both lifecycle methods, it relies on
 * onCreateView having run, and on onResume setting lstLavouras before the message is sent.
 */
package br.com.jaltezo.trabalhador.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.AtividadePlanejadaTab;
import br.com.jaltezo.trabalhador.NewAtividadeAux;
import br.com.jaltezo.trabalhador.R;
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
import br.com.jaltezo.trabalhador.model.Maquinas;
import br.com.jaltezo.trabalhador.model.OriginProducts;
import br.com.jaltezo.trabalhador.model.Outros;
import br.com.jaltezo.trabalhador.model.ParametrosCustomizavel;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.model.Products;
import br.com.jaltezo.trabalhador.model.RecursosAtividade;
import br.com.jaltezo.trabalhador.model.SubTiposAtividades;
import br.com.jaltezo.trabalhador.utils.FloatUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import com.orm.query.Condition;
import com.orm.query.Select;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds no view state beyond rootview; every resume discards the item list and builds it again
 * from the database.
 */
public class RealizacaoTabFagment extends Fragment implements View.OnClickListener {

    /**
     * Specific case of the sub-type, such as "productivity", "commercialization", "storing",
     * "buy", "monitoring" or "lost". It selects which product figures are printed. It is the
     * receiver of equals calls, so it has to be non-null once any product row is built.
     */
    private String specific_case;
    /**
     * Host activity, cast in onCreateView. It supplies the activity model and, on each resume, the
     * list of entries.
     */
    private AtividadePlanejadaTab activity;
    /**
     * Activity being shown. Its type gates the location section and the operational product
     * reordering, and its code picks the area unit.
     */
    private AtividadesLavouras atividadeModel;
    /**
     * Looked up from the activity's sub-kind; it is used only to derive specific_case and the
     * category.
     */
    private SubTiposAtividades subAtividadesModel;
    /**
     * Category of the activity. Its value "operational_unit" switches product rows to the
     * detailed, labelled volume and value layout.
     */
    private Categorias categoriasModel;
    /**
     * Entries rendered by the handler, refreshed from the host in every onResume so that returning
     * to the tab shows current data.
     */
    private List<AtividadesLavouras> lstLavouras;

    /**
     * Root view inflated in onCreateView; the handler looks up the lnlItens container inside it.
     */
    View rootview;
    Bundle b;

    /**
     * Created as a field initializer, so the handler is bound to the looper of the thread that
     * constructs the fragment. Posting to it defers the rebuild until after onResume has returned.
     */
    @SuppressLint("HandlerLeak")
    Handler handOkList = new Handler() {

        // Clears lnlItens and fills a fresh vertical container with one group of sections per
        // entry, then attaches that container. Outside the two try blocks, each query result
        // indexed with get(0) is expected to have a row; an empty result throws out of this
        // method, and the container stays cleared.
        public void handleMessage(Message msg) {

            // Converts dp to pixels for the current display density: padding is used for section
            // headers and outer margins, paddingCell for ordinary rows.
            int padding = JaltezoUtils.dpToPx(getContext(), 8);
            int paddingCell = JaltezoUtils.dpToPx(getContext(), 16);

            // Inflater taken from the host activity. Every cell below uses the same
            // atividadeplanejada_cell layout, with a txtLabel title and a txtSubLabel subtitle.
            LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
            LinearLayout lnlItenList = (LinearLayout) rootview.findViewById(R.id.lnlItens);
            // The container must hold nothing from a previous resume before the new content is
            // added, otherwise the rows would be duplicated.
            lnlItenList.removeAllViews();
            lnlItenList.removeAllViewsInLayout();
            // All cells go into this intermediate container, which is attached to lnlItens once at
            // the end.
            LinearLayout listItems = new LinearLayout(getContext());
            listItems.setOrientation(LinearLayout.VERTICAL);
            listItems.setBackgroundColor(getResources().getColor(R.color.white));
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            parms.setMargins(padding, padding, padding, 0);

            // Each entry contributes its own sequence of sections, closed by a separator cell.
            for (AtividadesLavouras atv : lstLavouras) {

                long atv_codigo = atv.getCodigo();
                String actFilter = atv.getFilterActivityType();
                // The string from getFilterActivityType is appended directly after the code
                // number, so it has to carry its own leading space and connector, or be empty.
                List<CamposAtividade> listaCampos = CamposAtividade.find(CamposAtividade.class, " atvcodigo = " + atv_codigo + actFilter);

                for (CamposAtividade campoAtv : listaCampos) {

                    // Fields still at the placeholder "INSERIR VALOR", or blank, produce no cell.
                    if (campoAtv.getValue().equals("INSERIR VALOR") || campoAtv.getValue().equals("")) {
                        continue;
                    }

                    // The field's form key links it to the Forms row that holds its display label.
                    String campo_codigo = campoAtv.getForm();

                    Select select = Select.from(Forms.class);
                    Condition[] conditions = new Condition[1];
                    conditions[0] = Condition.prop("codigo").eq(campo_codigo);
                    List<Forms> lstForms = select.where(conditions).list();

                    Forms cmp = lstForms.get(0);

                    // Forms with an empty label produce no cell.
                    if ("".equals(cmp.getLabel())) {
                        continue;
                    }

                    // Inflated without a parent, so each cell takes its layout params from
                    // listItems when it is added.
                    View item = vi.inflate(R.layout.atividadeplanejada_cell, null);
                    item.findViewById(R.id.lnlCell).setPadding(paddingCell, paddingCell, paddingCell, paddingCell);

                    TextView txtLabel = (TextView) item.findViewById(R.id.txtLabel);
                    txtLabel.setText(cmp.getLabel());

                    TextView txtSubLabel = (TextView) item.findViewById(R.id.txtSubLabel);
                    txtSubLabel.setText(campoAtv.getValue());
                    // The description field is held back here; it is shown later under the notes
                    // header.
                    if (!cmp.getCodigo().equals("description")) {
                        listItems.addView(item);
                    }
                }

                // Whether the location section appears depends on the host activity's type, while
                // the branch inside picks machine, building or crop by each entry's own type. Any
                // other activity type skips the section entirely.
                if (atividadeModel.getActivity_type() == Var.CROP_ACTIVITY ||
                        atividadeModel.getActivity_type() == Var.DAY_ACTIVITY ||
                        atividadeModel.getActivity_type() == Var.OPERATIONAL_ACTIVITY ||
                        atividadeModel.getActivity_type() == Var.MACHINE_ACTIVITY ||
                        atividadeModel.getActivity_type() == Var.BUILDING_ACTIVITY) {

                    long codAtv = atv.getCodigo();
                    String atvfilter = atv.getFilterLavouras();
                    // Same filtering pattern as the field query above, using the fragment from
                    // getFilterLavouras after the entry code.
                    List<LavourasMaquinasAtivasAtividade> lstLaa = LavourasMaquinasAtivasAtividade.find(LavourasMaquinasAtivasAtividade.class, " atvcodigo = " + codAtv + atvfilter);
                    Log.e("LOG", "lstLaa: " + lstLaa.size() + " - " + atv.getCodigo());
                    for (LavourasMaquinasAtivasAtividade laa : lstLaa) {

                        View item = vi.inflate(R.layout.atividadeplanejada_cell, null);
                        item.findViewById(R.id.lnlCell).setPadding(paddingCell, paddingCell, paddingCell, paddingCell);

                        TextView txtLabel = (TextView) item.findViewById(R.id.txtLabel);
                        TextView txtSubLabel = (TextView) item.findViewById(R.id.txtSubLabel);

                        // A missing machine, building or crop row makes get(0) throw. The catch
                        // still adds the cell, but with the not-found text and "0.0", so one
                        // dangling reference does not stop the rest of the list.
                        try {

                            // Machines and buildings show only a name. The crop case puts the
                            // formatted area in the subtitle, followed by a space and the crop's
                            // unit.
                            if (atv.getActivity_type() == Var.MACHINE_ACTIVITY) {
                                Maquinas maquinas = Maquinas.find(Maquinas.class, " codigo = " + laa.getMaq_codigo()).get(0);
                                txtLabel.setText(maquinas.getName());
                                txtSubLabel.setText("");
                            } else if (atv.getActivity_type() == Var.BUILDING_ACTIVITY) {
                                long codBuilding = laa.getBld_codigo();
                                Instalacoes instalacoes = Instalacoes.find(Instalacoes.class, " codigo = " + codBuilding).get(0);
                                txtLabel.setText(instalacoes.getName());
                                txtSubLabel.setText("");
                            } else {
                                long codLavoura = laa.getLav_codigo();
                                Lavouras lav = Lavouras.find(Lavouras.class, " codigo = " + codLavoura).get(0);
                                txtLabel.setText(lav.getName());
                                txtSubLabel.setText(FloatUtils.formatDecimal(laa.getHa()) + " " + lav.getUnit());
                            }

                        } catch (Exception e) {
                            txtLabel.setText("Item Não Encontrado");
                            txtSubLabel.setText("0.0");
                        }

                        listItems.addView(item);


                    }

                }

                // Products not flagged as destroyed, highest atvpcodigo first.
                List<AtividadeProdutos> atividadeProdutos = AtividadeProdutos.find(AtividadeProdutos.class, " atvcodigo = " + atv.getCodigo() + " and activitytype = " + atv.getActivity_type() + " and destroy = 0 order by atvpcodigo desc");
                // Applies to operational activities only. When the product with the highest
                // atvpcodigo is a final product, the list is read again in ascending order. For
                // example, codes 9, 6, 4 with 9 final appear as 4, 6, 9, so the final product is
                // listed last.
                if (!atividadeProdutos.isEmpty() && atividadeModel.getActivity_type() == Var.OPERATIONAL_ACTIVITY) {

                    long prod_codigo = (atividadeProdutos.get(0)).getProd_codigo();
                    Products prod = Products.find(Products.class, " codigo = " + prod_codigo).get(0);

                    if (prod.isProd_final()) {
                        atividadeProdutos = AtividadeProdutos.find(AtividadeProdutos.class, " atvcodigo = " + atv.getCodigo() + " and activitytype = " + atv.getActivity_type() + " and destroy = 0 order by atvpcodigo asc");
                    }

                }

                // The section header and the product rows are built only when at least one product
                // exists.
                if (atividadeProdutos.size() > 0) {

                    View item = vi.inflate(R.layout.atividadeplanejada_cell, null);
                    // Header cells use the smaller padding, hide the subtitle and get a shaded
                    // background; the same pattern recurs for each section header below.
                    item.findViewById(R.id.lnlCell).setPadding(padding, padding, padding, padding);
                    item.findViewById(R.id.txtSubLabel).setVisibility(View.GONE);
                    item.setBackgroundColor(Color.parseColor("#F5F9F8"));

                    TextView txtLabel = (TextView) item.findViewById(R.id.txtLabel);
                    txtLabel.setText("INFORMAÇÕES ADICIONAIS");
                    txtLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                    listItems.addView(item);

                    View itemModel = vi.inflate(R.layout.atividadeplanejada_cell, null);

                    TextView txtLabelItemModel = (TextView) itemModel.findViewById(R.id.txtLabel);
                    txtLabelItemModel.setText("Produções");

                    String lavouras = "";
                    List<Map<String, Object>> laa = NewAtividadeAux.getLavourasMaquinasAtivasAtividade(atv);
                    for (Map<String, Object> cursorLav : laa) {
                        lavouras += ", " + cursorLav.get("name");
                    }
                    if (!lavouras.isEmpty()) {
                        lavouras = lavouras.substring(1, lavouras.length());
                    }

                    TextView txtSubLabelItemModel = (TextView) itemModel.findViewById(R.id.txtSubLabel);
                    txtSubLabelItemModel.setText(lavouras);

                    // Area unit taken from the host activity's code; it is used only as the
                    // per-area denominator for non-final origin products.
                    String unid = JaltezoUtils.getUnidadeMedidaHa(atividadeModel.getCodigo());

                    // One cell per product: the title is the product name, and the subtitle is
                    // whatever txtData accumulates from the figures the case calls for.
                    for (AtividadeProdutos atvp : atividadeProdutos) {

                        String txtData = "";

                        View itemProduto = vi.inflate(R.layout.atividadeplanejada_cell, null);
                        itemProduto.findViewById(R.id.lnlCell).setPadding(paddingCell, paddingCell, paddingCell, paddingCell);

                        TextView txtLabelProduto = (TextView) itemProduto.findViewById(R.id.txtLabel);
                        TextView txtSubLabelProduto = (TextView) itemProduto.findViewById(R.id.txtSubLabel);

                        Select selProd = Select.from(Products.class);
                        Condition[] condProd = new Condition[1];
                        condProd[0] = Condition.prop("codigo").eq(atvp.getProd_codigo());
                        List<Products> lstProducts = selProd.where(condProd).list();


                        Products product = lstProducts.get(0);
                        txtLabelProduto.setText(product.getName());

                        // Operational-unit categories get labelled, multi-line figures; every
                        // other category falls through to the shorter formats in the else branch.
                        if (categoriasModel.getValue().equals("operational_unit")) {

                            // Origin products look up their own record by prodcodigo. Other
                            // products look for the record whose originid is this product; for
                            // example, non-origin product 42 queries originid = 42.
                            String col = "prodcodigo";
                            if (atvp.isOrigin()) {
                                col = "prodcodigo";
                            } else {
                                col = "originid";
                            }

                            List<OriginProducts> lstOProd = OriginProducts.find(OriginProducts.class, col + " = " + atvp.getProd_codigo());
                            // oprod stays null when nothing matches, and later lines use that null
                            // to decide whether the size is printed as a unit volume.
                            OriginProducts oprod = null;
                            if (!lstOProd.isEmpty()) {
                                oprod = lstOProd.get(0);
                            }

                            // An origin product with a matching record first prints that record's
                            // rate name together with the recorded size.
                            if (atvp.isOrigin() && oprod != null) {
                                txtData += oprod.getRate_name() + ": " + FloatUtils.formatDecimal(atvp.getSize()) + "\n";
                            }

                            // Final products choose their lines from specific_case. A case not
                            // listed here leaves txtData holding at most the rate line.
                            if (product.isProd_final()) {
                                if (specific_case.equals("productivity") || specific_case.equals("productivity_2")) {
                                    txtData += "Volume Total: " + FloatUtils.formatDecimal(atvp.getProduction()) + " " + product.getUnit() + "\n";
                                    txtData += "Volume Unitário: " + FloatUtils.formatDecimal(atvp.getProductivity()) + " " + product.getUnit() + "\n";
                                } else if (specific_case.equals("commercialization")) {
                                    // The unit-volume line built from the size appears only when
                                    // no origin record was found.
                                    if (oprod == null) {
                                        txtData += "Volume Unitário: " + FloatUtils.formatDecimal(atvp.getSize()) + " " + product.getUnit() + "\n";
                                    }
                                    txtData += "Volume Total: " + FloatUtils.formatDecimal(atvp.getSold_amount()) + " " + product.getUnit() + "\n";
                                    txtData += "Valor Unitário: " + FloatUtils.formataMoeda(atvp.getUnit_value()) + "/" + product.getUnit() + "\n";
                                    txtData += "Valor Total: " + FloatUtils.formataMoeda(atvp.getTotal_value()) + "\n";
                                } else if (specific_case.equals("storing")) {
                                    txtData += "Volume Total: " + FloatUtils.formatDecimal(atvp.getStored_amount()) + "\n";
                                } else if (specific_case.equals("buy")) {
                                    if (oprod == null) {
                                        txtData += "Volume Unitário: " + FloatUtils.formatDecimal(atvp.getSize()) + " " + product.getUnit() + "\n";
                                    }
                                    txtData += "Volume Total: " + FloatUtils.formatDecimal(atvp.getAmount()) + " " + product.getUnit() + "\n";
                                    txtData += "Valor Unitário: " + FloatUtils.formataMoeda(atvp.getUnit_value()) + " " + product.getUnit() + "\n";
                                    txtData += "Valor Total: " + FloatUtils.formataMoeda(atvp.getTotal_value()) + "\n";
                                } else if (specific_case.equals("monitoring") || specific_case.equals("lost")) {
                                    txtData += "Volume Total: " + FloatUtils.formatDecimal(atvp.getAmount()) + " " + product.getUnit() + "\n";
                                }
                            } else {
                                // A non-final origin product shows productivity per area unit: a
                                // productivity P becomes formatDecimal(P), a space, the product
                                // unit, "/" and unid.
                                if (!product.isProd_final() && atvp.isOrigin()) {
                                    txtData += "Volume Total: " + FloatUtils.formatDecimal(atvp.getProduction()) + " " + product.getUnit() + "\n";
                                    txtData += "Volume Unitário: " + FloatUtils.formatDecimal(atvp.getProductivity()) + " " + product.getUnit() + "/" + unid + "\n";
                                } else if (!atvp.isOrigin()) {
                                    // A non-origin product with an origin record takes the
                                    // per-unit label from that record's unit; without one, both
                                    // lines use the product's own unit.
                                    if (!lstOProd.isEmpty()) {
                                        txtData += "Volume Total: " + FloatUtils.formatDecimal(atvp.getProduction()) + " " + product.getUnit() + "\n";
                                        txtData += "Volume Unitário: " + FloatUtils.formatDecimal(atvp.getProductivity()) + " " + oprod.getUnit() + "\n";
                                    } else {
                                        txtData += "Volume Total: " + FloatUtils.formatDecimal(atvp.getProduction()) + " " + product.getUnit() + "\n";
                                        txtData += "Volume Unitário: " + FloatUtils.formatDecimal(atvp.getProductivity()) + " " + product.getUnit() + "\n";
                                    }
                                }
                            }


                        } else {

                            // Other categories: storing shows the stored amount; otherwise
                            // atvp_tipo decides between bare figures and labelled ones.
                            if (specific_case.equals("storing")) {
                                txtData = "Quantidade armazenada: " + FloatUtils.formatDecimal(atvp.getStored_amount()) + " " + product.getUnit();
                            } else {
                                System.out.println("atvp.getAtvp_tipo(): " + atvp.getAtvp_tipo());
                                // Rows whose type is not "PRODUTIVIDADE" get unlabelled values.
                                // For commercialization, the sold amount is joined by plain string
                                // concatenation rather than through FloatUtils.
                                if (!atvp.getAtvp_tipo().equals("PRODUTIVIDADE")) {
                                    if (specific_case.equals("productivity")) {
                                        txtData = FloatUtils.formatDecimal(atvp.getProductivity()) + " " + product.getUnit();
                                    } else if (specific_case.equals("commercialization")) {
                                        txtData += FloatUtils.formataMoeda(atvp.getUnit_value()) + "\n";
                                        txtData += atvp.getSold_amount() + " " + product.getUnit();
                                    }
                                } else {
                                    // For "PRODUTIVIDADE" rows, productivity is always written per
                                    // ha here, unlike the unid denominator used in the operational
                                    // branch.
                                    if (specific_case.equals("productivity")) {
                                        txtData = "Produtividade: " + FloatUtils.formatDecimal(atvp.getProductivity()) + " " + product.getUnit() + " / ha";
                                    } else if (specific_case.equals("commercialization")) {
                                        txtData = "Valor em R$: " + FloatUtils.formataMoeda(atvp.getUnit_value()) + " R$ / " + product.getUnit() + "\n";
                                        txtData += "Quantidade Vendida: " + FloatUtils.formatDecimal(atvp.getSold_amount()) + " " + product.getUnit();
                                    }
                                }
                            }
                        }

                        // A case not matched above leaves txtData empty; the subtitle is then
                        // blank, but the cell is still added.
                        txtSubLabelProduto.setText(txtData);
                        listItems.addView(itemProduto);
                    }
                }

                // Resources linked to the entry for the same activity type as the entry.
                List<RecursosAtividade> lstRecAtividade = RecursosAtividade.find(RecursosAtividade.class, " atvcodigo = " + atv.getCodigo() + " and activitytype = " + atv.getActivity_type());

                if (lstRecAtividade.size() > 0) {

                    View itemModel = vi.inflate(R.layout.atividadeplanejada_cell, null);
                    itemModel.findViewById(R.id.lnlCell).setPadding(padding, padding, padding, padding);
                    itemModel.findViewById(R.id.txtSubLabel).setVisibility(View.GONE);
                    itemModel.setBackgroundColor(Color.parseColor("#F5F9F8"));

                    TextView txtLabel = (TextView) itemModel.findViewById(R.id.txtLabel);
                    txtLabel.setText("RECURSOS EMPREGADOS");
                    txtLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                    listItems.addView(itemModel);

                    for (RecursosAtividade recurso : lstRecAtividade) {

                        View item = vi.inflate(R.layout.atividadeplanejada_cell, null);
                        item.findViewById(R.id.lnlCell).setPadding(paddingCell, paddingCell, paddingCell, paddingCell);

                        TextView txtLabelRecurso = (TextView) item.findViewById(R.id.txtLabel);

                        // tipo picks which table the resource code refers to. An unrecognised type
                        // leaves the title at the layout's default text.
                        String tipo = recurso.getReca_tipo();
                        long codigo = recurso.getReca_recursocodigo();

                        if (tipo.equals("people")) {
                            Pessoas pes = Pessoas.find(Pessoas.class, " codigo = " + codigo).get(0);
                            txtLabelRecurso.setText(pes.getName());
                        } else if (tipo.equals("supplies")) {
                            Insumos isn = Insumos.find(Insumos.class, " codigo = " + codigo).get(0);
                            txtLabelRecurso.setText(isn.getName());
                        } else if (tipo.equals("machinery")) {
                            Maquinas maq = Maquinas.find(Maquinas.class, " codigo = " + codigo).get(0);
                            txtLabelRecurso.setText(maq.getName());
                        } else if (tipo.equals("buildings")) {
                            Instalacoes ins = Instalacoes.find(Instalacoes.class, " codigo = " + codigo).get(0);
                            txtLabelRecurso.setText(ins.getName());
                        } else if (tipo.equals("others")) {
                            Outros out = Outros.find(Outros.class, " codigo = " + codigo).get(0);
                            txtLabelRecurso.setText(out.getName());
                        }

                        TextView txtSubLabel = (TextView) item.findViewById(R.id.txtSubLabel);

                        String txtSub = "";

                        // Type value "D" stores a range in hrinicio and hrfim. People show the
                        // range as raw text, supplies as numbers with the supply unit, buildings
                        // as hours, and anything else as bare numbers. Any other type value uses
                        // the total in valortotal instead.
                        if (recurso.getReca_tipovalor().equals("D")) {
                            if (recurso.getReca_tipo() == null) {
                                txtSub = recurso.getReca_hrinicio() + " - " + recurso.getReca_hrfim();
                            } else {
                                switch (recurso.getReca_tipo()) {
                                    case "people":
                                        txtSub = recurso.getReca_hrinicio() + " - " + recurso.getReca_hrfim();
                                        break;
                                    case "supplies":

                                        Select select = Select.from(Insumos.class);
                                        Condition[] conditions;
                                        conditions = new Condition[1];
                                        conditions[0] = Condition.prop("codigo").eq(recurso.getReca_recursocodigo());

                                        List<Insumos> insumos = select.where(conditions).list();

                                        Insumos i = insumos.get(0);

                                        // Both bounds go through unFormatDecimal and then
                                        // formatDecimal, so the stored text is normalised to the
                                        // FloatUtils display format before the supply unit is
                                        // appended.
                                        txtSub = FloatUtils.formatDecimal(FloatUtils.unFormatDecimal(recurso.getReca_hrinicio())) +
                                                " - " +
                                                FloatUtils.formatDecimal(FloatUtils.unFormatDecimal(recurso.getReca_hrfim())) +
                                                " " + i.getUnit();

                                        break;
                                    case "buildings":

                                        select = Select.from(Instalacoes.class);
                                        conditions = new Condition[1];
                                        conditions[0] = Condition.prop("codigo").eq(recurso.getReca_recursocodigo());
                                        List<Instalacoes> instalacoes = select.where(conditions).list();

                                        Instalacoes instalacaoModel = instalacoes.get(0);

                                        // Buildings show the range in hours, with "h" after each
                                        // bound.
                                        txtSub = FloatUtils.formatDecimal(FloatUtils.unFormatDecimal(recurso.getReca_hrinicio())) +
                                                "h - " +
                                                FloatUtils.formatDecimal(FloatUtils.unFormatDecimal(recurso.getReca_hrfim())) +
                                                "h";
                                        break;
                                    default:

                                        txtSub = FloatUtils.formatDecimal(FloatUtils.unFormatDecimal(recurso.getReca_hrinicio())) +
                                                " - " +
                                                FloatUtils.formatDecimal(FloatUtils.unFormatDecimal(recurso.getReca_hrfim()));
                                }
                            }
                        } else {
                            // Totals: supplies and others are followed by their own unit, and
                            // anything else is read as hours. A null or empty total prints as 0.
                            String value = recurso.getReca_valortotal();

                            if (recurso.getReca_tipo().equals("supplies")) {

                                Select selectIn = Select.from(Insumos.class);
                                Condition[] conditions = new Condition[1];
                                conditions[0] = Condition.prop("codigo").eq(recurso.getReca_recursocodigo());
                                List<Insumos> lstInsumo = selectIn.where(conditions).list();
                                Insumos insumosModel = lstInsumo.get(0);

                                if (value == null || value.length() == 0) {
                                    txtSub = "0" + " " + insumosModel.getUnit();
                                } else {
                                    // Double.parseDouble needs plain Java number syntax.
                                    // DecimalFormat("#.###") keeps at most three fraction digits,
                                    // so 2.34567 prints as 2.346 and 4.0 as 4, using the default
                                    // locale's separator.
                                    double valor = Double.parseDouble(String.valueOf(recurso.getReca_valortotal()));
                                    DecimalFormat df = new DecimalFormat("#.###");
                                    txtSub = df.format(valor) + " " + insumosModel.getUnit();
                                }
                            } else if (recurso.getReca_tipo().equals("others")) {

                                Select selectOther = Select.from(Outros.class);
                                Condition[] conditions = new Condition[1];
                                conditions[0] = Condition.prop("codigo").eq(recurso.getReca_recursocodigo());
                                List<Outros> lstInsumo = selectOther.where(conditions).list();
                                Outros outrorModel = lstInsumo.get(0);

                                if (value == null || value.length() == 0) {
                                    txtSub = "0" + " " + outrorModel.getUnit();
                                } else {
                                    // Others parse and format through FloatUtils rather than
                                    // DecimalFormat.
                                    txtSub = FloatUtils.formatDecimal(FloatUtils.unFormatDecimal(recurso.getReca_valortotal())) + " " + outrorModel.getUnit();
                                }

                            } else {

                                if (value == null || value.length() == 0) {
                                    txtSub = "0" + " h";
                                } else {
                                    double valor = Double.parseDouble(String.valueOf(recurso.getReca_valortotal()));
                                    DecimalFormat df = new DecimalFormat("#.###");
                                    txtSub = df.format(valor) + " h";
                                }
                            }
                        }

                        txtSubLabel.setText(txtSub);

                        listItems.addView(item);

                    }
                }

                long atv_codigo2 = atv.getCodigo();
                // Custom parameters are filtered only by entry code, without the activity type
                // that the product and resource queries also use.
                List<AtividadeParametrosCustomizaveis> lstAtvParamCustom = AtividadeParametrosCustomizaveis.find(AtividadeParametrosCustomizaveis.class, "atvcodigo = " + atv_codigo2);


                if (!lstAtvParamCustom.isEmpty()) {

                    View itemModel = vi.inflate(R.layout.atividadeplanejada_cell, null);
                    itemModel.findViewById(R.id.lnlCell).setPadding(padding, padding, padding, padding);
                    itemModel.findViewById(R.id.txtSubLabel).setVisibility(View.GONE);
                    itemModel.setBackgroundColor(Color.parseColor("#F5F9F8"));

                    TextView txtLabel = (TextView) itemModel.findViewById(R.id.txtLabel);
                    txtLabel.setText("PARAMETROS CUSTOMIZÁVEIS");
                    txtLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                    listItems.addView(itemModel);

                    for (AtividadeParametrosCustomizaveis apc : lstAtvParamCustom) {

                        long codigo = apc.getParam_codigo();
                        // Resolves the parameter definition for its name and unit; the subtitle is
                        // the stored value followed by that unit.
                        ParametrosCustomizavel lstPC = ParametrosCustomizavel.find(ParametrosCustomizavel.class, " codigo = " + codigo).get(0);

                        View item = vi.inflate(R.layout.atividadeplanejada_cell, null);
                        item.findViewById(R.id.lnlCell).setPadding(paddingCell, paddingCell, paddingCell, paddingCell);

                        TextView txtLabelParam = (TextView) item.findViewById(R.id.txtLabel);
                        txtLabelParam.setText(lstPC.getName());

                        TextView txtSubLabel = (TextView) item.findViewById(R.id.txtSubLabel);
                        txtSubLabel.setText(apc.getValue() + " " + lstPC.getUnit());

                        listItems.addView(item);

                    }


                }

                // The notes header is built for every entry, but it is added only after a
                // description is found.
                View itemModel = vi.inflate(R.layout.atividadeplanejada_cell, null);
                itemModel.findViewById(R.id.lnlCell).setPadding(padding, padding, padding, padding);
                itemModel.findViewById(R.id.txtSubLabel).setVisibility(View.GONE);
                itemModel.setBackgroundColor(Color.parseColor("#F5F9F8"));

                TextView txtLabel = (TextView) itemModel.findViewById(R.id.txtLabel);
                txtLabel.setText("NOTAS");
                txtLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                View itemDescricao = vi.inflate(R.layout.atividadeplanejada_cell, null);
                itemDescricao.findViewById(R.id.lnlCell).setPadding(paddingCell, paddingCell, paddingCell, paddingCell);
                itemDescricao.findViewById(R.id.txtSubLabel).setVisibility(View.GONE);

                TextView txtLabelDescricao = (TextView) itemDescricao.findViewById(R.id.txtLabel);
                // If no description row exists, get(0) throws and the catch skips both notes
                // cells, so the header and the text appear together or not at all.
                try {

                    long codAtv = atv.getCodigo();
                    //Descricao
                    CamposAtividade desc = CamposAtividade.find(CamposAtividade.class, " atvcodigo = " + codAtv + " and form = 'description'").get(0);
                    txtLabelDescricao.setText(desc.getValue());
                    listItems.addView(itemModel);
                    listItems.addView(itemDescricao);


                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Blank cell with a grey background that separates one entry's sections from the
                // next.
                View itemSeparator = vi.inflate(R.layout.atividadeplanejada_cell, null);
                itemSeparator.findViewById(R.id.lnlCell).setPadding(paddingCell, paddingCell, paddingCell, paddingCell);
                itemSeparator.findViewById(R.id.txtSubLabel).setVisibility(View.GONE);
                itemSeparator.setBackgroundColor(Color.parseColor("#eeeeee"));

                TextView txtLabelSeparator = (TextView) itemSeparator.findViewById(R.id.txtLabel);
                txtLabelSeparator.setText("");

                listItems.addView(itemSeparator);

            }

            // The filled container is attached once, with margins on the left, top and right only.
            lnlItenList.addView(listItems, JaltezoUtils.setMargin(getContext(), padding, padding, padding, 0));
        }
    };

    /**
     * Inflates the layout and resolves the model data the handler needs. The host has to be an
     * AtividadePlanejadaTab, or the cast throws. The steps depend on each other: the sub-type
     * comes from the activity, and both specific_case and the category come from that sub-type.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.atividade_pessoa_planejamento, container, false);
        activity = (AtividadePlanejadaTab) getActivity();
        atividadeModel = activity.getAtividadeModel();
        subAtividadesModel = NewAtividadeAux.getSubTiposAtividades(atividadeModel.getSub_kind_activity());
        specific_case = subAtividadesModel.getSpecific_case();
        categoriasModel = NewAtividadeAux.getCategoriaAtividade(atividadeModel.getKind_activity(), subAtividadesModel.getActivity_type());
        return rootview;
    }

    /**
     * Refreshes the entry list from the host before posting the rebuild, so each resume renders
     * the host's current entries.
     */
    @Override
    public void onResume() {
        super.onResume();
        System.out.println("onResume Fragment");
        lstLavouras = activity.getLstLavouras();
        // obtainMessage takes a message from the shared pool; handleMessage ignores its contents
        // and treats it only as a trigger.
        handOkList.sendMessage(this.handOkList.obtainMessage());
    }

    @Override
    public void onClick(View v) {

    }
}
