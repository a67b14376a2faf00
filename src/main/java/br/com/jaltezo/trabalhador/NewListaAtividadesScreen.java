package br.com.jaltezo.trabalhador;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jaltezo.trabalhador.adapter.AtividadesAdapter;
import br.com.jaltezo.trabalhador.adapter.AtividadesChkAdapter;
import br.com.jaltezo.trabalhador.adapter.AtividadesSemanaAdapter;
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
import com.google.gson.reflect.TypeToken;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Runnable so that atualizarAtividadesMes can start the month sync with new
 * Thread(this); the fields atualizarMes, atv_codigo and nova_atividade carry that request into
 * run, and progress, lstErros and sincronizacaoComErro carry its outcome back to the UI-thread
 * callbacks.
 */
public class NewListaAtividadesScreen extends AppCompatActivity implements Runnable {

    /**
     * The activity itself, kept in a field so anonymous listeners and the sync thread can hand it
     * to toasts, database helpers and HTTP header building.
     */
    Context context = this;
    private ProgressDialog progress;
    private TabLayout tabLayout;
    private FloatingActionButton fab;
    private ListView lvPessoas;

    /**
     * Static, so one value is shared by every instance of this activity; onCreate sets it from the
     * intent and wizard step 3 replaces it, and searchAtividades filters the list by its codigo,
     * so after step 3 the list query uses the newly chosen subtype.
     */
    public static SubTiposAtividades subAtividadesModel = new SubTiposAtividades();
    /**
     * Category of the current subtype, looked up in onCreate and replaced by wizard step 2; its
     * value picks the activity type in the fab and in step 2, and getLavourasAtivas reads it to
     * choose operational or plain rows.
     */
    public Categorias categoriasModel;
    private Pessoas pessoaSelecionada;
    /**
     * Rows for the wizard dialog, each a map with at least a "nome" key; carregaAtividades and
     * setListOptions build a new list on every step or search, and showOptionsDialog captures
     * whichever list is current when it renders.
     */
    private List<Map<String, Object>> aaDataAtividades = new ArrayList<>();

    /**
     * Upload failures collected by run for one sync; replaced with a new list at the start of each
     * sync.
     */
    List<String> lstErros = new ArrayList<String>();

    /**
     * Backing list of the main ListView; the adapter receives this same instance, so manipulaDados
     * clears and refills it rather than assigning a new list, then calls notifyDataSetChanged.
     */
    List<AtividadesLavouras> aaData = new ArrayList<AtividadesLavouras>();
    private Toolbar toolbar;
    /**
     * Activity being assembled by the wizard; the fab replaces it, the option steps set prevision,
     * kind, type and subtype on it, and showCheckOptionsDialog serializes it into the extras of
     * the next screen.
     */
    private AtividadesLavouras atividade = new AtividadesLavouras();

    private AtividadesSemanaAdapter adapter;

    /**
     * dataCorrente is the center of the day and month strips and moves with the arrow buttons;
     * dataSelecionada is the date the user tapped, which manipulaDados filters on and setupOptions
     * highlights. Both start at the current time.
     */
    public Date dataCorrente = new Date();
    public Date dataSelecionada = new Date();
    /**
     * Week offsets counted from January 1 of the current year: semanaCorrente centers the week
     * strip and moves with the arrows, semanaSelecionada is the week manipulaDados filters on and
     * setupOptions highlights.
     */
    public int semanaSelecionada = 0;
    public int semanaCorrente = 0;
    /**
     * Makes setDias seed both week offsets only the first time the week tab is drawn, so redrawing
     * does not pull the strip back to the week of dataSelecionada.
     */
    private boolean semanasDefinidas = false;

    /**
     * Requires the extras "subtipo_id" (long) and "json" (a Pessoas serialized with Gson). With no
     * extras, bundle is null and getLong throws a NullPointerException; with "json" absent, Gson
     * returns null for the null string and setTitle throws on pessoaSelecionada.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listaatividades_screen);

        Bundle bundle = getIntent().getExtras();

        // The subtype is loaded first because the category lookup needs its kind code and activity
        // type.
        subAtividadesModel = NewAtividadeAux.getSubTiposAtividades(
                bundle.getLong("subtipo_id"));

        categoriasModel = NewAtividadeAux.getCategoriaAtividade(
                subAtividadesModel.getKind_codigo(), subAtividadesModel.getActivity_type());

        // The selected person's codigo is what ties listed activities to this screen in
        // searchAtividades and getAtividadePessoa.
        pessoaSelecionada = new Gson().fromJson(bundle.getString("json"), Pessoas.class);

        // toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is the person's name; clearing the scroll flags right after keeps the toolbar
        // fixed instead of collapsing while the list scrolls.
        toolbar.setTitle(pessoaSelecionada.getName());
        ((AppBarLayout.LayoutParams) toolbar.getLayoutParams())
                .setScrollFlags(0);
        setSupportActionBar(toolbar);
        // The home arrow reaches onOptionsItemSelected, which finishes the screen for any item
        // other than btnSearch.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        ((AppBarLayout) findViewById(R.id.appLayout)).setTargetElevation(0);

        // tabs
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab order matters: positions 0, 1 and 2 are tested throughout this class as day, week
        // and month.
        tabLayout.addTab(tabLayout.newTab().setText("Dia"));
        tabLayout.addTab(tabLayout.newTab().setText("Semana"));
        tabLayout.addTab(tabLayout.newTab().setText("Mês"));

        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#f9c623"));

        // Each selection redraws the date strip for the new period, re-binds the arrows through
        // setDias and reruns the query. The listener is attached after the tabs are added, so the
        // automatic selection of the first tab does not reach it.
        tabLayout.setOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        Log.e("LOG", "onTabSelected: " + tab.getPosition());
                        if (tab.getPosition() == 0) {
                            setupOptions(Calendar.DATE);
                        } else if (tab.getPosition() == 1) {
                            setupOptions(Calendar.WEEK_OF_YEAR);
                        } else {
                            setupOptions(Calendar.MONTH);
                        }

                        setDias();
                        manipulaDados(null);
                    }
                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }
                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });

        // The adapter gets the same aaData list, so later refills appear after
        // notifyDataSetChanged; dateMap is evaluated once here, from dataSelecionada at creation
        // time, and is not rebuilt when the selection changes.
        lvPessoas = (ListView) findViewById(R.id.lvPessoas);
        adapter = new AtividadesSemanaAdapter(
                this,
                aaData,
                dateMap(),
                false,
                0,
                lvPessoas);

        lvPessoas.setAdapter(adapter);
        lvPessoas.setItemsCanFocus(false);
        lvPessoas.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvPessoas.setOnItemClickListener(clickListagem());


        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Starts a new-activity wizard: a fresh atividade marked Var.NEW, prefilled with this
        // screen's category and subtype and the current time, then step 1 of the options dialog,
        // which only asks whether the activity is planned or realized.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes any dialog left from an earlier wizard so showOptionsDialog creates the
                // step-1 dialog anew instead of drawing into the old view.
                AlertDialogManager.dismissDialog();

                Date date = new Date();
                atividade = new AtividadesLavouras();
                atividade.setUpdated(Var.NEW);
                atividade.setKind_activity(categoriasModel.getCodigo());
                atividade.setSub_kind_activity(subAtividadesModel.getCodigo());
                atividade.setAt(date);

                // Category values map to activity type constants; herd_production becomes
                // DAY_ACTIVITY, and a value not listed leaves the type at whatever the new
                // AtividadesLavouras holds by default. Step 2 of the dialog repeats this mapping,
                // so a new category needs an entry in both switches.
                switch (categoriasModel.getValue()) {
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

                // The step must be set before carregaAtividades, which decides which rows to build
                // by reading it.
                AlertDialogManager
                        .setPasso(1);
                carregaAtividades(null);
            }
        });
    }

    /**
     * Map handed once to the adapter in onCreate: type "1" and dataSelecionada as produced by
     * formatDateSugar.
     */
    public Map<String, Object> dateMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("type", "1");
        map.put("date", DateUtilsGlass.formatDateSugar(dataSelecionada));
        return map;
    }

    /**
     * Rebuilds the list for the selected tab: builds an SQL fragment that bounds atv.at in epoch
     * milliseconds, passes it to searchAtividades, refills aaData in place and sets separators. It
     * is called from onResume, tab changes and strip taps, and ends in setDias, which redraws the
     * strip and re-binds the arrows.
     */
    public void manipulaDados(String filter) {
        String search = "";
        Date inicioDate;
        Date fimDate;

        // Day window: the selected date is formatted to text, given the suffixes 00:00:00 and
        // 23:59:59 and parsed back, and both bounds are inclusive.
        if (tabLayout.getSelectedTabPosition() == 0) {
            double type = Double.parseDouble(DateUtilsGlass.formatDateSugar(dataSelecionada));
            String date = DateUtilsGlass.formatDate(dataSelecionada);
            String dateNew = DateUtilsGlass.formatDateDb(date);
            String inicioP = dateNew + " 00:00:00";
            String fimP = dateNew + " 23:59:59";

            inicioDate = DateUtilsGlass.formatDateFormat(inicioP, "yyyy-MM-dd hh:mm:ss");
            fimDate = DateUtilsGlass.formatDateFormat(fimP, "yyyy-MM-dd hh:mm:ss");

            search += " and (atv.at >= " + inicioDate.getTime() + " and atv.at <= " + fimDate.getTime() + ")";
        } else if (tabLayout.getSelectedTabPosition() == 1) {
            // The week window starts from today's year, not from dataSelecionada, so offsets
            // always refer to the current year; time fields are zeroed first so the window starts
            // at midnight.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            cal.set(cal.DAY_OF_YEAR, 1);
            // semanaSelecionada is a week offset from January 1. For example, 10 moves 70 days
            // ahead before snapping back to the week's first day. The end is the start of the
            // next week, excluded.
            cal.add(Calendar.WEEK_OF_YEAR, semanaSelecionada);
            cal.set(cal.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            inicioDate = cal.getTime();
            cal.add(Calendar.DATE, 7);
            fimDate = cal.getTime();

            search += " and atv.at >= " + inicioDate.getTime();
            search += " and atv.at < " + fimDate.getTime();
        } else if (tabLayout.getSelectedTabPosition() == 2) {
            // Month window for dataSelecionada, from the first day at 00:00:00.000 to the last day
            // at 23:59:59.999, both inclusive; getActualMaximum supplies the month's real length,
            // e.g. 29 for a leap-year February and 30 for April.
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(dataSelecionada);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            inicioDate = calendar.getTime();
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            fimDate = calendar.getTime();

            search += " and atv.at >= " + inicioDate.getTime();
            search += " and atv.at <= " + fimDate.getTime();
        }

        // Cleared and refilled rather than replaced, because the adapter holds this exact list.
        aaData.clear();
        aaData.addAll(searchAtividades(search));
        Log.e("LOG", "Separador vai rodar");
        // Separators are on for the week and month tabs and off for the day tab.
        adapter.setShowSeparator(
                tabLayout.getSelectedTabPosition() != 0);
        adapter.notifyDataSetChanged();
        setDias();
    }


    /**
     * Decides a tap from connectivity and the activity's flags. Offline, a crop activity with no
     * linked row in LAVOURAS_MAQUINAS_ATIVAS_ATIVIDADE only shows a toast. Online, an open
     * realized activity opens directly, while a planned or closed one first runs the month sync.
     * Offline, it opens when open and realized, already processed or still NEW locally; otherwise
     * a toast asks the user to connect.
     */
    public AdapterView.OnItemClickListener clickListagem() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                AtividadesLavouras lavouras = aaData.get(position);
                // The month sync checks connectivity again with isConnectingToInternet and, if
                // that check fails, opens the local row instead of syncing.
                boolean connect = HttpUtils.permissionConnect(getApplicationContext());

                if (!connect) {
                    long cod = lavouras.getCodigo();
                    // The subquery looks up lavouras linked to this activity's codigo in the link
                    // table; an empty result for a crop activity stops the tap with a toast.
                    List<Lavouras> locals = Lavouras.find(Lavouras.class,
                            " codigo in (select a.lavcodigo from LAVOURAS_MAQUINAS_ATIVAS_ATIVIDADE a " +
                                    "where a.lavcodigo = codigo and a.atvcodigo = " + cod + ")");
                    if (locals.size() == 0) {
                        if (lavouras.isCropActivity()) {
                            Alert.TOAST(getApplicationContext(), "Produção finalizada ou arquivada");
                            return;
                        }
                    }
                }

                boolean closed = lavouras.isClosed();
                boolean prevision = lavouras.isPrevision();
                boolean processed = lavouras.isProcessed();
                boolean isNew = lavouras.getUpdated() == Var.NEW;

                // Planned or closed activities are synced for their month before opening; the sync
                // reopens the tapped activity when it finishes.
                if (connect) {
                    if (!prevision && !closed) {
                        openAtividade(aaData.get(position));
                    } else {
                        atualizarAtividadesMes(
                                lavouras.getAt(),
                                lavouras.getCodigo(),
                                (lavouras.getUpdated() == Var.NEW),
                                lavouras.getActivity_type());
                    }
                } else {
                    // Offline, a planned or closed activity opens only when processed or still NEW
                    // locally; otherwise a toast explains that the device must connect.
                    if ((!prevision && !closed) || processed || isNew) {
                        openAtividade(aaData.get(position));
                    } else {
                        if(!processed) {
                            Alert.TOAST(getApplicationContext(), "Atividade sincronizada parcialmente. Conecte-se para continuar");

                        } else {
                            Alert.TOAST(getApplicationContext(), "Aparelho sem conexão com internet. Conecte-se para continuar");

                        }
                    }
                }
            }
        };
    }

    /**
     * Builds aaDataAtividades for the current wizard step and asks showOptionsDialog to render it.
     * Step 1 yields two fixed choices where position 0 means planned, step 2 lists categories
     * through setListOptions, step 3 lists subtypes of categoriasModel. filtro is the search text
     * from textWatcher, or null for no filter; the method may run on that watcher's Timer thread,
     * which is why rendering goes through the handler.
     */
    public void carregaAtividades(String filtro) {
        // A new list rather than a clear, so a dialog adapter still showing the previous list
        // keeps its rows until the next render swaps in this one.
        aaDataAtividades = new ArrayList<>();
        List<String> opcoes = new ArrayList<>();

        if (AlertDialogManager.getPasso() == 1) {
            opcoes.add("Atividade Planejada");
            opcoes.add("Atividade Realizada");

            for (String opcao : opcoes) {
                Map<String, Object> map = new HashMap<>();
                map.put("nome", opcao);
                aaDataAtividades.add(map);
            }
        } else if (AlertDialogManager.getPasso() == 2) {
            setListOptions(Categorias.class, "label", filtro);
        } else if (AlertDialogManager.getPasso() == 3) {
            String search;
            List<String> args = new ArrayList<>();
            // A category with a positive codigo selects subtypes by kind code; one with codigo 0
            // or below selects by its activity type value.
            if (categoriasModel.getCodigo() > 0) {
                search = " 1=1 and kindcodigo = " + categoriasModel.getCodigo();
            } else {
                search = " 1=1 and activitytype = '" + categoriasModel.getValue() + "'";
            }

            // The search text is bound as a ? argument wrapped in % on both sides, so it matches
            // anywhere in the name, e.g. "adu" matches "Adubação".
            if (filtro != null) {
                search += " and name like ?";
                args.add("%" + filtro + "%");
            }
            // Grouping by codigo keeps one row per subtype code when the table holds several rows
            // with the same code.
            search += " group by codigo order by name asc";

            List<SubTiposAtividades> itens = SubTiposAtividades.find(SubTiposAtividades.class, search,
                    args.toArray(new String[0]));
            for (SubTiposAtividades item : itens) {
                Map<String, Object> map = new HashMap<>();
                Map json = new Gson().fromJson(new Gson().toJson(item), HashMap.class);

                map.put("nome", item.getName());
                // The whole subtype goes into "json" so the step-3 click can rebuild it with Gson.
                map.put("json", new Gson().toJson(item));
                map.put("mobile_icon", item.getMobile_icon());
                aaDataAtividades.add(map);
            }
        }

        // sendMessage queues the render on the handler's looper; the handler is created with the
        // activity on the main thread, so calls from the Timer thread still draw on the UI thread.
        showOptionsDialog.sendMessage(showOptionsDialog.obtainMessage());
    }


    /**
     * Inputs passed from atualizarAtividadesMes to run on the sync thread, plus the flag that
     * dismissDialogAndShowAlert sets so openAtividadeAposAtualizada skips its success toast.
     */
    Date atualizarMes;
    long atv_codigo;
    boolean nova_atividade = false;
    private boolean sincronizacaoComErro = false;

    /**
     * Debounces typing in the options dialog: every change cancels the pending Timer and schedules
     * a reload 1000 ms later, so only the text present after a one-second pause queries the
     * database. The reload runs on the Timer's own thread and reaches the UI through
     * showOptionsDialog.
     */
    protected TextWatcher textWatcher = new TextWatcher() {
        private Timer timer = new Timer();
        private final long DELAY = 1000; // Milliseconds

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            // A cancelled java.util.Timer cannot schedule again and would throw
            // IllegalStateException, hence a new Timer after each cancel.
            timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    carregaAtividades(s.toString());
                }
            }, DELAY);
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

    };

    /**
     * Content view from the last showView; kept while AlertDialogManager reports a dialog showing,
     * so later steps and searches redraw inside the same dialog.
     */
    private View viewDialog;

    /**
     * Renders the current wizard step, creating the dialog only when none is showing. Each render
     * captures the current rows and step number in finals, so a click always handles the list and
     * step that were on screen. Step 1 records planned or realized and finishes through
     * finalizaPassosAtividade, step 2 stores the chosen category and loads step 3, and step 3
     * stores the chosen subtype and finishes.
     */
    @SuppressLint("HandlerLeak")
    Handler showOptionsDialog = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!AlertDialogManager.dialogIsShowing()) {
                viewDialog = AlertDialogManager
                        .showView(NewListaAtividadesScreen.this, R.layout.dialog_options, true, true);
            }

            if (viewDialog != null) {
                final TextView txtAtividade = (TextView) viewDialog.findViewById(R.id.txtAtividade);

                final int passo = AlertDialogManager.getPasso();

                if (passo == 1) {
                    txtAtividade.setText("Nova atividade");
                } else if (passo == 2) {
                    txtAtividade.setText("Categorias");
                } else if (passo == 3) {
                    txtAtividade.setText(categoriasModel.getLabel());
                }

                // The search box is hidden on step 1, which has only its two fixed choices.
                viewDialog
                        .findViewById(R.id.lnlSearch)
                        .setVisibility(passo > 1 ? View.VISIBLE : View.GONE);

                EditText txtSearch = (EditText) viewDialog.findViewById(R.id.txtSearch);
                txtSearch.addTextChangedListener(textWatcher);

                // Captured in a final local because carregaAtividades assigns a new list to the
                // field; the click must index the list this adapter is showing.
                final List<Map<String, Object>> dadosExibidos = aaDataAtividades;
                final AtividadesAdapter adapter =
                        new AtividadesAdapter(
                                NewListaAtividadesScreen.this,
                                dadosExibidos);
                ListView lstAtividades =
                        (ListView) viewDialog
                                .findViewById(R.id.lstAtividades);

                lstAtividades.setAdapter(adapter);
                lstAtividades.setItemsCanFocus(false);
                lstAtividades.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                lstAtividades.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                        Map<String, Object> map = dadosExibidos.get(position);
                        if (passo == 1) {

                            txtAtividade.setText("Categorias");
                            // Position 0 is "Atividade Planejada", added first in
                            // carregaAtividades, so tapping it marks the activity as planned.
                            boolean prevision = position == 0;
                            atividade.setPrevision(prevision);
                            // Step 1 can finish at once because the fab already filled category
                            // and subtype from this screen.
                            finalizaPassosAtividade(txtAtividade, map);
                        } else if (passo == 2) {
                            // The stored JSON is read into a map and its "tableName" key removed
                            // before the map is converted to Categorias, so that key never reaches
                            // the model.
                            Type mapType = new TypeToken<Map<String, Object>>() {
                            }.getType();
                            Map<String, Object> json = new Gson()
                                    .fromJson(String.valueOf(map.get("json")), mapType);
                            json.remove("tableName");

                            categoriasModel = new Gson()
                                    .fromJson(new Gson().toJson(json), Categorias.class);

                            Log.e("LOG", "categoriasModel: " + categoriasModel.getValue());
                            Log.e("LOG", "categoriasModel ID: " + categoriasModel.getCodigo());

                            atividade.setKind_activity(categoriasModel.getCodigo());
                            txtAtividade.setText(categoriasModel.getLabel());

                            String categoria = categoriasModel.getValue();
                            Log.e("LOG", "categoria: " + categoria);

                            // Same value-to-type mapping as in the fab handler; the two switches
                            // must stay in step.
                            switch (categoria) {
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

                            // The step advances before reloading so carregaAtividades builds the
                            // subtype list for the category just chosen.
                            AlertDialogManager.incrementPasso();
                            carregaAtividades(null);
                        } else if (passo == 3) {
                            Type mapType = new TypeToken<Map<String, Object>>() {
                            }.getType();
                            Map<String, Object> json = new Gson()
                                    .fromJson(String.valueOf(map.get("json")), mapType);
                            json.remove("tableName");

                            subAtividadesModel = new Gson()
                                    .fromJson(new Gson().toJson(json), SubTiposAtividades.class);

                            atividade.setSub_kind_activity(subAtividadesModel.getCodigo());

                            finalizaPassosAtividade(txtAtividade, map);
                        }
                    }
                });
            }
        }
    };

    /**
     * Final wizard screen. For ANOTHER_ACTIVITY it opens NewAtividadeConclusao at once with an
     * empty selection. Otherwise it sets step 4 and shows listItens, filled by
     * finalizaPassosAtividade, in a checkbox list: crop and operational types need at least one
     * checked row and a confirm press, while machine, building and supply types advance on the
     * first tapped row. finalizaPassosAtividade runs it through dispatchMessage, so it executes
     * synchronously on the calling UI thread.
     */
    @SuppressLint("HandlerLeak")
    Handler showCheckOptionsDialog = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (atividade.getActivity_type() == Var.ANOTHER_ACTIVITY) {

                AlertDialogManager.hideDialog();

                Intent intent = new Intent(NewListaAtividadesScreen.this, NewAtividadeConclusao.class);
                Bundle bundle = new Bundle();
                bundle.putString("pessoa", new Gson().toJson(pessoaSelecionada));
                bundle.putString("atividade", new Gson().toJson(atividade));
                bundle.putString("categoria", new Gson().toJson(categoriasModel));
                // selecionados is an empty JSON array for this type, so the next screen always
                // receives the key.
                bundle.putString("selecionados", new Gson().toJson(new ArrayList()));
                bundle.putBoolean("new", true);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                AlertDialogManager.hideDialog();

                AlertDialogManager
                        .setPasso(4);

                final View viewCD = AlertDialogManager.showView(NewListaAtividadesScreen.this, R.layout.dialog_check_options, true, false);


                // The same list object as listItens, so the search refresh below, which clears and
                // refills listItens in place, is what adapterChk shows.
                final List<Map<String, Object>> aaDataAtividadesChk = listItens;

                String categoriaAtividade = categoriasModel.getValue();
                final AtividadesChkAdapter adapterChk = new AtividadesChkAdapter(
                        NewListaAtividadesScreen.this, aaDataAtividadesChk, categoriaAtividade);

                EditText txtSearch = (EditText) viewCD.findViewById(R.id.txtSearch);
                txtSearch.addTextChangedListener(
                        new TextWatcher() {
                            private Timer timer = new Timer();
                            private final long DELAY = 1000; // Milliseconds

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                                timer.cancel();
                                timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // The Timer fires off the main thread, so the refill and
                                        // notify are posted with runOnUiThread; a ListView
                                        // adapter's data may only change on the UI thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                listItens.clear();
                                                if (atividade.getActivity_type() == Var.CROP_ACTIVITY ||
                                                        atividade.getActivity_type() == Var.DAY_ACTIVITY ||
                                                        atividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY) {
                                                    listItens.addAll(getLavourasAtivas(s.toString()));
                                                } else if (atividade.getActivity_type() == Var.BUILDING_ACTIVITY) {
                                                    listItens.addAll(getInstalacoes(s.toString()));
                                                } else if (atividade.getActivity_type() == Var.MACHINE_ACTIVITY) {
                                                    listItens.addAll(getMaquinas(s.toString()));
                                                } else if (atividade.getActivity_type() == Var.SUPPLY_ACTIVITY) {
                                                    listItens.addAll(getInsumos(s.toString()));
                                                }
                                                adapterChk.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }, DELAY);
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                            }

                        });


                TextView txtAtividade = (TextView)
                        viewCD.findViewById(R.id.txtAtividade);
                txtAtividade.setText(NewListaAtividadesScreen.subAtividadesModel.getName());

                // Collects the chosen rows for the "selecionados" extra; created once per dialog
                // and shared by the confirm button and the row click.
                final List<Map<String, Object>> lstSelecionados = new ArrayList<>();

                Button btnCancel = (Button) viewCD.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialogManager.hideDialog();
                    }
                });

                final Button btnConfirmarCkh = (Button) viewCD.findViewById(R.id.btnConfirmarCkh);
                btnConfirmarCkh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only crop and operational types gather checked rows here; each row's
                        // "checked" value must be a Boolean, since the cast unboxes it.
                        boolean avancar = true;

                        // lavouras e unidades operacionais exigem ao menos um item marcado
                        if (atividade.getActivity_type() == Var.CROP_ACTIVITY
                                || atividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY) {

                            for (Map<String, Object> map : listItens) {
                                if ((boolean) map.get("checked")) {
                                    lstSelecionados.add(map);
                                }
                            }

                            // With nothing checked a toast asks for a unit or lavoura and the
                            // dialog stays open.
                            if (lstSelecionados.isEmpty()) {
                                boolean isUnit = atividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY;
                                Toast
                                        .makeText(
                                                context,
                                                "Selecione uma " + (isUnit ? "unidade" : "lavoura") + " para continuar!",
                                                Toast.LENGTH_SHORT)
                                        .show();
                                avancar = false;
                            }
                        }

                        // Person, activity, category and selection go to NewAtividadeConclusao as
                        // JSON extras, with "new" true.
                        if (avancar) {
                            AlertDialogManager.hideDialog();
                            Intent intent = new Intent(NewListaAtividadesScreen.this, NewAtividadeConclusao.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("pessoa", new Gson().toJson(pessoaSelecionada));
                            bundle.putString("atividade", new Gson().toJson(atividade));
                            bundle.putString("categoria", new Gson().toJson(categoriasModel));
                            bundle.putString("selecionados", new Gson().toJson(lstSelecionados));
                            bundle.putBoolean("new", true);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                });


                ListView lstChkAtividades =
                        (ListView) viewCD
                                .findViewById(R.id.lstChkAtividades);

                lstChkAtividades.setAdapter(adapterChk);
                lstChkAtividades.setItemsCanFocus(false);
                lstChkAtividades.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // For machine, building and supply types a tapped row is added and confirmed at
                // once through callOnClick, reusing the confirm path; crop and operational rows
                // are not handled by this listener.
                lstChkAtividades.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                                Log.e("LOG", "setOnItemClickListener");
                                Map<String, Object> map = listItens.get(position);

                                if (atividade.getActivity_type() == Var.MACHINE_ACTIVITY ||
                                        atividade.getActivity_type() == Var.BUILDING_ACTIVITY ||
                                        atividade.getActivity_type() == Var.SUPPLY_ACTIVITY) {
                                    lstSelecionados.add(map);

                                    btnConfirmarCkh.callOnClick();
                                }
                            }
                        });

                TextView txtSubAtividade = (TextView)
                        viewCD.findViewById(R.id.txtSubAtividade);
                txtSubAtividade.setVisibility(View.VISIBLE);


                // The confirm button is hidden for the single-choice types, where tapping a row
                // confirms.
                if (atividade.getActivity_type() == Var.MACHINE_ACTIVITY) {
                    txtSubAtividade.setText("Selecione uma Máquina");
                    btnConfirmarCkh.setVisibility(View.GONE);
                } else if (atividade.getActivity_type() == Var.BUILDING_ACTIVITY) {
                    txtSubAtividade.setText("Selecione uma Instalação");
                    btnConfirmarCkh.setVisibility(View.GONE);
                } else if (atividade.getActivity_type() == Var.SUPPLY_ACTIVITY) {
                    txtSubAtividade.setText("Selecione um Insumo");
                    btnConfirmarCkh.setVisibility(View.GONE);
                } else if (atividade.getActivity_type() == Var.CROP_ACTIVITY
                        || atividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY) {
                    boolean isUnit = atividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY;
                    txtSubAtividade.setText("Selecione " + (isUnit ? "Produções" : "Lavouras") + " com datas compatíveis");
                } else {
                    txtSubAtividade.setText("Selecione Produções com datas compatíveis");
                }


            }
        }
    };

    /**
     * Ends the option steps. ANOTHER_ACTIVITY goes straight to the selection handler. Other types
     * load listItens from the source for their type; an empty list only shows that type's toast
     * and leaves the options dialog open, while a non-empty list writes the chosen row's "nome"
     * into the title, dismisses the options dialog and opens the selection dialog. dispatchMessage
     * runs the handler synchronously here rather than queueing it.
     */
    public void finalizaPassosAtividade(final TextView txtAtividade, final Map<String, Object> map) {
        if (atividade.getActivity_type() == Var.ANOTHER_ACTIVITY) {
            showCheckOptionsDialog.dispatchMessage(showCheckOptionsDialog.obtainMessage());
        } else {
            listItens = new ArrayList<>();
            String alert = "";
            if (atividade.getActivity_type() != Var.ANOTHER_ACTIVITY) {
                if (atividade.getActivity_type() == Var.CROP_ACTIVITY
                        || atividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY) {
                    listItens = getLavourasAtivas(null);
                    boolean isUnit = atividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY;
                    alert = "Não existe nenhuma " + (isUnit ? "unidade" : "lavoura") + " para mostrar!";
                } else if (atividade.getActivity_type() == Var.MACHINE_ACTIVITY) {
                    listItens = getMaquinas(null);
                    alert = "Não existe nenhuma máquina para mostrar!";
                } else if (atividade.getActivity_type() == Var.BUILDING_ACTIVITY) {
                    listItens = getInstalacoes(null);
                    alert = "Não existe nenhuma instalaçao para mostrar!";
                } else if (atividade.getActivity_type() == Var.SUPPLY_ACTIVITY) {
                    listItens = getInsumos(null);
                    alert = "Não existe nenhuma insumo para mostrar!";
                }
            }

            if (listItens.isEmpty()) {
                Alert.TOAST(NewListaAtividadesScreen.this, alert);
            }
            if (listItens.size() > 0) {

                txtAtividade.setText(String.valueOf(map.get("nome")));

                AlertDialogManager.dismissDialog();
                showCheckOptionsDialog.dispatchMessage(showCheckOptionsDialog.obtainMessage());
            }
        }
    }

    /**
     * True when RECURSOS_ATIVIDADE has a "people" row linking activity atvCodigo to the selected
     * person; it counts matching rows instead of loading them.
     */
    public boolean getAtividadePessoa(Long atvCodigo) {
        long recCodigo = pessoaSelecionada.getCodigo();

        return Select.from(RecursosAtividade.class)
                .where(Condition.prop("recatipo").eq("people"))
                .and(Condition.prop("atvcodigo").eq(atvCodigo))
                .and(Condition.prop("recarecursocodigo").eq(recCodigo))
                .count() > 0;
    }

    /**
     * Rows for the selection dialog; finalizaPassosAtividade assigns a new list per wizard, and
     * the dialog's search clears and refills that same list.
     */
    private List<Map<String, Object>> listItens;

    /**
     * Fills aaDataAtividades for step 2 or for any Sugar model class. For Categorias it keeps a
     * fixed set of values, adding the operational-unit values when Var.SHOW_UNIDADEOPERACIONAL is
     * set, and runs two queries. Any other class is listed by the given field, optionally filtered
     * with a bound LIKE, in ascending order.
     */
    public void setListOptions(Class classe, String field, String filtro) {
        aaDataAtividades = new ArrayList<>();
        String search = "";
        List<String> args = new ArrayList<>();
        if (classe == Categorias.class) {
            search = " value in ('crop_production', 'machine', 'building', 'no_operational' "+ (Var.SHOW_UNIDADEOPERACIONAL ? ", 'operational_unit', 'suinocultura_extensiva_', 'unidade_operacional'" : "") +") ";

            if (filtro != null) {
                search += " and label like ?";
                args.add("%" + filtro + "%");
            }

            List<Categorias> itens = new ArrayList<>();
            // Categories with codigo 0 come first, one row each; categories with a positive codigo
            // follow, grouped so each code appears once.
            itens.addAll(Categorias.find(Categorias.class, search + " and codigo = 0 ", args.toArray(new String[0])));
            itens.addAll(Categorias.find(Categorias.class, search + " and codigo > 0 group by codigo ", args.toArray(new String[0])));

            for (Categorias item : itens) {
                Map<String, Object> map = new HashMap<>();
                map.put("nome", item.getLabel());
                map.put("json", new Gson().toJson(item));
                map.put("checked", true);
                map.put("mobile_icon", item.getMobile_icon());
                aaDataAtividades.add(map);
            }

            Log.e("LOG", "setListOptions aaDataAtividades: " + aaDataAtividades.size());
        } else {
            search = " 1=1 ";
            if (filtro != null) {
                // field is spliced into the SQL as a column name, so it must be a real column of
                // the class's table; only the filter text is bound.
                search += " and " + field + " like ?";
                args.add("%" + filtro + "%");
            }
            search += " order by " + field + " asc";

            // Each record goes through Gson into a map so the display field can be read by name
            // whatever the class; a "size" entry, when present, is copied to "value".
            for (Object item : SugarRecord.find(classe, search, args.toArray(new String[0]))) {
                Map<String, Object> map = new HashMap<>();
                Type mapType = new TypeToken<Map<String, Object>>() {
                }.getType();
                Map<String, Object> json = new Gson().fromJson(new Gson().toJson(item), mapType);

                map.put("nome", json.get(field));
                map.put("json", new Gson().toJson(item));
                map.put("checked", true);
                if (json.get("size") != null) {
                    map.put("value", json.get("size"));
                }
                aaDataAtividades.add(map);
            }
        }
    }

    /**
     * Lists lavouras that are not closed, each starting unchecked. For the operational_unit
     * category it takes operacional rows of the category's kind code; for any other it takes
     * non-operacional rows. The filter is spliced into the LIKE literal rather than bound, so
     * single quotes are stripped first, e.g. "d'agua" searches for "dagua"; a null or empty filter
     * adds no name condition.
     */
    public List<Map<String, Object>> getLavourasAtivas(String filtro) {
        String search;
        List<Map<String, Object>> maps = new ArrayList<>();


        boolean operacional = categoriasModel.getValue().equals("operational_unit");
        String field = "name";

        if(filtro != null) {
            filtro = filtro.replace("'","");
        }


        search = " 1=1 ";
        search += (operacional ? " and operacional = 1 and kindoperationalunitid = " + categoriasModel.getCodigo() : " and operacional = 0");

        if (filtro != null && !filtro.isEmpty()) {
            search += " and " + field + " like '%" + filtro + "%'";
        }
        search += " order by " + field + " asc";

        List<Lavouras> itens = Lavouras.find(Lavouras.class, search);
        for (Lavouras item : itens) {


            // Closed rows are removed here after the query, not in the SQL.
            if (!item.isClosed()) {
                Map<String, Object> map = new HashMap<>();
                Type mapType = new TypeToken<Map<String, Object>>() {
                }.getType();
                Map<String, Object> json = new Gson().fromJson(new Gson().toJson(item), mapType);


                map.put("nome", json.get(field));
                map.put("json", new Gson().toJson(item));
                map.put("checked", false);
                if (json.get("size") != null) {
                    map.put("value", json.get("size"));
                }
                maps.add(map);
            }
        }

        return maps;
    }

    /**
     * Machines, optionally filtered by a bound LIKE on name and sorted by name; the first row
     * starts checked and the rest unchecked. The class argument, not Lavouras, decides which table
     * the query reads.
     */
    public List<Map<String, Object>> getMaquinas(String filtro) {

        List<Map<String, Object>> maps = new ArrayList<>();

        String search;
        String field = "name";
        List<String> args = new ArrayList<>();
        search = " 1=1 ";
        if (filtro != null && !filtro.isEmpty()) {
            search += " and " + field + " like ?";
            args.add("%" + filtro + "%");
        }
        search += "order by name asc";

        int counter = 0;
        List<Maquinas> itens = Lavouras.find(Maquinas.class, search, args.toArray(new String[0]));
        for (Maquinas item : itens) {
            Map<String, Object> map = new HashMap<>();
            Type mapType = new TypeToken<Map<String, Object>>() {
            }.getType();
            Map<String, Object> json = new Gson().fromJson(new Gson().toJson(item), mapType);

            map.put("nome", json.get(field));
            map.put("json", new Gson().toJson(item));
            map.put("checked", counter == 0);

            maps.add(map);

            counter += 1;
        }

        return maps;
    }

    /**
     * Installations, built the same way as getMaquinas: bound name filter, sorted by name, only
     * the first row checked.
     */
    public List<Map<String, Object>> getInstalacoes(String filtro) {
        List<Map<String, Object>> maps = new ArrayList<>();

        String search;
        String field = "name";
        List<String> args = new ArrayList<>();
        search = " 1=1 ";
        if (filtro != null && !filtro.isEmpty()) {
            search += " and " + field + " like ?";
            args.add("%" + filtro + "%");
        }
        search += " order by name asc";

        int counter = 0;
        List<Instalacoes> itens = Lavouras.find(Instalacoes.class, search, args.toArray(new String[0]));
        for (Instalacoes item : itens) {
            Map<String, Object> map = new HashMap<>();
            Type mapType = new TypeToken<Map<String, Object>>() {
            }.getType();
            Map<String, Object> json = new Gson().fromJson(new Gson().toJson(item), mapType);

            map.put("nome", json.get(field));
            map.put("json", new Gson().toJson(item));
            map.put("checked", counter == 0);

            maps.add(map);

            counter += 1;
        }
        return maps;
    }

    /**
     * Supplies, built the same way as getMaquinas: bound name filter, sorted by name, only the
     * first row checked.
     */
    public List<Map<String, Object>> getInsumos(String filtro) {

        List<Map<String, Object>> maps = new ArrayList<>();

        String search;
        String field = "name";
        List<String> args = new ArrayList<>();
        search = " 1=1 ";
        if (filtro != null && !filtro.isEmpty()) {
            search += " and " + field + " like ?";
            args.add("%" + filtro + "%");
        }
        search += " order by name asc";

        int counter = 0;
        List<Insumos> itens = Insumos.find(Insumos.class, search, args.toArray(new String[0]));
        for (Insumos item : itens) {
            Map<String, Object> map = new HashMap<>();
            Type mapType = new TypeToken<Map<String, Object>>() {
            }.getType();
            Map<String, Object> json = new Gson().fromJson(new Gson().toJson(item), mapType);

            map.put("nome", json.get(field));
            map.put("json", new Gson().toJson(item));
            map.put("checked", counter == 0);

            maps.add(map);

            counter += 1;
        }

        return maps;
    }

    /**
     * Runs the list query for the selected person and the screen's subtype, appends search as
     * extra conditions and sorts by at. A crop activity appears only while it is still NEW
     * locally. A child row (atvpai_codigo not 0) is dropped when its parent of the same subtype
     * and person falls on the same calendar day, so that pair shows as one row. Any exception is
     * printed and yields an empty list.
     */
    public List<AtividadesLavouras> searchAtividades(String search) {
        try {
            // The exists clause ties each activity to the person through RECURSOS_ATIVIDADE and
            // requires the resource row's activity type to match.
            String searchOpen = " select atv.* from ATIVIDADES_LAVOURAS atv where 1=1 "
                    + " and (atv.activitytype != " + Var.CROP_ACTIVITY + " or atv.updated = " + Var.NEW + ")" +
                    " and atv.subkindactivity = " + subAtividadesModel.getCodigo() +
                    " and exists( select 1 from RECURSOS_ATIVIDADE rec where 1=1 and rec.recatipo = 'people' and rec.atvcodigo = atv.codigo and atv.activitytype = rec.activitytype and rec.recarecursocodigo = " + pessoaSelecionada.getCodigo() + ")";
            searchOpen += search;
            searchOpen += " order by at asc";


            List<AtividadesLavouras> itens = new ArrayList<>();

                List<AtividadesLavouras> activity = AtividadesLavouras.findWithQuery(AtividadesLavouras.class,
                        searchOpen);
                Log.e("LOG", "itens: " + activity.size());
                for (AtividadesLavouras item : activity) {

                    if (item.getAtvpai_codigo() == 0) {
                        itens.add(item);
                    } else {
                        String date = DateUtilsGlass.formatDateDb(DateUtilsGlass.formatDate(item.getAt()));
                        String inicioP = date + " 00:00:00";
                        String fimP = date + " 23:59:59";
                        Date inicioDate = DateUtilsGlass.formatDateFormat(inicioP, "yyyy-MM-dd hh:mm:ss");
                        Date fimDate = DateUtilsGlass.formatDateFormat(fimP, "yyyy-MM-dd hh:mm:ss");

                        String sqlPai = "from ATIVIDADES_LAVOURAS atv where 1=1 and atv.codigo = " + item.getAtvpai_codigo() +
                                " and atv.at >= " + inicioDate.getTime() +
                                " and atv.at <= " + fimDate.getTime() +
                                " and atv.subkindactivity = " + subAtividadesModel.getCodigo() +
                                " and exists(select 1 from RECURSOS_ATIVIDADE rec where 1=1 and rec.atvcodigo = atv.codigo and rec.recatipo = 'people' and atv.activitytype = rec.activitytype and rec.recarecursocodigo = " + pessoaSelecionada.getCodigo() + ")";

                        int count = DB.getSqlCount(context, sqlPai);

                        if (count == 0) {
                            itens.add(item);
                        }
                    }


                }


            return itens;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Online, it records the date, code, new flag and type in fields and in AtualizeActivities'
     * statics, then starts run on a new thread. Offline, it shows a toast and opens the local row
     * with this codigo.
     */
    public void atualizarAtividadesMes(Date date, long codigo, boolean is_new, long type) {
        Log.e("LOG", "atualizarAtividadesMes: " + codigo);
        // Connectivity is checked here with isConnectingToInternet, separately from the
        // permissionConnect check made in the list click.
        boolean connect = HttpUtils.isConnectingToInternet(context);
        if (connect) { // se tiver conexao, pesquisa na api
            if (type != 4) {
                int sinal = type < 0 ? -1 : type == 0 ? 0 : 1;
            }

            this.atualizarMes = date;
            this.atv_codigo = codigo;
            this.nova_atividade = is_new;
            // openAtividadeAposAtualizada reads AtualizeActivities.atv_codigo instead of the local
            // field when nova_atividade is true, and reads activity_type from there to pick the
            // type group.
            AtualizeActivities.atv_codigo = codigo;
            AtualizeActivities.activity_type = type;
            // Network work runs off the main thread; run reports back through runOnUiThread and
            // handErr.
            new Thread(this).start();

        } else {
            Alert.TOAST(context, "Conecte a internet para sincronizar as atividades do mês selecionado");
            // get(0) throws IndexOutOfBoundsException when no local row has this codigo.
            AtividadesLavouras atv = ((List<AtividadesLavouras>) AtividadesLavouras.find(AtividadesLavouras.class, " codigo = " + codigo)).get(0);
            openAtividade(atv);
        }
    }

    /**
     * This runs on the thread started by atualizarAtividadesMes. UI work is posted with
     * runOnUiThread or sent through handlers. Any exception ends the sync, is printed and is
     * reported in an alert.
     */
    @Override
    public void run() {
        try {

            // atualizar as atividades apenas do mes que esta selecionado. precisa fazer o envio das
            // atividades nao sincronizadas, dps a atualizaçao.

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is created on the UI thread. Every later dismissal is
                    // also posted with runOnUiThread, so it runs after this show in queue order
                    // and progress is already set.
                    LayoutInflater alerta = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                    progress = new ProgressDialog(NewListaAtividadesScreen.this,
                            R.style.dialogWindow);

                    View viewA = alerta.inflate(R.layout.alert, null);
                    progress.setCustomTitle(viewA);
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

            // Year and 1-based month of the tapped activity's date; Calendar.MONTH counts from 0,
            // so a date in March gives month 3.
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(atualizarMes);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            long person_id = pessoaSelecionada.getCodigo();

            // Reset per sync so a failure from an earlier sync does not suppress this one's
            // success toast.
            sincronizacaoComErro = false;
            lstErros = new ArrayList<>();
            /* apenas sincronizar as atualizaçoes que estao fechadas */
            final List<AtividadesLavouras> listActivityNoSyn = AtividadesLavouras.find(AtividadesLavouras.class, " updated != " + Var.UPDATED + " and closed = 1 and atvpaicodigo = 0" + " order by codigo");

            Log.e("activityNotSync", "activityNotSync: " + listActivityNoSyn.size());

            // Each closed parent (atvpaicodigo 0) not marked UPDATED is uploaded in codigo order.
            // On success, its closed, not-UPDATED children whose atvpaicodigo equals the returned
            // newid and whose type matches are uploaded too; a failed parent goes into lstErros
            // and its children are skipped.
            for (AtividadesLavouras item : listActivityNoSyn) {
                Map<String, Object> retorno = AtualizeActivities.syncActivity(context, item);
                boolean ok = (boolean) retorno.get("success");

                if (ok) {
                    // newid may come back as any numeric or text form; String.valueOf followed by
                    // parseDouble accepts both 42 and 42.0, and the cast drops the fraction.
                    long newid = (long) Double.parseDouble(String.valueOf(retorno.get("newid")));

                    final List<AtividadesLavouras> listActivityNoSynSon = AtividadesLavouras.find(AtividadesLavouras.class, " updated != " + Var.UPDATED + " and closed = 1 and atvpaicodigo = " + newid + " and activitytype = " + item.getActivity_type() + " order by codigo");

                    for (AtividadesLavouras son : listActivityNoSynSon) {
                        AtualizeActivities.syncActivity(context, son);
                    }
                } else {
                    lstErros.add("Atividade " + item.getCodigo() + " não sincronizada");
                }

            }

            /* apenas sincronizar as atualizaçoes que estao fechadas */
            final List<AtividadesLavouras> listActivityNoSynSon = AtividadesLavouras.find(AtividadesLavouras.class, " updated != " + Var.UPDATED + " and closed = 1 and atvpaicodigo = 0" + " order by codigo");

            // Parents still not marked UPDATED after the first pass are sent once more; results of
            // this pass are not checked and add no errors.
            for (AtividadesLavouras son : listActivityNoSynSon) {
                AtualizeActivities.syncActivity(context, son);
            }

            // Any upload error ends the sync before downloading, with the messages joined by
            // commas, each followed by one.
            if (!lstErros.isEmpty()) {
                String erro = "";

                for (String txt : lstErros) {
                    erro += txt + ",";
                }

                dismissDialogAndShowAlert(erro);
            } else {

                List<String> erros = new ArrayList<>();
                HttpUtils api = new HttpUtils();
                // Four monthly feeds are fetched in turn for year, month and person: day crop,
                // machine, other and building activities. For each, a body without "status" counts
                // as 200; a status up to 200 saves the rows under that feed's type constant,
                // anything above adds a line to erros and the next feed is still fetched.
                String retorno = api.getUrl(
                        "api/v1/day_crop_activities" +
                                "?year=" + year +
                                "&month=" + month +
                                "&person_id=" + person_id, JaltezoUtils.getHeaders(context));

                Type type = new TypeToken<Map<String, Object>>() {
                }.getType();
                Map<String, Object> retornoMap = new Gson().fromJson(retorno, type);
                System.out.println("retornoMapDAY: " + retornoMap);

                // status may arrive as a number or text, so it is parsed through its string form;
                // e.g. 404.0 becomes 404 and is reported, while an absent status falls back to
                // "200".
                long status = (long) Double.parseDouble(String.valueOf(
                        retornoMap.get("status") != null ?
                                retornoMap.get("status") : "200"
                ));

                if (status <= 200) {
                    List<?> dayAtividades = ((List<?>) retornoMap.get("day_aggregated_activities"));

                    for (Object dayActivities : dayAtividades) {
                        Map<String, Object> atividade = (Map<String, Object>) dayActivities;
                        System.out.println("save Day: " + retornoMap);
                        JaltezoUtils.removeAndSave(atividade, false, true, Var.DAY_ACTIVITY, 0);
                    }
                } else {
                    erros.add("Atividade de Lavoura (" + status + ")\n");
                }

                retorno = api.getUrl(
                        "api/v1/machine_activities" +
                                "?year=" + year +
                                "&month=" + month +
                                "&person_id=" + person_id, JaltezoUtils.getHeaders(context));

                retornoMap = new Gson().fromJson(retorno, type);
                status = (long) Double.parseDouble(String.valueOf(
                        retornoMap.get("status") != null ?
                                retornoMap.get("status") : "200"
                ));

                if (status <= 200) {
                    List<?> machineActivities = ((List<?>) retornoMap.get("machine_activities"));

                    for (Object dayActivities : machineActivities) {
                        Map<String, Object> atividade = (Map<String, Object>) dayActivities;
                        JaltezoUtils.removeAndSave(atividade, false, true, Var.MACHINE_ACTIVITY, 0);
                    }
                } else {
                    erros.add("Atividade de Máquinas (" + status + ")\n");
                }

                retorno = api.getUrl(
                        "api/v1/other_activities" +
                                "?year=" + year +
                                "&month=" + month +
                                "&person_id=" + person_id, JaltezoUtils.getHeaders(context));

                retornoMap = new Gson().fromJson(retorno, type);
                status = (long) Double.parseDouble(String.valueOf(
                        retornoMap.get("status") != null ?
                                retornoMap.get("status") : "200"
                ));

                if (status <= 200) {
                    List<?> otherActivities = ((List<?>) retornoMap.get("other_activities"));

                    Log.e("LOG", "lstActivity OTHER: " + otherActivities.size());

                    for (Object dayActivities : otherActivities) {
                        Map<String, Object> atividade = (Map<String, Object>) dayActivities;
                        JaltezoUtils.removeAndSave(atividade, false, true, Var.ANOTHER_ACTIVITY, 0);
                    }
                } else {
                    erros.add("Outras Atividades (" + status + ")\n");
                }



                retorno = api.getUrl(
                        "api/v1/building_activities"+
                                "?year="+year+
                                "&month="+month+
                                "&person_id="+person_id, JaltezoUtils.getHeaders(context));

                 retornoMap = new Gson().fromJson(retorno, type);
                status = (long) Double.parseDouble(String.valueOf(
                        retornoMap.get("status") != null ?
                                retornoMap.get("status") : "200"
                ));

                if(status <= 200) {
                    List<?> where = ((List<?>) retornoMap.get("building_activities"));

                    for (Object item : where) {
                        Map<String, Object> atividade = (Map<String, Object>) item;
                        JaltezoUtils.removeAndSave(atividade, false, true, Var.BUILDING_ACTIVITY, 0);
                    }
                } else {
                    erros.add("Atividades de Instalações ("+status+")\n");
                }


                // Feed failures are reported together in one alert; with none, the tapped activity
                // is reopened on the UI thread.
                if (!erros.isEmpty()) {
                    String erro = "";

                    for (String txt : erros) {
                        erro += txt + ",";
                    }

                    dismissDialogAndShowAlert("O aplicativo não conseguiu conectar-se ao servidor nas nuvens da Lavorix: \n" + erro);
                } else {
                    // openAtividadeAposAtualizada runs on the main thread, where its toast
                    // can be shown.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            openAtividadeAposAtualizada();
                        }
                    });
                }
            }
        } catch (Exception e) {
            // A feed whose status passes but that lacks its list key makes the for-each throw, and
            // the sync ends here with the generic alert.
            System.out.println("e: " + e.toString());
            dismissDialogAndShowAlert("Não foi possível atualizar as atividades do mês.");
        }
    }

    /**
     * Runs on the UI thread after a successful sync or after the error alert's OK; progress
     * already exists because both paths follow a sync. It dismisses progress, shows the success
     * toast only when no error was flagged, loads the activity by code within its type group and
     * opens it, and opens nothing when no row matches.
     */
    public void openAtividadeAposAtualizada() {

        progress.dismiss();
        if (!sincronizacaoComErro) {
            Alert.TOAST(context, "Atividades do mês atualizada com sucesso!");
        }
        Log.e("nova_atividade", "nova_atividade: " + nova_atividade);
        Log.e("nova_atividade", "AtualizeActivities.atv_codigo: " + AtualizeActivities.atv_codigo);
        Log.e("nova_atividade", " atv_codigo: " + atv_codigo);
        // For a new activity the code comes from AtualizeActivities rather than from the tapped
        // row.
        long codigo = !nova_atividade ? atv_codigo : AtualizeActivities.atv_codigo;


        Log.e("nova_atividade", " codigo: " + atv_codigo);
        // Type 4 and any type at or below 0 form one group matched by (-1, 0, 4); other types must
        // match exactly, e.g. type 2 gives "in (2)".
        boolean isOther = AtualizeActivities.activity_type == 4 || AtualizeActivities.activity_type <= 0;
        String tiposQueries = " and activitytype in " + (isOther ? "(-1, 0, 4)" : "(" + AtualizeActivities.activity_type + ")");
        List<AtividadesLavouras> activity = AtividadesLavouras.find(AtividadesLavouras.class, " codigo = " + codigo + tiposQueries);

        if (!activity.isEmpty()) {
            AtividadesLavouras atvl = activity.get(0);
            Log.e("nova_atividade", " atvl: " + atvl);
            openAtividade(atvl);
        }
    }

    /**
     * Callable from the sync thread: flags the error, posts the progress dismissal to the UI
     * thread, and sends the message text to handErr, which draws the alert on the main looper. The
     * flag keeps the success toast off if the activity is reopened from the alert.
     */
    public void dismissDialogAndShowAlert(final String message) {
        sincronizacaoComErro = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.dismiss();
            }
        });

        handErr.sendMessage(JaltezoUtils.sendMessage(message));
    }

    /**
     * Bound to the main looper explicitly so the sync thread can send to it. It shows msg.obj as
     * text in an options dialog with only the second button, labelled OK; pressing it closes the
     * dialog and reopens the activity when either stored code is above 0.
     */
    Handler handErr = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            View view = AlertDialogManager
                    .showAlertDialogOptions(NewListaAtividadesScreen.this, true, true, String.valueOf(msg.obj));

            view.findViewById(R.id.btn1).setVisibility(View.GONE);

            Button btn2 = (Button) view.findViewById(R.id.btn2);
            btn2.setText("OK");
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialogManager.hideDialog();

                    if(AtualizeActivities.atv_codigo > 0 || atv_codigo > 0) {
                        // Already on the UI thread here, so runOnUiThread runs the reopen
                        // immediately.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                openAtividadeAposAtualizada();
                            }
                        });
                    }
                }
            });

        }
    };

    /**
     * Picks the target screen from prevision and closed, always passing the person, the activity
     * JSON and "new" false. Planned and open goes to NewAtividadeConclusao. Planned and closed
     * goes to its latest child with updated -1 in NewAtividadeConclusao with "activitySon" true,
     * or to AtividadePlanejadaTab when there is none. Realized and open goes to
     * NewAtividadeConclusao. Realized and closed goes to AtividadePlanejadaTab, carrying the
     * parent's JSON instead when a parent of the same type exists.
     */
    public void openAtividade(AtividadesLavouras atividade) {

        Intent intent;
        Bundle bundle = new Bundle();
        bundle.putString("pessoa", new Gson().toJson(pessoaSelecionada));
        bundle.putString("atividade", new Gson().toJson(atividade));
        bundle.putBoolean("new", false);

        if (atividade.isPrevision()) { // planejada
            if (atividade.isClosed()) {
                long codigo = atividade.getCodigo();
                int atvtype = atividade.getActivity_type();
                List<AtividadesLavouras> list = AtividadesLavouras.find(AtividadesLavouras.class,
                        " atvpaicodigo = " + codigo + " and updated = -1" + " and activitytype = " + atvtype + " order by codigo");
                if (list.size() == 0) {
                    intent = new Intent(NewListaAtividadesScreen.this, AtividadePlanejadaTab.class);
                } else {
                    // The children are sorted by codigo, so the last element is the one with the
                    // highest code.
                    bundle.putString("atividade", new Gson().toJson(list.get(list.size() - 1)));
                    bundle.putBoolean("activitySon", true);
                    intent = new Intent(NewListaAtividadesScreen.this, NewAtividadeConclusao.class); // editar atividade filha
                }
            } else {
                intent = new Intent(NewListaAtividadesScreen.this, NewAtividadeConclusao.class);
            }
        } else { // realizada
            Log.e("LOG", "realizada");
            if (atividade.isClosed()) {
                Log.e("LOG", "rfechada");
                long at_pai = atividade.getAtvpai_codigo();
                int atvtype = atividade.getActivity_type();
                List<AtividadesLavouras> atvpl = AtividadesLavouras.find(AtividadesLavouras.class, " codigo = " + at_pai + " and activitytype = " + atvtype);
                if (atvpl.isEmpty()) {
                    Log.e("LOG", "nao tem pai");
                    intent = new Intent(NewListaAtividadesScreen.this, AtividadePlanejadaTab.class);
                } else {
                    Log.e("LOG", "tem pai");
                    String atv = new Gson().toJson(atvpl.get(0));
                    Log.e("LOG", "json: " + atv);
                    bundle.putString("atividade", atv);
                    intent = new Intent(NewListaAtividadesScreen.this, AtividadePlanejadaTab.class);
                }
            } else {
                Log.e("LOG", "raberta");
                intent = new Intent(NewListaAtividadesScreen.this, NewAtividadeConclusao.class);
            }
        }

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Reloads 500 ms after every resume. Because the tab listener misses the first tab's automatic
     * selection, this call is also what first fills the list and, through manipulaDados and
     * setDias, first draws the date strip.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("LOG", "NewListaAtividadesScreen > onResume");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                manipulaDados(null);
            }
        }, 500);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e("LOG", "NewListaAtividadesScreen > onRestart");
    }

    /**
     * Finishes on any key, not only back, and returns false so the key is not reported as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        finish();
        return false;
    }


    /**
     * Any item except btnSearch, including the home arrow, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.btnSearch) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Re-binds the previous and next buttons for the selected tab and redraws the strip. Day and
     * month tabs step dataCorrente by one day or month, and the week tab steps semanaCorrente.
     * Each call builds a new Calendar from the latest value for the listeners to capture, so every
     * press starts from where the strip is now. The arrows move only the strip; the filtered
     * period changes when a cell is tapped.
     */
    public void setDias() {
        if (tabLayout.getSelectedTabPosition() == 0) {
            final Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.setTime(dataCorrente);

            Button btnLoss = (Button) findViewById(R.id.btnLoss);
            btnLoss.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cal.add(Calendar.DATE, -1);
                            dataCorrente = cal.getTime();
                            setDias();
                        }
                    });

            Button btnMore = (Button) findViewById(R.id.btnMore);
            btnMore.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cal.add(Calendar.DATE, 1);
                            dataCorrente = cal.getTime();
                            setDias();
                        }
                    });

            setupOptions(Calendar.DATE);
        } else if (tabLayout.getSelectedTabPosition() == 1) {
            final Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.setTime(dataSelecionada);

            // Offsets are counted from January 1, so the first week of the year is 0. For example,
            // week 12 becomes 11, and adding 11 weeks to January 1 lands back in week 12. Both are
            // computed on the first call only.
            if(!semanasDefinidas) {
                semanaSelecionada = DateUtilsGlass.semanaDoAno(cal);
                semanaCorrente = semanaSelecionada;
                semanasDefinidas = true;
            }

            System.out.println("setDias:semanaSelecionada: "+semanaSelecionada);

            Button btnLoss = (Button) findViewById(R.id.btnLoss);
            btnLoss.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            semanaCorrente -= 1;
                            setDias();
                        }
                    });

            Button btnMore = (Button) findViewById(R.id.btnMore);
            btnMore.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            semanaCorrente += 1;
                            setDias();
                        }
                    });

            setupOptions(Calendar.WEEK_OF_YEAR);

        } else if (tabLayout.getSelectedTabPosition() == 2) {
            final Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.setTime(dataCorrente);

            LayoutInflater alerta = (LayoutInflater)
                    getSystemService(LAYOUT_INFLATER_SERVICE);

            Button btnLoss = (Button) findViewById(R.id.btnLoss);
            btnLoss.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cal.add(Calendar.MONTH, -1);
                            // Day 1 is forced after the step because Calendar.add clamps the day
                            // to the target month's length; e.g. from the 31st, one month back
                            // lands on that month's last day, then becomes the 1st.
                            cal.set(Calendar.DAY_OF_MONTH,1);
                            dataCorrente = cal.getTime();
                            setDias();
                        }
                    });

            Button btnMore = (Button) findViewById(R.id.btnMore);
            btnMore.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cal.add(Calendar.MONTH, 1);
                            cal.set(Calendar.DAY_OF_MONTH,1);
                            dataCorrente = cal.getTime();
                            setDias();
                        }
                    });

            setupOptions(Calendar.MONTH);
        }
    }

    /**
     * Rebuilds the row of date cells in lnlItens for the selected tab; type is the Calendar field
     * to step by and is captured for the cell clicks. The day tab gets five cells around
     * dataCorrente, the week tab three weeks around semanaCorrente, the month tab three months
     * around dataCorrente. Tapping a cell sets the selection, redraws and requeries.
     */
    public void setupOptions(int type) {
        LinearLayout lnlItens = (LinearLayout)
                findViewById(R.id.lnlItens);
        // Cleared first because it runs on every tab change, arrow press and cell tap.
        lnlItens.removeAllViews();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x; // Layout Width

        LayoutInflater alerta = (LayoutInflater)
                getSystemService(LAYOUT_INFLATER_SERVICE);

        Integer[] itemsSemana = {-2, -1, 0, 1, 2};
        Integer[] itensMes = {-1, 0, 1};
        int countItens;

        final int dateType = type;

        if (tabLayout.getSelectedTabPosition() == 0) {
            countItens = ( width - ( JaltezoUtils.dpToPx(getApplicationContext(), 25) * 2 ) ) / itemsSemana.length;



            for (int i = 0; i < 5; i++) {
                Calendar calItem = Calendar.getInstance();
                calItem.clear();
                calItem.setTime(dataCorrente);
                // Offsets -2 to 2 around the center; a Wednesday center gives Monday through
                // Friday.
                calItem.add(dateType, itemsSemana[i]);
                final Date newDate = calItem.getTime();

                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;

                View viewA = alerta.inflate(R.layout.option_cell, null);

                viewA.setLayoutParams(params);

                TextView txtItem = (TextView) viewA.findViewById(R.id.txtItem);
                txtItem.setText(DateUtilsGlass.diaSemana(newDate));
                txtItem.setTextColor(Color.parseColor("#89000000"));

                TextView btnItem = (TextView) viewA.findViewById(R.id.btnItem);
                btnItem.setText(DateUtilsGlass.formatDateDDMM(newDate));

                View lnlBtn = viewA.findViewById(R.id.lnlBtn);
                lnlBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dataSelecionada = newDate;

                        setupOptions(dateType);
                        manipulaDados(null);
                    }
                });

                View lnlSta = viewA.findViewById(R.id.lnlSta);
                lnlSta.setBackgroundColor(getResources().getColor(R.color.white_three));

                // Highlighting compares with dataSelecionada, not the center, so after arrow
                // presses the selected day can be off the strip and no cell is green.
                if (DateUtilsGlass.dateEqDate(newDate, dataSelecionada)) {
                    txtItem.setTextColor(getResources().getColor(R.color.jaltezo_green));
                    lnlSta.setBackgroundColor(getResources().getColor(R.color.jaltezo_green));
                }

                lnlItens.addView(viewA);
            }

        } else if (tabLayout.getSelectedTabPosition() == 1) {
            countItens = ( width - ( JaltezoUtils.dpToPx(getApplicationContext(), 35) * 2 ) ) / itensMes.length;

            for (int i = 0; i < 3; i++) {
                Calendar calItem = Calendar.getInstance();
                calItem.clear();
                // Like manipulaDados, weeks are counted from January 1 of the current year; each
                // cell spans the week's first day plus 6 days and is labelled with its offset,
                // e.g. semanaCorrente 10 gives cells 9, 10 and 11.
                calItem.setTime(new Date());

                calItem.set(calItem.DAY_OF_YEAR, 1);
                calItem.add(Calendar.WEEK_OF_YEAR, semanaCorrente + itensMes[i]);
                calItem.set(calItem.DAY_OF_WEEK, calItem.getFirstDayOfWeek());
                final Date newDate = calItem.getTime();
                calItem.add(Calendar.DATE, 6);
                final Date newDateFim = calItem.getTime();

                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;

                View viewA = alerta.inflate(R.layout.option_cell, null);

                viewA.setLayoutParams(params);

                final int ciclo = semanaCorrente + itensMes[i];
                TextView txtItem = (TextView) viewA.findViewById(R.id.txtItem);
                txtItem.setText(String.valueOf("" + ciclo));
                txtItem.setTextColor(Color.parseColor("#89000000"));

                TextView btnItem = (TextView) viewA.findViewById(R.id.btnItem);
                btnItem.setText(
                        String.valueOf(
                            DateUtilsGlass.formatDateDD(newDate)
                                + " - "
                                + DateUtilsGlass.formatDateDD(newDateFim)
                                + " de "
                                + DateUtilsGlass.mesString(newDateFim, false)));

                View lnlBtn = viewA.findViewById(R.id.lnlBtn);
                lnlBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both fields are set so manipulaDados, which reads semanaSelecionada, and
                        // the highlight check agree on the tapped week.
                        semanaSelecionada = ciclo;
                        dataSelecionada = newDate;

                        setupOptions(dateType);
                        manipulaDados(null);
                    }
                });

                View lnlSta = viewA.findViewById(R.id.lnlSta);
                lnlSta.setBackgroundColor(getResources().getColor(R.color.white_three));

                if (semanaSelecionada == ciclo) {

                    txtItem.setTextColor(getResources().getColor(R.color.jaltezo_green));
                    lnlSta.setBackgroundColor(getResources().getColor(R.color.jaltezo_green));
                }

                lnlItens.addView(viewA);
            }
        } else if (tabLayout.getSelectedTabPosition() == 2) {
            countItens = ( width - ( JaltezoUtils.dpToPx(getApplicationContext(), 35) * 2 ) ) / itensMes.length;

            for (int i = 0; i < 3; i++) {
                Calendar calItem = Calendar.getInstance();
                calItem.clear();
                calItem.setTime(dataCorrente);
                // Months step from dataCorrente with the day forced to 1, e.g. a center in May
                // gives April, May and June; a tap stores that first day as dataSelecionada, which
                // manipulaDados expands to the whole month.
                calItem.add(dateType, itensMes[i]);
                calItem.set(Calendar.DAY_OF_MONTH,1);
                final Date newDate = calItem.getTime();

                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;

                View viewA = alerta.inflate(R.layout.option_cell, null);

                viewA.setLayoutParams(params);

                TextView txtItem = (TextView) viewA.findViewById(R.id.txtItem);
                txtItem.setText(DateUtilsGlass.mesString(newDate, true));
                txtItem.setTextColor(Color.parseColor("#89000000"));

                TextView btnItem = (TextView) viewA.findViewById(R.id.btnItem);
                btnItem.setText(DateUtilsGlass.formatDateYY(newDate));

                View lnlBtn = viewA.findViewById(R.id.lnlBtn);
                lnlBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dataSelecionada = newDate;

                        setupOptions(dateType);
                        manipulaDados(null);
                    }
                });

                View lnlSta = viewA.findViewById(R.id.lnlSta);
                lnlSta.setBackgroundColor(getResources().getColor(R.color.white_three));

                Log.e("LOG", "newDate: " + DateUtilsGlass.formatDate(newDate));
                Log.e("LOG", "dataSelecionada: " + DateUtilsGlass.formatDate(dataSelecionada));
                if (DateUtilsGlass.monthEqMonth(newDate, dataSelecionada)) {
                    txtItem.setTextColor(getResources().getColor(R.color.jaltezo_green));
                    lnlSta.setBackgroundColor(getResources().getColor(R.color.jaltezo_green));
                }

                lnlItens.addView(viewA);
            }
        }
    }
}
