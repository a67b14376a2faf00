/*
 * Builds and edits the product rows of one activity's operational unit list. getView inflates a
 * row per AtividadeProdutos item and fills its labels from whether the product is final and from
 * the sub-activity's specific_case. Outside prevision mode it also sets a status icon from the
 * item's tri-state check fields. Tapping a row opens one of three edit dialogs, whose confirm
 * handlers derive size, production, productivity, amounts and money values from the typed figure
 * and a multiplier, then save the item. configValueUnit then walks the chain of products derived
 * from the edited one, recomputing and saving each. All steps share the activity, specific_case,
 * unidadeMedidaHa and totalHa set in the constructor.
 */
package br.com.jaltezo.trabalhador.celulas;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jaltezo.trabalhador.AlertDialogManager;
import br.com.jaltezo.trabalhador.NewAtividadeAux;
import br.com.jaltezo.trabalhador.NewAtividadeConclusao;
import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.auxiliares.Auxiliar;
import br.com.jaltezo.trabalhador.model.AtividadeProdutos;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.Categorias;
import br.com.jaltezo.trabalhador.model.LavourasMaquinasAtivasAtividade;
import br.com.jaltezo.trabalhador.model.OriginProducts;
import br.com.jaltezo.trabalhador.model.Products;
import br.com.jaltezo.trabalhador.model.SubTiposAtividades;
import br.com.jaltezo.trabalhador.utils.CheckBoxTriStates;
import br.com.jaltezo.trabalhador.utils.DB;
import br.com.jaltezo.trabalhador.utils.FloatUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;

/**
 * One instance serves a single activity. getView, the three dialogs and configValueUnit all read
 * the lookups the constructor makes, so build a new instance when the activity changes.
 */
public class CellUnidadeOperacional {

    /**
     * These are local copies of Var's tri-state values. getView compares atvp_chkcampoa and
     * atvp_chkcampob against them to pick the status icon and to bump the counters below.
     */
    private int CHECKED = Var.CHECKED;
    private int UNCHECKED = Var.UNCHECKED;
    private int UNKNOW = Var.UNKNOW;
    /**
     * Counters of pending, concluded and voided check fields. Each getView call outside prevision
     * mode adds to them and nothing here resets them, so they grow over every row this instance
     * builds.
     */
    private int qtdPendentes = 0;
    private int qtdConcluidos = 0;
    private int qtdAnulados = 0;
    /**
     * The sub-activity's case string, set once in the constructor. Every per-case branch in
     * getView, settingTipo1, clickConfirmar and configValueUnit tests it with equals, so a value
     * that matches no branch skips that branch's setup or arithmetic.
     */
    private String specific_case;
    private Context context;
    /**
     * Its only use is to log a derived item as JSON in configValueUnit.
     */
    private Gson gson = new Gson();

    private AtividadesLavouras atividade;
    private Categorias categoriasModel;
    private SubTiposAtividades subAtividadesModel;

    /**
     * The area unit label. It is appended after a slash to per-area figures and to the per-area
     * unit labels of the dialogs.
     */
    private String unidadeMedidaHa;
    /**
     * The summed area of the activity, used as the divisor that turns a production into a
     * productivity. Each division by it first tests for 0.0 and then yields 0 instead of dividing.
     */
    private Double totalHa;

    /**
     * Resolves once everything that depends only on the activity. The sub-activity's specific_case
     * drives all later branching. NewAtividadeAux.getSubTiposAtividades has to return a non-null
     * result here, because its getSpecific_case is called straight away.
     */
    public CellUnidadeOperacional(Context context, AtividadesLavouras atividade) {
        this.context = context;
        this.atividade = atividade;
        this.subAtividadesModel = NewAtividadeAux.getSubTiposAtividades(atividade.getSub_kind_activity());
        this.specific_case = subAtividadesModel.getSpecific_case();
        this.unidadeMedidaHa = JaltezoUtils.getUnidadeMedidaHa(atividade.getCodigo());
        // getTotalHa writes the totalHa field itself, so this assignment stores the same sum a
        // second time.
        this.totalHa = getTotalHa(atividade.getCodigo());
    }

    // Criando a lógica do getView da modulo
    public View getView(final AtividadeProdutos atvp) {
        // Builds one row for atvp. It looks up the product and its origin row, fills the labels
        // per case, and sets the status icon when the activity is not a prevision. It attaches the
        // tap handler to lnlRoot only when the item is not the destination (isAtvp_destino), so
        // destination rows cannot open an edit dialog. Every call inflates a fresh view with no
        // parent, so nothing is reused between rows.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The product is the first whose codigo equals the item's prod_codigo. When nothing
        // matches, get(0) throws and no row is returned.
        final Products produto = Select.from(Products.class)
                .where(Condition.prop("codigo").eq(Long.valueOf(atvp.getProd_codigo()))).list().get(0);

        OriginProducts origin = null;

        View viewMaquina = inflater.inflate(R.layout.recursos_produtos_cell, null);

        ImageView imgEdit = (ImageView) viewMaquina.findViewById(R.id.imgEdit);
        ImageView imgStatus = (ImageView) viewMaquina.findViewById(R.id.imgStatusRecurso);
        // A prevision activity shows the edit icon in place of the status icon. The status icon's
        // image is set further down, and only for activities that are not previsions.
        if(atividade.isPrevision()) {
            imgStatus.setVisibility(View.GONE);
            imgEdit.setVisibility(View.VISIBLE);
        } else {
            imgStatus.setVisibility(View.VISIBLE);
            imgEdit.setVisibility(View.GONE);
        }

        TextView txtLabel = (TextView) viewMaquina.findViewById(R.id.txtLabel);
        TextView lnlTopoDescricao = (TextView) viewMaquina.findViewById(R.id.lnlTopoDescricao);
        TextView txtDescricao = (TextView) viewMaquina.findViewById(R.id.txtDescricao);
        TextView txtLabelItem2 = (TextView) viewMaquina.findViewById(R.id.txtLabelItem2);
        TextView txtItem2 = (TextView) viewMaquina.findViewById(R.id.txtItem2);
        TextView txtItem1 = (TextView) viewMaquina.findViewById(R.id.txtItem1);
        TextView txtItem3 = (TextView) viewMaquina.findViewById(R.id.txtItem3);


        // The row title is always the product name. The fields below depend on the product kind
        // and on specific_case.
        txtLabel.setText(produto.getName());

        // Se atvp.origin = true, busca pela coluna prodcodigo, se for false, busca pela originid
        String cond = atvp.isOrigin() ? "prodcodigo" : "originid";

        // Montando a condição
        cond += " = " + atvp.getProd_codigo();

        // Buscando produto relacionado
        List<OriginProducts> originList = OriginProducts.find(OriginProducts.class, cond);

        // origin stays null when no OriginProducts row matches the condition. Each later read of
        // it in this method tests for null first.
        if(!originList.isEmpty()) {
            origin = originList.get(0);
        }

        // Configurando o titulozinho do campo descricao
        if (origin == null || !atvp.isOrigin()) {
            // The origin's rate name heads the description only for an origin item whose origin
            // row exists. Non-origin items and items without an origin row get the fixed
            // unit-volume heading.
            lnlTopoDescricao.setText("Volume Unit\u00e1rio");
        } else {
            lnlTopoDescricao.setText(origin.getRate_name());
        }

        // Setando a descricao
        if(origin == null) {
            txtDescricao.setText("--");
        } else {
            txtDescricao.setText(FloatUtils.formatDecimal(origin.getRate()));
        }

        // Cached once for the remove button's visibility below.
        boolean isPrevisao = atividade.isPrevision();

        // Final products get a unit value column. In prevision mode they also get a remove button
        // whose listener comes from Auxiliar. Non-final products hide the second column, label
        // included.
        if (produto.isProd_final()) {
            txtLabelItem2.setText("Valor unit\u00e1rio");

            ImageButton btnRemove = (ImageButton) viewMaquina.findViewById(R.id.btnRemove);
            btnRemove.setVisibility(isPrevisao ? View.VISIBLE : View.GONE);
            btnRemove.setOnClickListener(
                    Auxiliar.removerProdutoUnidadeOperacional(
                            context, atividade, atvp
                    )
            );
        } else {
            txtLabelItem2.setVisibility(View.GONE);
            txtItem2.setVisibility(View.GONE);
        }

        // This reads the same area unit as the field, for the same activity, within this call.
        String unidadeMedidaHa = JaltezoUtils.getUnidadeMedidaHa(atividade.getCodigo());

        if (produto.isProd_final()) {
            if (Var.SHOW_INFO_UNIDADEOPERACIONAL) {
                // With Var.SHOW_INFO_UNIDADEOPERACIONAL on, the description heading shows the row
                // type instead of the rate name. This replaces what was set above.
                lnlTopoDescricao.setText("TIPO 1");
            }

            /* DEFINIÇÃO E SETAGEM DE TEXTO NAS VIEWS */
            // -------------------------------------------------------//
            /* DESCRICAO */
            txtDescricao.setText(FloatUtils.formatDecimal(atvp.getSize()));

            // This join fragment matches this activity's items whose product has the current
            // item's product as its origin. The storing, monitoring and lost cases pass it to
            // DB.getSqlCount. When that gives 0, they show their own quantity field (stored_amount
            // or amount); otherwise they show production.
            String sql_check_armazenado = " from ATIVIDADE_PRODUTOS " +
                    "atvp, ORIGIN_PRODUCTS " +
                    "origin where 1=1" +
                    " and atvp.prodcodigo = " +
                    "origin.prodcodigo  and" +
                    " origin.originid = " +
                    atvp.getProd_codigo() +
                    " and atvp.atvcodigo = " +
                    atividade.getCodigo();

            // Cases without prices (storing, monitoring, lost and both productivity cases) hide
            // the unit and total columns. buy and commercialization show a quantity, a unit value
            // per product unit and a total value, all formatted by FloatUtils.
            if (specific_case.equals("storing")) { // Armazenamento
                /* DESCRICAO */
                txtDescricao.setText(FloatUtils.formatDecimal(atvp.getSize()));

                // While no other item in the activity derives from this product, the stored amount
                // typed in the dialog is shown. Once a derived item exists, production is shown
                // instead.
                if (DB.getSqlCount(context, sql_check_armazenado) == 0) {
                    txtItem1.setText(
                            FloatUtils.formatDecimal(atvp.getStored_amount()) +
                                    " " +
                                    produto.getUnit()
                    );
                } else {

                    txtItem1.setText(
                            FloatUtils.formatDecimal(atvp.getProduction()) +
                                    " " +
                                    produto.getUnit()
                    );
                }

                // Storing shows only the description and the first item, so the unit and total
                // blocks are removed from the layout.
                viewMaquina.findViewById(R.id.lnlUnitario).setVisibility(View.GONE);
                viewMaquina.findViewById(R.id.lnlTotal).setVisibility(View.GONE);
            } else if (specific_case.equals("buy")) { // Compra
                /* DESCRICAO */
                txtDescricao.setText(FloatUtils.formatDecimal(atvp.getSize()));

                /* 1 */
                txtItem1.setText(
                        FloatUtils.formatDecimal(atvp.getAmount()) +
                                " " +
                                produto.getUnit()
                );

                /* 2 */
                // Set valor unitario
                txtItem2.setText(
                        FloatUtils.formataMoeda(atvp.getUnit_value()) +
                                "/" +
                                produto.getUnit()
                );

                /* 3 */
                // Set valor total
                txtItem3.setText(
                        FloatUtils.formataMoeda(atvp.getTotal_value())
                );
            } else if (specific_case.equals("monitoring")) { // Monitoramento
                /* DESCRICAO */
                txtDescricao.setText(FloatUtils.formatDecimal(atvp.getSize()));

                // Monitoring follows the same rule as storing, but the fallback field is amount
                // rather than stored_amount.
                if (DB.getSqlCount(context, sql_check_armazenado) == 0) {
                    txtItem1.setText(
                            FloatUtils.formatDecimal(atvp.getAmount()) +
                                    " " +
                                    produto.getUnit()
                    );
                } else {
                    txtItem1.setText(
                            FloatUtils.formatDecimal(atvp.getProduction()) +
                                    " " +
                                    produto.getUnit()
                    );
                }

                // Like storing, monitoring has no money columns.
                viewMaquina.findViewById(R.id.lnlUnitario).setVisibility(View.GONE);
                viewMaquina.findViewById(R.id.lnlTotal).setVisibility(View.GONE);
            } else if (specific_case.equals("lost")) { // Perda
                /* DESCRICAO */
                txtDescricao.setText(
                        FloatUtils.formatDecimal(atvp.getSize()) +
                                " (" +
                                produto.getUnit() +
                                "/" +
                                unidadeMedidaHa +
                                ")");

                /* 1 */
                if (DB.getSqlCount(context, sql_check_armazenado) == 0) {
                    // For lost, the description above reads as product unit per area unit. The
                    // first item follows the same derived-item rule as monitoring, falling back to
                    // amount.
                    txtItem1.setText(
                            FloatUtils.formatDecimal(atvp.getAmount()) +
                                    " " +
                                    produto.getUnit()
                    );
                } else {
                    txtItem1.setText(
                            FloatUtils.formatDecimal(atvp.getProduction()) +
                                    " " +
                                    produto.getUnit()
                    );
                }

                viewMaquina.findViewById(R.id.lnlUnitario).setVisibility(View.GONE);
                viewMaquina.findViewById(R.id.lnlTotal).setVisibility(View.GONE);
            } else if (specific_case.equals("productivity") || specific_case.equals("productivity_2")) { // Produtividade
                /* DESCRICAO */
                txtDescricao.setText(FloatUtils.formatDecimal(atvp.getSize()));

                /* 1 */
                txtItem1.setText(
                        FloatUtils.formatDecimal(atvp.getProduction()) +
                                " " +
                                produto.getUnit()
                );

                viewMaquina.findViewById(R.id.lnlUnitario).setVisibility(View.GONE);
                viewMaquina.findViewById(R.id.lnlTotal).setVisibility(View.GONE);
            } else if (specific_case.equals("commercialization")) { // Comercialização
                /* DESCRICAO */
                txtDescricao.setText(FloatUtils.formatDecimal(atvp.getSize()));

                /* 1 */
                txtItem1.setText(
                        FloatUtils.formatDecimal(atvp.getSold_amount()) +
                                " " +
                                produto.getUnit()
                );

                /* 2 */
                txtItem2.setText(
                        FloatUtils.formataMoeda(atvp.getUnit_value()) +
                                "/" +
                                produto.getUnit()
                );

                /* 3 */
                // Set valor total
                txtItem3.setText(
                        FloatUtils.formataMoeda(atvp.getTotal_value())
                );
            }
        } else {
            // Non-final products show productivity (non-origin items) or size (origin items) as
            // the description. They show production, followed by the origin's unit when an origin
            // row exists, and hide only the total column.
            if (!produto.isProd_final()) { // Não é produto final, tipo 2

                // Non-origin items describe themselves by productivity, whereas origin items
                // describe themselves by the size that multiplies their origin's production.
                if (!atvp.isOrigin()) {
                    /* DESCRICAO */
                    txtDescricao.setText(FloatUtils.formatDecimal(atvp.getProductivity()));
                } else {
                    /* DESCRICAO */
                    txtDescricao.setText(FloatUtils.formatDecimal(atvp.getSize()));
                }

                /* 1 */
                // set produção
                if (origin == null) {
                    // Without an origin row the production is shown bare, with no unit after it.
                    txtItem1.setText(FloatUtils.formatDecimal(atvp.getProduction()));
                } else {
                    txtItem1.setText(FloatUtils.formatDecimal(atvp.getProduction()) + " " + origin.getUnit());
                }

                /* 2 */
                viewMaquina.findViewById(R.id.lnlTotal).setVisibility(View.GONE);
            } else { // É produto final, tipo 3
                if (!atvp.isOrigin()) { // tipo 3
                    if (Var.SHOW_INFO_UNIDADEOPERACIONAL) {
                        lnlTopoDescricao.setText("TIPO 3");
                    }
                    if (atvp.isOrigin()) {
                        // Setar produção
                        txtItem1.setText(FloatUtils.formatDecimal(atvp.getProduction()) + " " + (produto.getUnit() == null ? "" : produto.getUnit()) + "/" + unidadeMedidaHa);

                        // Setar produtividade
                        txtItem2.setText(FloatUtils.formatDecimal(atvp.getProductivity()) + " " + (produto.getUnit() != null ? produto.getUnit() : ""));

                        if (specific_case.equals("productivity")) {
                            viewMaquina.findViewById(R.id.lnlUnitario).setVisibility(View.GONE);
                        }
                        viewMaquina.findViewById(R.id.lnlTotal).setVisibility(View.GONE);
                    } else {
                        // Setar produção
                        txtItem1.setText(FloatUtils.formatDecimal(atvp.getProduction()) + " " + (produto.getUnit() == null ? "" : produto.getUnit()) + "/" + unidadeMedidaHa);

                        // Setar produtividade
                        txtItem2.setText(FloatUtils.formatDecimal(atvp.getProductivity()) + " " + (produto.getUnit() != null ? produto.getUnit() : ""));

                        viewMaquina.findViewById(R.id.lnlUnitario).setVisibility(View.GONE);
                        viewMaquina.findViewById(R.id.lnlTotal).setVisibility(View.GONE);
                    }
                }
            }
        }

        /* ------------- WIDGET DE SINALIZACAO DE VALOR INFORMADO -----------------------------------------------------------------*/

        if (!atividade.isPrevision()) {
            // Configurando o layout
            int icon = 0;

            // icon_size counts checked fields (0 to 2) and icon_anulado counts voided ones. Campo
            // A always takes part. Campo B takes part only for a final product in a buy or
            // commercialization case.
            int icon_size = 0;

            // Quantidade de campos anulados neste item
            int icon_anulado = 0;

            /** Control icon **/
            // Estado do campo A
            if (atvp.getAtvp_chkcampoa() == CHECKED) {
                // For campo A, CHECKED adds to icon_size and qtdConcluidos, UNCHECKED adds to
                // qtdPendentes, and UNKNOW marks a voided field. Any other state value changes
                // nothing.
                icon_size = 1;
                qtdConcluidos += 1;
            } else if (atvp.getAtvp_chkcampoa() == UNCHECKED) {
                qtdPendentes += 1;
            } else if (atvp.getAtvp_chkcampoa() == UNKNOW) {
                icon_anulado = 1;
                qtdAnulados += 1;
            }

            /***
             * Precisa ter vendas/compras
             */
            boolean isVendaCompra = false;

            // Only purchases and sales of a final product carry a second, money field whose state
            // has to be tracked.
            if (produto.isProd_final()) {
                if (specific_case.equals("commercialization") || specific_case.equals("buy")) {
                    isVendaCompra = true;
                }
            }

            if (isVendaCompra) {
                // In a closed activity the money field counts as done whatever atvp_chkcampob
                // holds.
                if (atividade.isClosed()) {
                    icon_size += 1;
                    qtdConcluidos += 1;
                } else {
                    if (atvp.getAtvp_chkcampob() == CHECKED) {
                        icon_size += 1;
                        qtdConcluidos += 1;
                    } else if (atvp.getAtvp_chkcampob() == UNCHECKED) {
                        qtdPendentes += 1;
                    } else if (atvp.getAtvp_chkcampob() == UNKNOW) {
                        icon_anulado += 1;
                        qtdAnulados += 1;
                    }
                }
            }

            // Two checked fields, or one when there is no money field, give the full check icon,
            // and one of two gives the incomplete icon. For example, a sale in an open activity
            // with campo A CHECKED and campo B UNCHECKED ends with icon_size 1, so it gets
            // ic_checkbox_incomplete and also adds one to qtdPendentes.
            switch (icon_size) {
                case 0:
                    icon = R.mipmap.ic_checkbox_off;
                    break;

                case 1:
                    icon = isVendaCompra ? R.mipmap.ic_checkbox_incomplete : R.mipmap.ic_checkbox_on;
                    break;

                case 2:
                    icon = R.mipmap.ic_checkbox_on;
                    break;

                default:
                    icon = 0;
                    break;
            }

            // Any voided field replaces the computed icon with ic_checkbox_agnored, even when the
            // other field is checked.
            if (icon_anulado > 0) {
                imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_agnored);
            } else {
                imgStatus.setBackgroundResource(icon);
            }
        }

        // APENAS CONFIGURE A ACTION SE ESSE PRODUTO NÃO FOR O DESTINO
        if (!atvp.isAtvp_destino()) { // DIFERENTE DE DESTINO
            ((LinearLayout) viewMaquina.findViewById(R.id.lnlRoot)).setOnClickListener(onClickOperational(atvp, produto));
        }
        // The row is returned with all its listeners already attached, so the caller only has to
        // add it to its container.
        return viewMaquina;
    }

    /**
     * Chooses the dialog by product kind. Final products open settingTipo1 whatever their origin
     * flag. Non-final origin items open settingTipo2, and non-final non-origin items open
     * settingTipo3. The product fetched in getView is captured, so a tap does not look it up
     * again.
     */
    public View.OnClickListener onClickOperational(final AtividadeProdutos atvp, final Products produto) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (produto.isProd_final()) {
                    settingTipo1(atvp, produto);
                } else {
                    if (atvp.isOrigin()) {
                        settingTipo2(atvp, produto);
                    } else {
                        settingTipo3(atvp, produto);
                    }
                }
            }
        };
    }

    /**
     * Edit dialog for a non-final, non-origin item. The user types either a per-area figure (lnl1,
     * stored as productivity) or a total (lnl2, stored as production), and the other figure is
     * derived from totalHa. On confirm the item is saved, configValueUnit propagates the change,
     * and the list is reloaded.
     */
    public void settingTipo3(final AtividadeProdutos atvp, final Products produto) {
        Log.e("LOG", specific_case + " settingTipo3: " + atvp);

        // AlertDialogManager keeps track of the shown dialog. The confirm and cancel handlers
        // close it through that manager, not through a dialog reference.
        final View dialogView = AlertDialogManager.showView(context, R.layout.dialog_produto_new1, true, false);

        ((TextView) dialogView.findViewById(R.id.txtTopo)).setText(produto.getName()); // Título (Nome do produto)

        final RadioGroup grpTipoVolume = (RadioGroup) dialogView.findViewById(R.id.grpTipoVolume);

        final RadioButton rdoVolUnitario = (RadioButton) dialogView.findViewById(R.id.rdoVolUnitario);
        final RadioButton rdoVolTotal = (RadioButton) dialogView.findViewById(R.id.rdoVolTotal);

        final View lnl1 = dialogView.findViewById(R.id.lnl1);
        final View lnl2 = dialogView.findViewById(R.id.lnl2);

        final CheckBoxTriStates chkCampoA = (CheckBoxTriStates) dialogView.findViewById(R.id.chkCampoA);
        final CheckBoxTriStates chkCampoB = (CheckBoxTriStates) dialogView.findViewById(R.id.chkCampoB);

        final TextInputLayout tilVolumeUnitario = (TextInputLayout) dialogView.findViewById(R.id.tilVolumeUnitario);
        final TextInputLayout tilVolumeTotal = (TextInputLayout) dialogView.findViewById(R.id.tilVolumeTotal);

        final EditText txtVolumeUnitario = (EditText) dialogView.findViewById(R.id.txtVolumeUnitario);
        final EditText txtVolumeTotal = (EditText) dialogView.findViewById(R.id.txtVolumeTotal);

        final TextView txtUnitVolumeUnitario = (TextView) dialogView.findViewById(R.id.txtUnitVolumeUnitario);
        final TextView txtUnitVolumeTotal = (TextView) dialogView.findViewById(R.id.txtUnitVolumeTotal);

        // Unit labels: an origin row plus a matching origin item in this activity give origin unit
        // per area unit and origin unit. If either lookup comes back empty, get(0) throws, and the
        // catch overwrites both labels with the product's unit. The production read inside the try
        // is discarded and serves only as that existence test.
        try {
            // Se atvp.origin = true, busca pela coluna prodcodigo, se for false, busca pela originid
            String cond = atvp.isOrigin() ? "prodcodigo" : "originid";

            // Montando a condição
            cond += " = " + atvp.getProd_codigo();

            // Buscando produto relacionado
            OriginProducts origin = OriginProducts.find(OriginProducts.class, cond).get(0);

            txtUnitVolumeUnitario.setText(origin.getUnit() + "/" + unidadeMedidaHa);
            txtUnitVolumeTotal.setText(origin.getUnit());

            // Exige o atvp da origem nesta atividade; se não houver, usa a unidade do produto
            AtividadeProdutos.find(AtividadeProdutos.class, " atvcodigo = " + atividade.getCodigo() + " and prodcodigo = " + origin.getOrigin_id()).get(0).getProduction();
        } catch (Exception e) {
            txtUnitVolumeUnitario.setText(produto.getUnit());
            txtUnitVolumeTotal.setText(produto.getUnit());
        }

        // Switching the radio shows the matching input and writes atvp_tipo on the in-memory item
        // right away. That value reaches the database only when confirm calls save.
        grpTipoVolume.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup grupoSelecionado, int checkedId) {
                lnl1.setVisibility(View.GONE);
                lnl2.setVisibility(View.GONE);

                if (checkedId == R.id.rdoVolUnitario) {
                    lnl1.setVisibility(View.VISIBLE);
                    atvp.setAtvp_tipo("PRODUTIVIDADE");
                } else {
                    lnl2.setVisibility(View.VISIBLE);
                    atvp.setAtvp_tipo("PRODUCAO");
                }
            }
        });

        // In prevision mode the check boxes keep their layout visibility. Otherwise both check
        // boxes start from atvp_chkcampoa.
        if (!atividade.isPrevision()) {
            chkCampoA.setVisibility(View.VISIBLE);
            chkCampoB.setVisibility(View.VISIBLE);
            chkCampoA.setState(atvp.getAtvp_chkcampoa());
            chkCampoB.setState(atvp.getAtvp_chkcampoa());
        }

        // Setando os valores iniciais
        txtVolumeUnitario.setText(Var.getDblZero(atvp.getProductivity()));
        // Both fields are filled whatever mode is active, so switching modes shows the stored
        // value of the other figure.
        txtVolumeTotal.setText(Var.getDblZero(atvp.getProduction()));

        // Setando a view inicial
        boolean tipo_volume_isProducao = atvp.getAtvp_tipo() == null ? true : atvp.getAtvp_tipo().equals("PRODUCAO");

        // A null atvp_tipo means total mode. The radio listener is already attached, so if the
        // setChecked calls below change the selection, they pass through it and rewrite atvp_tipo
        // to the mode being shown.
        lnl1.setVisibility(View.GONE);
        lnl2.setVisibility(View.GONE);

        if (tipo_volume_isProducao) {
            lnl2.setVisibility(View.VISIBLE);
            rdoVolTotal.setChecked(true);
        } else {
            lnl1.setVisibility(View.VISIBLE);
            rdoVolUnitario.setChecked(true);
        }

        /*
         * ACTIONS
         * */
        dialogView.findViewById(R.id.btnConfirmar).setOnClickListener(new View.OnClickListener() { // Confirmar
            @Override
            public void onClick(View view) {
                // Input is parsed with FloatUtils.unFormatDecimal. The mode is read again from
                // atvp_tipo, which the radio listener keeps in step with the visible field.
                double vol_unitario = FloatUtils.unFormatDecimal(txtVolumeUnitario.getText().toString());
                double vol_total = FloatUtils.unFormatDecimal(txtVolumeTotal.getText().toString());

                boolean isProducao = atvp.getAtvp_tipo() == null ? true : atvp.getAtvp_tipo().equals("PRODUCAO");

                // Only the visible field is validated. A zero there shows a toast and returns,
                // leaving the item unsaved and the dialog open.
                if (isProducao && vol_total == 0) {
                    Toast.makeText(context, "Digite um valor maior que 0", Toast.LENGTH_SHORT).show();
                    return;
                } else if (!isProducao && vol_unitario == 0) {
                    Toast.makeText(context, "Digite um valor maior que 0", Toast.LENGTH_SHORT).show();
                    return;
                }

                // With totalHa 20, total mode with 600 gives productivity 30 and production 600.
                // Unit mode with 30 gives production 600. With totalHa 0, productivity is 0.
                if (isProducao) {
                    // Produtividade
                    atvp.setProductivity(totalHa == 0.0 ? 0.0 : vol_total / totalHa);

                    // Produção
                    atvp.setProduction(vol_total);
                    // The check box beside the field that was typed becomes atvp_chkcampoa: B sits
                    // beside the total and A beside the per-area figure.
                    atvp.setAtvp_chkcampoa(chkCampoB.getState());
                } else {
                    // Produtividade
                    atvp.setProductivity(vol_unitario);

                    // Produção
                    atvp.setProduction(vol_unitario * totalHa);
                    atvp.setAtvp_chkcampoa(chkCampoA.getState());
                }

                // Size recebe a produtividade
                atvp.setSize(atvp.getProductivity());

                // Size is copied from productivity before this save, so size and productivity hold
                // the same value for this item type.
                atvp.save();

                JaltezoUtils.closeKeyboard(context, dialogView);
                AlertDialogManager.hideDialog();

                Toast.makeText(context, "#6 - Registro Processado com Sucesso", Toast.LENGTH_SHORT).show();

                // This runs after save, so the chain of items derived from this one is recomputed
                // from the new production. configValueUnit may also reload the list on its own
                // before the reload below.
                configValueUnit(atvp);

                // The check uses getClass equality, so only a context that is exactly
                // NewAtividadeConclusao triggers the reload of its moduleList; a subclass does
                // not. The three calls run in order: load the data, process the list, then set up
                // the destination product.
                if (context.getClass() == NewAtividadeConclusao.class) {
                    NewAtividadeConclusao activity = (NewAtividadeConclusao) context; // cast
                    activity.moduleList.carregaDados();
                    activity.moduleList.processaLista();
                    activity.moduleList.configProdutoDestino();
                }
            }
        });

        // Cancel closes the keyboard and dismisses the dialog without calling save.
        dialogView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() { // Cancelar
            @Override
            public void onClick(View view) {
                JaltezoUtils.closeKeyboard(context, dialogView);
                AlertDialogManager.dismissDialog();
            }
        });
    }

    /**
     * Edit dialog for a non-final origin item. In per-area mode the user types a size that
     * multiplies the origin's production; in total mode the user types the production itself.
     * Either way productivity is production divided by totalHa. Confirm saves, propagates through
     * configValueUnit and reloads the list.
     */
    public void settingTipo2(final AtividadeProdutos atvp, final Products produto) {
        Log.e("LOG", specific_case + " settingTipo2: " + atvp);

        final View dialogView = AlertDialogManager.showView(context, R.layout.dialog_produto_new1, true, false);

        // This is fixed before the handlers are built. It holds the production of this activity's
        // item for the origin's origin_id, or 0 when the origin row or that item is missing.
        final double prefixo;

        ((TextView) dialogView.findViewById(R.id.txtTopo)).setText(produto.getName()); // Título (Nome do produto)

        final RadioGroup grpTipoVolume = (RadioGroup) dialogView.findViewById(R.id.grpTipoVolume);

        final RadioButton rdoVolUnitario = (RadioButton) dialogView.findViewById(R.id.rdoVolUnitario);
        final RadioButton rdoVolTotal = (RadioButton) dialogView.findViewById(R.id.rdoVolTotal);

        final View lnl1 = dialogView.findViewById(R.id.lnl1);
        final View lnl2 = dialogView.findViewById(R.id.lnl2);

        final CheckBoxTriStates chkCampoA = (CheckBoxTriStates) dialogView.findViewById(R.id.chkCampoA);
        final CheckBoxTriStates chkCampoB = (CheckBoxTriStates) dialogView.findViewById(R.id.chkCampoB);

        final TextInputLayout tilVolumeUnitario = (TextInputLayout) dialogView.findViewById(R.id.tilVolumeUnitario);

        // The per-area field is relabelled with a generic hint, and the radio takes the origin's
        // rate name when that row exists.
        tilVolumeUnitario.setHint("Valor");

        final TextInputLayout tilVolumeTotal = (TextInputLayout) dialogView.findViewById(R.id.tilVolumeTotal);

        final EditText txtVolumeUnitario = (EditText) dialogView.findViewById(R.id.txtVolumeUnitario);
        final EditText txtVolumeTotal = (EditText) dialogView.findViewById(R.id.txtVolumeTotal);

        final TextView txtUnitVolumeUnitario = (TextView) dialogView.findViewById(R.id.txtUnitVolumeUnitario);
        final TextView txtUnitVolumeTotal = (TextView) dialogView.findViewById(R.id.txtUnitVolumeTotal);

        OriginProducts origin = null;

        // Produção do produto que ia gerar este atvp
        double producao_origem = 0.0;
        // The lookups run in order: first the origin row, then this activity's item for the
        // origin's origin_id. A miss in either throws from get(0) and leaves producao_origem at 0.
        // The per-area unit label is blank after success and is filled only in the catch.
        try {
            // Se atvp.origin = true, busca pela coluna prodcodigo, se for false, busca pela originid
            String cond = atvp.isOrigin() ? "prodcodigo" : "originid";

            // Montando a condição
            cond += " = " + atvp.getProd_codigo();

            // Buscando produto relacionado
            origin = OriginProducts.find(OriginProducts.class, cond).get(0);

            rdoVolUnitario.setText(origin.getRate_name());
            txtUnitVolumeUnitario.setText("");

            // Quantidade necessária
            AtividadeProdutos atvp_origem = AtividadeProdutos.find(AtividadeProdutos.class, " atvcodigo = " + atividade.getCodigo() + " and prodcodigo = " + origin.getOrigin_id()).get(0);

            producao_origem = atvp_origem.getProduction();
        } catch (Exception e) {
            // A miss at the first lookup leaves origin null, so the label uses the product's unit.
            // A miss only at the second lookup uses the origin's unit.
            txtUnitVolumeUnitario.setText((origin != null ? origin.getUnit() : produto.getUnit()) + "/" + unidadeMedidaHa);
        }

        // The total's unit label prefers the origin's unit over the product's.
        txtUnitVolumeTotal.setText(origin != null ? origin.getUnit() : produto.getUnit());

        // Criação do prefixo dos valores SIZE
        prefixo = producao_origem;

        grpTipoVolume.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup grupoSelecionado, int checkedId) {
                lnl1.setVisibility(View.GONE);
                lnl2.setVisibility(View.GONE);

                if (checkedId == R.id.rdoVolUnitario) {
                    lnl1.setVisibility(View.VISIBLE);
                    atvp.setAtvp_tipo("PRODUTIVIDADE");
                } else {
                    lnl2.setVisibility(View.VISIBLE);
                    atvp.setAtvp_tipo("PRODUCAO");
                }
            }
        });

        if (!atividade.isPrevision()) {
            chkCampoA.setVisibility(View.VISIBLE);
            chkCampoB.setVisibility(View.VISIBLE);
            chkCampoA.setState(atvp.getAtvp_chkcampoa());
            chkCampoB.setState(atvp.getAtvp_chkcampoa());
        }

        // Setando os valores iniciais
        txtVolumeUnitario.setText(Var.getDblZero(atvp.getSize()));
        // Unlike settingTipo3, the per-area field here starts from size, not from productivity.
        txtVolumeTotal.setText(Var.getDblZero(atvp.getProduction()));

        // Setando a view inicial
        boolean tipo_volume_isProducao = atvp.getAtvp_tipo() == null ? true : atvp.getAtvp_tipo().equals("PRODUCAO");

        // The same null-means-total rule and the same listener pass-through on setChecked as in
        // settingTipo3 apply here.
        lnl1.setVisibility(View.GONE);
        lnl2.setVisibility(View.GONE);

        if (tipo_volume_isProducao) {
            lnl2.setVisibility(View.VISIBLE);
            rdoVolTotal.setChecked(true);
        } else {
            lnl1.setVisibility(View.VISIBLE);
            rdoVolUnitario.setChecked(true);
        }

        /*
         * ACTIONS
         * */
        dialogView.findViewById(R.id.btnConfirmar).setOnClickListener(new View.OnClickListener() { // Confirmar
            @Override
            public void onClick(View view) {
                double vol_unitario = FloatUtils.unFormatDecimal(txtVolumeUnitario.getText().toString());
                double vol_total = FloatUtils.unFormatDecimal(txtVolumeTotal.getText().toString());

                boolean isProducao = atvp.getAtvp_tipo() == null ? true : atvp.getAtvp_tipo().equals("PRODUCAO");

                if (isProducao && vol_total == 0) {
                    Toast.makeText(context, "Digite um valor maior que 0", Toast.LENGTH_SHORT).show();
                    return;
                } else if (!isProducao && vol_unitario == 0) {
                    Toast.makeText(context, "Digite um valor maior que 0", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Example with prefixo 500 and totalHa 20. Total mode with 100 gives size 0.2,
                // production 100 and productivity 5. Per-area mode with 0.2 gives production 100
                // and the same productivity. With prefixo 0, total mode stores size 0 and per-area
                // mode stores production 0.
                if (isProducao) {
                    // Override size
                    double size = prefixo != 0 ? vol_total / prefixo : 0;
                    atvp.setSize(size);

                    // Override production
                    atvp.setProduction(vol_total);

                    // Override productivity
                    atvp.setProductivity(totalHa == 0.0 ? 0.0 : vol_total / totalHa);

                    // Here too, check box B guards the total and check box A guards the per-area
                    // figure.
                    atvp.setAtvp_chkcampoa(chkCampoB.getState());
                } else {
                    // Override size
                    atvp.setSize(vol_unitario);

                    // Override production
                    double valor = vol_unitario * prefixo;
                    atvp.setProduction(valor);

                    // Override productivity
                    atvp.setProductivity(totalHa == 0.0 ? 0.0 : valor / totalHa);

                    atvp.setAtvp_chkcampoa(chkCampoA.getState());
                }

                // Production is final before this save, so configValueUnit reads the new value
                // when it propagates.
                atvp.save();

                JaltezoUtils.closeKeyboard(context, dialogView);
                AlertDialogManager.hideDialog();

                Toast.makeText(context, "#7 - Registro Processado com Sucesso", Toast.LENGTH_SHORT).show();

                configValueUnit(atvp);

                if (context.getClass() == NewAtividadeConclusao.class) {
                    NewAtividadeConclusao activity = (NewAtividadeConclusao) context; // cast
                    activity.moduleList.carregaDados();
                    activity.moduleList.processaLista();
                    activity.moduleList.configProdutoDestino();
                }
            }
        });

        // Cancel uses the shared clickCancelar handler, as settingTipo1 does.
        dialogView.findViewById(R.id.btnCancel).setOnClickListener(clickCancelar(dialogView));
    }

    /**
     * Edit dialog for final products, using layout dialog_produto_new2. It has a volume pair (lnl1
     * per unit, lnl2 total) and, for buy and commercialization only, a money pair (lnl3 unit
     * price, lnl4 total price). Each case shows its own sections and loads the current values and
     * saved modes. clickConfirmar then computes and saves using the same specific_case.
     */
    public void settingTipo1(final AtividadeProdutos atvp, final Products produto) {
        Log.e("LOG", specific_case + " settingTipo1: " + atvp);
        final View dialogView = AlertDialogManager.showView(context, R.layout.dialog_produto_new2, true, false);

        ((TextView) dialogView.findViewById(R.id.txtTopo)).setText(produto.getName()); // Título (Nome do produto)

        final RadioGroup grpTipoVolume = (RadioGroup) dialogView.findViewById(R.id.grpTipoVolume);

        final RadioButton rdoVolUnitario = (RadioButton) dialogView.findViewById(R.id.rdoVolUnitario);
        final RadioButton rdoVolTotal = (RadioButton) dialogView.findViewById(R.id.rdoVolTotal);

        final View lnl1 = dialogView.findViewById(R.id.lnl1);
        final View lnl2 = dialogView.findViewById(R.id.lnl2);

        final CheckBoxTriStates chkCampoA = (CheckBoxTriStates) dialogView.findViewById(R.id.chkCampoA);
        final CheckBoxTriStates chkCampoB = (CheckBoxTriStates) dialogView.findViewById(R.id.chkCampoB);

        final TextInputLayout tilVolumeUnitario = (TextInputLayout) dialogView.findViewById(R.id.tilVolumeUnitario);
        final TextInputLayout tilVolumeTotal = (TextInputLayout) dialogView.findViewById(R.id.tilVolumeTotal);

        final EditText txtVolumeUnitario = (EditText) dialogView.findViewById(R.id.txtVolumeUnitario);
        final EditText txtVolumeTotal = (EditText) dialogView.findViewById(R.id.txtVolumeTotal);

        final TextView txtUnitVolumeUnitario = (TextView) dialogView.findViewById(R.id.txtUnitVolumeUnitario);
        final TextView txtUnitVolumeTotal = (TextView) dialogView.findViewById(R.id.txtUnitVolumeTotal);

        final RadioGroup grpTipoValor = (RadioGroup) dialogView.findViewById(R.id.grpTipoValor);

        final RadioButton rdoValUnitario = (RadioButton) dialogView.findViewById(R.id.rdoValUnitario);
        final RadioButton rdoValTotal = (RadioButton) dialogView.findViewById(R.id.rdoValTotal);

        final View lnl3 = dialogView.findViewById(R.id.lnl3);
        final View lnl4 = dialogView.findViewById(R.id.lnl4);

        final CheckBoxTriStates chkCampoC = (CheckBoxTriStates) dialogView.findViewById(R.id.chkCampoC);
        final CheckBoxTriStates chkCampoD = (CheckBoxTriStates) dialogView.findViewById(R.id.chkCampoD);

        final TextInputLayout tilValorUnitario = (TextInputLayout) dialogView.findViewById(R.id.tilValorUnitario);
        final TextInputLayout tilValorTotal = (TextInputLayout) dialogView.findViewById(R.id.tilValorTotal);

        final EditText txtValorUnitario = (EditText) dialogView.findViewById(R.id.txtValorUnitario);
        final EditText txtValorTotal = (EditText) dialogView.findViewById(R.id.txtValorTotal);

        final TextView txtUnitValorUnitario = (TextView) dialogView.findViewById(R.id.txtUnitValorUnitario);
        final TextView txtUnitValorTotal = (TextView) dialogView.findViewById(R.id.txtUnitValorTotal);

        // Produção do produto que ia gerar este atvp
        double producao_origem = 0.0;
        OriginProducts origin = null;

        // The same two lookups as in settingTipo2. When the origin row is found, its rate name
        // labels both the per-unit radio and its hint. If the second lookup misses, origin stays
        // set while producao_origem stays 0.
        try {
            // Se atvp.origin = true, busca pela coluna prodcodigo, se for false, busca pela originid
            String cond = atvp.isOrigin() ? "prodcodigo" : "originid";

            // Montando a condição
            cond += " = " + atvp.getProd_codigo();

            // Buscando produto relacionado
            origin = OriginProducts.find(OriginProducts.class, cond).get(0);

            rdoVolUnitario.setText(origin.getRate_name());
            tilVolumeUnitario.setHint(origin.getRate_name());

            AtividadeProdutos atvp_origem = AtividadeProdutos.find(AtividadeProdutos.class, " atvcodigo = " + atividade.getCodigo() + " and prodcodigo = " + origin.getOrigin_id()).get(0);

            producao_origem = atvp_origem.getProduction();
        } catch (Exception e) {
            // Sem origem ou sem atvp da origem: a produção da origem fica 0
        }

        // Every section, radio group and check box starts hidden. Only the branch for
        // specific_case reveals what it uses, so a case matching no branch yields a dialog with no
        // input sections.
        lnl1.setVisibility(View.GONE);
        lnl2.setVisibility(View.GONE);
        lnl3.setVisibility(View.GONE);
        lnl4.setVisibility(View.GONE);

        grpTipoVolume.setVisibility(View.GONE);
        grpTipoValor.setVisibility(View.GONE);

        chkCampoA.setVisibility(View.GONE);
        chkCampoB.setVisibility(View.GONE);
        chkCampoC.setVisibility(View.GONE);
        chkCampoD.setVisibility(View.GONE);

        // PREPARAÇÃO DE LAYOUT PARA MODO ARMAZENAMENTO
        if (specific_case.equals("storing")) {
            // Storing uses only the volume pair. The total field edits stored_amount, which
            // clickConfirmar writes together with production.
            lnl1.setVisibility(View.VISIBLE);
            lnl2.setVisibility(View.VISIBLE);

            grpTipoVolume.setVisibility(View.VISIBLE);

            // Both volume check boxes start from atvp_chkcampoa, whichever field is visible.
            if (!atividade.isPrevision()) {
                chkCampoA.setVisibility(View.VISIBLE);
                chkCampoB.setVisibility(View.VISIBLE);

                chkCampoA.setState(atvp.getAtvp_chkcampoa());
                chkCampoB.setState(atvp.getAtvp_chkcampoa());
            }

            // A flat-rate origin locks both volume fields, so the values prefilled below are what
            // confirm reads.
            if (origin != null && origin.isFlat_rate() == true) {
                txtVolumeUnitario.setEnabled(false);
                txtVolumeTotal.setEnabled(false);
            }

            // Setando os valores iniciais
            txtUnitVolumeUnitario.setText("");
            txtUnitVolumeTotal.setText(produto.getUnit());
            txtVolumeUnitario.setText(Var.getDblZero(atvp.getSize()));
            // The per-unit field shows size and the total shows stored_amount.
            txtVolumeTotal.setText(Var.getDblZero(atvp.getStored_amount()));

            // Setando a view inicial
            boolean tipo_volume_isProducao = atvp.getAtvp_tipo() == null ? true : atvp.getAtvp_tipo().equals("PRODUCAO");

            lnl1.setVisibility(View.GONE);
            lnl2.setVisibility(View.GONE);

            if (tipo_volume_isProducao) {
                lnl2.setVisibility(View.VISIBLE);
                rdoVolTotal.setChecked(true);
            } else {
                lnl1.setVisibility(View.VISIBLE);
                rdoVolUnitario.setChecked(true);
            }
        } else if (specific_case.equals("buy")) { // PREPARAÇÃO DE LAYOUT PARA MODO COMPRA
            // Buy reveals both pairs. The volume total edits amount, and the money pair edits
            // unit_value and total_value.
            lnl1.setVisibility(View.VISIBLE);
            lnl2.setVisibility(View.VISIBLE);
            lnl3.setVisibility(View.VISIBLE);
            lnl4.setVisibility(View.VISIBLE);

            grpTipoVolume.setVisibility(View.VISIBLE);
            grpTipoValor.setVisibility(View.VISIBLE);

            if (!atividade.isPrevision()) {
                chkCampoA.setVisibility(View.VISIBLE);
                chkCampoB.setVisibility(View.VISIBLE);
                chkCampoC.setVisibility(View.VISIBLE);
                chkCampoD.setVisibility(View.VISIBLE);

                chkCampoA.setState(atvp.getAtvp_chkcampoa());
                chkCampoB.setState(atvp.getAtvp_chkcampoa());
                // The money check boxes C and D both start from atvp_chkcampob, separate from the
                // volume pair's atvp_chkcampoa.
                chkCampoC.setState(atvp.getAtvp_chkcampob());
                chkCampoD.setState(atvp.getAtvp_chkcampob());
            }

            if (origin != null && origin.isFlat_rate() == true) {
                txtVolumeUnitario.setEnabled(false);
                txtVolumeTotal.setEnabled(false);
            }

            // Setando os valores iniciais
            txtUnitVolumeUnitario.setText("");
            txtUnitVolumeTotal.setText(produto.getUnit());
            // Money labels use R$, and the unit price is per product unit.
            txtUnitValorUnitario.setText("R$/" + produto.getUnit());
            txtUnitValorTotal.setText("R$");

            txtVolumeUnitario.setText(Var.getDblZero(atvp.getSize()));
            // The volume total for a purchase is amount.
            txtVolumeTotal.setText(Var.getDblZero(atvp.getAmount()));
            txtValorUnitario.setText(Var.getDblZero(atvp.getUnit_value()));
            txtValorTotal.setText(Var.getDblZero(atvp.getTotal_value()));

            // Setando a view inicial
            boolean tipo_volume_isProducao = atvp.getAtvp_tipo() == null ? true : atvp.getAtvp_tipo().equals("PRODUCAO");

            lnl1.setVisibility(View.GONE);
            lnl2.setVisibility(View.GONE);

            if (tipo_volume_isProducao) {
                lnl2.setVisibility(View.VISIBLE);
                rdoVolTotal.setChecked(true);
            } else {
                lnl1.setVisibility(View.VISIBLE);
                rdoVolUnitario.setChecked(true);
            }

            // atvp_tipob holds the money mode the way atvp_tipo holds the volume mode, and null
            // again means the total field.
            boolean tipo_valor_isProducao = atvp.getAtvp_tipob() == null ? true : atvp.getAtvp_tipob().equals("PRODUCAO");

            lnl3.setVisibility(View.GONE);
            lnl4.setVisibility(View.GONE);

            if (tipo_valor_isProducao) {
                lnl4.setVisibility(View.VISIBLE);
                rdoValTotal.setChecked(true);
            } else {
                lnl3.setVisibility(View.VISIBLE);
                rdoValUnitario.setChecked(true);
            }
        } else if (specific_case.equals("monitoring")) { // MONITORAMENTO
            // Monitoring uses only the volume pair, with amount as the total.
            lnl1.setVisibility(View.VISIBLE);
            lnl2.setVisibility(View.VISIBLE);

            grpTipoVolume.setVisibility(View.VISIBLE);

            if (!atividade.isPrevision()) {
                chkCampoA.setVisibility(View.VISIBLE);
                chkCampoB.setVisibility(View.VISIBLE);

                chkCampoA.setState(atvp.getAtvp_chkcampoa());
                chkCampoB.setState(atvp.getAtvp_chkcampoa());
            }

            if (origin != null && origin.isFlat_rate() == true) {
                txtVolumeUnitario.setEnabled(false);
                txtVolumeTotal.setEnabled(false);
            }

            // Setando os valores iniciais
            txtUnitVolumeUnitario.setText("");
            txtUnitVolumeTotal.setText(produto.getUnit());
            txtVolumeUnitario.setText(Var.getDblZero(atvp.getSize()));
            // Monitoring and lost both prefill the total from amount, which their confirm
            // arithmetic writes.
            txtVolumeTotal.setText(Var.getDblZero(atvp.getAmount()));

            // Setando a view inicial
            boolean tipo_volume_isProducao = atvp.getAtvp_tipo() == null ? true : atvp.getAtvp_tipo().equals("PRODUCAO");

            lnl1.setVisibility(View.GONE);
            lnl2.setVisibility(View.GONE);

            if (tipo_volume_isProducao) {
                lnl2.setVisibility(View.VISIBLE);
                rdoVolTotal.setChecked(true);
            } else {
                lnl1.setVisibility(View.VISIBLE);
                rdoVolUnitario.setChecked(true);
            }
        } else if (specific_case.equals("lost")) { // PERDAS
            // Lost has the same layout and prefill as monitoring.
            lnl1.setVisibility(View.VISIBLE);
            lnl2.setVisibility(View.VISIBLE);

            grpTipoVolume.setVisibility(View.VISIBLE);

            if (!atividade.isPrevision()) {
                chkCampoA.setVisibility(View.VISIBLE);
                chkCampoB.setVisibility(View.VISIBLE);

                chkCampoA.setState(atvp.getAtvp_chkcampoa());
                chkCampoB.setState(atvp.getAtvp_chkcampoa());
            }

            if (origin != null && origin.isFlat_rate() == true) {
                txtVolumeUnitario.setEnabled(false);
                txtVolumeTotal.setEnabled(false);
            }

            // Setando os valores iniciais
            txtUnitVolumeUnitario.setText("");
            txtUnitVolumeTotal.setText(produto.getUnit());
            txtVolumeUnitario.setText(Var.getDblZero(atvp.getSize()));
            txtVolumeTotal.setText(Var.getDblZero(atvp.getAmount()));

            // Setando a view inicial
            boolean tipo_volume_isProducao = atvp.getAtvp_tipo() == null ? true : atvp.getAtvp_tipo().equals("PRODUCAO");

            lnl1.setVisibility(View.GONE);
            lnl2.setVisibility(View.GONE);

            if (tipo_volume_isProducao) {
                lnl2.setVisibility(View.VISIBLE);
                rdoVolTotal.setChecked(true);
            } else {
                lnl1.setVisibility(View.VISIBLE);
                rdoVolUnitario.setChecked(true);
            }
        } else if (specific_case.equals("productivity") || specific_case.equals("productivity_2")) { // Produtividade
            // Both productivity variants use only the volume pair.
            lnl1.setVisibility(View.VISIBLE);
            lnl2.setVisibility(View.VISIBLE);

            grpTipoVolume.setVisibility(View.VISIBLE);

            if (!atividade.isPrevision()) {
                chkCampoA.setVisibility(View.VISIBLE);
                chkCampoB.setVisibility(View.VISIBLE);

                chkCampoA.setState(atvp.getAtvp_chkcampoa());
                chkCampoB.setState(atvp.getAtvp_chkcampoa());
            }

            if (origin != null && origin.isFlat_rate() == true) {
                txtVolumeUnitario.setEnabled(false);
                txtVolumeTotal.setEnabled(false);
            }

            // Setando os valores iniciais
            txtUnitVolumeUnitario.setText("");
            txtUnitVolumeTotal.setText(produto.getUnit());
            txtVolumeUnitario.setText(Var.getDblZero(atvp.getSize()));
            // The productivity cases prefill the total field from stored_amount.
            txtVolumeTotal.setText(Var.getDblZero(atvp.getStored_amount()));

            // Setando a view inicial
            boolean tipo_volume_isProducao = atvp.getAtvp_tipo() == null ? true : atvp.getAtvp_tipo().equals("PRODUCAO");

            lnl1.setVisibility(View.GONE);
            lnl2.setVisibility(View.GONE);

            if (tipo_volume_isProducao) {
                lnl2.setVisibility(View.VISIBLE);
                rdoVolTotal.setChecked(true);
            } else {
                lnl1.setVisibility(View.VISIBLE);
                rdoVolUnitario.setChecked(true);
            }
        } else if (specific_case.equals("commercialization")) { // Comercialização
            // Commercialization reveals both pairs. Its volume total is sold_amount.
            lnl1.setVisibility(View.VISIBLE);
            lnl2.setVisibility(View.VISIBLE);
            lnl3.setVisibility(View.VISIBLE);
            lnl4.setVisibility(View.VISIBLE);

            grpTipoVolume.setVisibility(View.VISIBLE);
            grpTipoValor.setVisibility(View.VISIBLE);

            if (!atividade.isPrevision()) {
                chkCampoA.setVisibility(View.VISIBLE);
                chkCampoB.setVisibility(View.VISIBLE);
                chkCampoC.setVisibility(View.VISIBLE);
                chkCampoD.setVisibility(View.VISIBLE);

                chkCampoA.setState(atvp.getAtvp_chkcampoa());
                chkCampoB.setState(atvp.getAtvp_chkcampoa());
                chkCampoC.setState(atvp.getAtvp_chkcampob());
                chkCampoD.setState(atvp.getAtvp_chkcampob());
            }

            if (origin != null && origin.isFlat_rate() == true) {
                txtVolumeUnitario.setEnabled(false);
                txtVolumeTotal.setEnabled(false);
            }

            // Setando os valores iniciais
            txtUnitVolumeUnitario.setText("");
            txtUnitVolumeTotal.setText(produto.getUnit());
            txtUnitValorUnitario.setText("R$/" + produto.getUnit());
            txtUnitValorTotal.setText("R$");

            txtVolumeUnitario.setText(Var.getDblZero(atvp.getSize()));
            // The sold amount is the total volume for a sale.
            txtVolumeTotal.setText(Var.getDblZero(atvp.getSold_amount()));
            txtValorUnitario.setText(Var.getDblZero(atvp.getUnit_value()));
            txtValorTotal.setText(Var.getDblZero(atvp.getTotal_value()));

            // Setando a view inicial
            boolean tipo_volume_isProducao = atvp.getAtvp_tipo() == null ? true : atvp.getAtvp_tipo().equals("PRODUCAO");

            lnl1.setVisibility(View.GONE);
            lnl2.setVisibility(View.GONE);

            if (tipo_volume_isProducao) {
                lnl2.setVisibility(View.VISIBLE);
                rdoVolTotal.setChecked(true);
            } else {
                lnl1.setVisibility(View.VISIBLE);
                rdoVolUnitario.setChecked(true);
            }

            // The money mode is restored from atvp_tipob just as in buy.
            boolean tipo_valor_isProducao = atvp.getAtvp_tipob() == null ? true : atvp.getAtvp_tipob().equals("PRODUCAO");

            lnl3.setVisibility(View.GONE);
            lnl4.setVisibility(View.GONE);

            if (tipo_valor_isProducao) {
                lnl4.setVisibility(View.VISIBLE);
                rdoValTotal.setChecked(true);
            } else {
                lnl3.setVisibility(View.VISIBLE);
                rdoValUnitario.setChecked(true);
            }
        }

        // These listeners are attached only after the initial setChecked calls above, so opening
        // this dialog never rewrites atvp_tipo or atvp_tipob.
        grpTipoVolume.setOnCheckedChangeListener(changeTipoRadioGroup(dialogView, atvp, grpTipoVolume, true));
        grpTipoValor.setOnCheckedChangeListener(changeTipoRadioGroup(dialogView, atvp, grpTipoValor, false));

        // Sem origem, o prefixo é o total de ha
        double unidade_de_medida = origin == null ? totalHa : producao_origem;

        // clickConfirmar receives unidade_de_medida as its prefixo. That is totalHa when there is
        // no origin row, otherwise the origin item's production, which is 0 when that item is
        // missing. For example, with no origin and totalHa 20, a total of 600 gives size 30.
        dialogView.findViewById(R.id.btnConfirmar).setOnClickListener(clickConfirmar(dialogView, atvp, origin, unidade_de_medida)); // Confirmar
        dialogView.findViewById(R.id.btnCancel).setOnClickListener(clickCancelar(dialogView)); // Cancelar
    }

    /**
     * Builds the radio listener for one pair. With isTipoVolume set, the listener toggles lnl1 and
     * lnl2 and writes atvp_tipo; otherwise it toggles lnl3 and lnl4 and writes atvp_tipob. The
     * views are looked up once, when the listener is built.
     */
    public RadioGroup.OnCheckedChangeListener changeTipoRadioGroup(View rootView, final AtividadeProdutos atvp, RadioGroup rdoGroup, final boolean isTipoVolume) {
        final View lnl1 = rootView.findViewById(R.id.lnl1);
        final View lnl2 = rootView.findViewById(R.id.lnl2);
        final View lnl3 = rootView.findViewById(R.id.lnl3);
        final View lnl4 = rootView.findViewById(R.id.lnl4);

        // Only the unit radio's id selects the per-unit mode. Any other checked id, including the
        // total radio, selects the total mode.
        if (isTipoVolume) {
            return new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup grupoSelecionado, int checkedId) {
                    lnl1.setVisibility(View.GONE);
                    lnl2.setVisibility(View.GONE);

                    if (checkedId == R.id.rdoVolUnitario) {
                        lnl1.setVisibility(View.VISIBLE);
                        atvp.setAtvp_tipo("PRODUTIVIDADE");
                    } else {
                        lnl2.setVisibility(View.VISIBLE);
                        atvp.setAtvp_tipo("PRODUCAO");
                    }
                }
            };
        } else {
            return new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup grupoSelecionado, int checkedId) {
                    lnl3.setVisibility(View.GONE);
                    lnl4.setVisibility(View.GONE);

                    if (checkedId == R.id.rdoValUnitario) {
                        lnl3.setVisibility(View.VISIBLE);
                        atvp.setAtvp_tipob("PRODUTIVIDADE");
                    } else {
                        lnl4.setVisibility(View.VISIBLE);
                        atvp.setAtvp_tipob("PRODUCAO");
                    }
                }
            };
        }
    }

    /**
     * Shared cancel handler. It closes the keyboard for the dialog view v and dismisses the
     * managed dialog, and atvp is not saved.
     */
    public View.OnClickListener clickCancelar(final View v) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JaltezoUtils.closeKeyboard(context, v);
                AlertDialogManager.dismissDialog();
            }
        };
    }

    /**
     * Confirm handler for settingTipo1. It reads all four inputs, hidden ones included, and
     * validates the visible volume field, plus the visible money field for buy and
     * commercialization. It then writes the case's fields, using prefixo as the size multiplier,
     * saves, closes the dialog and reloads the list.
     */
    public View.OnClickListener clickConfirmar(final View v, final AtividadeProdutos atvp, final OriginProducts origin, final Double prefixo) {
        return new View.OnClickListener() { // Confirmar
            @Override
            public void onClick(View view) {
                Log.e("LOG", "clickconfirmar");
                // All four figures are read in every case. The money ones only matter for buy and
                // commercialization.
                double vol_unitario, vol_total, val_unitario, val_total;

                EditText txtVolumeUnitario = (EditText) v.findViewById(R.id.txtVolumeUnitario);
                EditText txtVolumeTotal = (EditText) v.findViewById(R.id.txtVolumeTotal);

                // These are parsed with FloatUtils.stringToDouble, not with the unFormatDecimal
                // that settingTipo2 and settingTipo3 use.
                vol_unitario = FloatUtils.stringToDouble(txtVolumeUnitario.getText().toString());
                vol_total = FloatUtils.stringToDouble(txtVolumeTotal.getText().toString());

                EditText txtValorUnitario = (EditText) v.findViewById(R.id.txtValorUnitario);
                EditText txtValorTotal = (EditText) v.findViewById(R.id.txtValorTotal);

                // A case whose layout lacks the money fields still finds them in
                // dialog_produto_new2, since every case shares that layout.
                val_unitario = FloatUtils.stringToDouble(txtValorUnitario.getText().toString());
                val_total = FloatUtils.stringToDouble(txtValorTotal.getText().toString());

                CheckBoxTriStates chkCampoA = (CheckBoxTriStates) v.findViewById(R.id.chkCampoA);
                CheckBoxTriStates chkCampoB = (CheckBoxTriStates) v.findViewById(R.id.chkCampoB);

                CheckBoxTriStates chkCampoC = (CheckBoxTriStates) v.findViewById(R.id.chkCampoC);
                CheckBoxTriStates chkCampoD = (CheckBoxTriStates) v.findViewById(R.id.chkCampoD);

                // A null mode string counts as the total mode, as it did when the dialog was
                // filled.
                boolean isProducao = atvp.getAtvp_tipo() == null ? true : atvp.getAtvp_tipo().equals("PRODUCAO");
                boolean isProducaoB = atvp.getAtvp_tipob() == null ? true : atvp.getAtvp_tipob().equals("PRODUCAO");

                Log.e("LOG", "specific_case: " + specific_case);

                // PREPARAÇÃO PARA ARMAZENAMENTO
                if (specific_case.equals("storing")) {
                    // A zero in the visible volume field stops the confirm before anything is
                    // written to atvp.
                    if (isProducao && vol_total == 0) {
                        Toast.makeText(context, "Digite um valor maior que 0", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!isProducao && vol_unitario == 0) {
                        Toast.makeText(context, "Digite um valor maior que 0", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Storing example with prefixo 40 and totalHa 20. A total of 1200 gives size
                    // 30, production and stored amount 1200, and productivity 60. A per-unit 30
                    // gives the same values.
                    if (isProducao) {
                        // Produção
                        atvp.setSize(prefixo == 0.0 ? 0.0 : vol_total / prefixo);
                        atvp.setProduction(vol_total);
                        atvp.setStored_amount(vol_total);

                        // Produtividade
                        atvp.setProductivity(totalHa == 0.0 ? 0.0 : vol_total / totalHa);

                        // Check box B beside the total, or A beside the per-unit figure, becomes
                        // atvp_chkcampoa.
                        atvp.setAtvp_chkcampoa(chkCampoB.getState());
                    } else {
                        atvp.setSize(vol_unitario);
                        double valor = vol_unitario * prefixo;

                        // Produção
                        atvp.setProduction(valor);
                        atvp.setStored_amount(valor);

                        // Produtividade
                        atvp.setProductivity(totalHa == 0.0 ? 0.0 : valor / totalHa);

                        atvp.setAtvp_chkcampoa(chkCampoA.getState());
                    }
                } else if (specific_case.equals("buy")) { // PREPARAÇÃO PARA COMPRAS
                    // A purchase needs both a non-zero volume and a non-zero money figure in the
                    // visible fields. The volume is checked first.
                    if (isProducao && vol_total == 0) {
                        Toast.makeText(context, "Digite um volume maior que 0", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!isProducao && vol_unitario == 0) {
                        Toast.makeText(context, "Digite um volume maior que 0", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (isProducaoB && val_total == 0) {
                        Toast.makeText(context, "Digite um valor maior que 0", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!isProducaoB && val_unitario == 0) {
                        Toast.makeText(context, "Digite um valor maior que 0", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A purchase records its quantity as amount and leaves production and
                    // productivity untouched.
                    if (isProducao) {
                        // Produção
                        atvp.setSize(prefixo == 0 ? 0.0 : vol_total / prefixo);
                        atvp.setAmount(vol_total);

                        atvp.setAtvp_chkcampoa(chkCampoB.getState());
                    } else {
                        // Produção
                        double valor = prefixo * vol_unitario;

                        atvp.setSize(vol_unitario);
                        atvp.setAmount(valor);

                        atvp.setAtvp_chkcampoa(chkCampoA.getState());
                    }

                    // Money example: an amount of 1000 with a total price of 5000 gives a unit
                    // value of 5, and a unit price of 5 gives a total of 5000. The amount read
                    // here is the one written just above, so the volume has to be set before the
                    // money.
                    if (isProducaoB) {
                        // Valor total
                        double valor = val_total == 0 || atvp.getAmount() == 0 ? 0.0 : val_total / atvp.getAmount();

                        atvp.setUnit_value(valor);
                        atvp.setTotal_value(val_total);

                        atvp.setAtvp_chkcampob(chkCampoD.getState());
                    } else {
                        // Valor total
                        atvp.setUnit_value(val_unitario);
                        // The money check boxes D and C fill atvp_chkcampob, separately from the
                        // volume state.
                        atvp.setTotal_value(atvp.getAmount() * val_unitario);

                        atvp.setAtvp_chkcampob(chkCampoC.getState());
                    }
                } else if (specific_case.equals("monitoring")) { // Monitoramento
                    if (isProducao && vol_total == 0) {
                        Toast.makeText(context, "Digite um volume maior que 0", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!isProducao && vol_unitario == 0) {
                        Toast.makeText(context, "Digite um volume maior que 0", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // In total mode, size is total divided by prefixo and amount is size times
                    // prefixo, which equals the total unless prefixo is 0, when both become 0. For
                    // example, prefixo 40 and a total of 200 give size 5 and amount 200. In
                    // per-unit mode, amount is per-unit times prefixo and size comes back as the
                    // per-unit figure, or 0 when prefixo is 0.
                    if (isProducao) {
                        double size = prefixo == 0.0 ? 0.0 : vol_total / prefixo;
                        double amount = prefixo == 0.0 ? 0.0 : size * prefixo;

                        atvp.setSize(size);
                        atvp.setAmount(amount);

                        atvp.setAtvp_chkcampoa(chkCampoB.getState());
                    } else {
                        double amount = vol_unitario * prefixo;
                        double size = prefixo == 0.0 ? 0.0 : amount / prefixo;

                        atvp.setSize(size);
                        atvp.setAmount(amount);

                        atvp.setAtvp_chkcampoa(chkCampoA.getState());
                    }
                } else if (specific_case.equals("lost")) { // PREPARAÇÃO PARA PERDAS
                    if (isProducao && vol_total == 0) {
                        Toast.makeText(context, "Digite um volume maior que 0", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!isProducao && vol_unitario == 0) {
                        Toast.makeText(context, "Digite um volume maior que 0", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Lost uses exactly the monitoring arithmetic and writes size and amount only.
                    if (isProducao) {
                        double size = prefixo == 0.0 ? 0.0 : vol_total / prefixo;
                        double amount = prefixo == 0.0 ? 0.0 : size * prefixo;

                        atvp.setSize(size);
                        atvp.setAmount(amount);

                        atvp.setAtvp_chkcampoa(chkCampoB.getState());
                    } else {
                        double amount = vol_unitario * prefixo;
                        double size = prefixo == 0.0 ? 0.0 : amount / prefixo;

                        atvp.setSize(size);
                        atvp.setAmount(amount);

                        atvp.setAtvp_chkcampoa(chkCampoA.getState());
                    }
                } else if (specific_case.equals("productivity") || specific_case.equals("productivity_2")) { // PREPARAÇÃO PARA PRODUTIVIDADE
                    if (isProducao && vol_total == 0) {
                        Toast.makeText(context, "Digite um volume maior que 0", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!isProducao && vol_unitario == 0) {
                        Toast.makeText(context, "Digite um volume maior que 0", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The productivity cases do the storing arithmetic without writing
                    // stored_amount.
                    if (isProducao) {
                        // Produção
                        atvp.setSize(prefixo == 0.0 ? 0.0 : vol_total / prefixo);
                        atvp.setProduction(vol_total);

                        // Produtividade
                        atvp.setProductivity(totalHa == 0.0 ? 0.0 : vol_total / totalHa);

                        atvp.setAtvp_chkcampoa(chkCampoB.getState());
                    } else {
                        atvp.setSize(vol_unitario);
                        double valor = vol_unitario * prefixo;

                        // Produção
                        atvp.setProduction(valor);

                        // Produtividade
                        atvp.setProductivity(totalHa == 0.0 ? 0.0 : valor / totalHa);

                        atvp.setAtvp_chkcampoa(chkCampoA.getState());
                    }
                } else if (specific_case.equals("commercialization")) { // PREPARAÇÃO PARA VENDAS
                    // All four parsed inputs are logged for sales only.
                    Log.e("LOG", "vol_unitario: " + vol_unitario);
                    Log.e("LOG", "vol_total: " + vol_total);
                    Log.e("LOG", "val_unitario: " + val_unitario);
                    Log.e("LOG", "val_total: " + val_total);

                    if (isProducao && vol_total == 0) {
                        Toast.makeText(context, "Digite um volume maior que 0", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!isProducao && vol_unitario == 0) {
                        Toast.makeText(context, "Digite um volume maior que 0", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (isProducaoB && val_total == 0) {
                        Toast.makeText(context, "Digite um valor maior que 0", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!isProducaoB && val_unitario == 0) {
                        Toast.makeText(context, "Digite um valor maior que 0", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A sale records its volume as sold_amount.
                    if (isProducao) {
                        // Produção
                        atvp.setSize(prefixo == 0 ? 0.0 : vol_total / prefixo);
                        atvp.setSold_amount(vol_total);

                        atvp.setAtvp_chkcampoa(chkCampoB.getState());
                    } else {
                        double valor = vol_unitario == 0 ? 0.0 : prefixo * vol_unitario;

                        // Produção
                        atvp.setSize(vol_unitario);
                        atvp.setSold_amount(valor);

                        atvp.setAtvp_chkcampoa(chkCampoA.getState());
                    }

                    // For a sale, production receives the money total, not a volume. For example,
                    // a total price of 5000 on a sold amount of 1000 sets unit value 5, and total
                    // value and production 5000. The sold amount read here is the one written just
                    // above.
                    if (isProducaoB) {
                        // Valor total
                        double valor = val_total == 0 || atvp.getSold_amount() == 0 ? 0.0 : val_total / atvp.getSold_amount();

                        atvp.setUnit_value(valor);
                        atvp.setTotal_value(val_total);
                        atvp.setProduction(val_total);

                        atvp.setAtvp_chkcampob(chkCampoD.getState());
                    } else {
                        // Valor total
                        atvp.setUnit_value(val_unitario);
                        atvp.setTotal_value(atvp.getSold_amount() * val_unitario);

                        // Produção
                        atvp.setProduction(val_unitario * atvp.getSold_amount());

                        atvp.setAtvp_chkcampob(chkCampoC.getState());
                    }
                }

                // Every case that passes validation reaches this single save. An unmatched
                // specific_case saves atvp unchanged.
                atvp.save();

                JaltezoUtils.closeKeyboard(context, v);
                AlertDialogManager.hideDialog();

                // A flat-rate origin skips the success toast. With no origin row, flat_rate is
                // false and the toast shows.
                boolean flat_rate = origin == null ? false : origin.isFlat_rate();

                if (flat_rate == false) {
                    Toast.makeText(context, "#8 - Registro Processado com Sucesso", Toast.LENGTH_SHORT).show();
                }

                // Same exact-class reload as in the other dialogs, ending with
                // configProdutoDestino.
                if (context.getClass() == NewAtividadeConclusao.class) {
                    NewAtividadeConclusao activity = (NewAtividadeConclusao) context; // cast
                    activity.moduleList.carregaDados();
                    activity.moduleList.processaLista();
                    activity.moduleList.configProdutoDestino();
                }
            }
        };
    }

    /**
     * Sums getHa over every LavourasMaquinasAtivasAtividade row of activity cod, stores the sum in
     * totalHa and returns it. For example, rows of 12.5 and 7.5 give 20, and no rows give 0.
     */
    public double getTotalHa(long cod) {
        double ha = 0;
        // The field is reset before the sum, so it is 0.0 while the rows are read.
        totalHa = 0.0;

        // Soma os ha dos recursos da atividade
        List<LavourasMaquinasAtivasAtividade> recursosLavoura = LavourasMaquinasAtivasAtividade.find(LavourasMaquinasAtivasAtividade.class, " atvcodigo = " + cod);
        for (LavourasMaquinasAtivasAtividade recurso : recursosLavoura) {
            ha += recurso.getHa();
        }

        totalHa = ha;

        return totalHa;
    }

    /**
     * Propagates an edited item's production to products derived from it in this activity. When
     * none exists, it recomputes atvp itself (final products only), saves it and reloads the list.
     * Otherwise it recomputes the first derived item, saves it and calls itself on that item. The
     * walk therefore goes down the chain until it reaches an item with no derived product in the
     * activity, or a derived product with no item.
     */
    public void configValueUnit(AtividadeProdutos atvp) {

        // The product lookup throws from get(0) when no codigo matches.
        Products produto = Products.find(Products.class, " codigo = " + atvp.getProd_codigo()).get(0);

        // The subquery selects the product codes of this activity's items whose origin is atvp's
        // product. The outer find returns the OriginProducts rows of those derived products.
        String sql = " prodcodigo in (select atvp.prodcodigo from ATIVIDADE_PRODUTOS atvp, ORIGIN_PRODUCTS origin where " +
                "atvp.prodcodigo = origin.prodcodigo and " +
                "origin.originid = " +
                atvp.getProd_codigo() +
                " and atvp.atvcodigo = " +
                atividade.getCodigo() +
                ")";

        List<OriginProducts> origensProducts = OriginProducts.find(OriginProducts.class, sql);

        // An empty result means nothing in this activity derives from atvp. This is the end of the
        // recursive walk.
        if (origensProducts.isEmpty()) {
            // Aqui não tem ORIGEM

            // Setando a PRODUÇÃO deste produto se ele vier da ORIGEM
            if (atvp.isOrigin() || produto.isProd_final()) {

                // Only final products are recomputed and saved here. A non-final origin item goes
                // straight to the reload.
                if (produto.isProd_final()) {
                    // Tratar produto final
                    try {
                        // The origin row is found by prodcodigo for origin items and by originid
                        // otherwise, the same rule getView uses.
                        OriginProducts origin = OriginProducts.find(OriginProducts.class, atvp.isOrigin() ? " prodcodigo = " + atvp.getProd_codigo() : " originid = " + atvp.getProd_codigo()).get(0);
                        // Se retornou algum dado, então há origem

                        // Pega a produção do produto origem e aplica a multiplicação do size
                        List<AtividadeProdutos> atvps_aux = AtividadeProdutos.find(AtividadeProdutos.class, " atvcodigo = " + atividade.getCodigo() + " and prodcodigo = " + origin.getOrigin_id());

                        // This throws when the activity has no item for the origin product. The
                        // catch then treats the product as having no origin.
                        double prod_origem = atvps_aux.get(0).getProduction(); // Quantidade produzida do produto que ia compor o produto atual

                        double size = atvp.getSize();

                        // For example, an origin production of 2000 and a size of 0.5 give 1000.
                        // If either factor is 0, the result is 0.
                        double rate = prod_origem != 0 && size != 0 ? prod_origem * size : 0.0; // Resultado desta conta é usado na Produção

                        // Storing writes stored_amount and lost writes amount. Every other case
                        // writes both stored_amount and production.
                        if (specific_case.equals("storing")) { // Armazenamento
                            atvp.setStored_amount(rate);
                        } else if (specific_case.equals("lost")) { // Perda
                            atvp.setAmount(rate);
                        } else {
                            // Demais casos
                            atvp.setStored_amount(rate);
                            atvp.setProduction(rate);
                        }
                    } catch (Exception e) {
                        // Não tem origem
                        Log.e("LOG", "sem origem d");
                        // With no origin row or origin item, the case's quantity field is copied
                        // from production. The productivity cases keep their values, and the save
                        // below still runs for them.
                        if (specific_case.equals("buy")) { // Compra
                            atvp.setAmount(atvp.getProduction());
                        } else if (specific_case.equals("commercialization")) { // Vendas
                            atvp.setSold_amount(atvp.getProduction());
                        } else if (specific_case.equals("productivity") || specific_case.equals("productivity_2")) { // Produtividade
                            // Produtividade não altera nada aqui
                        } else if (specific_case.equals("storing")) { // Armazenamento
                            atvp.setStored_amount(atvp.getProduction());
                        } else if (specific_case.equals("lost")) { // PERDAS
                            atvp.setAmount(atvp.getProduction());
                        } else {
                            atvp.setAmount(atvp.getProduction());
                        }
                    }

                    // Saved before the reload below, so the list shows the recomputed quantity.
                    atvp.save();
                }
            }

            // Atualiza a lista
            if (context.getClass() == NewAtividadeConclusao.class) {
                // This reload omits configProdutoDestino, which the dialog confirm handlers call
                // after configValueUnit returns.
                NewAtividadeConclusao activity = (NewAtividadeConclusao) context; // cast
                activity.moduleList.carregaDados();
                activity.moduleList.processaLista();
            }
        } else {
            // Aqui tem origem
            Log.e("LOG", "com origem");
            // Only the first matching origin row is followed in this call.
            OriginProducts origin = origensProducts.get(0); // Origem relacionada

            AtividadeProdutos atvp_i; // Atividade item

            // This code, taken from the origin row's prod_codigo, is the derived product. Its item
            // in this activity becomes atvp_i.
            long originid = origin.getProd_codigo(); // Código do produto

            // Produto vinculado no ATVP
            List<AtividadeProdutos> atvp_is = AtividadeProdutos.find(AtividadeProdutos.class, " atvcodigo = " + atividade.getCodigo() + " and prodcodigo = " + originid);
            Log.e("LOG", "itens: " + atvp_is.size());
            // When the derived product has no item in this activity, nothing is updated and the
            // recursion stops.
            if (!atvp_is.isEmpty()) {
                atvp_i = atvp_is.get(0); // atividade resultante

                // 'atvp' é o item que o usuário acabou de alterar; 'atvp_i' é o item gerado a partir dele

                if (!atvp.isOrigin() && !produto.isProd_final()) {
                    // This branch handles a non-final, non-origin atvp. The derived item's size,
                    // or the origin rate when that size is 0, multiplies atvp's production, and
                    // each case stores the product in its own fields.
                    Log.e("LOG", "A");

                    // The size is read from the derived item, not from atvp.
                    double size = atvp_i.getSize();

                    // Sem size informado, usa o rate da origem
                    if (origin.getRate() > 0.0 && size == 0.0) {
                        size = origin.getRate();
                        atvp_i.setSize(size);
                    }

                    // For example, atvp production 1000 and size 0.3 give the derived item
                    // production 300 and productivity 300 / totalHa, or 0 when totalHa is 0.
                    if (specific_case.equals("storing")) {
                        atvp_i.setProduction(atvp.getProduction() * size);
                        atvp_i.setProductivity(totalHa == 0.0 ? 0.0 : atvp_i.getProduction() / totalHa);
                        atvp_i.setTotal_value(atvp_i.getProduction() * atvp_i.getProductivity());
                    } else if (specific_case.equals("productivity") || specific_case.equals("productivity_2")) {
                        atvp_i.setProduction(atvp.getProduction() * size);
                        atvp_i.setProductivity(totalHa == 0.0 ? 0.0 : atvp_i.getProduction() / totalHa);
                        atvp_i.setTotal_value(atvp_i.getProduction() * atvp_i.getProductivity());
                    } else if (specific_case.equals("commercialization")) {
                        // For example, production 1000, size 0.3 and unit value 2 give a sold
                        // amount and production of 300 and a total value of 600.
                        atvp_i.setSold_amount(atvp.getProduction() * size);
                        atvp_i.setProductivity(totalHa == 0.0 ? 0.0 : atvp_i.getSold_amount() / totalHa);
                        atvp_i.setProduction(atvp_i.getSold_amount());
                        atvp_i.setTotal_value(atvp_i.getSold_amount() * atvp_i.getUnit_value());
                    } else if (specific_case.equals("buy")) {
                        // For a purchase, the derived item's size, production and amount all
                        // follow production times size.
                        double prod_origem = atvp.getProduction();
                        Log.e("LOG", "valor_anterior: " + prod_origem);
                        atvp_i.setSize(size);
                        double rate = prod_origem * size;
                        Log.e("LOG", "size: " + size);
                        atvp_i.setProduction(rate);
                        atvp_i.setAmount(rate);
                        atvp_i.setProductivity(totalHa == 0.0 ? 0.0 : rate / totalHa);
                    } else if (specific_case.equals("monitoring") || specific_case.equals("lost")) {
                        double prod_origem = atvp.getProduction();
                        atvp_i.setSize(size);
                        double rate = size * prod_origem;
                        atvp_i.setProduction(rate);
                        atvp_i.setProductivity(totalHa == 0.0 ? 0.0 : rate / totalHa);
                    }

                    // The derived item is logged in full as JSON before it is saved.
                    Log.e("LOG", "atvp_i: " + gson.toJson(atvp_i));
                    atvp_i.save();
                } else if (!produto.isProd_final()) {
                    // This branch handles a non-final origin atvp. Each case fills a zero size
                    // from a positive origin rate, then sets production, stored amount and amount
                    // to atvp's production times size, and productivity to that figure divided by
                    // totalHa. A final atvp matches neither branch, so atvp_i is left as it is.
                    Log.e("LOG", "B");

                    // Produção que o usuário acabou de informar no atvp passado por parâmetro
                    double prod_origem = atvp.getProduction();

                    if (specific_case.equals("storing")) {
                        if (origin.getRate() > 0.0 && atvp_i.getSize() == 0.0) {
                            atvp_i.setSize(origin.getRate());
                        }

                        // The size used is the one possibly filled in just above from the origin
                        // rate.
                        double rate = prod_origem * atvp_i.getSize(); // Multiplica a produção pelo size do item

                        atvp_i.setProduction(rate);
                        atvp_i.setProductivity(totalHa == 0.0 ? 0.0 : rate / totalHa);
                        atvp_i.setStored_amount(rate);
                        atvp_i.setAmount(rate);
                    } else if (specific_case.equals("buy")) {
                        if (origin.getRate() > 0.0 && atvp_i.getSize() == 0.0) {
                            atvp_i.setSize(origin.getRate());
                        }

                        double rate = prod_origem * atvp_i.getSize(); // Multiplica a produção pelo size do item

                        atvp_i.setProduction(rate);
                        atvp_i.setProductivity(totalHa == 0.0 ? 0.0 : rate / totalHa);
                        atvp_i.setStored_amount(rate);
                        atvp_i.setAmount(rate);

                        // Money is kept consistent with the new quantity. A positive unit value
                        // recomputes the total; otherwise the unit value is derived from the kept
                        // total. For example, rate 300 with unit value 2 gives a total of 600, and
                        // rate 300 with unit value 0 and total 900 gives a unit value of 3.
                        double value_unit = atvp_i.getUnit_value();
                        double value_total = atvp_i.getTotal_value();

                        if (value_unit > 0.0) { // Com valor unitário, recalcula o total
                            atvp_i.setTotal_value(rate * value_unit);
                        } else {
                            atvp_i.setUnit_value(rate == 0.0 ? 0.0 : value_total / rate);
                        }
                    } else if (specific_case.equals("monitoring")) {
                        if (origin.getRate() > 0.0 && atvp_i.getSize() == 0.0) {
                            atvp_i.setSize(origin.getRate());
                        }

                        double rate = prod_origem * atvp_i.getSize(); // Multiplica a produção pelo size do item

                        atvp_i.setProduction(rate);
                        atvp_i.setProductivity(totalHa == 0.0 ? 0.0 : rate / totalHa);
                        atvp_i.setStored_amount(rate);
                        atvp_i.setAmount(rate);
                    } else if (specific_case.equals("lost")) {
                        if (origin.getRate() > 0.0 && atvp_i.getSize() == 0.0) {
                            atvp_i.setSize(origin.getRate());
                        }

                        double rate = prod_origem * atvp_i.getSize(); // Multiplica a produção pelo size do item

                        atvp_i.setProduction(rate);
                        atvp_i.setProductivity(totalHa == 0.0 ? 0.0 : rate / totalHa);
                        atvp_i.setStored_amount(rate);
                        atvp_i.setAmount(rate);
                    } else if (specific_case.equals("productivity") || specific_case.equals("productivity_2")) {
                        if (origin.getRate() > 0.0 && atvp_i.getSize() == 0.0) {
                            atvp_i.setSize(origin.getRate());
                        }

                        double rate = prod_origem * atvp_i.getSize(); // Multiplica a produção pelo size do item

                        atvp_i.setProduction(rate);
                        atvp_i.setProductivity(totalHa == 0.0 ? 0.0 : rate / totalHa);
                        atvp_i.setStored_amount(rate);
                        atvp_i.setAmount(rate);
                    } else if (specific_case.equals("commercialization")) {
                        // A sale does the same as a purchase and also sets sold_amount to the new
                        // quantity.
                        if (origin.getRate() > 0.0 && atvp_i.getSize() == 0.0) {
                            atvp_i.setSize(origin.getRate());
                        }

                        double rate = prod_origem * atvp_i.getSize(); // Multiplica a produção pelo size do item

                        atvp_i.setProduction(rate);
                        atvp_i.setProductivity(totalHa == 0.0 ? 0.0 : rate / totalHa);
                        atvp_i.setStored_amount(rate);
                        atvp_i.setAmount(rate);

                        // Atualizando sold_amount
                        atvp_i.setSold_amount(rate);

                        // The money values follow the same rule as for a purchase, applied to the
                        // sold quantity.
                        double value_unit = atvp_i.getUnit_value();
                        double value_total = atvp_i.getTotal_value();

                        if (value_unit > 0.0) { // Com valor unitário, recalcula o total
                            atvp_i.setTotal_value(rate * value_unit);
                        } else {
                            atvp_i.setUnit_value(rate == 0.0 ? 0.0 : value_total / rate);
                        }
                    }

                    // The derived item is saved before the recursion, so the next level reads its
                    // new production from it.
                    atvp_i.save();
                }

                // Recurses on the derived item so its own derived items are updated. This runs
                // after either branch, and also when atvp is final and atvp_i was left unchanged.
                configValueUnit(atvp_i);
            }
        }
    }
}
