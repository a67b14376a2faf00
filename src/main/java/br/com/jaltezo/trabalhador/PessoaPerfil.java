/*
 * Shows one person's activities in day, week and month tabs and drives a step-by-step dialog that
 * starts a new activity for that person. The FAB resets the shared atividade and sets step 1 in
 * AlertDialogManager. carregaAtividades then fills aaDataAtividades for the current step (planned
 * or done, then category, then sub-type) and posts to showOptionsDialog, whose item clicks record
 * each choice, advance the step and reload. After the sub-type, finalizaPassosAtividade either
 * opens the conclusion screen or builds listItens for the checklist shown by
 * showCheckOptionsDialog. atualizarAtividadesMes runs this activity as a Runnable on a worker
 * thread that uploads unsynced closed activities, downloads the month, and then reopens the chosen
 * activity or reports errors through handErr.
 */
package br.com.jaltezo.trabalhador;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jaltezo.trabalhador.adapter.AtividadesAdapter;
import br.com.jaltezo.trabalhador.adapter.AtividadesChkAdapter;
import br.com.jaltezo.trabalhador.adapter.ViewPagerAdapter;
import br.com.jaltezo.trabalhador.fragment.PerfilPessoaDiaFragment;
import br.com.jaltezo.trabalhador.fragment.PerfilPessoaMesFragment;
import br.com.jaltezo.trabalhador.fragment.PerfilPessoaSemanaFragment;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.Categorias;
import br.com.jaltezo.trabalhador.model.Instalacoes;
import br.com.jaltezo.trabalhador.model.Insumos;
import br.com.jaltezo.trabalhador.model.Lavouras;
import br.com.jaltezo.trabalhador.model.Maquinas;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.model.RecursosAtividade;
import br.com.jaltezo.trabalhador.model.SubTiposAtividades;
import br.com.jaltezo.trabalhador.utils.Alert;
import br.com.jaltezo.trabalhador.utils.AtualizeActivities;
import br.com.jaltezo.trabalhador.utils.DB;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.HttpUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Runnable so atualizarAtividadesMes can start a Thread on this object. run reads
 * atualizarMes, atv_codigo and nova_atividade, so those fields must be set before the thread
 * starts.
 */
public class PessoaPerfil extends AppCompatActivity implements Runnable {
    Context context = this;
    private ViewPager viewPager;
    public TabLayout tabLayout;

    /**
     * These instances are replaced in onAttachFragment whenever the fragment manager attaches a
     * fragment of the same class. The tab listener, the FAB and the search box therefore act on
     * the fragments that are actually attached.
     */
    public PerfilPessoaDiaFragment diaTab = new PerfilPessoaDiaFragment();
    public PerfilPessoaSemanaFragment semanaTab = new PerfilPessoaSemanaFragment();
    public PerfilPessoaMesFragment mesTab = new PerfilPessoaMesFragment();

    private Pessoas pessoa;
    private FloatingActionButton fab;

    private View viewDialog;

    /**
     * Rows for the options dialog, rebuilt on every carregaAtividades call. Each map has "nome".
     * Category and sub-type rows also carry "json" (the serialized model) and "mobile_icon". Step
     * 1 rows carry only "nome", and their position alone decides the choice.
     */
    private List<Map<String, Object>> aaDataAtividades = new ArrayList<Map<String, Object>>();
    /**
     * Checklist rows for step 4 (fields, machines, buildings or supplies), each with "nome",
     * "json", "checked" and sometimes "value". The checklist search clears and refills this same
     * list object instead of assigning a new one, then notifies the adapter that was built over
     * it.
     */
    private List<Map<String, Object>> listItens;
    /**
     * The new activity being assembled by the dialog steps. The FAB resets it, and the steps fill
     * in prevision, kind, activity type and sub-kind. It is then serialized to JSON under
     * "atividade" for NewAtividadeConclusao.
     */
    private AtividadesLavouras atividade = new AtividadesLavouras();
    /**
     * Category chosen at step 2. The step 3 query, the checklist adapter and getLavourasAtivas all
     * dereference it, so they may only run after step 2 has set it; it is null before that.
     */
    public Categorias categoriasModel;

    /**
     * Static, so it is shared across instances.
     */
    public static SubTiposAtividades subAtividadesModel = new SubTiposAtividades();

    /**
     * Messages for activities whose upload failed during run. It is reset at the start of each run
     * and joined into the alert text.
     */
    List<String> lstErros = new ArrayList<String>();
    /**
     * Set by dismissDialogAndShowAlert. openAtividadeAposAtualizada checks it to skip the success
     * toast after a failed sync.
     */
    private boolean sincronizacaoComErro = false;
    /**
     * Date received from the launching intent. The tab listener copies it into whichever fragment
     * is selected.
     */
    public Date dataSelecionada = new Date();

    /**
     * Created on the UI thread inside run. It is dismissed by openAtividadeAposAtualizada, by
     * dismissDialogAndShowAlert and by run's exception path, so those must not run before run has
     * built it.
     */
    private ProgressDialog progress;
    private Toolbar toolbar;

    /**
     * Debounces typing in the options dialog search. Each change cancels the pending search and
     * schedules a new one 1000 ms later, so only the last change within a second reaches
     * carregaAtividades. The task runs on the Timer thread and hands the search to the UI thread.
     */
    protected TextWatcher textWatcher = new TextWatcher() {
        private Timer timer = new Timer();
        private final long DELAY = 1000; // milliseconds

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            // A cancelled java.util.Timer cannot schedule again (schedule would throw
            // IllegalStateException), so a fresh Timer is created after each cancel.
            timer.cancel();
            timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The filter is the text captured at this change. Steps 2 and
                                    // 3 turn it into a LIKE pattern; for example, "mil" becomes
                                    // "%mil%". Step 1 ignores it, and an empty string gives "%%",
                                    // which matches every row.
                                    carregaAtividades(s.toString());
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
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pessoa);

        JaltezoUtils.getUser(context);

        Bundle extra = getIntent().getExtras();
        Log.e("LOG", "PessoaPerfil - Categoria: " +  new Gson().toJson(categoriasModel));
        // The launching intent must carry extras: a Pessoas as JSON under "json", a
        // "dataSelecionada" long and a "tab" long. Without extras, extra is null and this line
        // throws.
        pessoa = new Gson().fromJson(extra.getString("json"), Pessoas.class);
        // The date travels as a long and is turned back into a Date by DateUtilsGlass.convertTime.
        dataSelecionada = DateUtilsGlass.convertTime(extra.getLong("dataSelecionada"));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(pessoa.getName());

        AppBarLayout.LayoutParams params =
                (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // Clearing all scroll flags keeps the toolbar fixed instead of letting it scroll away with
        // the tab content.
        params.setScrollFlags(0);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // setupViewPager installs an adapter over the same three fragments. The adapter built just
        // below then replaces it, and that second one is the one the pager keeps.
        setupViewPager(viewPager);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(diaTab, "DIA");
        adapter.addFragment(semanaTab, "SEMANA");
        adapter.addFragment(mesTab, "MÊS");

        viewPager.setAdapter(adapter);
        // The tab index arrives as a long and is cast to int. Following the adapter order, 0 is
        // day, 1 is week and 2 is month; other values go to the pager as they are.
        viewPager.setCurrentItem((int) extra.getLong("tab"));

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#f9c623"));

        // On each selection, the activity's date is pushed into the chosen fragment and
        // setUserVisibleHint(true) is called on it. Day and month also receive dataCorrente; week
        // receives only dataSelecionada.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.e("LOG", "onTabSelected: " + tab.getPosition());
                Log.e("LOG", "dataSelecionada: " + DateUtilsGlass.formatDate(dataSelecionada));
                if (tab.getPosition() == 0) {
                    diaTab.dataSelecionada = dataSelecionada;
                    diaTab.dataCorrente = dataSelecionada;
                    diaTab.setUserVisibleHint(true);

                } else if (tab.getPosition() == 1) {
                    semanaTab.dataSelecionada = dataSelecionada;
                    semanaTab.setUserVisibleHint(true);

                } else if (tab.getPosition() == 2) {
                    mesTab.dataSelecionada = dataSelecionada;
                    mesTab.dataCorrente = dataSelecionada;
                    mesTab.setUserVisibleHint(true);

                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appLayout);
        appBarLayout.setTargetElevation(0);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Starts the new-activity flow. It closes any open dialog and builds a fresh activity
        // marked Var.NEW, dated from the visible tab's selected date. It then sets step 1 and
        // loads the first options.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogManager.dismissDialog();

                atividade = new AtividadesLavouras();
                atividade.setUpdated(Var.NEW);
                Date dataCorrente = new Date();

                // A current item outside 0 to 2 leaves the activity's date unset.
                if (viewPager.getCurrentItem() == 0) {
                    atividade.setAt(diaTab.dataSelecionada);

                } else if (viewPager.getCurrentItem() == 1) {
                    atividade.setAt(semanaTab.dataSelecionada);

                } else if (viewPager.getCurrentItem() == 2) {
                    atividade.setAt(mesTab.dataSelecionada);

                }
                AlertDialogManager.setPasso(1);

                carregaAtividades(null);
            }
        });
    }

//Dialog Nova Atividade

    public void carregaAtividades(String s) {
        // Builds rows for the step stored in AlertDialogManager. Step 1 adds two fixed rows whose
        // position decides prevision, step 2 delegates to setListOptions for categories, and step
        // 3 queries sub-types of categoriasModel. Any other step leaves the list empty but still
        // posts to the dialog handler.
        aaDataAtividades = new ArrayList<Map<String, Object>>();
        List<String> itens = new ArrayList<String>();

        if (AlertDialogManager.getPasso() == 1) {
            itens.add("Atividade Planejada");
            itens.add("Atividade Realizada");
            for (String value : itens) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("nome", value);
                aaDataAtividades.add(item);
            }
        } else if (AlertDialogManager.getPasso() == 2) {
            setListOptions(Categorias.class, "label", s);
        } else if (AlertDialogManager.getPasso() == 3) {
            StringBuilder where = new StringBuilder();
            List<String> args = new ArrayList<String>();
            // A category with codigo > 0 matches sub-types by kindcodigo. A category with codigo 0
            // matches them by comparing activitytype to the category's value string.
            if (categoriasModel.getCodigo() > 0) {
                where.append(" 1=1 and kindcodigo = " + categoriasModel.getCodigo());
            } else {
                where.append(" 1=1 and activitytype = '" + categoriasModel.getValue() + "'");
            }

            // s is null when a step is first entered, so the whole category is listed. Typing adds
            // a name filter bound through a placeholder.
            if (s != null) {
                where.append(" and name like ?");
                args.add("%" + s + "%");
            }
            where.append(" group by codigo order by name asc");

            List<SubTiposAtividades> subAtividades = SubTiposAtividades.find(SubTiposAtividades.class,
                    where.toString(), args.toArray(new String[0]));

            Iterator<SubTiposAtividades> iterator = subAtividades.iterator();

            while (iterator.hasNext()) {
                SubTiposAtividades c = iterator.next();
                Map<String, Object> item = new HashMap<String, Object>();
                Map<String, Object> jsonMap = new Gson().fromJson(new Gson().toJson(c), HashMap.class);
                item.put("nome", c.getName());
                // The full model is stored as JSON so the step 3 click can rebuild the
                // SubTiposAtividades from the clicked row.
                item.put("json", new Gson().toJson(c));
                item.put("mobile_icon", c.getMobile_icon());
                aaDataAtividades.add(item);
            }
        }

        // Goes through the handler so the dialog is refreshed from the main thread's queue.
        showOptionsDialog.sendMessage(showOptionsDialog.obtainMessage());
    }

    /**
     * Created during activity construction on the main thread, so messages are handled there. This
     * is what lets carregaAtividades post here from any thread.
     */
    @SuppressLint("HandlerLeak")
    Handler showOptionsDialog = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog_options view is inflated only when no dialog is open. viewDialog is kept
            // across steps, so each later step only rebinds the title, search box and list of the
            // same view.
            if (!AlertDialogManager.dialogIsShowing()) {
                viewDialog = AlertDialogManager.showView(PessoaPerfil.this, R.layout.dialog_options, true,true);

            }

            if (viewDialog != null) {

                final TextView txtAtividade = (TextView) viewDialog.findViewById(R.id.txtAtividade);

                // The step is read once per message, and the click listener captures it. A click
                // therefore acts on the step that built the list on screen.
                int passo = AlertDialogManager.getPasso();

                if (passo == 1) {
                    txtAtividade.setText("Nova atividade");
                } else if (passo == 2) {
                    txtAtividade.setText("Categorias");
                } else if (passo == 3) {
                    txtAtividade.setText(categoriasModel.getLabel());
                }

                View lnlSearch = viewDialog.findViewById(R.id.lnlSearch);

                // Search is hidden on step 1, which has only the two fixed rows, and shown from
                // step 2 onward.
                if (passo <= 1) {
                    lnlSearch.setVisibility(View.GONE);
                } else {
                    lnlSearch.setVisibility(View.VISIBLE);
                }

                EditText txtSearch = (EditText) viewDialog.findViewById(R.id.txtSearch);
                txtSearch.addTextChangedListener(textWatcher);

                // A new adapter is bound on every message, over the aaDataAtividades list that
                // carregaAtividades just rebuilt.
                AtividadesAdapter aaItens = new AtividadesAdapter(
                        PessoaPerfil.this, // Contexto da Aplicação
                        aaDataAtividades); // Itens que serão mostrados
                ListView lstAtividades = (ListView) viewDialog.findViewById(R.id.lstAtividades);
                lstAtividades.setAdapter(aaItens);
                lstAtividades.setItemsCanFocus(false);
                lstAtividades.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                lstAtividades.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                        // position indexes the list that was current when this adapter was bound.
                        Map<String, Object> item = aaDataAtividades.get(position);
                        if (passo == 1) {
                            txtAtividade.setText("Categorias");
                            // Row 0 is "Atividade Planejada", so a tap on it marks the activity as
                            // planned; row 1 marks it as carried out.
                            boolean isPrevision = position == 0;
                            atividade.setPrevision(isPrevision);
                            AlertDialogManager.incrementPasso();
                            carregaAtividades(null);
                        } else if (passo == 2) {
                            // The row's JSON is read into a generic Map, and its "tableName" entry
                            // is removed before the map is serialized again and converted to
                            // Categorias.
                            Map<String, Object> jsonMap = new Gson().fromJson(
                                    String.valueOf(item.get("json")), Map.class);
                            jsonMap.remove("tableName");
                            categoriasModel = new Gson().fromJson(new Gson().toJson(jsonMap), Categorias.class);

                            Log.e("LOG", "categoriasModel: " + categoriasModel.getValue());
                            Log.e("LOG", "categoriasModel ID: " + categoriasModel.getCodigo());

                            // The kind is the category code, which is 0 for categories matched by
                            // value only.
                            atividade.setKind_activity(categoriasModel.getCodigo());

                            txtAtividade.setText(categoriasModel.getLabel());

                            String categoria = categoriasModel.getValue();
                            Log.e("LOG", "categoria: " + categoria);
                            // Maps the category value to an activity-type constant. A value not
                            // listed here, such as "unidade_operacional", which setListOptions can
                            // offer, leaves the activity type at the value the fresh
                            // AtividadesLavouras started with.
                            switch (categoria){
                                case "crop_production":
                                    atividade.setActivity_type(Var.CROP_ACTIVITY);
                                    break;
                                case "herd_production":
                                    atividade.setActivity_type(Var.DAY_ACTIVITY);
                                    break;
                                case "machine":
                                    atividade.setActivity_type(Var.MACHINE_ACTIVITY);
                                    break;
                                case "building":
                                    atividade.setActivity_type(Var.BUILDING_ACTIVITY);
                                    break;
                                case "operational_unit":
                                    atividade.setActivity_type(Var.OPERATIONAL_ACTIVITY);
                                    break;
                                case "no_operational":
                                    atividade.setActivity_type(Var.ANOTHER_ACTIVITY);
                                    break;
                                case "stock":
                                    atividade.setActivity_type(Var.SUPPLY_ACTIVITY);
                                    break;
                            }

                            // Moves to step 3 and reloads, listing the sub-types of the category
                            // just picked.
                            AlertDialogManager.incrementPasso();
                            carregaAtividades(null);
                        } else if (passo == 3) {
                            Map<String, Object> jsonMap = new Gson().fromJson(
                                    String.valueOf(item.get("json")), Map.class);
                            jsonMap.remove("tableName");
                            // Stored in the static field, which the checklist dialog later reads
                            // for its title.
                            subAtividadesModel = new Gson().fromJson(new Gson().toJson(jsonMap), SubTiposAtividades.class);
                            atividade.setSub_kind_activity(subAtividadesModel.getCodigo());

                            // From here, finalizaPassosAtividade decides between opening the
                            // conclusion screen directly and showing the checklist.
                            finalizaPassosAtividade(txtAtividade, item);
                        }
                    }
                });
            }
        }
    };

    /**
     * Set by atualizarAtividadesMes. When true, openAtividadeAposAtualizada looks up
     * AtualizeActivities.atv_codigo; otherwise it uses atv_codigo.
     */
    boolean nova_atividade = false;

    public void openAtividade(AtividadesLavouras atv) {

        // Picks the screen for an existing activity. A closed planned activity opens
        // AtividadePlanejadaTab when it has no matching child, otherwise NewAtividadeConclusao
        // with its newest child. A closed carried-out activity opens AtividadePlanejadaTab,
        // showing its parent when one is found. Any open activity opens NewAtividadeConclusao.
        Bundle b = new Bundle();

        b.putString("pessoa", new Gson().toJson(pessoa));
        b.putString("atividade", new Gson().toJson(atv));

        // Marks an existing activity, unlike the new-activity flow, which sends "new" as true.
        b.putBoolean("new", false);

        Intent i;
        if (atv.isPrevision()) {
            if (atv.isClosed()) {
                long codigo = atv.getCodigo();
                int activity_type = atv.getActivity_type();
                List<AtividadesLavouras> lstFilho = AtividadesLavouras.find(AtividadesLavouras.class,
                        " atvpaicodigo = " + codigo + " and updated = -1 and activitytype = " + activity_type + " order by codigo");
                if (lstFilho.size() == 0) {
                    i = new Intent(PessoaPerfil.this, AtividadePlanejadaTab.class);
                } else {
                    // Children are ordered by codigo, so the last element is the child with the
                    // highest code. It replaces the parent under "atividade" and is flagged with
                    // "activitySon".
                    AtividadesLavouras a = lstFilho.get(lstFilho.size() - 1);
                    String jsonAtv = new Gson().toJson(a);
                    b.putString("atividade", jsonAtv);
                    b.putBoolean("activitySon", true);
                    i = new Intent(PessoaPerfil.this, NewAtividadeConclusao.class);
                }
            } else {
                i = new Intent(PessoaPerfil.this, NewAtividadeConclusao.class);
            }
        } else {
            Log.e("LOG", "realizada");
            if (atv.isClosed()) {
                Log.e("LOG", "rfechada");
                long codigo = atv.getAtvpai_codigo();
                int activity_type = atv.getActivity_type();
                // The parent is looked up by atvpai_codigo and the same type. A parentless
                // activity has 0 there, so it normally finds nothing and opens with its own JSON.
                List<AtividadesLavouras> listAtvPlanejada = AtividadesLavouras.find(AtividadesLavouras.class, " codigo = " + codigo + " and activitytype = " + activity_type);

                if(listAtvPlanejada.isEmpty() == true) {
                    Log.e("LOG", "nao tem pai");
                    i = new Intent(PessoaPerfil.this, AtividadePlanejadaTab.class);
                }else{
                    Log.e("LOG", "tem pai");

                    String jsonAtv = new Gson().toJson(listAtvPlanejada.get(0));
                    Log.e("LOG", "json: " + jsonAtv);
                    b.putString("atividade", jsonAtv);
                    i = new Intent(PessoaPerfil.this, AtividadePlanejadaTab.class);
                }
            }else{
                Log.e("LOG", "raberta");
                i = new Intent(PessoaPerfil.this, NewAtividadeConclusao.class);
            }

        }

        i.putExtras(b);
        startActivity(i);
    }

    public void finalizaPassosAtividade(TextView txtSubAtividade, Map<String, Object> item) {
        // The generic type needs no resource list. Handler.dispatchMessage calls handleMessage
        // directly on this thread, so the conclusion screen opens before this method returns.
        if (atividade.getActivity_type() == Var.ANOTHER_ACTIVITY) {
            showCheckOptionsDialog.dispatchMessage(showCheckOptionsDialog.obtainMessage());
        } else {

            listItens = new ArrayList<Map<String, Object>>();
            String erro = "";

            if (atividade.getActivity_type() != Var.ANOTHER_ACTIVITY) {
                if (atividade.getActivity_type() == Var.CROP_ACTIVITY
                        || atividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY) {
                    // Crop and operational types share getLavourasAtivas, which reads
                    // categoriasModel to choose between fields and operational units.
                    listItens = getLavourasAtivas(null);
                    erro = "Não existe nenhuma " + (atividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY ? "unidade" : "lavoura") + " para mostrar!";
                } else if (atividade.getActivity_type() == Var.MACHINE_ACTIVITY) {
                    listItens = getMaquinas(null);
                    erro = "Não existe nenhuma máquina para mostrar!";
                } else if (atividade.getActivity_type() == Var.BUILDING_ACTIVITY) {
                    listItens = getInstalacoes(null);
                    erro = "Não existe nenhuma instalaçao para mostrar!";
                } else if (atividade.getActivity_type() == Var.SUPPLY_ACTIVITY) {
                    listItens = getInsumos(null);
                    erro = "Não existe nenhuma insumo para mostrar!";
                }

                if (listItens.isEmpty()) {
                    Alert.TOAST(PessoaPerfil.this, erro);
                }
            }

            // Only a non-empty list closes the options dialog and opens the checklist. With an
            // empty list, the options dialog stays at step 3.
            if (listItens.size() > 0) {
                txtSubAtividade.setText(String.valueOf(item.get("nome")));
                AlertDialogManager.dismissDialog();
                showCheckOptionsDialog.dispatchMessage(showCheckOptionsDialog.obtainMessage());
            }
        }
    }

    @SuppressLint("HandlerLeak")
    Handler showCheckOptionsDialog = new Handler() {
        public void handleMessage(Message msg) {

            // For the generic type, the conclusion screen gets an empty "selecionados" list and
            // "new" as true. Every other type goes on to the checklist dialog.
            if (atividade.getActivity_type() == Var.ANOTHER_ACTIVITY) {
                AlertDialogManager.hideDialog();
                Intent intent = new Intent(PessoaPerfil.this, NewAtividadeConclusao.class);
                Bundle b = new Bundle();
                b.putString("pessoa", new Gson().toJson(pessoa));
                b.putString("atividade", new Gson().toJson(atividade));
                b.putString("categoria", new Gson().toJson(categoriasModel));
                b.putString("selecionados", new Gson().toJson(new ArrayList<AtividadesLavouras>()));
                b.putBoolean("new", true);
                intent.putExtras(b);
                startActivity(intent);
            } else {
                AlertDialogManager.hideDialog();

                // Step 4 marks the checklist stage; carregaAtividades has no branch for it.
                AlertDialogManager.setPasso(4);

                View viewCheck = AlertDialogManager.showView(PessoaPerfil.this, R.layout.dialog_check_options, true,false);
                AtividadesChkAdapter aaItensChk = new AtividadesChkAdapter(
                        PessoaPerfil.this, // Contexto da Aplicação
                        listItens, categoriasModel.getValue()); // Itens que serão mostrados
                final EditText txtSearch = (EditText) viewCheck.findViewById(R.id.txtSearch);

                txtSearch.addTextChangedListener(new TextWatcher() {
                    private Timer timer = new Timer();
                    private final long DELAY = 1000; // milliseconds

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(final CharSequence s, int start, int before, int count) {
                        // Same one-second debounce as the options search. The rows are refetched
                        // by name on the UI thread according to the activity type; DAY_ACTIVITY is
                        // searched with the fields here.
                        timer.cancel();
                        timer = new Timer();
                        timer.schedule(
                                new TimerTask() {
                                    @Override
                                    public void run() {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Rows are rebuilt from the database, so ticks made
                                                // before a search are replaced by each getter's
                                                // defaults: false for fields, and true only for the
                                                // first row of the other lists.
                                                listItens.clear();

                                                if (atividade.getActivity_type() == Var.CROP_ACTIVITY
                                                        || atividade.getActivity_type() == Var.DAY_ACTIVITY
                                                        || atividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY) {
                                                    listItens.addAll(getLavourasAtivas(s.toString()));
                                                } else if (atividade.getActivity_type() == Var.BUILDING_ACTIVITY) {
                                                    listItens.addAll(getInstalacoes(s.toString()));
                                                } else if (atividade.getActivity_type() == Var.MACHINE_ACTIVITY) {
                                                    listItens.addAll(getMaquinas(s.toString()));
                                                } else if (atividade.getActivity_type() == Var.SUPPLY_ACTIVITY) {
                                                    listItens.addAll(getInsumos(s.toString()));
                                                }

                                                aaItensChk.notifyDataSetChanged();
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

                final TextView txtAtividade = (TextView) viewCheck.findViewById(R.id.txtAtividade);
                // The title is the sub-type chosen at step 3.
                txtAtividade.setText(subAtividadesModel.getName());

                final Button btnCancel = (Button) viewCheck.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel closes the checklist. showFAB then dismisses any dialog still
                        // showing and makes the FAB visible.
                        AlertDialogManager.hideDialog();
                        showFAB();
                    }
                });

                // Created once per checklist and shared by the confirm button and the item-click
                // listener. The selected rows are sent as "selecionados".
                final List<Map<String, Object>> itensSelecionados = new ArrayList<Map<String, Object>>();
                final Button btnConfirmarCkh = (Button) viewCheck.findViewById(R.id.btnConfirmarCkh);
                btnConfirmarCkh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Only crop and operational types require a ticked row. Other types pass
                        // with whatever the item click added, which may be nothing.
                        boolean continuar = true;

                        if (atividade.getActivity_type() == Var.CROP_ACTIVITY
                                || atividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY) {
                            for (Map<String, Object> item : listItens) {
                                // Every row from the getters carries "checked", so this unboxing
                                // has a value to read.
                                if ((Boolean) item.get("checked")) {
                                    itensSelecionados.add(item);
                                }
                            }

                            if (itensSelecionados.isEmpty()) {
                                boolean isOperational = atividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY;
                                String ERRO_MENSAGEM = "Selecione uma " + (isOperational ? "unidade" : "lavoura") + " para continuar!";

                                Toast.makeText(context, ERRO_MENSAGEM, Toast.LENGTH_SHORT).show();
                                continuar = false;
                            }
                        }

                        if(continuar){
                            AlertDialogManager.hideDialog();
                            Intent intent = new Intent(PessoaPerfil.this, NewAtividadeConclusao.class);
                            Bundle b = new Bundle();
                            b.putString("pessoa", new Gson().toJson(pessoa));
                            b.putString("atividade", new Gson().toJson(atividade));
                            b.putString("categoria", new Gson().toJson(categoriasModel));
                            // The selected rows go as a list of maps, each keeping the model JSON
                            // under "json".
                            b.putString("selecionados", new Gson().toJson(itensSelecionados));
                            b.putBoolean("new", true);
                            intent.putExtras(b);
                            startActivity(intent);
                        }
                    }
                });

                ListView lstChkAtividades = (ListView) viewCheck.findViewById(R.id.lstChkAtividades);
                lstChkAtividades.setAdapter(aaItensChk);
                lstChkAtividades.setItemsCanFocus(false);
                lstChkAtividades.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                lstChkAtividades.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                        Log.e("LOG", "setOnItemClickListener");
                        Map<String, Object> item = listItens.get(position);

                        // single-choice types confirm immediately on tap
                        if (atividade.getActivity_type() == Var.MACHINE_ACTIVITY
                                || atividade.getActivity_type() == Var.BUILDING_ACTIVITY
                                || atividade.getActivity_type() == Var.SUPPLY_ACTIVITY) {
                            itensSelecionados.add(item);
                            // callOnClick runs the confirm listener synchronously, so a single tap
                            // both selects the row and opens the conclusion screen.
                            btnConfirmarCkh.callOnClick();
                        }

                    }
                });

                // For machine, building and supply types the confirm button is hidden, because a
                // tap on a row confirms it.
                TextView txtSubAtividade = (TextView) viewCheck.findViewById(R.id.txtSubAtividade);
                txtSubAtividade.setVisibility(View.VISIBLE);
                if (atividade.getActivity_type() == Var.MACHINE_ACTIVITY) {
                    txtSubAtividade.setText("Selecione uma Máquina");
                    btnConfirmarCkh.setVisibility(View.GONE);
                } else if (atividade.getActivity_type() == Var.BUILDING_ACTIVITY) {
                    txtSubAtividade.setText("Selecione uma Instalação");
                    btnConfirmarCkh.setVisibility(View.GONE);
                } else if (atividade.getActivity_type() == Var.SUPPLY_ACTIVITY){
                    txtSubAtividade.setText("Selecione um Insumo");
                    btnConfirmarCkh.setVisibility(View.GONE);
                } else if (atividade.getActivity_type() == Var.CROP_ACTIVITY
                                || atividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY) {
                    boolean isOperational = atividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY;
                    txtSubAtividade.setText("Selecione " + (isOperational ? "Produções" : "Lavouras") + " com datas compatíveis");
                } else {
                    // Types not matched above keep the confirm button visible and get the
                    // productions text.
                    txtSubAtividade.setText("Selecione Produções com datas compatíveis");
                }
            }
        }
    };

    /**
     * Bound to the main looper explicitly, so dismissDialogAndShowAlert can post to it from the
     * sync thread. msg.obj is shown as the alert text.
     */
    Handler handErr = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {

            View viewSent = AlertDialogManager.showAlertDialogOptions(PessoaPerfil.this, true,true, String.valueOf(msg.obj));

            final Button btn1 = (Button) viewSent.findViewById(R.id.btn1);
            btn1.setVisibility(View.GONE);

            final Button btn2 = (Button) viewSent.findViewById(R.id.btn2);
            btn2.setText("OK");
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialogManager.hideDialog();

                    // After an error alert, the activity is still reopened when either the static
                    // code or this instance's code is positive.
                    if (AtualizeActivities.atv_codigo > 0 || atv_codigo > 0) {
                        openAtividadeAposAtualizada();
                    }
                }
            });
        }
    };

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Swaps in the fragment instance the manager actually attaches, such as one restored after
        // recreation. This keeps the tab listener, FAB and search pointing at live fragments
        // rather than the ones built with the fields.
        if (fragment instanceof PerfilPessoaDiaFragment) diaTab = (PerfilPessoaDiaFragment) fragment;
        else if (fragment instanceof PerfilPessoaSemanaFragment) semanaTab = (PerfilPessoaSemanaFragment) fragment;
        else if (fragment instanceof PerfilPessoaMesFragment) mesTab = (PerfilPessoaMesFragment) fragment;
    }

    public void showFAB(){
        if(AlertDialogManager.dialogIsShowing()){
           AlertDialogManager.dismissDialog();
        }

        // JaltezoUtils.setVisibility takes an array of views, so the FAB is wrapped in a
        // one-element array.
        View[] v = {findViewById(R.id.fab)};
        JaltezoUtils.setVisibility(v, View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog still held by AlertDialogManager so it is not left attached to this
        // destroyed activity.
        if(AlertDialogManager.dialogIsShowing()){
            AlertDialogManager.dismissDialog();
        }
    }

    public boolean getAtividadePessoa(Long atvcodigo) {
        // True when at least one "people" resource row links activity atvcodigo to this person's
        // code.
        return Select.from(RecursosAtividade.class).where(Condition.prop("recatipo").eq("people"))
                .and(Condition.prop("atvcodigo").eq(atvcodigo))
                .and(Condition.prop("recarecursocodigo").eq(pessoa.getCodigo())).count() > 0;
    }

    public void setListOptions(Class t, String orderBy, String query) {
        // Rows built here are always marked checked. Categorias gets a fixed value list plus an
        // optional label filter. Any other class gets a generic Sugar query, where orderBy is both
        // the filter column, the sort column and the JSON key read for "nome", so that column must
        // share the field's JSON name.
        aaDataAtividades = new ArrayList<Map<String, Object>>();

        Boolean checked = true;

        if (t == Categorias.class) {

            StringBuilder sb = new StringBuilder();
            List<String> args = new ArrayList<String>();
            // The extra operational values are added to the IN list only when
            // Var.SHOW_UNIDADEOPERACIONAL is true.
            sb.append(" value in ('crop_production', 'machine', 'building', 'no_operational' " + (Var.SHOW_UNIDADEOPERACIONAL ? ", 'operational_unit', 'suinocultura_extensiva_', 'unidade_operacional'" : "") + ") ");

            if (query != null) {
                sb.append(" and label like ?");
                args.add("%" + query + "%");
            }
            // Both queries below use this same argument array, since each has the same single
            // optional placeholder.
            String[] whereArgs = args.toArray(new String[0]);


            List<Categorias> categorias = new ArrayList<>();
            // Categories with codigo 0 are added first and coded ones, one per code, after them.
            // Value-only categories therefore head the list.
            categorias.addAll(Categorias.find(Categorias.class,
                    sb.toString() + " and codigo = 0 ", whereArgs));
            categorias.addAll(Categorias.find(Categorias.class, sb.toString() +
                    " and codigo > 0 group by codigo ", whereArgs));

            Iterator<Categorias> iterator = categorias.iterator();

            while (iterator.hasNext()) {
                Categorias c = iterator.next();
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("nome", c.getLabel());
                item.put("json", new Gson().toJson(c));
                item.put("checked", checked);
                item.put("mobile_icon", c.getMobile_icon());
                aaDataAtividades.add(item);
            }

            Log.e("LOG", "setListOptions aaDataAtividades: " + aaDataAtividades.size());


        } else {
            StringBuilder sb = new StringBuilder();
            List<String> args = new ArrayList<String>();

            sb.append(" 1=1 ");

            if (query != null) {
                sb.append(" and " + orderBy + " like ?");
                args.add("%" + query + "%");
            }

            sb.append(" order by " + orderBy + " asc");

            List<?> ts = SugarRecord.find(t, sb.toString(), args.toArray(new String[0]));

            Iterator<?> iterator = null;
            iterator = ts.iterator();

            while (iterator.hasNext()) {
                Object c = iterator.next();
                Map<String, Object> item = new HashMap<String, Object>();
                // Round-tripping the record through Gson gives a map keyed by field names. Numbers
                // read into an untyped map come back as Double, so "value" taken from size is a
                // Double.
                Map<String, Object> jsonMap = new Gson().fromJson(new Gson().toJson(c), HashMap.class);
                item.put("nome", jsonMap.get(orderBy));
                item.put("json", new Gson().toJson(c));
                item.put("checked", checked);

                if (jsonMap.get("size") != null) {
                    item.put("value", jsonMap.get("size"));
                }

                aaDataAtividades.add(item);
            }
        }

    }

    public List<Map<String, Object>> getLavourasAtivas(String query) {
        List<Map<String, Object>> aaDataLavouras = new ArrayList<Map<String, Object>>();
        StringBuilder sb = new StringBuilder();

        // Needs categoriasModel from step 2. An operational category selects operacional = 1 rows
        // of the category's code; anything else selects operacional = 0 rows.
        boolean isOperational = categoriasModel.getValue().equals("operational_unit");
        sb.append(" 1=1 ");

        sb.append((isOperational ? " and operacional = 1 and kindoperationalunitid = " + categoriasModel.getCodigo() : " and operacional = 0"));

        if (query != null) {
            // The filter is pasted into the SQL text instead of being bound, so single quotes are
            // stripped first; for example, "d'agua" is searched as "dagua".
            query = query.replace("'", "");
        }
        if (query != null && !query.isEmpty()) {
            sb.append(" and name like '%" + query + "%'");
        }
        sb.append(" order by name asc");

        List<Lavouras> lavouras = Lavouras.find(Lavouras.class,
                sb.toString());

        Iterator<Lavouras> iterator = lavouras.iterator();

        while (iterator.hasNext()) {
            Lavouras c = iterator.next();

            // Closed fields are skipped here in Java, not in SQL. Rows start unticked, so the user
            // must tick at least one before confirming.
            if (!c.isClosed()) {
                Map<String, Object> item = new HashMap<String, Object>();
                Map<String, Object> jsonMap = new Gson().fromJson(new Gson().toJson(c), HashMap.class);
                item.put("nome", jsonMap.get("name"));
                item.put("json", new Gson().toJson(c));
                item.put("checked", false);

                if (jsonMap.get("size") != null) {
                    item.put("value", jsonMap.get("size"));
                }

                aaDataLavouras.add(item);
            }
        }

        return aaDataLavouras;
    }

    public List<Map<String, Object>> getMaquinas(String query) {
        List<Map<String, Object>> aaDataMaquinas = new ArrayList<Map<String, Object>>();

        StringBuilder sb = new StringBuilder();
        List<String> args = new ArrayList<String>();
        sb.append(" 1=1 ");
        if (query != null && !query.isEmpty()) {
            sb.append(" and name like ? ");
            args.add("%" + query + "%");
        }
        sb.append("order by name asc");

        // find is a static SugarRecord method, so the class argument, not the Lavouras qualifier,
        // picks the table that is queried.
        List<Maquinas> maquinas = Lavouras.find(Maquinas.class,
                sb.toString(), args.toArray(new String[0]));

        Iterator<Maquinas> iterator = maquinas.iterator();
        int posicao = 0;
        while (iterator.hasNext()) {
            Maquinas c = iterator.next();
            Map<String, Object> jsonMap = new Gson().fromJson(new Gson().toJson(c), HashMap.class);
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("nome", jsonMap.get("name"));
            item.put("json", new Gson().toJson(c));
            // Only the first row is pre-ticked; for example, three machines give true, false,
            // false. An empty result gives an empty list.
            item.put("checked", (posicao == 0) ? true : false);
            aaDataMaquinas.add(item);
            posicao++;
        }

        return aaDataMaquinas;
    }

    public List<Map<String, Object>> getInstalacoes(String query) {
        List<Map<String, Object>> aaDataInstalacao = new ArrayList<Map<String, Object>>();
        StringBuilder sb = new StringBuilder();
        List<String> args = new ArrayList<String>();
        sb.append(" 1=1 ");
        if (query != null && !query.isEmpty()) {
            sb.append(" and name like ?");
            args.add("%" + query + "%");
        }
        sb.append(" order by name asc");

        List<Instalacoes> ins = Lavouras.find(Instalacoes.class,
                sb.toString(), args.toArray(new String[0]));

        Iterator<Instalacoes> iterator = ins.iterator();
        int posicao = 0;
        while (iterator.hasNext()) {
            Instalacoes c = iterator.next();

            Map<String, Object> jsonMap = new Gson().fromJson(new Gson().toJson(c), HashMap.class);
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("nome", jsonMap.get("name"));
            item.put("json", new Gson().toJson(c));
            // Same pattern as getMaquinas: optional bound name filter, name order, and only the
            // first row ticked.
            item.put("checked", (posicao == 0) ? true : false);
            aaDataInstalacao.add(item);
            posicao++;
        }

        return aaDataInstalacao;
    }

    public List<Map<String, Object>> getInsumos(String query) {
        List<Map<String, Object>> aaDataInsumos = new ArrayList<Map<String, Object>>();
        StringBuilder sb = new StringBuilder();
        List<String> args = new ArrayList<String>();
        sb.append(" 1=1 ");
        if (query != null && !query.isEmpty()) {
            sb.append(" and name like ?");
            args.add("%" + query + "%");
        }
        sb.append(" order by name asc");

        List<Insumos> ins = Insumos.find(Insumos.class,
                sb.toString(), args.toArray(new String[0]));

        Iterator<Insumos> iterator = ins.iterator();
        int posicao = 0;
        while (iterator.hasNext()) {
            Insumos c = iterator.next();

            Map<String, Object> jsonMap = new Gson().fromJson(new Gson().toJson(c), HashMap.class);
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("nome", jsonMap.get("name"));
            item.put("json", new Gson().toJson(c));
            // Same pattern for supplies. The position counter means only the first supply returned
            // starts ticked.
            item.put("checked", (posicao == 0) ? true : false);
            aaDataInsumos.add(item);
            posicao++;
        }

        return aaDataInsumos;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the FAB visible again when returning to this screen if something left it GONE.
        if (fab.getVisibility() == View.GONE) {
            fab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity. The method returns false for every key without calling
        // super, so other keys are reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item other than search, including the home/up arrow, closes this screen.
        if (item.getItemId() != R.id.btnSearch) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(diaTab, "DIA");
        adapter.addFragment(semanaTab, "SEMANA");
        adapter.addFragment(mesTab, "MÊS");
        viewPager.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        final MenuItem searchItem = menu.findItem(R.id.btnSearch);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                    }
                }
        );



        // Submitting pushes the query to all three tabs. Typing alone does nothing until the text
        // is cleared, which resets all tabs with an empty query.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                diaTab.manipulaDados(query);
                semanaTab.manipulaDados(query);
                mesTab.manipulaDados(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText.length() == 0) {
                    diaTab.manipulaDados("");
                    semanaTab.manipulaDados("");
                    mesTab.manipulaDados("");
                }
                return true;
            }
        });

        // Returning true from both callbacks lets the search item expand and collapse normally.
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

    public static List<AtividadesLavouras> searchAtividades(Context context, long codigo, String query) {

        try {

            // Selects this person's activities through a "people" resource row of the same type,
            // keeping non-crop types and crop rows with updated == Var.NEW. query is appended as
            // raw SQL, so it must be empty or start with its own " and ...", and ordering by at is
            // added after it.
            String sql = " select atv.* from ATIVIDADES_LAVOURAS atv " +
                    " where 1=1 " +
                    " and (atv.activitytype != " + Var.CROP_ACTIVITY + " or atv.updated = " + Var.NEW + ")" +
                    " and exists( select 1 from RECURSOS_ATIVIDADE rec " +
                    " where 1=1 " +
                    " and rec.recatipo = 'people' " +
                    " and rec.atvcodigo = atv.codigo " +
                    " and atv.activitytype = rec.activitytype " +
                    " and rec.recarecursocodigo = " + codigo + ")" + query;

            List<AtividadesLavouras> mListItem = new ArrayList<AtividadesLavouras>();

            List<AtividadesLavouras> itens = AtividadesLavouras.findWithQuery(AtividadesLavouras.class, sql + " order by at asc");

            Log.e("LOG", "itens: " + itens.size());

            Iterator<AtividadesLavouras> iterator = itens.iterator();

            while(iterator.hasNext()) {
                AtividadesLavouras mItem = iterator.next();
                // Top-level activities (parent code 0) are kept without the extra check.
                if(mItem.getAtvpai_codigo() == 0){
                    mListItem.add(mItem);
                    continue;
                }

                // Builds the child's calendar day as a start and an end at 00:00:00 and 23:59:59.
                // The at column is compared with these epoch milliseconds.
                String data = DateUtilsGlass.formatDate(mItem.getAt());
                data = DateUtilsGlass.formatDateDb(data);
                Date dtD = DateUtilsGlass.formatDateFormat(data + " 00:00:00", "yyyy-MM-dd hh:mm:ss");
                Date dtA = DateUtilsGlass.formatDateFormat(data + " 23:59:59", "yyyy-MM-dd hh:mm:ss");

                // child activity is listed only when its parent is not already listed for the same day
                StringBuilder mSql = new StringBuilder();
                mSql.append("from ATIVIDADES_LAVOURAS atv where 1=1 ");
                mSql.append(" and atv.codigo = " + mItem.getAtvpai_codigo() + " ");
                mSql.append(" and atv.at >= " + dtD.getTime() + " and atv.at <= " + dtA.getTime() + " ");
                mSql.append(" and exists(select 1 from RECURSOS_ATIVIDADE rec where 1=1 ");
                mSql.append(" and rec.atvcodigo = atv.codigo ");
                mSql.append(" and rec.recatipo = 'people' ");
                mSql.append(" and atv.activitytype = rec.activitytype ");
                mSql.append(" and rec.recarecursocodigo = " + codigo + ")");

                // The child is kept only when its parent has no row for this person within that
                // same day.
                if(DB.getSqlCount(context, mSql.toString()) == 0)
                    mListItem.add(mItem);
            }

            return mListItem;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while querying yields an empty list rather than an exception.
            return new ArrayList<AtividadesLavouras>();
        }
    }

    /**
     * Month whose activities run downloads; set by atualizarAtividadesMes before the thread
     * starts.
     */
    Date atualizarMes;
    /**
     * Activity code to reopen after a sync when nova_atividade is false; handErr also checks it.
     */
    long atv_codigo;

    public void atualizarAtividadesMes(Date dataCorrente, long codigo, boolean nova_atividade, long activity_type) {
        Log.e("LOG", "atualizarAtividadesMes: " + codigo);
        // Online, the inputs are stored in fields and in AtualizeActivities statics, then run
        // starts on a new thread. Offline, a toast is shown and the local activity is opened
        // directly; get(0) throws when no local row has that code.
        boolean isConnectingToInternet = HttpUtils.isConnectingToInternet(context);

        if (isConnectingToInternet) {

            boolean opicional = activity_type == 4;

            if(!opicional) {
                boolean atividadeDiaOuSemInformacao = activity_type < 0 || activity_type == 0;
            }

            atualizarMes = dataCorrente;
            atv_codigo = codigo;
            this.nova_atividade = nova_atividade;
            // These statics are read later by openAtividadeAposAtualizada and by the error alert's
            // OK button.
            AtualizeActivities.atv_codigo = codigo;
            AtualizeActivities.activity_type = activity_type;

            Thread thread = new Thread(this);
            thread.start();
        } else {
            Alert.TOAST(context, "Conecte a internet para sincronizar as atividades do mês selecionado");

           String sql = " codigo = " + codigo;
            List<AtividadesLavouras> selecionados = AtividadesLavouras.find(AtividadesLavouras.class, sql);
            AtividadesLavouras atv = selecionados.get(0);

            openAtividade(atv);
        }
    }

    @Override
    public void run() {
        try {

            // The progress dialog must be built on the UI thread. This post is asynchronous, so
            // the sync below can start before the dialog appears.
            runOnUiThread(new Runnable() {
                public void run() {

                    LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    progress = new ProgressDialog(PessoaPerfil.this, R.style.dialogWindow);
                    progress.setCustomTitle(li.inflate(R.layout.alert, null));
                    progress.setMessage("Carregando. Por favor aguarde...");
                    progress.setProgress(0);
                    progress.setMax(100);
                    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progress.setIndeterminate(false);
                    progress.setCancelable(false);
                    progress.setCanceledOnTouchOutside(false);
                    progress.show();
                }
            });

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(atualizarMes);

            int ano = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12; for example, March yields 3
            // for the month query parameter.
            int mes = calendar.get(Calendar.MONTH) + 1;
            long codigo = pessoa.getCodigo();
            sincronizacaoComErro = false;
            lstErros = new ArrayList<String>();

            StringBuilder sb = new StringBuilder();
            // First pass: closed top-level activities not marked Var.UPDATED are uploaded one by
            // one. A failure records a message; a success also uploads that activity's pending
            // children.
            sb.append(" updated != " + Var.UPDATED);
            sb.append(" and closed = 1 and atvpaicodigo = 0 order by codigo");

            List<AtividadesLavouras> activityNotSync = AtividadesLavouras.find(AtividadesLavouras.class,
                    sb.toString());

            Log.e("activityNotSync", "activityNotSync: " + activityNotSync.size());

            for (AtividadesLavouras activity : activityNotSync) {
                Map<String, Object> map = AtualizeActivities.syncActivity(context, activity);
                boolean success = (boolean) map.get("success");

                if (success) {
                    // The new id is read through its string form and Double, so both "123" and
                    // "123.0" become 123.
                    long re = (long) Double.parseDouble(String.valueOf(map.get("newid")));

                    StringBuilder filhos = new StringBuilder();
                    filhos.append(" updated != " + Var.UPDATED);
                    // Children are matched by the server id just returned and by the parent's
                    // type.
                    filhos.append(" and closed = 1 and atvpaicodigo = " + re + " and activitytype = " + activity.getActivity_type() + " order by codigo");

                    List<AtividadesLavouras> activityFilho = AtividadesLavouras.find(AtividadesLavouras.class,
                            filhos.toString());
                    for (AtividadesLavouras subActivity : activityFilho) {
                        AtualizeActivities.syncActivity(context, subActivity);
                    }
                } else {
                    lstErros.add("Atividade " + activity.getCodigo() + " não sincronizada");
                }
            }

            // Second pass: re-queries whatever is still unsynced and uploads it again; these
            // results are not checked.
            sb = new StringBuilder();
            sb.append(" updated != " + Var.UPDATED);
            sb.append(" and closed = 1 and atvpaicodigo = 0 order by codigo");
            List<AtividadesLavouras> cpy_activityNotSync = AtividadesLavouras.find(AtividadesLavouras.class,
                    sb.toString());

            for (AtividadesLavouras activity : cpy_activityNotSync) {
                AtualizeActivities.syncActivity(context, activity);
            }


            // Any first-pass failure skips all downloads and shows the joined messages, for
            // example "Atividade 12 não sincronizada,".
            if (!lstErros.isEmpty()) {
                String erros = "";
                for (String s : lstErros) {
                    erros += s + ",";
                }

                dismissDialogAndShowAlert(erros);
            } else {

                String url;
                Map<String, Object> retornoMap;
                long retorno = 0;
                List<String> err = new ArrayList<String>();
                HttpUtils httpUtils = new HttpUtils();

                // Four downloads follow, each for this year, month and person. Each response is
                // parsed as a Map, and its list is saved with removeAndSave under the matching
                // activity-type constant.
                url = httpUtils.getUrl("api/v1/day_crop_activities?year=" + ano + "&month=" + mes + "&person_id=" + codigo, JaltezoUtils.getHeaders(context));
                retornoMap = new Gson().fromJson(url, Map.class);
                System.out.println("retornoMapDAY: " + retornoMap);

                // A missing status counts as 200. Otherwise the value is read through Double; for
                // example, 401.0 becomes 401, which is above 200 and adds an error entry.
                retorno = (long) Double.parseDouble(String.valueOf((retornoMap.get("status") != null ? retornoMap.get("status") : "200")));

                if (retorno > 200) {
                    err.add("Atividade de Lavoura (" + retorno + ")\n");
                } else {
                    List<Map<String, Object>> lstActivity = (List<Map<String, Object>>) retornoMap.get("day_aggregated_activities");
                    for (Map<String, Object> m : lstActivity) {
                        System.out.println("save Day: " + retornoMap);
                        JaltezoUtils.removeAndSave(m, false, true, Var.DAY_ACTIVITY, 0);
                    }
                }

                url = httpUtils.getUrl("api/v1/machine_activities?year=" + ano + "&month=" + mes + "&person_id=" + codigo, JaltezoUtils.getHeaders(context));
                retornoMap = new Gson().fromJson(url, Map.class);
                retorno = (long) Double.parseDouble(String.valueOf((retornoMap.get("status") != null ? retornoMap.get("status") : "200")));

                if (retorno > 200) {
                    err.add("Atividade de Máquinas (" + retorno + ")\n");
                } else {
                    List<Map<String, Object>> lstActivity = (List<Map<String, Object>>) retornoMap.get("machine_activities");
                    for (Map<String, Object> m : lstActivity) {
                        JaltezoUtils.removeAndSave(m, false, true, Var.MACHINE_ACTIVITY, 0);
                    }
                }

                url = httpUtils.getUrl("api/v1/other_activities?year=" + ano + "&month=" + mes + "&person_id=" + codigo, JaltezoUtils.getHeaders(context));
                retornoMap = new Gson().fromJson(url, Map.class);
                retorno = (long) Double.parseDouble(String.valueOf((retornoMap.get("status") != null ? retornoMap.get("status") : "200")));

                if (retorno > 200) {
                    err.add("Outras Atividades (" + retorno + ")\n");
                } else {
                    List<Map<String, Object>> lstActivity = (List<Map<String, Object>>) retornoMap.get("other_activities");
                    Log.e("LOG", "lstActivity OTHER: " + lstActivity.size());
                    for (Map<String, Object> m : lstActivity) {
                        JaltezoUtils.removeAndSave(m, false, true, Var.ANOTHER_ACTIVITY, 0);
                    }
                }

                url = httpUtils.getUrl("api/v1/building_activities?year=" + ano + "&month=" + mes + "&person_id=" + codigo, JaltezoUtils.getHeaders(context));
                retornoMap = new Gson().fromJson(url, Map.class);

                retorno = (long) Double.parseDouble(String.valueOf((retornoMap.get("status") != null ? retornoMap.get("status") : "200")));

                if (retorno > 200) {
                    err.add("Atividades de Instalações (" + retorno + ")\n");
                } else {
                    List<Map<String, Object>> lstActivity = (List<Map<String, Object>>) retornoMap.get("building_activities");
                    for (Map<String, Object> m : lstActivity) {
                        JaltezoUtils.removeAndSave(m, false, true, Var.BUILDING_ACTIVITY, 0);
                    }
                }

                // Any failed download shows the joined error list. Only when all four succeed is
                // the activity reopened.
                if (!err.isEmpty()) {
                    String erros = "";
                    for (String s : err) {
                        erros += s + ",";
                    }

                    dismissDialogAndShowAlert("O aplicativo não conseguiu conectar-se ao servidor nas nuvens da Fazendix: \n" + erros);
                } else {

                    // The activity is reopened on the main thread, where its toast can be shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openAtividadeAposAtualizada();

                        }
                    });
                }
            }
        } catch (Exception e) {
            // On an exception only the progress dialog is closed: no alert appears and the
            // activity is not reopened.
            System.out.println("e: " + e.toString());
            runOnUiThread(new Runnable() {
                public void run() {
                    progress.dismiss();
                }
            });
        }
    }

    public void openAtividadeAposAtualizada() {
        // Must run on the UI thread after run has created progress. It is reached from run's
        // success path and from the error alert's OK button.
        progress.dismiss();
        if (!sincronizacaoComErro) {
            Alert.TOAST(context, "Atividades do mês atualizada com sucesso!");
        }

        Log.e("nova_atividade", "nova_atividade: " + nova_atividade);
        Log.e("nova_atividade", "AtualizeActivities.atv_codigo: " + AtualizeActivities.atv_codigo);
        Log.e("nova_atividade", " atv_codigo: " + atv_codigo);

        String sql;
        // With nova_atividade true the static code is used; otherwise the instance code. For
        // example, false with atv_codigo 35 looks up code 35.
        long codigoAtv = nova_atividade ? AtualizeActivities.atv_codigo : atv_codigo;

        Log.e("nova_atividade", " codigo: " + atv_codigo);

        boolean opicional = AtualizeActivities.activity_type == 4;
        boolean atividadeDiaOuSemInformacao = AtualizeActivities.activity_type <= 0;

        // Type 4 or any type at or below 0 searches types -1, 0 and 4 together. Any other type
        // searches only itself; for example, type 2 gives "(2)".
        String retorno = (opicional || atividadeDiaOuSemInformacao) ? "(-1, 0, 4)" : "(" + AtualizeActivities.activity_type + ")";

        sql = " codigo = " + codigoAtv + " and activitytype in " + retorno;

        List<AtividadesLavouras> selecionados = AtividadesLavouras.find(AtividadesLavouras.class, sql);

        // If the sync left no local row with that code and type, nothing is opened.
        if (!selecionados.isEmpty()) {

            AtividadesLavouras atv = selecionados.get(0);
            Log.e("nova_atividade", " atvl: " + atv);
            openAtividade(atv);
        }
    }

    public void dismissDialogAndShowAlert(String erros) {
        // The flag is set first so that a later reopen from the alert's OK button skips the
        // success toast. Closing the progress dialog goes through the UI thread, and the message
        // goes to handErr on the main looper.
        sincronizacaoComErro = true;
        runOnUiThread(new Runnable() {
            public void run() {
                progress.dismiss();
            }
        });

        Message msg = JaltezoUtils.sendMessage(erros);
        handErr.sendMessage(msg);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public Pessoas getPessoa() {
        return pessoa;
    }

    public void setPessoa(Pessoas pessoa) {
        this.pessoa = pessoa;
    }
}
