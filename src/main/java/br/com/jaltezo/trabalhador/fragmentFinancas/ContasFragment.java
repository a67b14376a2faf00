/*
 * Lists pending money movements in two lists, payables and receivables, with a two-tab strip
 * showing one at a time. onCreateView builds both adapters over the aaData lists, so reloadItens
 * can run only after the view exists. reloadItens queries each list from the local store and
 * refreshes its adapter. Tapping an item looks up the local Movimentacao with the same code and
 * then either asks the hosting Financas activity to update the month's activities or opens
 * PessoaAtividadeMovimentacao to edit that movement.
 */
package br.com.jaltezo.trabalhador.fragmentFinancas;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.adapter.FinancasContasAdapter;
import br.com.jaltezo.trabalhador.financas.Financas;
import br.com.jaltezo.trabalhador.financas.PessoaAtividadeMovimentacao;
import br.com.jaltezo.trabalhador.model.Movimentacao;
import br.com.jaltezo.trabalhador.model.MovimentacaoRecursos;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragmento que exibe as contas a pagar e a receber
 *
 */
public class ContasFragment extends Fragment {
	Bundle b;
	private View rootview;
	private TabLayout tabLayout;

	private FinancasContasAdapter adapterPagar;
	private ListView lv_apagar;
	private List<MovimentacaoRecursos> aaDataPagar = new ArrayList<MovimentacaoRecursos>();

	private FinancasContasAdapter adapterReceber;
	private ListView lv_areceber;
	private List<MovimentacaoRecursos> aaDataReceber = new ArrayList<MovimentacaoRecursos>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("LOG", "onCreateView: ContasFragment");
		rootview = inflater.inflate(R.layout.financas_contas, container, false);

		int black      = getResources().getColor(R.color.black_38);
		int green      = getResources().getColor(R.color.jaltezo_green);

		TabLayout tabLayout  = (TabLayout) rootview.findViewById(R.id.tabs);
		// Unselected tabs use black_38 and the selected tab uses the parsed color.
		tabLayout.setTabTextColors(black, Color.parseColor("#8a000000"));
		tabLayout.setBackgroundColor(green);

		tabLayout.addTab(tabLayout.newTab().setText("A PAGAR"));
		tabLayout.addTab(tabLayout.newTab().setText("A RECEBER"));
		tabLayout.setOnTabSelectedListener(onTabSelected);

		adapterPagar = new FinancasContasAdapter(getActivity(), aaDataPagar);
		lv_apagar = (ListView) rootview.findViewById(R.id.lv_apagar);
		lv_apagar.setAdapter(adapterPagar);
		// The flag passed to clickListView picks which backing list a tapped position indexes:
		// true for payables, false for receivables.
		lv_apagar.setOnItemClickListener(clickListView(true));

		adapterReceber = new FinancasContasAdapter(getActivity(), aaDataReceber);
		lv_areceber = (ListView) rootview.findViewById(R.id.lv_areceber);
		lv_areceber.setAdapter(adapterReceber);
		lv_areceber.setOnItemClickListener(clickListView(false));

		return rootview;
	}

	/**
	 * Tab 0 shows the payables list and hides the receivables list, and tab 1 does the reverse;
	 * reselecting or leaving a tab changes nothing.
	 */
	TabLayout.OnTabSelectedListener onTabSelected = new TabLayout.OnTabSelectedListener() {
		@Override
		public void onTabSelected(TabLayout.Tab tab) {

			if (tab.getPosition() == 0) {
				lv_apagar.setVisibility(View.VISIBLE);
				lv_areceber.setVisibility(View.GONE);
			} else
			if (tab.getPosition() == 1) {
				lv_apagar.setVisibility(View.GONE);
				lv_areceber.setVisibility(View.VISIBLE);
			}
		}
		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
		}
		@Override
		public void onTabReselected(TabLayout.Tab tab) {
		}
	};
	/**
	 * With no local Movimentacao for the tapped code, the activity updates with the error flag
	 * false. A record marked Var.UPDATED updates with the flag true only when its error message is
	 * non-empty. Any other record is sent as JSON, with its payable type and new=false, to the
	 * edit screen under request code 99.
	 */
	public AdapterView.OnItemClickListener clickListView(final boolean pagar) {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Financas activity = (Financas) getActivity();
				// The field is read at tap time, so after reloadItens replaces a list the position
				// matches the data its adapter was refreshed with.
				MovimentacaoRecursos mra = pagar ? aaDataPagar.get(position) : aaDataReceber.get(position);

				long cod = mra.getMov_codigo();
				List<Movimentacao> movimentacaoList = Movimentacao.find(Movimentacao.class, " codigo = "+cod);
				if (movimentacaoList.isEmpty()) {
					activity.atualizarAtividadesMes(mra.getPayable_type(), cod,false);
				} else {
					Movimentacao movimentacao = movimentacaoList.get(0);
					if (movimentacao.getUpdated() == Var.UPDATED) {
						activity.atualizarAtividadesMes(mra.getPayable_type(), cod, movimentacao.getErrormessage() != null && movimentacao.getErrormessage().length() > 0);
					} else {
						Bundle b = new Bundle();
						b.putString("movimentacao", new Gson().toJson(movimentacao));
						b.putString("tipoMovimentacao", mra.getPayable_type());
						b.putBoolean("new", false);

						Intent it = new Intent(getContext(), PessoaAtividadeMovimentacao.class);
						it.putExtras(b);
						startActivityForResult(it, 99);
					}
				}
			}
		};
	}

	/**
	 * filtro is inserted as raw SQL between the factor condition and the order clause, so it must
	 * be empty or start with a connective such as and. The leading 1=1 lets every appended
	 * fragment begin with and. Both queries drop movements whose prevision is realized and sort by
	 * at ascending.
	 */
	public void reloadItens(String filtro) {
		String sql = Var.sqlAddPayment;

		// factor -1 selects the payables.
		aaDataPagar = MovimentacaoRecursos.find(MovimentacaoRecursos.class, " 1=1 "+sql+" and prevision != 'realized' and factor = -1 "+filtro+" order by at asc");
		adapterPagar.refresh(aaDataPagar);

		sql = Var.sqlAddPayment;
		// factor 1 selects the receivables.
		aaDataReceber = MovimentacaoRecursos.find(MovimentacaoRecursos.class, " 1=1 "+sql+" and prevision != 'realized' and factor = 1 "+filtro+" order by at asc");
		adapterReceber.refresh(aaDataReceber);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
