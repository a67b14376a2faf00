/*
 * Lists every stored person under a title that names the sub-type chosen on the previous screen.
 * Tapping a person opens NewListaAtividadesScreen with that person as JSON, tab 0 and the same
 * subtipo_id. The list is reloaded from the database on each resume through the list shared with
 * the adapter. Any key, and any menu item except search, closes the screen.
 */
package br.com.jaltezo.trabalhador;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.adapter.PessoasAdapter;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.model.SubTiposAtividades;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class NewListaPessoasScreen extends AppCompatActivity{
	
	private SubTiposAtividades subAtividadesModel;
	
	private List<Pessoas> arrPessoas;
	
	private PessoasAdapter adapter;
	
	private ListView lstPessoas;
	
	private Toolbar toolbar;
	
	Context context = this;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("onCREATE");
		setContentView(R.layout.listapessoas_screen);
		
		Bundle extras = getIntent().getExtras();
		// The intent must carry "subtipo_id"; it is used here only for the title and is passed on
		// unchanged when a person is tapped.
		subAtividadesModel = NewAtividadeAux.getSubTiposAtividades(extras.getLong("subtipo_id"));

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("Pessoas ativas");
		TextView title = ((TextView) findViewById(R.id.txtSubtitle));
		title.setText("Pessoas ativas / "+subAtividadesModel.getName());

		
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		params.setScrollFlags(0);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		AppBarLayout filter = (AppBarLayout) findViewById(R.id.appLayout);
		filter.setTargetElevation(0);
				
		
		arrPessoas = new ArrayList<Pessoas>();
		// The adapter is given arrPessoas itself, so the clear, addAll and notifyDataSetChanged
		// calls in onResume are enough to refresh the list.
		adapter = new PessoasAdapter(getApplication(), arrPessoas, "");
		lstPessoas = (ListView) findViewById(R.id.lvPessoas);
		lstPessoas.setAdapter(adapter);
		lstPessoas.setItemsCanFocus(false);
		lstPessoas.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lstPessoas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The position indexes arrPessoas directly, matching the adapter's order.
				Pessoas pessoa = arrPessoas.get(position);
				startActivityPeople(pessoa);
			}
		});
	}
	
	public void startActivityPeople(Pessoas peopleModel) {
		Intent it = new Intent(getApplicationContext(), NewListaAtividadesScreen.class);
		Bundle extras = new Bundle();
		extras.putString("json", new Gson().toJson(peopleModel));
		extras.putLong("tab", 0);	
		extras.putLong("subtipo_id", getIntent().getExtras().getLong("subtipo_id"));
		it.putExtras(extras);
		startActivity(it);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		arrPessoas.clear();
		// The condition "1=1" matches every row, so the list is not filtered by the sub-type.
		arrPessoas.addAll(Pessoas.find(Pessoas.class, " 1=1"));
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * Any key, not only back, closes the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		finish();
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item except search, including the home/up arrow, closes the screen.
		if(item.getItemId() != R.id.btnSearch){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	/**
	 * Replaces only the field; the support action bar set in onCreate is not changed.
	 */
	public void setToolbar(Toolbar toolbar) {
		this.toolbar = toolbar;
	}
	
	

}
