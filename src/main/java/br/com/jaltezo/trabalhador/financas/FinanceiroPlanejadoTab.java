/*
 * Shows one planned farm activity alongside its realizations, meaning the child records whose
 * atvpaicodigo equals the planned activity's codigo and whose activity type matches. onCreate
 * reads the activity and the person as JSON extras and fills the header and toolbar. It then loads
 * the realizations into lstLavouras and builds the tabs. lstLavouras is the shared state: it is
 * reloaded in onResume, decides whether a realization tab exists, and decides what the settings
 * button opens. The add button saves a copy of the planned activity, together with its machines,
 * fields, products and resources. Every edit path starts NewAtividadeConclusao with the "pessoa"
 * and "atividade" JSON extras and "new" set to false.
 */
package br.com.jaltezo.trabalhador.financas;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.NewAtividadeConclusao;
import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.adapter.AtividadesSemanaAdapter;
import br.com.jaltezo.trabalhador.adapter.ViewPagerAdapter;
import br.com.jaltezo.trabalhador.fragment.PlanejamentoTabFagment;
import br.com.jaltezo.trabalhador.fragment.RealizacaoTabFagment;
import br.com.jaltezo.trabalhador.model.AtividadeProdutos;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.CamposAtividade;
import br.com.jaltezo.trabalhador.model.LavourasMaquinasAtivasAtividade;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.model.RecursosAtividade;
import br.com.jaltezo.trabalhador.model.SubTiposAtividades;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.Date;
import java.util.List;

public class FinanceiroPlanejadoTab extends AppCompatActivity {
  
  private ViewPager viewPager;
  private TabLayout tabLayout;
  private FloatingActionButton fabNewActivity, fabSettings;
  /**
   * Overlay panel holding the list for picking which realization to edit; while it is visible the
   * back key closes it instead of leaving the screen.
   */
  private View dialog_options;
  private Context context = this;
  private Toolbar toolbar;
  
  /**
   * Sub-kind row whose codigo matches the activity's sub_kind_activity; stays null when no row
   * matches, and the toolbar title is then left as the layout set it.
   */
  private SubTiposAtividades subAtividadesModel;
  private AtividadesLavouras atividadeModel;
  private Pessoas userActivity;
  /**
   * Realizations of the planned activity; replaced on every onResume so rows saved by the editor
   * screen show up on return.
   */
  private List<AtividadesLavouras> lstLavouras;
  
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.atividadeplanejada);
    /* get data from intent extras */
    Bundle params = getIntent().getExtras();
    TextView txtTitle, txtSubTitle;
    
    dialog_options = findViewById(R.id.dialogOptions);
    txtTitle = (TextView) dialog_options.findViewById(R.id.txtAtividade);
    txtTitle.setText("Editar Realização");
    txtSubTitle = (TextView) dialog_options.findViewById(R.id.txtSubAtividade);
    // 0 is the value of View.VISIBLE, so the subtitle is shown.
    JaltezoUtils.setVisibility(new View[]{txtSubTitle},0);
    txtSubTitle.setText("Selecione a realização que deseja editar");
    
    // Both extras must be present, because fields of the parsed objects are read below with no
    // null check.
    atividadeModel = new Gson().fromJson(params.getString("atividade"), AtividadesLavouras.class);
    userActivity = new Gson().fromJson(params.getString("pessoa"), Pessoas.class);
    /* set person perfil header */
    ImageView imgPerson = (ImageView) findViewById(R.id.imgPerson);
    // The profile image is kept as Base64 text; it is decoded to bytes and then to a bitmap, and a
    // placeholder background is used when the text is null.
    if (userActivity.getMobile_image_url() != null) {
      byte[] decodedString = Base64.decode(userActivity.getMobile_image_url(), Base64.DEFAULT);
      Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
      imgPerson.setImageBitmap(decodedByte);
    } else imgPerson.setBackground(getResources().getDrawable(R.mipmap.ic_placeholder));
    
    // sub_kind_activity is converted to Long to match the codigo column, and only the first
    // matching row is used.
    List<SubTiposAtividades> lstSubAtividades = Select.from(SubTiposAtividades.class)
        .where(Condition.prop("codigo").eq(Long.valueOf(atividadeModel.getSub_kind_activity()))).list();
    if (lstSubAtividades.size() > 0)
      subAtividadesModel = lstSubAtividades.get(0);
    long atvpaicodigo = atividadeModel.getCodigo();
    int activity_type = atividadeModel.getActivity_type();
    // Both values are numbers joined into the where clause, so they need no quoting.
    lstLavouras = AtividadesLavouras.find(AtividadesLavouras.class, " atvpaicodigo = " + atvpaicodigo + " and activitytype = " + activity_type);
    ((TextView) findViewById(R.id.txtPersonName)).setText(userActivity.getName());
    ((TextView) findViewById(R.id.txtPersonJob)).setText(userActivity.getJob());
    
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (subAtividadesModel != null)
      ((TextView) toolbar.findViewById(R.id.toolbarTitle)).setText(subAtividadesModel.getName());
    ((TextView) toolbar.findViewById(R.id.toolbarSubTitle)).setText(DateUtilsGlass.formatDateExtenso(atividadeModel.getAt()));
    AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
    // Clearing the scroll flags keeps the toolbar pinned instead of collapsing with the content.
    toolbarLayoutParams.setScrollFlags(0);
    
    setSupportActionBar(toolbar);
    
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);

    // setTabs reads lstLavouras to decide on the second tab, so the query above must run first.
    setTabs();
    
    ((AppBarLayout) findViewById(R.id.appLayout)).setTargetElevation(0);
    fabNewActivity = (FloatingActionButton) findViewById(R.id.fabNewActivity);
    fabNewActivity.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        addSonActivity();
      }
    });
  
    fabSettings = (FloatingActionButton) findViewById(R.id.fabSettings);
    fabSettings.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tab 0 is planning, so the planned activity itself is opened for editing; any other tab
        // is the realization tab.
        if(tabLayout.getSelectedTabPosition()==0){
          /* params */
          Bundle params = new Bundle();
          params.putString("pessoa", new Gson().toJson(userActivity));
          params.putString("atividade", new Gson().toJson(atividadeModel));
          params.putBoolean("new", false);
          
          Intent it = new Intent(FinanceiroPlanejadoTab.this, NewAtividadeConclusao.class);
          it.putExtras(params);
          startActivity(it);
        }
        else{
          // With several realizations the user picks one from the overlay list, and the settings
          // button is hidden until back is pressed; with exactly one it is opened directly.
          if(lstLavouras.size() > 1){
            JaltezoUtils.setVisibility(new View[]{fabSettings},View.GONE);
            configEditListAtividades();
          }
          else{
            /* params */
            Bundle params = new Bundle();
            params.putString("pessoa", new Gson().toJson(userActivity));
            params.putString("atividade", new Gson().toJson(lstLavouras.get(0)));
            params.putBoolean("new", false);
  
            Intent it = new Intent(FinanceiroPlanejadoTab.this, NewAtividadeConclusao.class);
            it.putExtras(params);
            startActivity(it);
          }
        }
      }
    });
    
    // Tab 0 shows both buttons; the realization tab hides the add button and shows only the
    // settings button.
    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        if(tab.getPosition() == 0) {
          JaltezoUtils.setVisibility(new View[]{fabSettings},View.GONE);
          JaltezoUtils.setVisibility(new View[]{fabNewActivity, fabSettings},View.VISIBLE);
        }
        else{
          JaltezoUtils.setVisibility(new View[]{fabSettings},View.GONE);
          JaltezoUtils.setVisibility(new View[]{fabNewActivity, fabSettings},View.GONE);
          JaltezoUtils.setVisibility(new View[]{fabSettings},View.VISIBLE);
        }
      }
      
      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
      }
      
      @Override
      public void onTabReselected(TabLayout.Tab tab) {
      }
    });
  }
  
  /**
   * Both fragments are created once per activity instance and added again to each new adapter that
   * setTabs builds.
   */
  PlanejamentoTabFagment planejamentoTab = new PlanejamentoTabFagment();
  RealizacaoTabFagment realizacaoTab = new RealizacaoTabFagment();
  
  /**
   * Builds a fresh adapter on each call. The planning tab is always added, and the realization tab
   * only when realizations exist, with the count in its title: three rows give "REALIZAÇÃO (3)".
   * With no realizations there is a single tab, so position 1 cannot be selected.
   */
  public void setTabs() {
    viewPager = (ViewPager) findViewById(R.id.viewpager);
    
    ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
    adapter.addFragment(planejamentoTab, "PLANEJAMENTO");
    if (lstLavouras.size() > 0) adapter.addFragment(realizacaoTab, "REALIZAÇÃO (" + lstLavouras.size() + ")");
    
    viewPager.setAdapter(adapter);
    tabLayout = (TabLayout) findViewById(R.id.tabs);
    tabLayout.setupWithViewPager(viewPager);
    tabLayout.setTabGravity(Gravity.CENTER);
  }

  @Override
  public void onResume(){
    super.onResume();
    long atvpaicodigo = atividadeModel.getCodigo();
    int activity_type = atividadeModel.getActivity_type();
    lstLavouras = AtividadesLavouras.find(AtividadesLavouras.class, " atvpaicodigo = " + atvpaicodigo + " and activitytype = " + activity_type);
    setTabs();
  }
  
  /**
   * Shows the overlay and fills its list from lstLavouras. Because the adapter receives that same
   * list, a tapped row's index maps straight to the realization opened for editing.
   */
  public void configEditListAtividades() {
    JaltezoUtils.setVisibility(new View[]{dialog_options},View.VISIBLE);
    ListView lstAtividades = (ListView) dialog_options.findViewById(R.id.lstAtividades);
    
    // findViewById on the activity searches the whole layout for the lstAtividades id.
    final ListView lstAtividades3 = (ListView) findViewById(R.id.lstAtividades);
    lstAtividades3.setAdapter(new AtividadesSemanaAdapter(getApplication(), lstLavouras, null, false, 0, lstAtividades3));
    // Rows must not take focus so that taps reach the item click listener.
    lstAtividades3.setItemsCanFocus(false);
    lstAtividades3.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    
    lstAtividades3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> a, View v, int index, long id) {
            /* params */
            Bundle params = new Bundle();
            params.putString("pessoa", new Gson().toJson(userActivity));
            params.putString("atividade", new Gson().toJson(lstLavouras.get(index)));
            params.putBoolean("new", false);
            
            Intent it = new Intent(FinanceiroPlanejadoTab.this, NewAtividadeConclusao.class);
            it.putExtras(params);
            startActivity(it);
          }
        });
  }
  
  /* add son activity */
  public void addSonActivity() {
    Log.e("LOG","addSonActivity");
    Bundle params = new Bundle();
  
    AtividadesLavouras atividadesLavouras = new AtividadesLavouras();
    // The new codigo comes from the current time in milliseconds; the copies below reference it,
    // so it is set before save and before any copying.
    atividadesLavouras.setCodigo((new Date()).getTime());
    atividadesLavouras.setAtvpai_codigo(atividadeModel.getCodigo());
    atividadesLavouras.setAt(atividadeModel.getAt());
    atividadesLavouras.setSub_kind_activity(atividadeModel.getSub_kind_activity());
    atividadesLavouras.setActivity_type(atividadeModel.getActivity_type());
    atividadesLavouras.setWork_hours(atividadeModel.getWork_hours());
    atividadesLavouras.setCost(atividadeModel.getCost());
    atividadesLavouras.setPrevision(false);
    atividadesLavouras.setUpdated(Var.NEW);
    atividadesLavouras.save();
  
    /* copy maquinas */
    List<LavourasMaquinasAtivasAtividade> lstMaquinas = Select.from(LavourasMaquinasAtivasAtividade.class)
        .where(Condition.prop("atvcodigo").eq(atividadeModel.getCodigo())).list();
    for (LavourasMaquinasAtivasAtividade maquina : lstMaquinas) {
      LavourasMaquinasAtivasAtividade lmaa = new LavourasMaquinasAtivasAtividade();
      lmaa.setLav_codigo(maquina.getLav_codigo());
      lmaa.setAtv_codigo(atividadesLavouras.getCodigo());
      lmaa.save();
    }
    /* copy campos */
    List<CamposAtividade> lstCampos = Select.from(CamposAtividade.class)
        .where(Condition.prop("atvcodigo").eq(atividadeModel.getCodigo())).list();
    for (CamposAtividade campo : lstCampos) {
      CamposAtividade campoAtividade = new CamposAtividade();
      // Each copied field gets its own time-based cmpa_codigo, and the form and value are carried
      // over unchanged.
      campoAtividade.setCmpa_codigo((new Date()).getTime());
      campoAtividade.setAtv_codigo(atividadesLavouras.getCodigo());
      campoAtividade.setForm(campo.getForm());
      campoAtividade.setValue(campo.getValue());
      campoAtividade.setActivity_type(atividadeModel.getActivity_type());
      campoAtividade.save();
    }
    
    /* copy produtos */
    List<AtividadeProdutos> lstProdutos = Select.from(AtividadeProdutos.class)
        .where(Condition.prop("atvcodigo").eq(atividadeModel.getCodigo())).list();
    for (AtividadeProdutos produto : lstProdutos) {
      AtividadeProdutos atividadeProdutos = new AtividadeProdutos();
      atividadeProdutos.setAtv_codigo(atividadesLavouras.getCodigo());
      atividadeProdutos.setSold_amount(produto.getSold_amount());
      atividadeProdutos.setProductivity(produto.getProductivity());
      atividadeProdutos.setProductivity(produto.getProductivity());
      atividadeProdutos.setUnit_value(produto.getUnit_value());
      atividadeProdutos.setTotal_value(produto.getTotal_value());
      atividadeProdutos.setStored_amount(produto.getStored_amount());
      atividadeProdutos.setAtvp_tipo(produto.getAtvp_tipo());
      atividadeProdutos.setProd_codigo(produto.getProd_codigo());
      atividadeProdutos.setActivity_type(atividadeModel.getActivity_type());
      atividadeProdutos.save();
    }
  
    /* copy recursos */
    List<RecursosAtividade> lstRecursos = Select.from(RecursosAtividade.class)
        .where(Condition.prop("atvcodigo").eq(atividadeModel.getCodigo())).list();
    for (RecursosAtividade recurso : lstRecursos) {
      RecursosAtividade recursosAtividade = new RecursosAtividade();
  
      recursosAtividade.setAtv_codigo(atividadesLavouras.getCodigo());
      recursosAtividade.setReca_codigo(JaltezoUtils.novoCodigo());
      recursosAtividade.setReca_tipo(recurso.getReca_tipo());
      recursosAtividade.setReca_recursocodigo(recurso.getReca_recursocodigo());
      recursosAtividade.setReca_chkhrinicio(recurso.getReca_chkhrinicio());
      recursosAtividade.setReca_hrinicio(recurso.getReca_hrinicio());
      recursosAtividade.setReca_chkhrfim(recurso.getReca_chkhrfim());
      recursosAtividade.setReca_hrfim(recurso.getReca_hrfim());
      recursosAtividade.setReca_quantidade(recurso.getReca_quantidade());
      recursosAtividade.setReca_status(recurso.getReca_status());
      recursosAtividade.setReca_valortotal(recurso.getReca_valortotal());
      recursosAtividade.setReca_tipovalor(recurso.getReca_tipovalor());  
      recursosAtividade.setActivity_type(atividadeModel.getActivity_type());
      recursosAtividade.save();
    }
    
    /* params */
    params.putString("pessoa", new Gson().toJson(userActivity));
    params.putString("atividade", new Gson().toJson(atividadesLavouras));
    params.putBoolean("new", false);
    
    Intent it = new Intent(FinanceiroPlanejadoTab.this, NewAtividadeConclusao.class);
    it.putExtras(params);
    startActivity(it);
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first closes the selection overlay and restores the settings button that was hidden
    // when the list opened; only when the overlay is closed does it finish the screen.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (dialog_options.getVisibility() == View.VISIBLE) {
        JaltezoUtils.setVisibility(new View[]{fabSettings},View.VISIBLE);
        JaltezoUtils.setVisibility(new View[]{dialog_options},View.GONE);
      } else finish();
    }
    // Returns false for every key, including back after it has been handled above.
    return false;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every menu item, including the home/up arrow, closes the screen.
    finish();
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // An empty menu is inflated, so the toolbar carries only the up arrow.
    getMenuInflater().inflate(R.menu.menu_empty, menu);
    return true;
  }
  
  /**
   * Accessors let other code read or replace the toolbar, the planned activity and the realization
   * list.
   */
  public Toolbar getToolbar() {
    return toolbar;
  }
  
  public void setToolbar(Toolbar toolbar) {
    this.toolbar = toolbar;
  }
  
  public AtividadesLavouras getAtividadeModel() {
    return atividadeModel;
  }
  
  public void setAtividadeModel(AtividadesLavouras atividadeModel) {
    this.atividadeModel = atividadeModel;
  }
  
  public List<AtividadesLavouras> getLstLavouras() {
    return lstLavouras;
  }
  
  /**
   * Replacing the list does not rebuild the tabs; the tab title and count change only when setTabs
   * runs again.
   */
  public void setLstLavouras(List<AtividadesLavouras> lstLavouras) {
    this.lstLavouras = lstLavouras;
  }
}
