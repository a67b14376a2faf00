/*
 * Shows a parent farm activity (a plan or a realization) with its person, status and tabs, and
 * creates child realizations by copying the parent's records. Intent extras carry the activity and
 * person as JSON; onCreate builds the header and buttons, and onResume reloads the children,
 * rebuilds the tabs and closes the screen if a child realization is still open. Adding a child
 * goes through addSonActivity: crop-based types first pick crops in setCropSon, which fills
 * lstCropsSon, and finalizeSonActivity then copies links, fields, products, parameters and
 * resources to the new child before opening NewAtividadeConclusao. atualizaDesconsiderada runs on
 * a worker thread and sends the activity's status to the server.
 */
package br.com.jaltezo.trabalhador;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.adapter.AtividadesChkAdapter;
import br.com.jaltezo.trabalhador.adapter.AtividadesSemanaAdapter;
import br.com.jaltezo.trabalhador.adapter.ViewPagerAdapter;
import br.com.jaltezo.trabalhador.fragment.PlanejamentoTabFagment;
import br.com.jaltezo.trabalhador.fragment.RealizacaoTabFagment;
import br.com.jaltezo.trabalhador.model.AtividadeParametrosCustomizaveis;
import br.com.jaltezo.trabalhador.model.AtividadeProdutos;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.CamposAtividade;
import br.com.jaltezo.trabalhador.model.Lavouras;
import br.com.jaltezo.trabalhador.model.LavourasMaquinasAtivasAtividade;
import br.com.jaltezo.trabalhador.model.LavourasRecursoAtividade;
import br.com.jaltezo.trabalhador.model.OriginProducts;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.model.RecursosAtividade;
import br.com.jaltezo.trabalhador.model.SubTiposAtividades;
import br.com.jaltezo.trabalhador.utils.ActivityStateUtils;
import br.com.jaltezo.trabalhador.utils.Alert;
import br.com.jaltezo.trabalhador.utils.DB;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.HttpUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Runnable so that atualizaDesconsiderada can hand this activity to a new Thread, which
 * then runs the server call in run().
 */
public class AtividadePlanejadaTab extends AppCompatActivity implements Runnable {
	private Toolbar toolbar;
	private FloatingActionButton fabNewActivity;
	/**
	 * Parent activity decoded from the "atividade" extra. Its codigo and activity type key every
	 * query in this class.
	 */
	private AtividadesLavouras atividadeModel;
	private Pessoas userActivity;
	/**
	 * Created in run() on the UI thread and dismissed there or in onDestroy, so it stays null
	 * until the first server call.
	 */
	private ProgressDialog progress;
	private ViewPager viewPager;
	public TabLayout tabLayout;
	private FloatingActionButton fabSettings;
	/**
	 * Sub-type row whose codigo matches the parent's sub kind. It is assigned only when the query
	 * finds a row, and it supplies the toolbar title and the crop dialog title.
	 */
	private SubTiposAtividades subAtividadesModel;
	/**
	 * Child realizations: rows whose atvpaicodigo is the parent's codigo and whose activity type
	 * is the same. Loaded in onCreate and reloaded in onResume, and read by setTabs, the settings
	 * button and the edit dialog.
	 */
	private List<AtividadesLavouras> lstLavouras;
	/**
	 * Same object as this activity, kept as a field so that anonymous listeners and DB helpers can
	 * reach it.
	 */
	Context context = this;
	/**
	 * Both fragments are created once with the activity and reused each time setTabs builds a new
	 * adapter.
	 */
	PlanejamentoTabFagment planejamentoTab = new PlanejamentoTabFagment();
	RealizacaoTabFagment realizacaoTab = new RealizacaoTabFagment();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.atividadeplanejada);
		
		// Both extras must be present and hold JSON for the expected model classes. The screen
		// cannot be built without them.
		Bundle param = getIntent().getExtras();
		this.atividadeModel = new Gson().fromJson(param.getString("atividade"), AtividadesLavouras.class);
		this.userActivity = new Gson().fromJson(param.getString("pessoa"), Pessoas.class);
		
		ImageView imgPerson = (ImageView) this.findViewById(R.id.imgPerson);
		// Day, crop and operational activities share the people icon. Machine and building
		// activities get their own icons, and any other type keeps the layout's default.
		if (this.atividadeModel.getActivity_type() == Var.DAY_ACTIVITY || this.atividadeModel.getActivity_type() == Var.CROP_ACTIVITY || atividadeModel.getActivity_type() == Var.OPERATIONAL_ACTIVITY ) {
			imgPerson.setBackground(getResources().getDrawable(R.mipmap.ic_people));
		}else if (this.atividadeModel.getActivity_type() == Var.MACHINE_ACTIVITY) {
			imgPerson.setBackground(getResources().getDrawable(R.mipmap.ic_machines));
		}else if (this.atividadeModel.getActivity_type() == Var.BUILDING_ACTIVITY) {
			imgPerson.setBackground(getResources().getDrawable(R.mipmap.ic_buildings));
		}

		//buscar o modelo do sub tipo de atividades para consultar o tipo de atividade
		List<SubTiposAtividades> lst = Select.from(SubTiposAtividades.class)
				.where(Condition.prop("codigo").eq(this.atividadeModel.getSub_kind_activity())).list();
		if(lst.size() > 0) this.subAtividadesModel = lst.get(0);

		// The same query runs again in onResume, so the list always reflects children saved by the
		// screens started from here.
		this.lstLavouras = AtividadesLavouras.find(AtividadesLavouras.class, " atvpaicodigo = "+(atividadeModel.getCodigo())+" and activitytype = "+atividadeModel.getActivity_type());
		
		TextView tx = (TextView) this.findViewById(R.id.txtPersonName);
		tx.setText(this.userActivity.getName());
		tx = (TextView) this.findViewById(R.id.txtPersonJob);
		tx.setText(this.userActivity.getJob());
		
		//EXIBIR ATIVIDADES
		toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		tx = (TextView) this.toolbar.findViewById(R.id.toolbarTitle); //Barra de Ferramentas
		tx.setText(this.subAtividadesModel.getName());
		tx = (TextView) this.toolbar.findViewById(R.id.toolbarSubTitle); //Barra de Ferramentas
		tx.setText(DateUtilsGlass.formatDateExtenso(this.atividadeModel.getAt()));
		
		// A ViewHolderItem from the week list adapter is filled with this screen's header views,
		// so ActivityStateUtils can draw status, progress and percent the same way it does in the
		// list.
		AtividadesSemanaAdapter.ViewHolderItem holder = new AtividadesSemanaAdapter.ViewHolderItem();
		holder.progressBar =(ProgressBar) this.findViewById(R.id.progressBar);
		holder.imgStatus = (ImageView) this.findViewById(R.id.imgStatus);
		holder.txtPercent = (TextView) this.findViewById(R.id.txtPercent);
		ActivityStateUtils.configStatus(this, holder, this.atividadeModel);
		
		this.setSupportActionBar(this.toolbar);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeButtonEnabled(true);

		// Must run before the tab listener below is attached, because setTabs is what assigns
		// tabLayout.
		setTabs();
		

		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appLayout);
		appBarLayout.setTargetElevation(0);

		//ADICIONAR NOVA ATIVIDADE
		this.fabNewActivity = (FloatingActionButton) findViewById(R.id.fabNewActivity);
		// Both outcomes of addSonActivity end by starting NewAtividadeConclusao, either directly
		// or after crop selection.
		this.fabNewActivity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addSonActivity();
			}
		});

		//SETTINGS FAB
		fabSettings = (FloatingActionButton) findViewById(R.id.fabSettings);
		this.fabSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tab edits the parent itself. Any other tab edits a child realization.
				if(tabLayout.getSelectedTabPosition() == 0) {
					Bundle param = new Bundle();
					param.putString("pessoa",new Gson().toJson(userActivity));
					param.putString("atividade",new Gson().toJson(atividadeModel));
					param.putBoolean("new", false);
					Intent i = new Intent(AtividadePlanejadaTab.this, NewAtividadeConclusao.class);
					i.putExtras(param);
					startActivity(i);
				}else {
					// With several children the user picks one from a dialog, and fabSettings
					// stays hidden until the back key closes that dialog. A second tab exists only
					// when lstLavouras is not empty (see setTabs), so get(0) below finds the
					// single child.
					if(lstLavouras.size() > 1) {
						JaltezoUtils.setVisibility(new View[]{fabSettings}, View.GONE);
						configEditListAtividades();
					}else {
						Bundle param = new Bundle();
						param.putString("pessoa",new Gson().toJson(userActivity));
						param.putString("atividade",new Gson().toJson(lstLavouras.get(0)));
						param.putBoolean("new", false);
						Intent i = new Intent(AtividadePlanejadaTab.this, NewAtividadeConclusao.class);
						i.putExtras(param);
						startActivity(i);
					}
				}
			}
		});
		
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// The net effect on the first tab of a planned activity is that both buttons are
				// visible. On the first tab of a realization nothing changes. On any other tab
				// only fabSettings is left visible.
				if(tab.getPosition() == 0) {
					if(atividadeModel.isPrevision()) {
						JaltezoUtils.setVisibility(new View[]{fabSettings}, View.GONE);
						JaltezoUtils.setVisibility(new View[]{fabNewActivity,fabSettings}, View.VISIBLE);
					}
				}else {
					JaltezoUtils.setVisibility(new View[]{fabSettings}, View.GONE);
					JaltezoUtils.setVisibility(new View[]{fabNewActivity,fabSettings}, View.GONE);
					JaltezoUtils.setVisibility(new View[]{fabSettings}, View.VISIBLE);
				}
			}
			
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
			
			@Override
			public void onTabReselected(TabLayout.Tab tab) {				
			}
		});
		
		// Only planned activities can receive new realizations, so the add button starts visible
		// only for them.
		this.fabNewActivity.setVisibility(this.atividadeModel.isPrevision() ? View.VISIBLE : View.GONE);
		
	}
	
	/**
	 * Rebuilds the pager from scratch each time it is called. The first tab is titled by the
	 * parent's kind. The second tab is added only for a plan that has children, and its title
	 * carries the count, for example "REALIZAÇÃO (3)" for three children.
	 */
	public void setTabs() {
		//CONFIGURAÇÃO TABS
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
		adapter.addFragment(planejamentoTab, this.atividadeModel.isPrevision() ? "PLANEJAMENTO" : "REALIZAÇÃO" );
		if(this.atividadeModel.isPrevision() && this.lstLavouras.size() > 0) {
			adapter.addFragment(realizacaoTab, "REALIZAÇÃO ("+this.lstLavouras.size()+")");
		}
		viewPager.setAdapter(adapter);
		
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		// setupWithViewPager takes the tab titles from the adapter, so the labels above become the
		// tab texts.
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabGravity(17);
	}
	
	@Override
	public void onResume() {
		// Runs after onCreate and after returning from NewAtividadeConclusao, so the status
		// header, tab count and children list pick up anything saved there.
		super.onResume();
		//consultar atividades de realizacao
		List<AtividadesLavouras> lstLavouras = AtividadesLavouras.find(AtividadesLavouras.class, " atvpaicodigo = "+(atividadeModel.getCodigo())+" and activitytype = "+atividadeModel.getActivity_type());
		this.lstLavouras = lstLavouras;
		AtividadesSemanaAdapter.ViewHolderItem holder = new AtividadesSemanaAdapter.ViewHolderItem();
		holder.progressBar =(ProgressBar) this.findViewById(R.id.progressBar);
		holder.imgStatus = (ImageView) this.findViewById(R.id.imgStatus);
		holder.txtPercent = (TextView) this.findViewById(R.id.txtPercent);
		ActivityStateUtils.configStatus(this, holder, this.atividadeModel);
		setTabs();
		// Called last, after the tabs are rebuilt, because it may finish the activity.
		verificaRealizacoesAberto();
	}

	/**
	 * Counts children of this parent and type that are neither closed nor planned. One or more
	 * such open realizations makes the screen finish, which sends the user back instead of leaving
	 * them here.
	 */
	public void verificaRealizacoesAberto(){
		Log.e("LOG", "verificaRealizacoesAberto");
		String sql = " from ATIVIDADES_LAVOURAS"+
						" where atvpaicodigo = "+atividadeModel.getCodigo()+
						" and closed = 0"+
						" and prevision = 0"+
						" and activitytype = "+atividadeModel.getActivity_type();
		int count = DB.getSqlCount(context, sql);
		if (count > 0){
			Log.e("LOG", "count: "+count);
			finish();
		}
	}

	public void configEditListAtividades() {
		// The dialog lists the same lstLavouras instance that the click handler below indexes, so
		// a list position is also an index into lstLavouras.
		View v = AlertDialogManager.showView(this, R.layout.dialog_options, true, true);
		
		TextView tx = (TextView) v.findViewById(R.id.txtAtividade); //Dialog Titulo
		tx.setText("Editar Realização");
		tx = (TextView) v.findViewById(R.id.txtSubAtividade); //Dialog Sub Titulo
		tx.setVisibility(View.VISIBLE);
		tx.setText("Selecione a realização que deseja editar");
		
		ListView lstChkAtividade = (ListView) v.findViewById(R.id.lstAtividades);
		lstChkAtividade.setAdapter(new AtividadesSemanaAdapter(this, this.lstLavouras, null, false, 1, lstChkAtividade, true));
		lstChkAtividade.setItemsCanFocus(false);
		lstChkAtividade.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lstChkAtividade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle param = new Bundle();
				param.putString("pessoa",new Gson().toJson(userActivity));
				param.putString("atividade",new Gson().toJson(lstLavouras.get(position)));
				param.putBoolean("new", false);
				Intent i = new Intent(AtividadePlanejadaTab.this, NewAtividadeConclusao.class);
				i.putExtras(param);
				startActivity(i);
			}
		});
	}
	
	/**
	 * Builds the rows of the crop picker from the parent's crop links, one map per link. Each map
	 * holds the crop as JSON under "json", the link's hectares under both "value" and "size", and
	 * "checked" set to true. When name is given, only crops whose name contains it match: "soja"
	 * is bound as "%soja%" in a LIKE clause. Any exception, including a link whose crop row is
	 * missing (get(0) on an empty list), makes the whole result an empty list.
	 */
	public static List<Map<String,Object>> getCropsFromActivity(AtividadesLavouras atividadesLavouras, String name) {
		try {
			List<Map<String,Object>> lstItens = new ArrayList<Map<String,Object>>();
			boolean hasName = name != null && !name.isEmpty();
			// The name condition is appended only when there is text, so the argument count passed
			// to find below must follow the same test.
			String sfilter = " atvcodigo = "+atividadesLavouras.getCodigo() + (hasName ? " and exists (select 1 from LAVOURAS l where l.codigo = lavcodigo and l.name like ?)" : "") ;

			// the search text is passed as a bound argument
			List<LavourasMaquinasAtivasAtividade> l = hasName
					? LavourasMaquinasAtivasAtividade.find(LavourasMaquinasAtivasAtividade.class, sfilter, "%" + name + "%")
					: LavourasMaquinasAtivasAtividade.find(LavourasMaquinasAtivasAtividade.class, sfilter);
			if(l.size() > 0) {
				Map<String,Object>myMap = null;
				for(LavourasMaquinasAtivasAtividade h : l) {
					Lavouras crop = Select.from(Lavouras.class)
							.where(Condition.prop("codigo").eq(h.getLav_codigo())).list().get(0);

					myMap = new ArrayMap<String, Object>();
					myMap.put("json", new Gson().toJson(crop));
					myMap.put("value", h.getHa());
					myMap.put("size",  h.getHa());
					myMap.put("checked",true);
					lstItens.add(myMap);
				}
			}
			return lstItens;
		}catch(Exception e) {
			return new ArrayList<Map<String,Object>>();
		}
	}
	
	/**
	 * Crops chosen in the picker for the child being created. setCropSon starts it empty each time
	 * it opens, and finalizeSonActivity reads it for links and for the resource filter.
	 */
	List<Map<String,Object>> lstCropsSon;
	/**
	 * Opens a dialog listing the activity's crops, all of them pre-checked, with a search box.
	 * Confirming collects the checked maps into lstCropsSon and creates the child. Any exception
	 * while building the dialog is swallowed, leaving nothing shown.
	 */
	public void setCropSon(final AtividadesLavouras atividadesLavouras) {
		try {

			final List<Map<String, Object>> listItens = getCropsFromActivity(atividadesLavouras, null);
			lstCropsSon = new ArrayList<Map<String, Object>>();

			View v = AlertDialogManager.showView(AtividadePlanejadaTab.this.context, R.layout.dialog_check_options, true, false);
			final AtividadesChkAdapter adapter = new AtividadesChkAdapter(AtividadePlanejadaTab.this.context, listItens, "crop",true);
			EditText txtSearch = (EditText) v.findViewById(R.id.txtSearch);
			txtSearch.addTextChangedListener(new TextWatcher() {
				// One timer per watcher. Each keystroke cancels the pending one, so the search
				// runs only after the text has been still for DELAY milliseconds (1000 ms).
				private Timer timer;
				private final long DELAY = 1000;

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(final CharSequence text, int start, int before, int count) {
					if (timer != null) timer.cancel();
					timer = new Timer();
					final Timer current = timer;
					timer.schedule(
							new TimerTask() {
								@Override
								public void run() {
									// Cancelling the timer after it fires ends its background
									// thread, since every keystroke creates a new Timer.
									current.cancel();
									AtividadePlanejadaTab.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Swaps the contents in place instead of replacing the
											// list, because the adapter and the confirm and click
											// handlers all hold this same listItens object. The
											// new rows come back with "checked" true, so earlier
											// unchecks are lost after a search.
											listItens.clear();
											listItens.addAll(getCropsFromActivity(atividadesLavouras, text.toString()));
											adapter.notifyDataSetChanged();
										}
									});

								}
							},
							DELAY
					);
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			TextView txt = (TextView) v.findViewById(R.id.txtAtividade); //Dialog Titulo
			txt.setText(subAtividadesModel.getName());

			Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialogManager.hideDialog();
				}
			});

			final Button btnConfirmarCkh = (Button) v.findViewById(R.id.btnConfirmarCkh);
			btnConfirmarCkh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Reads the "checked" flag of each row currently shown, so only crops that
					// match the current search can be chosen.
					for (Map<String, Object> map : listItens) {
						if ((boolean) map.get("checked") == true) {
							lstCropsSon.add(map);
						}
					}

					// Operational activities select production units, and the other crop types
					// select crops, which is why the alert's wording changes.
					if (lstCropsSon.isEmpty()) {
						boolean isAssign = atividadeModel.getActivity_type() == Var.OPERATIONAL_ACTIVITY;
						Alert.showAlertDialog(v, AtividadePlanejadaTab.this.context, "Selecione uma " + (isAssign ? "unidade" : "lavoura") + " para continuar!");
					} else {
						finalizeSonActivity();
					}

					// Hidden in both branches. When finalizeSonActivity has run, the new screen is
					// already starting.
					AlertDialogManager.hideDialog();
				}
			});

			ListView lstChkAtividade = (ListView) v.findViewById(R.id.lstChkAtividades);
			lstChkAtividade.setAdapter(adapter);
			lstChkAtividade.setItemsCanFocus(false);
			lstChkAtividade.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lstChkAtividade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Map<String, Object> h = listItens.get(position);

					// For machine and building types a tap selects that one row and confirms at
					// once through the confirm button's handler. For other types a tap does
					// nothing here.
					if (atividadesLavouras.getActivity_type() == Var.MACHINE_ACTIVITY || atividadesLavouras.getActivity_type() == Var.BUILDING_ACTIVITY) {
						lstCropsSon.add(h);
						btnConfirmarCkh.callOnClick();
					}
				}
			});

			TextView tx = (TextView) v.findViewById(R.id.txtSubAtividade); //Dialog Sub Titulo
			tx.setVisibility(View.VISIBLE);
			Log.e("LOG", "atividade.getActivity_type(): " + atividadesLavouras.getActivity_type());
			if (atividadesLavouras.getActivity_type() == Var.OPERATIONAL_ACTIVITY) {
				tx.setText("Selecione produções com datas compatíveis");
			} else {
				tx.setText("Selecione lavouras com datas compatíveis");
			}
		}catch(Exception e) {}
	}
	
	/**
	 * Crop-based types need the crop picker first, and the picker's confirm button calls
	 * finalizeSonActivity. Other types have no crops to choose, so the child is created at once.
	 */
	public void addSonActivity() {
		if(atividadeModel.getActivity_type() == Var.DAY_ACTIVITY || atividadeModel.getActivity_type() == Var.CROP_ACTIVITY || atividadeModel.getActivity_type() == Var.OPERATIONAL_ACTIVITY) {
			setCropSon(this.atividadeModel);
		}else {
			finalizeSonActivity();
		}
	}
	
	/**
	 * Creates and saves one child realization of the parent, then copies the parent's related rows
	 * to it in this order: machine, building or crop links; specific fields; products; custom
	 * parameters; and resources with their links. Codes come from the current time in
	 * milliseconds. Every copy is marked unchecked so the next screen can confirm it. At the end
	 * the child is opened in NewAtividadeConclusao.
	 */
	public void finalizeSonActivity() {
		Bundle param = new Bundle();
		//Cria as lavouras do filho
		AtividadesLavouras filho = new AtividadesLavouras();
		filho.setCodigo(new Date().getTime());
		filho.setResource_adm(this.atividadeModel.getResource_adm());
		// A parent that has been synced (updated not NEW) is referenced by its server code
		// (extern_code). A parent not yet synced is referenced by its local codigo.
		long codigoPai = this.atividadeModel.getUpdated() != Var.NEW ? this.atividadeModel.getExtern_code() : this.atividadeModel.getCodigo();
		filho.setAtvpai_codigo(codigoPai);
		filho.setAt(this.atividadeModel.getAt());
		filho.setSub_kind_activity(this.atividadeModel.getSub_kind_activity());
		filho.setKind_activity(this.atividadeModel.getKind_activity());
		filho.setExtern_code(this.atividadeModel.getExtern_code());
		filho.setWork_hours(this.atividadeModel.getWork_hours());
		filho.setCost(this.atividadeModel.getCost());
		filho.setPrevision(false);
		filho.setClosed(false);
		filho.setErrormessage("");
		filho.setActivity_type(this.atividadeModel.getActivity_type());
		filho.setUpdated(Var.NEW);
		filho.save();
		
		// Machine, building and other non-crop types copy the parent's links directly. Crop-based
		// types use the crops picked in setCropSon.
		if ((this.atividadeModel.getActivity_type() != Var.DAY_ACTIVITY && this.atividadeModel.getActivity_type() != Var.CROP_ACTIVITY && this.atividadeModel.getActivity_type() != Var.OPERATIONAL_ACTIVITY)) {

			//obter codigo das maquinas relacionadas à atividade
			String s = this.atividadeModel.getActivity_type() == 4 || this.atividadeModel.getActivity_type() <= 0 ? " and lavcodigo > 0" : " and lavcodigo == 0";

			long atvcodigo = this.atividadeModel.getCodigo();
			List<LavourasMaquinasAtivasAtividade> lstMaquinas = LavourasMaquinasAtivasAtividade.find(LavourasMaquinasAtivasAtividade.class, " atvcodigo = " + atvcodigo + s);
			for (LavourasMaquinasAtivasAtividade lstMaquina : lstMaquinas) {
				LavourasMaquinasAtivasAtividade l = new LavourasMaquinasAtivasAtividade();
				// A new link keeps only the machine code for machine activities and only the
				// building code for building activities. For other types it keeps just the child's
				// code.
				if(atividadeModel.getActivity_type() == Var.MACHINE_ACTIVITY)
					l.setMaq_codigo(lstMaquina.getMaq_codigo());
				else if(atividadeModel.getActivity_type() == Var.BUILDING_ACTIVITY)
					l.setBld_codigo(lstMaquina.getBld_codigo());

				l.setAtv_codigo(filho.getCodigo());
				l.save();
			}
		} else {
			// The maps come from getCropsFromActivity, so "json" decodes to a Lavouras row and
			// "value" holds its hectares. For example, "value" 12.5 is saved as ha 12.5 on the
			// child's link.
			for (Map<String, Object> h : lstCropsSon){
				boolean checked = (boolean) h.get("checked");
				if(checked==true){
					Log.e("LOG", "entrou: "+filho.getCodigo());
					LavourasMaquinasAtivasAtividade l = new LavourasMaquinasAtivasAtividade();

					String oCrop = String.valueOf(h.get("json"));
					double percent = Double.parseDouble(String.valueOf(h.get("value")));
					Lavouras crop = new Gson().fromJson(oCrop, Lavouras.class);
					l.setLav_codigo(crop.getCodigo());
					l.setHa(percent);
					l.setAtv_codigo(filho.getCodigo());
					l.save();
				}
			}
		}
		
		//inserir campos específicos do pai
		long codigoPai1 = this.atividadeModel.getCodigo();
		int tipo = this.atividadeModel.getActivity_type();
		// Fields are matched on the parent's local codigo and type, even when the child points to
		// the parent through extern_code.
		List<CamposAtividade> lstSpecificCamps = CamposAtividade.find(CamposAtividade.class, " atvcodigo = "+codigoPai1+" and activitytype = "+tipo);
		for (CamposAtividade lstSpecificCamp : lstSpecificCamps) {
			CamposAtividade s = new CamposAtividade();
			s.setCmpa_codigo(new Date().getTime());
			s.setAtv_codigo(filho.getCodigo());
			s.setStatus(Var.UNCHECKED);
			s.setForm(lstSpecificCamp.getForm());
			s.setValue(lstSpecificCamp.getValue());
			s.setActivity_type(filho.getActivity_type());
			s.save();
		}
		
		//inserir produtos do pai
		long codigoPai2 = this.atividadeModel.getCodigo();
		// Only products that are not destroyed and have atvpdestino 0 are copied, in ascending
		// atvpcodigo order.
		List<AtividadeProdutos> lstProduto = AtividadeProdutos.find(AtividadeProdutos.class, " atvcodigo = "+codigoPai2+" and destroy = 0 and atvpdestino = 0 order by atvpcodigo asc");
		Log.e("LOG", "lstProduto: "+lstProduto.size());
		for (AtividadeProdutos produtos : lstProduto) {
			AtividadeProdutos p = new AtividadeProdutos();
			// An origin product is looked up by its own product code, and any other product is
			// looked up as the origin of another. For example, an origin product whose first match
			// has flat_rate true starts with field A checked. A non-origin product always starts
			// with both fields unchecked.
			String scheck = produtos.isOrigin() ? "prodcodigo" : "originid";
			String sql = scheck+" = " + produtos.getProd_codigo();
			List<OriginProducts> lstOrigin = OriginProducts.find(OriginProducts.class, sql);
			if (lstOrigin.isEmpty()) {
				p.setAtvp_chkcampoa(Var.UNCHECKED);
				p.setAtvp_chkcampob(Var.UNCHECKED);
			} else {
				p.setAtvp_chkcampoa(lstOrigin.get(0).isFlat_rate() && produtos.isOrigin() ? Var.CHECKED : Var.UNCHECKED);
				p.setAtvp_chkcampob(Var.UNCHECKED);
			}

			p.setAtvp_codigo(new Date().getTime());
			p.setStatus(Var.UNCHECKED);
			p.setAtv_codigo(filho.getCodigo());
			p.setSold_amount(produtos.getSold_amount());
			p.setProductivity(produtos.getProductivity());
			p.setUnit_value(produtos.getUnit_value());
			p.setTotal_value(produtos.getTotal_value());
			p.setStored_amount(produtos.getStored_amount());
			p.setAtvp_tipo(produtos.getAtvp_tipo());
			p.setAtvp_tipob(produtos.getAtvp_tipob());
			p.setProd_codigo(produtos.getProd_codigo());
			p.setDeletable(false);
			p.setSize(produtos.getSize());
			p.setAmount(produtos.getAmount());
			p.setProduction(produtos.getProduction());
			p.setOrigin(produtos.isOrigin());
			p.setActivity_type(this.atividadeModel.getActivity_type());
			p.save();
		}
		
		//inserir parametros custom do pai
		long codigoPai3 = this.atividadeModel.getCodigo();
		// Only parameters with deletable 0 are copied, each unchecked but keeping the parent's
		// value.
		List<AtividadeParametrosCustomizaveis> lstParams = AtividadeParametrosCustomizaveis.find(AtividadeParametrosCustomizaveis.class, " atvcodigo = "+codigoPai3+" and deletable = 0");
		for (AtividadeParametrosCustomizaveis lstParam : lstParams) {
			AtividadeParametrosCustomizaveis o = new AtividadeParametrosCustomizaveis();
			o.setChkitem(Var.UNCHECKED);
			o.setCodigo(new Date().getTime());
			o.setParam_codigo(lstParam.getParam_codigo());
			o.setAtv_codigo(filho.getCodigo());
			o.setValue(lstParam.getValue());
			o.setActivity_type(this.atividadeModel.getActivity_type());
			o.save();
		}
		
		String sql;
		// For crop-based types, only resources linked to crop 0 or to one of the chosen crops are
		// copied. The leading 0 keeps the IN list valid when no crop was chosen. For crops 10 and
		// 20 the filter ends "l.lavcodigo in (0,10,20))".
		if (this.atividadeModel.getActivity_type() == Var.DAY_ACTIVITY || this.atividadeModel.getActivity_type() == Var.CROP_ACTIVITY || this.atividadeModel.getActivity_type() == Var.OPERATIONAL_ACTIVITY) {
			// limita os recursos às lavouras selecionadas
			String sSQLFiltroLavouras = " and recacodigo in (select r.recacodigo from RECURSOS_ATIVIDADE r, LAVOURAS_RECURSO_ATIVIDADE l where r.recacodigo = l.recacodigo and l.lavcodigo in (0";
			for (Map<String, Object> h : lstCropsSon){
				String oCrop = String.valueOf(h.get("json"));
				Lavouras crop = new Gson().fromJson(oCrop, Lavouras.class);
				sSQLFiltroLavouras += ","+crop.getCodigo();
			}
			sql = sSQLFiltroLavouras + "))";
		} else {
			sql = "";
		}

		long codigoRecursos = this.atividadeModel.getCodigo();
		int activity_type = this.atividadeModel.getActivity_type();
		List<RecursosAtividade> lstRecursos = RecursosAtividade.find(RecursosAtividade.class, " atvcodigo = "+codigoRecursos+" and activitytype = "+activity_type+sql);
		Log.e("LOG", "lstRecursos: "+lstRecursos.size());
		// Resource codes start at the current time and go up by one per copy, so resources copied
		// in one call all get different codes. Their links below use the same new code.
		long recaCodigo = new Date().getTime();
		for (RecursosAtividade recurso : lstRecursos) {
			RecursosAtividade o = new RecursosAtividade();
			o.setAtv_codigo(filho.getCodigo());
			o.setActivity_type(filho.getActivity_type());
			o.setReca_codigo(recaCodigo++);
			o.setReca_tipo(recurso.getReca_tipo());
			o.setReca_recursocodigo(recurso.getReca_recursocodigo());
			o.setReca_chkhrinicio(Var.UNCHECKED);
			o.setReca_hrinicio(recurso.getReca_hrinicio());
			o.setReca_chkhrfim(Var.UNCHECKED);
			o.setReca_hrfim(recurso.getReca_hrfim());
			o.setReca_quantidade(recurso.getReca_quantidade());
			o.setReca_status(recurso.getReca_status());
			o.setReca_valortotal(recurso.getReca_valortotal());
			o.setReca_tipovalor(recurso.getReca_tipovalor());
			o.setDeletable(recurso.isDeletable());
			o.save();
			// Links are looked up by the parent resource's code and attached to the copy's new
			// code. Machine activities keep the machine code, and all other types keep the crop
			// code.
			List<LavourasRecursoAtividade> lstMaqsLavoursGroup = Select.from(LavourasRecursoAtividade.class)
					.where(Condition.prop("recacodigo").eq(recurso.getReca_codigo())).list();
			for (LavourasRecursoAtividade mlg : lstMaqsLavoursGroup) {
				LavourasRecursoAtividade r = new LavourasRecursoAtividade();
				if(this.atividadeModel.getActivity_type() == Var.MACHINE_ACTIVITY)
					r.setMaq_codigo(mlg.getMaq_codigo());
				else
					r.setLav_codigo(mlg.getLav_codigo());

				r.setReca_codigo(o.getReca_codigo());
				r.setHa(mlg.getHa());
				r.save();
			}
		}
		
		param.putString("pessoa",new Gson().toJson(userActivity));
		param.putString("atividade",new Gson().toJson(filho));
		param.putBoolean("new",	false);
		Intent i = new Intent(AtividadePlanejadaTab.this, NewAtividadeConclusao.class);
		i.putExtras(param);
		startActivity(i);
	}
	
	/**
	 * Back first closes an open dialog and restores fabSettings, which was hidden when the edit
	 * list opened. Only when no dialog is showing does it finish. Returning false for every key
	 * lets other keys go on to default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(AlertDialogManager.dialogIsShowing()) {
				JaltezoUtils.setVisibility(new View[]{fabSettings}, View.VISIBLE);
				AlertDialogManager.hideDialog();
			}else {
				finish();
			}
		}
		return false;
	}
	
	/**
	 * Every menu item, including the toolbar's up arrow, closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish(); 
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_empty, menu);
		return true;
	}
	
	/**
	 * Dismisses the progress dialog left by run() if the screen is destroyed during a request.
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (progress!=null) {
            progress.dismiss();
        }
    }
	
	/**
	 * The network call in run() must not block the UI thread, so it runs on a new thread with this
	 * activity as its Runnable.
	 */
	public void atualizaDesconsiderada() {
        Thread t = new Thread(this);
        t.start();
	}
	
	@Override
    public void run() {
        try {
			// The worker thread has no Looper of its own. Preparing one lets the Handler created
			// later on this thread be built without an exception.
			if(Looper.myLooper() == null)
				Looper.prepare();

			runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress = new ProgressDialog(AtividadePlanejadaTab.this);
                    progress.setMessage("Carregando...");
                    progress.setCancelable(false);
                    progress.show();
                }
            });
		
	        // True only when the current status is "D". A null status sends false.
	        boolean statusAtivo = atividadeModel.getStatus() != null && atividadeModel.getStatus().equals("D");

	        Gson gson = HttpUtils.gsonBuilder();
            HttpUtils httpUtils = new HttpUtils();
            JaltezoUtils.getUser(this.context);

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("activated", statusAtivo);
            System.out.println("VAI0");
            String sType = "";
            // Picks the API resource path from the activity type. Each listed type has its own
            // segment.
            if(atividadeModel.getActivity_type() == Var.OPERATIONAL_ACTIVITY) sType = "crop_activities";
            else if(atividadeModel.getActivity_type() == Var.DAY_ACTIVITY) sType = "day_crop_activities";
            else if(atividadeModel.getActivity_type() == Var.MACHINE_ACTIVITY) sType = "machine_activities";
            else if(atividadeModel.getActivity_type() == Var.BUILDING_ACTIVITY) sType = "building_activities";
            else if(atividadeModel.getActivity_type() == Var.ANOTHER_ACTIVITY) sType = "other_activities";
            System.out.println("tipo: "+sType);

            // PUT to api/v1/<type>/<codigo>/active with a JSON body such as {"activated":true}.
            String response = httpUtils.put("api/v1/"+sType+"/"+ atividadeModel.getCodigo()+"/active", JaltezoUtils.getHeaders(this.context), new Gson().toJson(params));

            Map<String, Object> responseMap = gson.fromJson(response, new TypeToken<Map<String, Object>>() {}.getType());
			
			// A null map from parsing the response counts as failure. Nothing is saved and the
			// screen stays open.
			if(responseMap == null) {
				Runnable r = new Runnable() {
		    		@Override
					public void run() {
		    			progress.dismiss();
		    		}
		    	};
		    	
		        runOnUiThread(r);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Alert.TOAST(AtividadePlanejadaTab.this, "Ocorreu um imprevisto ao desconsiderar a atividade!");
					}
				});
				return;
			}else {
				// The local row is marked "D" only after the server answered.
				atividadeModel.setStatus("D");
				atividadeModel.save();	           
				Runnable r = new Runnable() {
		    		@Override
					public void run() {
		    			progress.dismiss();
		    		}
		    	};
		    	
		        new Handler().post(r);
		        Alert.TOAST(this, "Atividade desconsiderada com sucesso!");	
	            finish(); 
			}
	        
		}catch(final Exception e){
			System.out.println("Exception: "+e.toString());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.dismiss();
					Alert.TOAST(AtividadePlanejadaTab.this, "Ocorreu um imprevisto ao desconsiderar a atividade!");
				}
			});
		}
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	public void setToolbar(Toolbar toolbar) {
		this.toolbar = toolbar;
	}

	public AtividadesLavouras getAtividadeModel() {
		return atividadeModel;
	}

	/**
	 * Replacing the model changes the codes used by later queries. The header and tabs are not
	 * redrawn until onResume.
	 */
	public void setAtividadeModel(AtividadesLavouras atividadeModel) {
		this.atividadeModel = atividadeModel;
	}

	public List<AtividadesLavouras> getLstLavouras() {
		return lstLavouras;
	}

	/**
	 * The settings button and the edit dialog read this list. onResume overwrites it with a fresh
	 * query.
	 */
	public void setLstLavouras(List<AtividadesLavouras> lstLavouras) {
		this.lstLavouras = lstLavouras;
	}


}
