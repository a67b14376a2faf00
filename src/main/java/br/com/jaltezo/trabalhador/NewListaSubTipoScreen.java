/*
 * Lists activity subtypes read from the local database and opens a people list for the one tapped,
 * passing its codigo. The screen builds one list and hands it to the adapter at creation. onResume
 * and the search callbacks clear and refill that same list and then notify the adapter, so every
 * reload must keep that list instance. A separate helper shows a dialog offering to open a
 * companion app for a given type code.
 */
package br.com.jaltezo.trabalhador;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import br.com.jaltezo.trabalhador.adapter.FiltroTiposAdapter;
import br.com.jaltezo.trabalhador.model.FiltroSubTiposAtividades;
import br.com.jaltezo.trabalhador.model.Usuario;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;


import java.util.ArrayList;
import java.util.List;

public class NewListaSubTipoScreen extends MenuScreen  {

	private Toolbar toolbar;
	/**
	 * Holds the activity itself, used as the Context for user lookups and dialogs.
	 */
	Context context = this;
	private ListView lstSubtipos;
	private FiltroTiposAdapter adapter;
    /**
     * Created once in onCreate and never replaced; both the adapter and the click handler read it,
     * so ListView positions index straight into it.
     */
    private List<FiltroSubTiposAtividades> lstSubTiposAtividades;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        System.out.println("onCREATE");
        setContentView(R.layout.subtipo_screen);
        final Usuario ca = JaltezoUtils.getUser(context);
		// The user is read before the toolbar is built because configMenu below takes the same
		// object.
		verificaUsuario(ca);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("Subtipos de Atividade");

		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		// Clearing the scroll flags keeps the toolbar fixed instead of letting it scroll away with
		// the content.
		params.setScrollFlags(0);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		AppBarLayout barLayout = (AppBarLayout) findViewById(R.id.appLayout);
		barLayout.setTargetElevation(0);
		configMenu(toolbar, ca);

        // Starts empty; rows arrive in onResume, which runs after onCreate and again on every
        // return to the screen.
        lstSubTiposAtividades = new ArrayList<>();
        adapter = new FiltroTiposAdapter(getApplication(), lstSubTiposAtividades,"");

		lstSubtipos = (ListView) findViewById(R.id.lstSubtipos);
		lstSubtipos.setAdapter(adapter);
		lstSubtipos.setItemsCanFocus(false);
		lstSubtipos.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lstSubtipos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View convertClient, int position, long id) {

				// Reads the backing list by position, which matches the tapped row only while list
				// and adapter share one order, as the in-place refills keep it.
				FiltroSubTiposAtividades as = lstSubTiposAtividades.get(position);

				Bundle bundle = new Bundle();
				// The subtype is passed by its codigo as a long under the key subtipo_id.
				bundle.putLong("subtipo_id", as.getCodigo());

				Intent intent = new Intent(getApplicationContext(), NewListaPessoasScreen.class);
				intent.putExtras(bundle);
				startActivity(intent);
            }

		});

	}

	@Override
	protected void onResume() {
		super.onResume();
        System.out.println("resume context user::: " + JaltezoUtils.getUser(context));
		if(JaltezoUtils.getUser(context) == null){
            System.out.println("context user -- null");
			// finish() does not end this method, so the list below is still reloaded before the
			// activity closes.
			this.finish();
		}
        lstSubTiposAtividades.clear();
        // The codigo > 0 condition drops rows with zero or negative codes; the leading 1=1 keeps
        // the clause valid as written.
        lstSubTiposAtividades.addAll(FiltroSubTiposAtividades.find(FiltroSubTiposAtividades.class, " 1=1 and codigo > 0"));
        adapter.notifyDataSetChanged();
	}

    /**
     * codigo_tipo 1 selects the first label and package, and any other value, such as 2 or 0,
     * selects the second. The first button only closes the dialog; the second closes it and asks
     * JaltezoUtils.openApp to open the chosen app.
     */
    public void questionOpenApp(final int codigo_tipo) {
        String mensagem = "O Jaltezo Peão solicita abertura do Aplicativo de " + (codigo_tipo == 1 ? "Máquinas":"Instalações");
		View view_dialog = AlertDialogManager.showAlertDialogOptions(context, true, true, mensagem);
		Button btn1 = (Button) view_dialog.findViewById(R.id.btn1);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialogManager.hideDialog();
			}
		});
		Button btn2 = (Button) view_dialog.findViewById(R.id.btn2);
		btn2.setText("Solicitar Abertura");
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialogManager.hideDialog();
                String app_maquinas = "Jaltezo " + (codigo_tipo == 1 ? "Máquinas" : "Instalações");
                JaltezoUtils.openApp(context, app_maquinas, (codigo_tipo == 1 ? "br.com.jaltezo.maquinas" : "br.com.jaltezo.instalacoes"));
			}
		});

	}

	/**
	 * Returns false for every key without calling super, so this method handles no key itself.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem searchItem = menu.findItem(R.id.btnSearch);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String s) {

                // Cleared first so the results replace the current rows instead of adding to them.
                lstSubTiposAtividades.clear();

                // Matches the text anywhere in name: a query of ab becomes the pattern %ab%.
                // Unlike the full reload, this query has no codigo > 0 condition.
                List<FiltroSubTiposAtividades> search = FiltroSubTiposAtividades.find(FiltroSubTiposAtividades.class," name like ?", "%" + s + "%");
                lstSubTiposAtividades.addAll(search);
                adapter.notifyDataSetChanged();
				// Returning false lets the SearchView also carry out its default submit action.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				// Only clearing the field restores the full list; other text changes nothing until
				// it is submitted.
				if(s.isEmpty()) {
                    lstSubTiposAtividades.clear();
                    lstSubTiposAtividades.addAll(FiltroSubTiposAtividades.find(FiltroSubTiposAtividades.class, " 1=1 and codigo > 0"));
					adapter.notifyDataSetChanged();
				}
				return true;
			}
		});

		// Both callbacks return true, so the search item may always expand and collapse.
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}
		});
		return true;
	}

	/**
	 * Passes every selection on to the superclass handler.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	public void setToolbar(Toolbar toolbar) {
		this.toolbar = toolbar;
	}

}
