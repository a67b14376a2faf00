/*
 * Renders a read-only list of the fields of one movement held by the hosting MovimentacaoTab
 * activity. onCreateView keeps the activity and its movimentacao and posts a message to
 * handOkList. onResume reloads the field list from activity.configInput() and posts again. Each
 * message makes the handler clear the item container and rebuild it, one cell per CamposAtividade,
 * showing the field's label and a value picked by its form key. arrCampos starts empty, so a
 * render that runs before onResume shows an empty panel.
 */
package br.com.jaltezo.trabalhador.fragmentFinancas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.financas.MovimentacaoTab;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Fragmento que exibe os campos da movimentação
 *
 */
public class MovimentacaoTabFagment extends Fragment implements View.OnClickListener {

	Bundle b;
	private TabLayout tabLayout;
	private View rootview;
	private MovimentacaoTab activity;
	/**
	 * Fields to show, in display order; replaced on each onResume.
	 */
	private List<CamposAtividade> arrCampos = new ArrayList<>();
	private Movimentacao movimentacao;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootview = inflater.inflate(R.layout.atividade_pessoa_planejamento, container, false);

		activity = (MovimentacaoTab) getActivity();
		// Taken once per view creation, and the handler reads this field, so a movement later
		// assigned to the activity is not shown until the view is rebuilt.
		movimentacao = activity.movimentacao;

		handOkList.sendMessage(handOkList.obtainMessage());

		return rootview;
	}

	@SuppressLint("HandlerLeak")
	Handler handOkList = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// px4, px10 and px50 hold 8dp, 16dp and 120dp converted to pixels for this screen's
			// density.
			int px4 = JaltezoUtils.dpToPx(getContext(), 8);
			int px10 = JaltezoUtils.dpToPx(getContext(), 16);
			int px50 = JaltezoUtils.dpToPx(getContext(),120);

			LayoutInflater layoutInflater = (LayoutInflater)  getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			LinearLayout layoutItens = (LinearLayout) rootview.findViewById(R.id.lnlItens);
			// Clearing first keeps repeated messages from stacking copies of the panel.
			layoutItens.removeAllViews();
			layoutItens.removeAllViewsInLayout();

			LinearLayout lnlPai = new LinearLayout(getContext());
			lnlPai.setOrientation(LinearLayout.VERTICAL);
			lnlPai.setBackgroundColor(getResources().getColor(R.color.white));

			// Every field gets a cell, even when no case below sets its value, in which case the
			// sub-label keeps its inflated text.
			for (CamposAtividade ca : arrCampos) {

				String label;
				label = ca.getLabel();
				String form = ca.getForm();

				View vc = layoutInflater.inflate(R.layout.atividadeplanejada_cell, null);

				vc.findViewById(R.id.lnlCell).setPadding(px10, px10, px10, px10);
				TextView txtLabel = (TextView) vc.findViewById(R.id.txtLabel);
				txtLabel.setText(label);

				TextView txtSubLabel = (TextView) vc.findViewById(R.id.txtSubLabel);

				// form must be non-null, because a switch on a String throws on null; keys with no
				// matching case leave the sub-label untouched.
				switch (form) {
					case "at":
						txtSubLabel.setText(DateUtilsGlass.formatDateExtenso(movimentacao.getAt()));
						break;
					case "value":
						// Only positive values are shown; zero or negative leaves the sub-label as
						// inflated.
						if (movimentacao.getValue() > 0) {
							txtSubLabel.setText(String.valueOf(movimentacao.getValue()));
						}
						break;
					case "invoice":
						// Invoice and description must be non-null; text that is only whitespace
						// is not shown.
						if (movimentacao.getInvoice().trim().length() > 0) {
							txtSubLabel.setText(movimentacao.getInvoice());
						}
						break;
					case "description":
						if (movimentacao.getDescription().trim().length() > 0) {
							txtSubLabel.setText(String.valueOf(movimentacao.getDescription()));
						}
						break;
					case "amount":
						// A zero amount shows as 0, and any other amount shows as its plain
						// String.valueOf text, with no currency formatting.
						boolean b = movimentacao.getAmount() == 0;
						txtSubLabel.setText(b ? "0" : String.valueOf(movimentacao.getAmount()));
						break;
					case "unit_value":
						// The four money fields go through FloatUtils.formataMoeda, with a zero
						// value passed as 0.
						b = movimentacao.getUnit_value() == 0;
						txtSubLabel.setText(FloatUtils.formataMoeda(b ? 0 : movimentacao.getUnit_value()));
						break;
					case "unit_cost":
						b = movimentacao.getUnit_cost() == 0;
						txtSubLabel.setText(FloatUtils.formataMoeda(b ? 0 : movimentacao.getUnit_cost()));
						break;
					case "total_cost":
						b = movimentacao.getTotal_cost() == 0;
						txtSubLabel.setText(FloatUtils.formataMoeda(b ? 0 : movimentacao.getTotal_cost()));
						break;
					case "total_value":
						b = movimentacao.getTotal_value() == 0;
						txtSubLabel.setText(FloatUtils.formataMoeda(b ? 0 : movimentacao.getTotal_value()));
						break;
					case "person_id":
						// The four resource keys all read the same adm_resource value and differ
						// only in the model class used to resolve its label.
						txtSubLabel.setText(Var.getAdmResourceLabel(Pessoas.class,movimentacao.getAdm_resource()));
						break;
					case "supply_id":
						txtSubLabel.setText(Var.getAdmResourceLabel(Insumos.class,movimentacao.getAdm_resource()));
						break;
					case "machine_id":
						txtSubLabel.setText(Var.getAdmResourceLabel(Maquinas.class,movimentacao.getAdm_resource()));
						break;
					case "building_id":
						txtSubLabel.setText(Var.getAdmResourceLabel(Instalacoes.class,movimentacao.getAdm_resource()));
						break;
					case "business_unit_id":
						// Ids above zero are looked up by codigo and the first match's name is
						// shown, so a matching row must exist; zero or less leaves the sub-label
						// untouched. The cost center and counterparty keys below follow the same
						// pattern.
						if (movimentacao.getBusiness_unit_id() > 0) {
							long cod = movimentacao.getBusiness_unit_id();
							String name = UnidadeNegocio.find(UnidadeNegocio.class, " codigo = " + cod).get(0).getName();
							txtSubLabel.setText(name);
						}
						break;
					case "business_unit_in":
						if (movimentacao.getBusiness_unit_in() > 0) {
							long cod = movimentacao.getBusiness_unit_in();
							String name = UnidadeNegocio.find(UnidadeNegocio.class, " codigo = " + cod).get(0).getName();
							txtSubLabel.setText(name);
						}
						break;
					case "business_unit_out":
						if (movimentacao.getBusiness_unit_out() > 0) {
							long cod = movimentacao.getBusiness_unit_out();
							String name = UnidadeNegocio.find(UnidadeNegocio.class, " codigo = " + cod).get(0).getName();
							txtSubLabel.setText(name);
						}
						break;
					case "cost_center_id":
						if (movimentacao.getCost_center_id() > 0) {
							long cod = movimentacao.getCost_center_id();
							String name = CentroCusto.find(CentroCusto.class, " codigo = " + cod).get(0).getName();
							txtSubLabel.setText(name);
						}
						break;
					case "cost_center_in":
						if (movimentacao.getCost_center_in() > 0) {
							long cod = movimentacao.getCost_center_in();
							String name = CentroCusto.find(CentroCusto.class, " codigo = " + cod).get(0).getName();
							txtSubLabel.setText(name);
						}
						break;
					case "cost_center_out":
						if (movimentacao.getCost_center_out() > 0) {
							long cod = movimentacao.getCost_center_out();
							String name = CentroCusto.find(CentroCusto.class, " codigo = " + cod).get(0).getName();
							txtSubLabel.setText(name);
						}
						break;
					case "counterparty_id":
						if (movimentacao.getCounterparty_id() > 0) {
							long cod = movimentacao.getCounterparty_id();
							String name = ContraPartes.find(ContraPartes.class, " codigo = " + cod).get(0).getName();
							txtSubLabel.setText(name);
						}
						break;
					case "dinamic_filters":
						// Dynamic filters show the fixed text TAG, not their values.
						txtSubLabel.setText("TAG");
						break;
				}

				lnlPai.addView(vc);
			}

			// The panel is attached once per render, with px50 as the last margin argument to
			// setMargin.
			layoutItens.addView(lnlPai,JaltezoUtils.setMargin(getContext(), px4, px4, px4, px50));
		}
	};

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the field definitions each time the fragment resumes, then redraws with them.
		arrCampos = activity.configInput();
		handOkList.sendMessage(handOkList.obtainMessage());
	}
}
