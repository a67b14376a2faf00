/*
 * Lists each realization of a movement as a block of label and value rows, in a fragment hosted by
 * MovimentacaoTab. onCreateView takes the host activity and queues a message to handOkList. The
 * handler walks activity.lstRealizacoes and adds one row for each field returned by
 * activity.configInput(), turning ids into names and formatting numbers and dates by the field's
 * form key. Each movement's rows end with a divider View. Tapping any of those rows opens
 * PessoaAtividadeMovimentacao with that movement passed as JSON.
 */
package br.com.jaltezo.trabalhador.fragmentFinancas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.financas.MovimentacaoTab;
import br.com.jaltezo.trabalhador.financas.PessoaAtividadeMovimentacao;
import br.com.jaltezo.trabalhador.model.CamposAtividade;
import br.com.jaltezo.trabalhador.model.CentroCusto;
import br.com.jaltezo.trabalhador.model.ContraPartes;
import br.com.jaltezo.trabalhador.model.Instalacoes;
import br.com.jaltezo.trabalhador.model.Insumos;
import br.com.jaltezo.trabalhador.model.Maquinas;
import br.com.jaltezo.trabalhador.model.Movimentacao;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.model.UnidadeNegocio;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.FloatUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;

public class RealizacaoMovimentacaoTabFagment extends Fragment {

    View rootview;
    Bundle b;
    /**
     * Host activity, set in onCreateView. The handler reads lstRealizacoes and configInput() from
     * it when it runs, not when the fragment is created.
     */
    private MovimentacaoTab activity;
    private Movimentacao movimentacao;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootview = inflater.inflate(R.layout.atividade_pessoa_planejamento, container, false);
        // Throws ClassCastException if the fragment is hosted by any activity other than
        // MovimentacaoTab.
        activity = (MovimentacaoTab) getActivity();
        movimentacao = activity.movimentacao;

        // sendMessage queues the build on the looper of the thread that constructed the fragment,
        // because a Handler made with no arguments binds to that thread. The build therefore runs
        // after onCreateView returns and rootview is set.
        handOkList.sendMessage(handOkList.obtainMessage());

        return rootview;
    }

    @SuppressLint("HandlerLeak")
    Handler handOkList = new Handler(){
        public void handleMessage(Message msg) {

            // Pixel sizes for the current density: 8 dp for the margins, 16 dp for cell padding,
            // and 120 dp for the last margin argument of the outer container.
            int margin4 = JaltezoUtils.dpToPx(getContext(),8);
            int padding2 = JaltezoUtils.dpToPx(getContext(),16);
            int margin2 = JaltezoUtils.dpToPx(getContext(),120);

            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout lnlItens = (LinearLayout) rootview.findViewById(R.id.lnlItens);
            lnlItens.setOrientation(LinearLayout.VERTICAL);
            // Clearing first means a second run of the handler replaces the rows instead of adding
            // a duplicate set.
            lnlItens.removeAllViews();
            lnlItens.removeAllViewsInLayout();

            // All blocks go into this one vertical container, which is added to lnlItens once, at
            // the end.
            LinearLayout content = new LinearLayout(getContext());
            content.setOrientation(LinearLayout.VERTICAL);

            for (final Movimentacao mov: activity.lstRealizacoes){
                // configInput() is called again for each movement. Each block shows the fields
                // that call returns, in the order it returns them.
                for (final CamposAtividade camposAtividade: activity.configInput()) {

                    final String label = camposAtividade.getLabel();
                    final String form = camposAtividade.getForm();

                    View lnl = inflater.inflate(R.layout.atividadeplanejada_cell, null);

                    lnl.findViewById(R.id.lnlCell).setPadding(padding2, padding2, padding2, padding2);

                    // The listener captures this loop's mov, so every field row of one movement
                    // opens that same movement. Gson serializes the whole object under the key
                    // movimentacao, and new is set to false.
                    lnl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle b = new Bundle();
                            b.putString("movimentacao", new Gson().toJson(mov));
                            b.putBoolean("new", false);
                            Intent intent = new Intent(getContext(), PessoaAtividadeMovimentacao.class);
                            intent.putExtras(b);

                            startActivity(intent);
                        }
                    });

                    TextView txtLabel = (TextView) lnl.findViewById(R.id.txtLabel);
                    txtLabel.setText(label);

                    TextView txtDado = (TextView) lnl.findViewById(R.id.txtSubLabel);

                    // A form key with no case leaves txtSubLabel showing whatever text the layout
                    // gives it. So does a guarded case whose condition fails.
                    switch (form){
                        case "person_id":
                            // Person, supply, machine and building rows all use the same
                            // adm_resource value with Var.getAdmResourceLabel; only the model
                            // class passed differs.
                            txtDado.setText(Var.getAdmResourceLabel(Pessoas.class,mov.getAdm_resource()));
                            break;
                        case "supply_id":
                            txtDado.setText(Var.getAdmResourceLabel(Insumos.class,mov.getAdm_resource()));
                            break;
                        case "machine_id":
                            txtDado.setText(Var.getAdmResourceLabel(Maquinas.class,mov.getAdm_resource()));
                            break;
                        case "building_id":
                            txtDado.setText(Var.getAdmResourceLabel(Instalacoes.class,mov.getAdm_resource()));
                            break;
                        case "counterparty_id":
                            // In this case and the id cases below, an id of zero or less counts as
                            // unset and is skipped. A positive id is looked up by codigo, and
                            // get(0) throws IndexOutOfBoundsException if no row matches it.
                            if(mov.getCounterparty_id() > 0) {
                                String id = String.valueOf(mov.getCounterparty_id());
                                ContraPartes c = ContraPartes.find(ContraPartes.class, " codigo = " + id).get(0);
                                txtDado.setText(c.getName());
                            }
                            break;
                        case "business_unit_id":
                            if(mov.getBusiness_unit_id() > 0) {
                                String id = String.valueOf(mov.getBusiness_unit_id());
                                UnidadeNegocio c = UnidadeNegocio.find(UnidadeNegocio.class, " codigo = " + id).get(0);
                                txtDado.setText(c.getName());
                            }
                            break;
                        case "business_unit_in":
                            if(mov.getBusiness_unit_in() > 0) {
                                String id = String.valueOf(mov.getBusiness_unit_in());
                                UnidadeNegocio c = UnidadeNegocio.find(UnidadeNegocio.class, " codigo = " + id).get(0);
                                txtDado.setText(c.getName());
                            }
                            break;
                        case "business_unit_out":
                            if(mov.getBusiness_unit_out() > 0) {
                                String id = String.valueOf(mov.getBusiness_unit_out());
                                UnidadeNegocio c = UnidadeNegocio.find(UnidadeNegocio.class, " codigo = " + id).get(0);
                                txtDado.setText(c.getName());
                            }
                            break;
                        case "cost_center_id":
                            if(mov.getCost_center_id() > 0) {
                                String id = String.valueOf(mov.getCost_center_id());
                                CentroCusto c = CentroCusto.find(CentroCusto.class, " codigo = " + id).get(0);
                                txtDado.setText(c.getName());
                            }
                            break;
                        case "cost_center_in":
                            if(mov.getCost_center_in() > 0) {
                                String id = String.valueOf(mov.getCost_center_in());
                                CentroCusto c = CentroCusto.find(CentroCusto.class, " codigo = " + id).get(0);
                                txtDado.setText(c.getName());
                            }
                            break;
                        case "cost_center_out":
                            if(mov.getCost_center_out() > 0) {
                                String id = String.valueOf(mov.getCost_center_out());
                                CentroCusto c = CentroCusto.find(CentroCusto.class, " codigo = " + id).get(0);
                                txtDado.setText(c.getName());
                            }
                            break;
                        case "description":
                            // Text is shown only if it still has a character after trimming, so
                            // text made only of spaces leaves the row as the layout set it.
                            if(mov.getDescription().trim().length() > 0) {
                                txtDado.setText(String.valueOf(mov.getDescription()));
                            }
                            break;
                        case "invoice":
                            if(mov.getInvoice().trim().length() > 0) {
                                txtDado.setText(mov.getInvoice());
                            }
                            break;
                        case "value":
                            // Unlike the cost and value fields below, a value of zero or less
                            // leaves the row as the layout set it.
                            if(mov.getValue() > 0) {
                                txtDado.setText(String.valueOf(mov.getValue()));
                            }
                            break;

                        case "amount":
                            // The ternary mixes a String with a number, so String.valueOf receives
                            // an Object. Zero shows as "0", and any other amount shows as its own
                            // string form.
                            txtDado.setText(String.valueOf(mov.getAmount() == 0 ? "0" : mov.getAmount()));
                            break;
                        case "unit_cost":
                            // The cost and value fields are always filled and formatted by
                            // FloatUtils.formataMoeda, so zero still appears as a formatted
                            // amount.
                            txtDado.setText(FloatUtils.formataMoeda(mov.getUnit_cost() == 0 ? (double)0 : mov.getUnit_cost()));
                            break;
                        case "total_cost":
                            txtDado.setText(FloatUtils.formataMoeda(mov.getTotal_cost() == 0 ? (double)0 : mov.getTotal_cost()));
                            break;
                        case "unit_value":
                            txtDado.setText(FloatUtils.formataMoeda(mov.getUnit_value() == 0 ? (double)0 : mov.getUnit_value()));
                            break;
                        case "total_value":
                            txtDado.setText(FloatUtils.formataMoeda(mov.getTotal_value() == 0 ? (double)0 : mov.getTotal_value()));
                            break;

                        case "at":
                            txtDado.setText(DateUtilsGlass.formatDateExtenso(mov.getAt()));
                            break;

                        case "dinamic_filters":
                            // Dynamic filters are not expanded; the row shows the fixed text TAG.
                            txtDado.setText("TAG");
                            break;

                    }

                    content.addView(lnl);

                }

                // A divider follows each movement's rows, including the last movement's. It is
                // given the 8 dp margin for all four arguments of JaltezoUtils.setMargin.
                View view = new View(getContext());
                view.setLayoutParams(JaltezoUtils.setMargin(getContext(),margin4,margin4,margin4,margin4));
                view.setBackgroundColor(Color.parseColor("#d3d3d3"));

                content.addView(view);

            }

            // The outer container uses the 8 dp margin for its first three arguments and the 120
            // dp margin for the last.
            lnlItens.addView(content,JaltezoUtils.setMargin(getContext(),margin4,margin4,margin4,margin2));

        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }
}
