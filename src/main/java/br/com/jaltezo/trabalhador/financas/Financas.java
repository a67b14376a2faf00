/*
 * Runs the finance screen. Two fragment tabs, contasTab for accounts and periodoTab for the
 * period's cash, are reloaded with SQL condition text built from the toolbar menu, the search view
 * or a date range. A floating button starts a stepped options dialog whose step number lives in
 * AlertDialogManager. Each step goes through carregaAtividades, which fills aaDataAtividades, then
 * showOptionsDialog, which draws it, then lvlistagemClickItem, which records the choice in
 * movimentacao, advances the step and loads again, until the movement is handed as JSON to
 * PessoaAtividadeMovimentacao. When connected, runMovimentos syncs server records on a worker
 * thread behind a progress dialog, and atualizarAtividadesMes opens an existing movement from
 * local Sugar tables or by download through saveNewMovimentacao.
 */
package br.com.jaltezo.trabalhador.financas;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.AlertDialogManager;
import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.adapter.AtividadesAdapter;
import br.com.jaltezo.trabalhador.adapter.AtividadesChkAdapter;
import br.com.jaltezo.trabalhador.adapter.ViewPagerAdapter;
import br.com.jaltezo.trabalhador.fragmentFinancas.ContasFragment;
import br.com.jaltezo.trabalhador.fragmentFinancas.PeriodoFragment;
import br.com.jaltezo.trabalhador.model.CentroCusto;
import br.com.jaltezo.trabalhador.model.Instalacoes;
import br.com.jaltezo.trabalhador.model.Insumos;
import br.com.jaltezo.trabalhador.model.Maquinas;
import br.com.jaltezo.trabalhador.model.Movimentacao;
import br.com.jaltezo.trabalhador.model.MovimentacaoAlocacao;
import br.com.jaltezo.trabalhador.model.MovimentacaoInsumos;
import br.com.jaltezo.trabalhador.model.MovimentacaoRecursos;
import br.com.jaltezo.trabalhador.model.Outros;
import br.com.jaltezo.trabalhador.model.PagamentoTags;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.utils.Alert;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.HttpUtils;
import br.com.jaltezo.trabalhador.utils.ModuleSync;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Financas extends AppCompatActivity {

    /**
     * Held as a field so the anonymous listeners, handlers and worker threads below can pass the
     * activity as a Context.
     */
    private Context context = this;
    /**
     * Chosen at step 2 from the clicked index and read by steps 3 to 5 to pick the static list,
     * the entity class and the class used to decode a record; it also travels as the
     * "tipoMovimentacao" extra. It stays empty until step 2 sets it, and fabClick does not reset
     * it, so it keeps its value into the next run of the flow.
     */
    private String tipoMovimentacao = "";
    /**
     * Rows shown by the options dialog; each row is a map with "nome" plus, depending on the step,
     * "mobile_icon", "category", "json", "checked" and "value". carregaAtividades clears it in
     * place while setListOptions swaps in a new list, and showOptionsDialog builds a new adapter
     * on the current list after every load.
     */
    private List<Map<String, Object>> aaDataAtividades = new ArrayList<>();
    private ViewPager viewPager;
    /**
     * Both tabs are built here so the pager has instances during onCreate; onAttachFragment swaps
     * in whichever instances the fragment manager actually attaches.
     */
    private ContasFragment contasTab = new ContasFragment();
    private PeriodoFragment periodoTab = new PeriodoFragment();
    /**
     * Content view of the options dialog, kept so later steps refill the dialog already showing
     * instead of opening another one.
     */
    private View viewDialog;
    /**
     * Created on the UI thread by runnables that worker threads post, and dismissed by later posts
     * on the same queue.
     */
    private ProgressDialog progress;

    /**
     * Dismisses the progress dialog on the UI thread, queued behind the runnable that creates it,
     * so a worker that finishes first does not find it still null.
     */
    private final Runnable dismissProgress = new Runnable() {
        @Override
        public void run() {
            progress.dismiss();
        }
    };
    /**
     * The movement being assembled by the stepped dialog; fabClick creates it and each step sets
     * one more field before it is serialized with Gson into the next activity's extras. Steps 4
     * and 5 read its payable_type, so they depend on fabClick and step 3 having run first.
     */
    private Movimentacao movimentacao;
    private Toolbar toolbar;
    /**
     * Set by atualizarAtividadesMes to the code it was asked to open.
     */
    private long mov_codigo;
    /**
     * Only read and written through getPessoa and setPessoa in this class.
     */
    private Pessoas pessoa;

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof ContasFragment) contasTab = (ContasFragment) fragment;
        else if (fragment instanceof PeriodoFragment) periodoTab = (PeriodoFragment) fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.financas);

        // Inicializa a toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Finanças");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Inicializa a viewPager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Page order follows the addFragment order: page 0 holds the accounts list and page 1 the
        // period cash.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(contasTab, "CONTAS");
        adapter.addFragment(periodoTab, "CAIXA DO PERÍODO");
        viewPager.setAdapter(adapter);

        // Tabs
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#f9c623"));

        // Remove sombra toolbar
        AppBarLayout mAppBarLayout = (AppBarLayout) findViewById(R.id.appLayout);
        mAppBarLayout.setTargetElevation(0.0f);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The button starts the stepped dialog for a new movement at step 1.
        fab.setOnClickListener(fabClick);

        // Inicialização Assincrona
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                atualizaAtividades();
                // Pagamentos e cadastros do financeiro vêm do servidor, fora da thread da tela
                if (HttpUtils.isConnectingToInternet(context)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runMovimentos();
                        }
                    }).start();
                }
            }
        }, 500);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_financas, menu);

        // The text listener is attached to the action view of the btnSearch item, which must be a
        // SearchView for this cast to succeed.
        MenuItem item = menu.findItem(R.id.btnSearch);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.e("LOG", "onQueryTextChange: " + newText);
                // The list is filtered as the user types; clearing the box sends nothing, so the
                // last search result stays until another filter is chosen. Submitting is left to
                // the default behaviour by returning false above.
                if (!newText.isEmpty()) {
                    contasTab.reloadItens(JaltezoUtils.getCentroCustoByLike(newText));
                }
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity directly; false is returned for every key, back included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.e("LOG", "onOptionsItemSelected");
        // btnSearch and btnFilter have no action of their own here and fall through to super.
        if (item.getItemId() == R.id.btnSearch) {
        } else if (item.getItemId() == R.id.btnFilter) {

        } else if (item.getItemId() == R.id.btnPlanejado) {
            // btnPlanejado through btnProx90Dias map to filter codes 1 to 7 of getToolBarFilter,
            // and reloadItens receives the condition text it returns; btnOutra leads to code 8
            // through the date range dialog.
            contasTab.reloadItens(getToolBarFilter(1, 0, 0));
        } else if (item.getItemId() == R.id.btnAVencer) {
            contasTab.reloadItens(getToolBarFilter(2, 0, 0));
        } else if (item.getItemId() == R.id.btnPadrao) {
            contasTab.reloadItens(getToolBarFilter(3, 0, 0));
        } else if (item.getItemId() == R.id.btnVencido) {
            contasTab.reloadItens(getToolBarFilter(4, 0, 0));
        } else if (item.getItemId() == R.id.btnPago) {
            contasTab.reloadItens(getToolBarFilter(5, 0, 0));
        } else if (item.getItemId() == R.id.btnProxMes) {
            contasTab.reloadItens(getToolBarFilter(6, 0, 0));
        } else if (item.getItemId() == R.id.btnProx90Dias) {
            contasTab.reloadItens(getToolBarFilter(7, 0, 0));
        } else if (item.getItemId() == R.id.btnOutra) {
            openOutraData();
        } else {
            // Any other id, such as the home arrow enabled in onCreate, closes the activity; the
            // result of super is returned whichever branch ran.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void openOutraData() {
        // Opens a date range dialog whose two fields start at today's date and each open a date
        // picker when tapped.
        View view = AlertDialogManager.showView(context, R.layout.dialog_change_data, true, false);

        final TextView txtDataInicial = (TextView) view.findViewById(R.id.txtDataInicial);
        txtDataInicial.setOnClickListener(clickDatePicker(txtDataInicial));
        txtDataInicial.setText(DateUtilsGlass.formatDate(new Date()));

        final TextView txtDataFinal = (TextView) view.findViewById(R.id.txtDataFinal);
        txtDataFinal.setOnClickListener(clickDatePicker(txtDataFinal));
        txtDataFinal.setText(DateUtilsGlass.formatDate(new Date()));

        // Button Cancel
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogManager.dismissDialog();
            }
        });

        // Button Confirmar
        view.findViewById(R.id.btnConfirmarCkh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogManager.dismissDialog();
                // Both texts are parsed back into epoch milliseconds, so each field must hold text
                // that DateUtilsGlass.formatDate(String) can read; filter 8 then keeps rows whose
                // at lies between the two values, both ends included.
                long de = DateUtilsGlass.formatDate(txtDataInicial.getText().toString()).getTime();
                long ate = DateUtilsGlass.formatDate(txtDataFinal.getText().toString()).getTime();
                contasTab.reloadItens(getToolBarFilter(8, de, ate));
            }
        });

    }

    /**
     * Builds a listener bound to one TextView, so the start and end fields each get a picker that
     * writes back into the field that was tapped.
     */
    public View.OnClickListener clickDatePicker(final TextView textView) {
        Log.e("LOG", "clickDatePicker");
        return new View.OnClickListener() {
            public void onClick(View v) {

                // Process to get Current Date
                final Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                // Launch Date Picker Dialog
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        String data = "";
                        // monthOfYear is zero-based, hence the +1: day 5 with monthOfYear 2
                        // becomes "5/3/" followed by the year, with no zero padding.
                        data = String.valueOf(dayOfMonth) + "/" + String.valueOf(monthOfYear + 1) + "/" + String.valueOf(year);
                        textView.setText(data);
                        JaltezoUtils.hideKeyboard(context, textView);
                    }
                };
                // The picker opens on today's date each time, not on the date already written in
                // the field.
                DatePickerDialog dpd = new DatePickerDialog(context, listener, mYear, mMonth, mDay);
                dpd.show();
            }
        };
    }

    /**
     * Returns an SQL condition that either is empty or starts with " and ", for the caller to
     * append to its where clause; the numbers compared with "at" are epoch milliseconds. Codes
     * with no case, such as 0 or 9, fall through the switch and return the empty text, the same
     * result as code 3.
     */
    public String getToolBarFilter(int filtro, long de, long ate) {

        String filter = "";

        if (filtro == 8) {
            // Code 8 uses the caller's bounds as they are: de 1000 and ate 2000 give " and at >=
            // 1000 and at <= 2000".
            filter = " and at >= " + de + " and at <= " + ate;
        } else {

            // This is the current moment, not midnight, so an "at" value earlier than now on the
            // same day matches code 4 rather than code 2.
            long today = new Date().getTime();
            // Upper bounds for codes 6 and 7, taken from DateUtilsGlass.addDays with 30 and 90
            // counted from now.
            long proxMes = DateUtilsGlass.addDays(new Date(), 30).getTime();
            long prox90 = DateUtilsGlass.addDays(new Date(), 90).getTime();

            switch (filtro) {
                case 1:
                    filter += " and prevision != 'realized'";
                    break;
                case 2:
                    filter += " and at >= " + today;
                    break;
                case 3:
                    // Code 3 adds no condition and gives the full list.
                    break;
                case 4:
                    filter += " and at < " + today;
                    break;
                case 5:
                    filter += " and prevision = 'realized'";
                    break;
                case 6:
                    filter += " and at >= " + today + " and at <= " + proxMes;
                    break;
                case 7:
                    filter += " and at >= " + today + " and at <= " + prox90;
                    break;
            }

        }
        return filter;

    }

    /**
     * Rebuilds aaDataAtividades for the current step and then asks showOptionsDialog to draw it.
     * Steps 1 and 2 take fixed names from Var, step 3 takes the rows for tipoMovimentacao, step 4
     * takes a fixed option list for three payable types or database rows otherwise, and step 5
     * takes database rows; filter only reaches the database queries. Any other step value leaves
     * the list empty but still posts the message.
     */
    public void carregaAtividades(String filter) {

        // Cleared in place first, so a step with no matching branch shows an empty list rather
        // than the previous step's rows.
        aaDataAtividades.clear();
        if (AlertDialogManager.getPasso() == 1 || AlertDialogManager.getPasso() == 2) {

            String[] list;
            // At step 2 the index walks Var.itensList1Icons in step with the names, so that array
            // needs at least as many entries as Var.itensList1.
            int index = 0;
            if (AlertDialogManager.getPasso() == 1)
                list = Var.itensList0;
            else
                list = Var.itensList1;
            for (String item : list) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("nome", item);
                if (AlertDialogManager.getPasso() == 2)
                    map.put("mobile_icon", Var.itensList1Icons[index]);
                aaDataAtividades.add(map);
                index++;
            }

        } else if (AlertDialogManager.getPasso() == 3) {

            // Each row of these tables is read as name, category and icon, so every row needs
            // three entries; an unmatched tipoMovimentacao keeps this empty array and the dialog
            // shows no rows.
            String[][] list = {};
            switch (tipoMovimentacao) {
                case "Pessoas":
                    list = Var.itensPessoas;
                    break;
                case "Insumos":
                    list = Var.itensInsumos;
                    break;
                case "Maquinario":
                    list = Var.itensMaquinario;
                    break;
                case "Instalacoes":
                    list = Var.itensInstalacoes;
                    break;
                case "Venda":
                    list = Var.itensVenda;
                    break;
                case "Outros":
                    list = Var.itensOutros;
                    break;
            }

            for (String[] item : list) {
                Map<String, Object> mapList = new HashMap<String, Object>();
                mapList.put("nome", item[0]);
                mapList.put("category", item[1]);
                mapList.put("mobile_icon", item[2]);
                aaDataAtividades.add(mapList);
            }

        } else if (AlertDialogManager.getPasso() == 4) {
            // payable_type here is the category picked at step 3. For building_acquisition,
            // acquisition and training, step 4 is a fixed question whose answer the click listener
            // reads by row index; other types list stored records of the chosen kind.
            if (movimentacao.getPayable_type().equals("building_acquisition") || movimentacao.getPayable_type().equals("acquisition") || movimentacao.getPayable_type().equals("training")) {

                String[] list = null;
                if (movimentacao.getPayable_type().equals("building_acquisition")) {
                    list = Var.itensList3;
                } else if (movimentacao.getPayable_type().equals("acquisition")) {
                    list = Var.itensList4;
                } else if (movimentacao.getPayable_type().equals("training")) {
                    list = Var.itensList5;
                }

                for (String item : list) {
                    Map<String, Object> mapList = new HashMap<String, Object>();
                    mapList.put("nome", item);
                    aaDataAtividades.add(mapList);
                }

            } else {
                // The search box is visible only at step 4, and its filter reaches the query
                // through this call.
                setTypeMovement(tipoMovimentacao, filter);
            }
        } else if (AlertDialogManager.getPasso() == 5) {
            // Step 5 follows only the three fixed-question types of step 4 and lists stored
            // records of the chosen kind.
            setTypeMovement(tipoMovimentacao, filter);
        }
        // The dialog is updated through this Handler. It was created on the main thread with the
        // activity, so the UI work runs there.
        showOptionsDialog.sendMessage(showOptionsDialog.obtainMessage());

    }

    /**
     * Maps tipoMovimentacao to the Sugar entity listed in the dialog, sorted by its name column; a
     * value without a case, such as "Venda", leaves aaDataAtividades as carregaAtividades left it,
     * which is empty.
     */
    public void setTypeMovement(String tipoMovimentacao, String filter) {

        switch (tipoMovimentacao) {
            case "Pessoas":
                setListOptions(Pessoas.class, "name", filter);
                break;
            case "Insumos":
                setListOptions(Insumos.class, "name", filter);
                break;
            case "Maquinario":
                setListOptions(Maquinas.class, "name", filter);
                break;
            case "Instalacoes":
                setListOptions(Instalacoes.class, "name", filter);
                break;
            case "Outros":
                setListOptions(Outros.class, "name", filter);
                break;
        }

    }

    /**
     * Built when the activity is constructed on the main thread, so its messages are handled
     * there. It opens the options dialog if none is showing, otherwise refills viewDialog, then
     * sets the title, search row and buttons for the current step and puts a new adapter on
     * aaDataAtividades.
     */
    @SuppressLint("HandlerLeak")
    Handler showOptionsDialog = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // While a dialog is showing, the view from the earlier step is reused, which is how
            // steps 2 to 5 replace the contents of one dialog.
            if (!AlertDialogManager.dialogIsShowing())
                viewDialog = AlertDialogManager.showView(context, R.layout.dialog_options, true, true);

            if (viewDialog != null) {

                RelativeLayout relDialog = (RelativeLayout) viewDialog.findViewById(R.id.relDialog);

                // Titles are indexed by step minus one, so the step must be between 1 and 5 here;
                // steps 3 to 5 show tipoMovimentacao, and step 1 replaces its entry with the text
                // set below.
                String[] titulos = {
                        "Nova atividade",
                        "Tipo de Movimentação",
                        tipoMovimentacao, tipoMovimentacao, tipoMovimentacao};

                // Atualiza os dados
                final int passo = AlertDialogManager.getPasso();
                // The search row appears only at step 4, the one step whose database list the
                // filter reaches.
                viewDialog.findViewById(R.id.lnlSearch).setVisibility(passo == 4 ? View.VISIBLE : View.GONE);
                TextView txtAtividade = (TextView) viewDialog.findViewById(R.id.txtAtividade);
                if (passo == 1)
                    txtAtividade.setText("Nova Movimentação");
                else
                    txtAtividade.setText(titulos[passo - 1]);

                // Adiciona ação nos botões
                // Busca
                final EditText txtSearch = (EditText) viewDialog.findViewById(R.id.txtSearch);
                // The shared textWatcher reloads the current step with a name filter once the
                // typing pauses.
                txtSearch.addTextChangedListener(textWatcher);

                // Buttons
                ((Button) viewDialog.findViewById(R.id.btnCancel)).setOnClickListener(clickDismissDialog);
                ((Button) viewDialog.findViewById(R.id.btnConfirmarCkh)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View viewClick) {
                        verificaInsumos();
                    }
                });

                // Adiciona dados na lista
                ListView lstAtividades = (ListView) viewDialog.findViewById(R.id.lstAtividades);
                // For supply_purchase at step 4, rows get checkboxes under the "supply" mode and
                // the confirm row is shown, so several supplies are sent together through
                // verificaInsumos; every other step uses the plain adapter, where one tap moves
                // on.
                if (passo == 4 && movimentacao.getPayable_type().equals("supply_purchase")) {
                    viewDialog.findViewById(R.id.lnlAccept).setVisibility(View.VISIBLE);
                    lstAtividades.setAdapter(new AtividadesChkAdapter(context, aaDataAtividades, "supply"));
                    relDialog.setGravity(Gravity.CENTER);
                } else {
                    lstAtividades.setAdapter(new AtividadesAdapter(context, aaDataAtividades));
                    relDialog.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                }
                lstAtividades.setItemsCanFocus(false);
                // Taps go to lvlistagemClickItem, which reads the tapped row by its position in
                // aaDataAtividades.
                lstAtividades.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                lstAtividades.setOnItemClickListener(lvlistagemClickItem);
            }
        }
    };

    /**
     * Starts a fresh movement; the dialog is dismissed before step 1 so showOptionsDialog opens a
     * new one instead of refilling the old view.
     */
    View.OnClickListener fabClick = new View.OnClickListener() {
        public void onClick(View v) {
            movimentacao = new Movimentacao();
            // The current time in milliseconds serves as the new movement's local code.
            movimentacao.setCodigo(new Date().getTime());
            AlertDialogManager.dismissDialog();
            AlertDialogManager.setPasso(1);
            carregaAtividades("");
        }
    };

    View.OnClickListener clickDismissDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialogManager.dismissDialog();
        }
    };

    /**
     * Debounces typing in the dialog's search box: each change cancels the pending timer and
     * schedules a new one, so only text left unchanged for DELAY milliseconds, one second,
     * triggers a reload. Typing "ab" quickly runs one query, for "ab".
     */
    protected TextWatcher textWatcher = new TextWatcher() {

        private Timer timer = new Timer();
        private final long DELAY = 1000;

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            // A cancelled java.util.Timer cannot schedule again, so a new one replaces it after
            // each cancel.
            timer.cancel();
            timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            // Aspas simples duplicadas para não quebrar o literal SQL
                            String text = s.toString().replace("'", "''");
                            // Empty text gives no condition and the full list; for "d'agua" the
                            // condition is " and name like '%d''agua%'", matching the text
                            // anywhere in the name.
                            final String filter = text.length() == 0 ? "" : " and name like '%" + text + "%'";
                            // The TimerTask runs on the Timer's own thread, so the reload is
                            // posted to the UI thread, where the dialog views are touched.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    carregaAtividades(filter);
                                }
                            });
                        }
                    },
                    DELAY
            );
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Handles a tap on the options list according to the current step. Steps 1 to 3 and the fixed
     * questions of step 4 store the choice in movimentacao, advance the step and reload; a record
     * chosen at step 4 or 5 has its code stored as adm_resource, and PessoaAtividadeMovimentacao
     * is opened.
     */
    AdapterView.OnItemClickListener lvlistagemClickItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {

            int passo = AlertDialogManager.getPasso();
            final Map<String, Object> map = aaDataAtividades.get(index);
            if (passo == 1) {

                // The first row sets prevision to the text "true" and any other row to "false".
                movimentacao.setPrevision(index == 0 ? "true" : "false");
                AlertDialogManager.incrementPasso();
                carregaAtividades("");

            } else if (passo == 2) {

                // Rows 0 to 4 map to the five kinds; a row past 4 keeps the previous
                // tipoMovimentacao.
                switch (index) {
                    case 0:
                        tipoMovimentacao = "Pessoas";
                        break;
                    case 1:
                        tipoMovimentacao = "Insumos";
                        break;
                    case 2:
                        tipoMovimentacao = "Maquinario";
                        break;
                    case 3:
                        tipoMovimentacao = "Instalacoes";
                        break;
                    case 4:
                        tipoMovimentacao = "Outros";
                        break;
                }

                Log.e("LOG", "TIPOMOVIMENTACAO: " + tipoMovimentacao);
                AlertDialogManager.incrementPasso();
                carregaAtividades("");

            } else if (passo == 3) {

                String category = String.valueOf(map.get("category"));
                // The row's category becomes payable_type, which decides what step 4 lists.
                movimentacao.setPayable_type(category);
                // Sales skip the remaining steps and go straight to the next screen without the
                // "tipoMovimentacao" extra; every launch in this listener uses request code 99,
                // and onActivityResult reloads the tabs when it returns.
                if (category.equals("crop_sale") || category.equals("herd_sale")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("movimentacao", new Gson().toJson(movimentacao));
                    bundle.putBoolean("new", true);
                    Intent intent = new Intent(context, PessoaAtividadeMovimentacao.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 99);
                } else {
                    AlertDialogManager.incrementPasso();
                    carregaAtividades("");
                }

            } else if (passo == 4) {

                // At step 4, taps on supply_purchase rows are ignored here; the selection is sent
                // by the confirm button through verificaInsumos.
                if (!movimentacao.getPayable_type().equals("supply_purchase")) {

                    Log.e("LOG", "SELECIONOU: " + index);
                    Log.e("LOG", "movimentacao.getPayable_type(): " + movimentacao.getPayable_type());

                    // For these types the first row answers yes: building_acquisition and
                    // acquisition set buy to true, training sets period to true, and any other row
                    // sets false before step 5.
                    if (movimentacao.getPayable_type().equals("building_acquisition") || movimentacao.getPayable_type().equals("acquisition") || movimentacao.getPayable_type().equals("training")) {
                        if (movimentacao.getPayable_type().equals("building_acquisition")) {
                            movimentacao.setBuy(index == 0);
                        } else if (movimentacao.getPayable_type().equals("acquisition")) {
                            movimentacao.setBuy(index == 0);
                        } else if (movimentacao.getPayable_type().equals("training")) {
                            movimentacao.setPeriod(index == 0);
                        }
                        AlertDialogManager.incrementPasso();
                        carregaAtividades("");
                    } else {

                        // The row's "json" holds the full record written by setListOptions;
                        // decoding it as the entity class for tipoMovimentacao yields its codigo,
                        // and a kind without a case leaves code at 0.
                        String objectMap = String.valueOf(map.get("json"));
                        Object object = new Gson().fromJson(objectMap, Object.class);

                        Log.e("LOG", "tipoMovimentacao.toUpperCase(): " + tipoMovimentacao.toUpperCase());
                        long code = 0;
                        switch (tipoMovimentacao.toUpperCase()) {
                            case "PESSOAS":
                                code = ((Pessoas) new Gson().fromJson(objectMap, Pessoas.class)).getCodigo();
                                break;
                            case "INSUMOS":
                                code = ((Insumos) new Gson().fromJson(objectMap, Insumos.class)).getCodigo();
                                break;
                            case "MAQUINARIO":
                                code = ((Maquinas) new Gson().fromJson(objectMap, Maquinas.class)).getCodigo();
                                break;
                            case "INSTALACOES":
                                code = ((Instalacoes) new Gson().fromJson(objectMap, Instalacoes.class)).getCodigo();
                                break;
                            case "OUTROS":
                                code = ((Outros) new Gson().fromJson(objectMap, Outros.class)).getCodigo();
                                break;
                        }

                        movimentacao.setAdm_resource(code);

                        Bundle bundle = new Bundle();
                        bundle.putString("movimentacao", new Gson().toJson(movimentacao));
                        bundle.putString("tipoMovimentacao", tipoMovimentacao);
                        bundle.putBoolean("new", true);
                        Intent intent = new Intent(context, PessoaAtividadeMovimentacao.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 99);

                    }
                }

            } else if (passo == 5) {

                // Same decoding as at step 4, for the four kinds listed; any other kind stores 0
                // as adm_resource.
                String objectMap = String.valueOf(map.get("json"));
                Object object = new Gson().fromJson(objectMap, Object.class);
                long code = 0;
                switch (tipoMovimentacao.toUpperCase()) {
                    case "PESSOAS":
                        code = ((Pessoas) new Gson().fromJson(objectMap, Pessoas.class)).getCodigo();
                        break;
                    case "INSUMOS":
                        code = ((Insumos) new Gson().fromJson(objectMap, Insumos.class)).getCodigo();
                        break;
                    case "MAQUINARIO":
                        code = ((Maquinas) new Gson().fromJson(objectMap, Maquinas.class)).getCodigo();
                        break;
                    case "INSTALACOES":
                        code = ((Instalacoes) new Gson().fromJson(objectMap, Instalacoes.class)).getCodigo();
                        break;
                }

                movimentacao.setAdm_resource(code);

                Bundle bundle = new Bundle();
                bundle.putString("movimentacao", new Gson().toJson(movimentacao));
                bundle.putString("tipoMovimentacao", tipoMovimentacao);
                bundle.putBoolean("new", true);
                Intent intent = new Intent(context, PessoaAtividadeMovimentacao.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 99);

            }
        }
    };

    /**
     * Bound to the main looper so saveNewMovimentacao can send errors from a worker thread;
     * message.obj is shown as text in an alert whose only button, btn2 relabelled OK, hides it.
     */
    Handler handErr = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {

            View view = AlertDialogManager.showAlertDialogOptions(Financas.this, true, true, String.valueOf(message.obj));
            view.findViewById(R.id.btn1).setVisibility(View.GONE);
            Button btn2 = (Button) view.findViewById(R.id.btn2);
            btn2.setText("OK");
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialogManager.hideDialog();
                }
            });
        }
    };

    /**
     * Sends the checked supplies of step 4 to PessoaAtividadeMovimentacao as a JSON list under
     * "insumos", together with the movement; with nothing checked it only shows a toast and the
     * dialog stays open.
     */
    public void verificaInsumos() {
        List<Map<String, Object>> listaVerif = new ArrayList<>();
        for (Map<String, Object> map : aaDataAtividades) {
            // Unboxing needs a "checked" entry in every row, which setListOptions writes as false;
            // a row without it throws here.
            boolean checked = (boolean) map.get("checked");
            if (checked)
                listaVerif.add(map);
        }

        if (listaVerif.isEmpty()) {
            Alert.TOAST(getApplicationContext(), "Selecione um Insumo para continuar!");
        } else {

            Bundle bundle = new Bundle();
            bundle.putString("movimentacao", new Gson().toJson(movimentacao));
            bundle.putString("tipoMovimentacao", tipoMovimentacao);
            // Each checked row goes whole, so the receiver gets the name, the record's JSON and
            // any value of every supply.
            bundle.putString("insumos", new Gson().toJson(listaVerif));
            bundle.putBoolean("new", true);

            Intent intent = new Intent(context, PessoaAtividadeMovimentacao.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 99);
        }

    }

    /**
     * Lists every record of the class, with no filter.
     */
    public void setListOptions(Class type, String orderBy) {
        setListOptions(type, orderBy, "");
    }

    /**
     * Replaces aaDataAtividades with one row per stored record of typeClass matching filter,
     * ordered ascending by orderBy. The leading "1=1" keeps the where clause valid whether filter
     * is empty or starts with " and ": filter " and name like '%ab%'" with orderBy "name" gives
     * "1=1  and name like '%ab%' order by name asc".
     */
    public void setListOptions(Class typeClass, String orderBy, String filter) {

        aaDataAtividades = new ArrayList<>();
        List list = SugarRecord.find(typeClass, "1=1 " + filter + " order by " + orderBy + " asc");
        for (Object object : list) {
            Map<String, Object> mapList = new HashMap<>();
            // Each record becomes a map through a Gson round trip, so the field named by orderBy
            // can be read by name and shown as "nome".
            Map<String, Object> objectList = new Gson().fromJson(new Gson().toJson(object), HashMap.class);
            mapList.put("nome", objectList.get(orderBy));
            // The record's JSON is kept whole so the click listener can decode it back to its
            // class and read its codigo.
            mapList.put("json", new Gson().toJson(object));
            // Every row starts unchecked; verificaInsumos reads this flag.
            mapList.put("checked", false);

            // A record with a "size" field shows it as the row's value.
            if (objectList.get("size") != null) {
                mapList.put("value", objectList.get("size"));
            }

            aaDataAtividades.add(mapList);
        }
    }

    /**
     * Reloads both tabs with no filter, dropping any menu or search filter applied before.
     */
    public void atualizaAtividades() {
        contasTab.reloadItens("");
        periodoTab.manipulaDados("");
    }

    /**
     * Payable type of the movement being opened; atualizarAtividadesMes sets it and
     * saveNewMovimentacao reads it, so a save depends on that call having run first.
     */
    private String type = "";

    /**
     * Opens an existing movement of the given type and code. Without a connection, or when
     * localSearch is true, it opens the stored copy; otherwise it downloads the movement on a
     * worker thread, and saveNewMovimentacao rewrites the local rows and opens MovimentacaoTab.
     */
    public void atualizarAtividadesMes(String type, long mov_codigo, boolean localSearch) {

        this.type = type;
        this.mov_codigo = mov_codigo;

        if (!HttpUtils.isConnectingToInternet(context) || localSearch) {

            // The first stored row with this code is opened with "new" set to false; when none is
            // found only a toast is shown.
            List<Movimentacao> list = SugarRecord.find(Movimentacao.class, " codigo = " + mov_codigo);
            if (list.isEmpty()) {
                Alert.TOAST(context, "Nenhuma movimentação encontrada!\nConecte a internet para sincronizar");
            } else {
                Alert.TOAST(context, "Abrindo movimentação interna, podendo estar desatualizada");
                Movimentacao movimentacao = list.get(0);
                Bundle bundle = new Bundle();
                bundle.putString("movimentacao", new Gson().toJson(movimentacao));
                bundle.putString("tipoMovimentacao", type);
                bundle.putBoolean("new", false);
                Intent intent = new Intent(context, PessoaAtividadeMovimentacao.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 99);
            }

        } else {

            // Network work runs off the UI thread, which gets the progress dialog posted first and
            // its dismissal posted last.
            new Thread(new Runnable() {
                @Override public void run()
                {

                    try {
                        // Gives this new thread a Looper if it has none, which Android requires
                        // before a Handler for the current thread can be created on it.
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress = new ProgressDialog(Financas.this, R.style.dialogWindow);
                                progress.setCustomTitle(LayoutInflater.from(context).inflate(R.layout.alert, null));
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

                        HttpUtils httpUtils = new HttpUtils();
                        Map<String, String> header = JaltezoUtils.getHeaders(context);
                        // The path is the type name with an "s" added: type "training" and code 42
                        // ask for "api/v1/trainings/42".
                        String url = "api/v1/" + type + "s/" + mov_codigo;
                        String response = httpUtils.getUrl(url, header);
                        // Gson reads untyped JSON numbers as Double, so ids later pass through
                        // parseDouble and a long cast.
                        Map<String, Object> jsonMap = new Gson().fromJson(response, Map.class);
                        // The movement is expected under a key equal to the type, for example
                        // "training".
                        Map<String, Object> movimentacao = (Map<String, Object>) jsonMap.get(type);

                        // Runs on this worker thread; its own catch reports problems through
                        // handErr, so exceptions reaching the catch below come from the download
                        // and the parsing.
                        saveNewMovimentacao(movimentacao);

                        runOnUiThread(dismissProgress);

                    } catch(Exception e) {
                        // Request failures are only logged; the progress dialog is still dismissed
                        // so the screen is not left blocked.
                        e.printStackTrace();
                        runOnUiThread(dismissProgress);
                    }

                }
            }).start();

        }
    }

    /**
     * Runs on the thread started by onCreate: shows the progress dialog, pulls tags, business
     * units, cost centers, counterparties and payments from the server one after another, then
     * dismisses the dialog and reloads both tabs. An exception in any call skips the later ones,
     * and the catch still dismisses the dialog and reloads.
     */
    public void runMovimentos() {

        try { if (Looper.myLooper() == null) Looper.prepare();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress = new ProgressDialog(Financas.this, R.style.dialogWindow);
                    progress.setCustomTitle(LayoutInflater.from(context).inflate(R.layout.alert, null));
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

            HttpUtils httpUtils = new HttpUtils();
            Map<String, String> header = JaltezoUtils.getHeaders(context);

            // Each sync call runs to its end on this thread before the next one starts.
            ModuleSync.syncTags(context, header);
            ModuleSync.syncBusinessUnits(context, header);
            ModuleSync.syncCostCenters(context, header);
            ModuleSync.syncCounterParties(context, header);
            ModuleSync.syncPayments(context, header);

            // The tabs are reloaded on the UI thread after the sync finishes; the dismiss goes
            // there too, queued behind the runnable that creates the progress dialog.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();
                    contasTab.reloadItens("");
                    periodoTab.manipulaDados("");
                }
            });

        } catch(Exception e) {
            // Errors are printed only; the tabs are reloaded from whatever is stored locally.
            System.out.println("e: " + e.toString());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();
                    atualizaAtividades();
                }
            });
        }

    }

    /**
     * Writes a downloaded movement into the local tables. It builds a Movimentacao whose fields
     * depend on payable_type, clears and rewrites the supply line, payments, tags and allocations
     * that belong to its code, replaces the stored movement with the same code, and opens
     * MovimentacaoTab with it. Numbers arrive from Gson as Double, hence the String.valueOf and
     * parseDouble steps; any exception is reported through handErr.
     */
    public void saveNewMovimentacao(Map<String, Object> movimentacao) {

        try {

            Log.e("LOG", "saveNewMovimentacao: " + movimentacao);

            Movimentacao novaMovimentacao = new Movimentacao();
            // Rows saved from the server are marked with Var.UPDATED.
            novaMovimentacao.setUpdated(Var.UPDATED);
            // The type comes from the field set by atualizarAtividadesMes, not from the JSON.
            novaMovimentacao.setPayable_type(type);
            // A JSON id of 42 arrives as 42.0, and the cast gives 42; that id becomes the local
            // codigo.
            long _id = (long) Double.parseDouble(String.valueOf(movimentacao.get("id")));

            novaMovimentacao.setCodigo(_id); //codigo
            // A missing date falls back to the current moment; otherwise the text is read as
            // yyyy-MM-dd.
            novaMovimentacao.setAt(movimentacao.get("at") == null ? new Date() : DateUtilsGlass.formatDateFormat(String.valueOf(movimentacao.get("at")), "yyyy-MM-dd")); //at
            novaMovimentacao.setDescription(String.valueOf(movimentacao.get("description"))); //description
            // A missing business_unit_id or cost_center_id becomes 0.
            long business_unit_id = (long) (movimentacao.get("business_unit_id") == null ? 0 : Double.parseDouble(String.valueOf(movimentacao.get("business_unit_id"))));
            novaMovimentacao.setBusiness_unit_id(business_unit_id);//business_unit_id
            long cost_center_id = (long) (movimentacao.get("cost_center_id") == null ? 0 : Double.parseDouble(String.valueOf(movimentacao.get("cost_center_id"))));
            Log.e("LOG", "cost_center_id: " + cost_center_id);
            novaMovimentacao.setCost_center_id(cost_center_id); //cost_center_id
            // String.valueOf turns a missing value into the text "null", which is stored as is for
            // prevision, description and invoice.
            novaMovimentacao.setPrevision(String.valueOf(movimentacao.get("prevision"))); //prevision

            // The tags, allocations and supply lines of a local copy go first, so the server's
            // lists below replace them rather than adding to them.
            String mov = String.valueOf(_id);
            PagamentoTags.deleteAll(PagamentoTags.class, " movcodigo = ?", mov);
            MovimentacaoAlocacao.deleteAll(MovimentacaoAlocacao.class, " movcodigo = ?", mov);
            MovimentacaoInsumos.deleteAll(MovimentacaoInsumos.class, " movcodigo = ?", mov);

            // Which server field becomes adm_resource depends on payable_type: person_id for
            // training and employee_expense, machine_id for maintenance and acquisition,
            // building_id for the building types, supply_id for supply_purchase, herd_id for
            // herd_sale, other_resource_id for other_expense and other_resource_expense. Fields
            // read without a null check are required, since parseDouble fails on the text "null"
            // and the catch ends the save.
            if (novaMovimentacao.getPayable_type().equals("training")) {
                novaMovimentacao.setValue(Double.parseDouble(String.valueOf(movimentacao.get("value")))); //value
                novaMovimentacao.setAdm_resource((long) Double.parseDouble(String.valueOf(movimentacao.get("person_id")))); //adm_resource
                novaMovimentacao.setCounterparty_id((long) Double.parseDouble(String.valueOf(movimentacao.get("counterparty_id")))); //counterparty_id
                novaMovimentacao.setInvoice(String.valueOf(movimentacao.get("invoice"))); //invoice
            } else if (novaMovimentacao.getPayable_type().equals("maintenance")) {
                novaMovimentacao.setValue(Double.parseDouble(String.valueOf(movimentacao.get("value")))); //value
                novaMovimentacao.setAdm_resource((long) Double.parseDouble(String.valueOf(movimentacao.get("machine_id")))); //adm_resource
                novaMovimentacao.setCounterparty_id((long) Double.parseDouble(String.valueOf(movimentacao.get("counterparty_id")))); //counterparty_id
                novaMovimentacao.setInvoice(String.valueOf(movimentacao.get("invoice"))); //invoice
            } else if (novaMovimentacao.getPayable_type().equals("supply_purchase")) {
                novaMovimentacao.setUnit_cost(Double.parseDouble(String.valueOf(movimentacao.get("unit_cost"))));
                // Only total_cost and counterparty_id are optional here; unit_cost, amount and
                // supply_id must be present.
                novaMovimentacao.setTotal_cost(movimentacao.get("total_cost") == null ? 0 : Double.parseDouble(String.valueOf(movimentacao.get("total_cost"))));
                novaMovimentacao.setAmount(Double.parseDouble(String.valueOf(movimentacao.get("amount"))));
                novaMovimentacao.setAdm_resource((long) Double.parseDouble(String.valueOf(movimentacao.get("supply_id"))));
                novaMovimentacao.setCounterparty_id(movimentacao.get("counterparty_id") == null ? 0 : (long) Double.parseDouble(String.valueOf(movimentacao.get("counterparty_id"))));
                novaMovimentacao.setInvoice(String.valueOf(movimentacao.get("invoice")));

                // The supply line repeats the movement's quantities and costs, and takes
                // business_unit_id before that field is overwritten below.
                MovimentacaoInsumos movInsumo = new MovimentacaoInsumos();
                movInsumo.setMov_codigo(novaMovimentacao.getCodigo());
                movInsumo.setIns_codigo(novaMovimentacao.getAdm_resource());
                movInsumo.setAmount(novaMovimentacao.getAmount());
                movInsumo.setUnit_cost(novaMovimentacao.getUnit_cost());
                movInsumo.setTotal_cost(novaMovimentacao.getTotal_cost());
                movInsumo.setCost_center_id(novaMovimentacao.getCost_center_id());
                movInsumo.setBusiness_unit_id(novaMovimentacao.getBusiness_unit_id());

                // With a business_unit_ids list, one allocation row is saved per unit with its
                // percent, and the movement's business_unit_id becomes -1; otherwise it becomes
                // -2, and the in and out units and cost centers go on the supply line, each 0 when
                // missing.
                if (movimentacao.get("business_unit_ids") != null) {
                    novaMovimentacao.setBusiness_unit_id(-1);
                    List<Map<String, Object>> ids = (List<Map<String, Object>>) movimentacao.get("business_unit_ids");
                    for (Map<String, Object> unit : ids) {
                        long unit_id = (long) Double.parseDouble(String.valueOf(unit.get("id")));
                        double percent = Double.parseDouble(String.valueOf(unit.get("percent")));

                        MovimentacaoAlocacao movAl = new MovimentacaoAlocacao(novaMovimentacao.getCodigo(), novaMovimentacao.getAdm_resource(), unit_id, percent);
                        movAl.save();
                    }
                } else {
                    novaMovimentacao.setBusiness_unit_id(-2);
                    long business_unit_in = (long) (movimentacao.get("business_unit_in") == null ? 0 : Double.parseDouble(String.valueOf(movimentacao.get("business_unit_in"))));
                    long business_unit_out = (long) (movimentacao.get("business_unit_out") == null ? 0 : Double.parseDouble(String.valueOf(movimentacao.get("business_unit_out"))));
                    long cost_center_in = (long) (movimentacao.get("cost_center_in") == null ? 0 : Double.parseDouble(String.valueOf(movimentacao.get("cost_center_in"))));
                    long cost_center_out = (long) (movimentacao.get("cost_center_out") == null ? 0 : Double.parseDouble(String.valueOf(movimentacao.get("cost_center_out"))));

                    movInsumo.setBusiness_unit_in(business_unit_in);
                    movInsumo.setBusiness_unit_out(business_unit_out);
                    movInsumo.setCost_center_in(cost_center_in);
                    movInsumo.setCost_center_out(cost_center_out);
                }

                // The supply line is saved before the movement itself.
                movInsumo.save();

            } else if (novaMovimentacao.getPayable_type().equals("acquisition")) {
                // For acquisition only counterparty_id is optional; machine_id and value must be
                // present.
                if (movimentacao.get("counterparty_id") != null)
                    novaMovimentacao.setCounterparty_id((long) Double.parseDouble(String.valueOf(movimentacao.get("counterparty_id")))); //counterparty_id
                novaMovimentacao.setAdm_resource((long) Double.parseDouble(String.valueOf(movimentacao.get("machine_id")))); //adm_resource
                novaMovimentacao.setInvoice(String.valueOf(movimentacao.get("invoice"))); //invoice
                novaMovimentacao.setValue(Double.parseDouble(String.valueOf(movimentacao.get("value")))); //value
            } else if (novaMovimentacao.getPayable_type().equals("building_acquisition")) {
                novaMovimentacao.setAdm_resource((long) Double.parseDouble(String.valueOf(movimentacao.get("building_id"))));
                // buy must be a JSON boolean for this cast to succeed.
                novaMovimentacao.setBuy((Boolean) movimentacao.get("buy")); //buy
                novaMovimentacao.setCounterparty_id((long) Double.parseDouble(String.valueOf(movimentacao.get("counterparty_id")))); //counterparty_id
                novaMovimentacao.setInvoice(String.valueOf(movimentacao.get("invoice"))); //invoice
                novaMovimentacao.setValue(Double.parseDouble(String.valueOf(movimentacao.get("value")))); //value
            } else if (novaMovimentacao.getPayable_type().equals("building_maintenance")) {
                novaMovimentacao.setValue(Double.parseDouble(String.valueOf(movimentacao.get("value")))); //value
                novaMovimentacao.setAdm_resource((long) Double.parseDouble(String.valueOf(movimentacao.get("building_id")))); //adm_resource
                novaMovimentacao.setCounterparty_id((long) Double.parseDouble(String.valueOf(movimentacao.get("counterparty_id")))); //counterparty_id
                novaMovimentacao.setInvoice(String.valueOf(movimentacao.get("invoice"))); //invoice
            } else if (novaMovimentacao.getPayable_type().equals("employee_expense")) {
                novaMovimentacao.setAdm_resource((long) Double.parseDouble(String.valueOf(movimentacao.get("person_id")))); //adm_resource
                novaMovimentacao.setJob_year_month(String.valueOf(movimentacao.get("job_year_month")));
                novaMovimentacao.setPercentage_allocation((long) Double.parseDouble(String.valueOf(movimentacao.get("percentage_allocation")))); //percentage_allocation
                novaMovimentacao.setCharges(Double.parseDouble(String.valueOf(movimentacao.get("charges")))); //charges
                novaMovimentacao.setSalary(Double.parseDouble(String.valueOf(movimentacao.get("salary")))); //salary
                novaMovimentacao.setHours(Double.parseDouble(String.valueOf(movimentacao.get("hours")))); //hours
                // payment_date goes from the server text through formatDateStr and back to text
                // with formatDate, the same call that fills the date fields in openOutraData.
                novaMovimentacao.setPayment_date(DateUtilsGlass.formatDate(DateUtilsGlass.formatDateStr(String.valueOf(movimentacao.get("payment_date"))))); //payment_date
                novaMovimentacao.setInvoice(String.valueOf(movimentacao.get("invoice"))); //invoice
            } else if (novaMovimentacao.getPayable_type().equals("herd_sale")) {

                novaMovimentacao.setAdm_resource((long) Double.parseDouble(String.valueOf(movimentacao.get("herd_id"))));
                novaMovimentacao.setUnit_value(Double.parseDouble(String.valueOf(movimentacao.get("unit_value"))));
                novaMovimentacao.setTotal_value(Double.parseDouble(String.valueOf(movimentacao.get("total_value"))));
                novaMovimentacao.setExtern((Boolean) movimentacao.get("extern"));
                novaMovimentacao.setHerd_activity_id((long) Double.parseDouble(String.valueOf(movimentacao.get("herd_activity_id"))));
                novaMovimentacao.setCounterparty_id((long) Double.parseDouble(String.valueOf(movimentacao.get("counterparty_id"))));
                novaMovimentacao.setBuy((Boolean) movimentacao.get("buy"));
                novaMovimentacao.setAmount(Double.parseDouble(String.valueOf(movimentacao.get("amount"))));
                novaMovimentacao.setInvoice(String.valueOf(movimentacao.get("invoice")));

            } else if (novaMovimentacao.getPayable_type().equals("crop_sale")) {

                novaMovimentacao.setUnit_value(Double.parseDouble(String.valueOf(movimentacao.get("unit_value"))));
                novaMovimentacao.setTotal_value(Double.parseDouble(String.valueOf(movimentacao.get("total_value"))));
                // extern is required: a missing value fails when unboxed, and the catch ends the
                // save.
                boolean extern = (Boolean) movimentacao.get("extern");
                novaMovimentacao.setExtern(extern);
                novaMovimentacao.setAmount(Double.parseDouble(String.valueOf(movimentacao.get("amount"))));
                novaMovimentacao.setCrop_id((long) Double.parseDouble(String.valueOf(movimentacao.get("crop_id"))));
                novaMovimentacao.setInvoice(String.valueOf(movimentacao.get("invoice")));
                novaMovimentacao.setCounterparty_id((long) (movimentacao.get("counterparty_id") == null ? 0 : Double.parseDouble(String.valueOf(movimentacao.get("counterparty_id")))));
                // An internal sale also needs the in and out units and cost centers, plus a nested
                // supply_purchase object whose supply_id becomes adm_resource.
                if (!extern) {
                    novaMovimentacao.setBusiness_unit_in((long) Double.parseDouble(String.valueOf(movimentacao.get("business_unit_in"))));
                    novaMovimentacao.setBusiness_unit_out((long) Double.parseDouble(String.valueOf(movimentacao.get("business_unit_out"))));
                    novaMovimentacao.setCost_center_in((long) Double.parseDouble(String.valueOf(movimentacao.get("cost_center_in"))));
                    novaMovimentacao.setCost_center_out((long) Double.parseDouble(String.valueOf(movimentacao.get("cost_center_out"))));
                    Map<String, Object> supply_purchase = (Map<String, Object>) movimentacao.get("supply_purchase");
                    novaMovimentacao.setAdm_resource((long) Double.parseDouble(String.valueOf(supply_purchase.get("supply_id"))));
                }

            } else if (novaMovimentacao.getPayable_type().equals("other_expense") || novaMovimentacao.getPayable_type().equals("other_resource_expense")) {
                // other_expense carries one value; other_resource_expense carries amount, unit
                // cost and total cost instead.
                if (novaMovimentacao.getPayable_type().equals("other_expense")) {
                    novaMovimentacao.setValue(Double.parseDouble(String.valueOf(movimentacao.get("value")))); //value
                } else {
                    novaMovimentacao.setAmount(Double.parseDouble(String.valueOf(movimentacao.get("amount"))));
                    novaMovimentacao.setUnit_cost(Double.parseDouble(String.valueOf(movimentacao.get("unit_cost"))));
                    novaMovimentacao.setTotal_cost(Double.parseDouble(String.valueOf(movimentacao.get("total_cost"))));
                }
                novaMovimentacao.setAdm_resource((long) Double.parseDouble(String.valueOf(movimentacao.get("other_resource_id")))); //adm_resource
                novaMovimentacao.setCounterparty_id((long) (movimentacao.get("counterparty_id") == null ? 0 : Double.parseDouble(String.valueOf(movimentacao.get("counterparty_id"))))); //counterparty_id
                novaMovimentacao.setInvoice(String.valueOf(movimentacao.get("invoice"))); //invoice
            }

            // Apaga movimentação anterior
            Movimentacao.deleteAll(Movimentacao.class, " codigo = " + _id);
            novaMovimentacao.save();

            // Dismissed once the movement is stored, before payments and tags are written.
            runOnUiThread(dismissProgress);

            // Pega os pagamentos
            List<Map<String, Object>> payments = (List<Map<String, Object>>) movimentacao.get("date_payments");
            Log.e("LOG", "payments: " + payments);
            // Payments are optional; without date_payments the stored payment rows of this code
            // stay as they were.
            if (payments != null) {

                // All existing payment rows of this movement, and their tags, are deleted before the
                // loop, so the server's list replaces them rather than adding to them.
                long mov_codigo = novaMovimentacao.getCodigo();

                // Remove todos os pagamentos atuais
                PagamentoTags.deleteAll(PagamentoTags.class, " pagcodigo in (select codigo from MOVIMENTACAO_RECURSOS where movcodigo = ?)", mov);
                // The payment tags go first, because their subquery finds them through the payment
                // rows deleted here.
                MovimentacaoRecursos.deleteAll(MovimentacaoRecursos.class, "movcodigo = " + mov_codigo);

                cost_center_id = novaMovimentacao.getCost_center_id();
                List<CentroCusto> listCC = SugarRecord.find(CentroCusto.class, " codigo = " + cost_center_id);
                // The factor comes from the local CentroCusto with the movement's cost_center_id;
                // when none is found, the payments keep their default factor.
                CentroCusto centroCusto = listCC.isEmpty() ? null : listCC.get(0);

                for (Map<String, Object> pay : payments) {

                    Log.e("LOG", "pay: " + payments);
                    // A missing date_payment_id becomes 0; id and position below are required.
                    long date_payment_id = pay.get("date_payment_id") == null ? 0 : (long) Double.parseDouble(String.valueOf(pay.get("date_payment_id")));

                    MovimentacaoRecursos movRec = new MovimentacaoRecursos();
                    // Every payment row written here has recm_novo set to false.
                    movRec.setRecm_novo(false);
                    movRec.setMov_codigo(novaMovimentacao.getCodigo());
                    movRec.setPayable_type(novaMovimentacao.getPayable_type());
                    if (centroCusto != null)
                        movRec.setFactor(centroCusto.getFactor());
                    // A payment without prevision is stored as "true".
                    movRec.setPrevision(pay.get("prevision") == null ? "true" : String.valueOf(pay.get("prevision")));
                    movRec.setDate_payment_id(date_payment_id);
                    movRec.setCodigo((long) Double.parseDouble(String.valueOf(pay.get("id"))));
                    movRec.setPosition((long) Double.parseDouble(String.valueOf(pay.get("position"))));

                    // Types with a dated value take at and value from each payment.
                    // employee_expense copies its job month, hours, allocation, salary and charges
                    // from the movement to every payment and reads neither at nor value, and the
                    // two sales also read the early flag. A type outside these lists stores only
                    // the common fields.
                    if (novaMovimentacao.getPayable_type().equals("training") || novaMovimentacao.getPayable_type().equals("maintenance") || novaMovimentacao.getPayable_type().equals("supply_purchase") || novaMovimentacao.getPayable_type().equals("acquisition") || novaMovimentacao.getPayable_type().equals("building_acquisition") || novaMovimentacao.getPayable_type().equals("building_maintenance")
                            || novaMovimentacao.getPayable_type().equals("other_expense") || novaMovimentacao.getPayable_type().equals("other_resource_expense")) {
                        movRec.setAt(DateUtilsGlass.formatDateFormat(String.valueOf(pay.get("at")), "yyyy-MM-dd")); //at
                        movRec.setValue(Double.parseDouble(String.valueOf(pay.get("value")))); //value
                    } else if (novaMovimentacao.getPayable_type().equals("employee_expense")) {
                        movRec.setJob_year_month(novaMovimentacao.getJob_year_month());
                        movRec.setHours(novaMovimentacao.getHours());
                        movRec.setAllocation((long) novaMovimentacao.getPercentage_allocation());
                        movRec.setSalary(novaMovimentacao.getSalary());
                        movRec.setCharges(novaMovimentacao.getCharges());
                    } else if (novaMovimentacao.getPayable_type().equals("herd_sale") || novaMovimentacao.getPayable_type().equals("crop_sale")) {

                        movRec.setAt(DateUtilsGlass.formatDateFormat(String.valueOf(pay.get("at")), "yyyy-MM-dd")); //at
                        movRec.setValue(Double.parseDouble(String.valueOf(pay.get("value")))); //value
                        movRec.setEarly((Boolean) pay.get("early")); //early

                    }

                    // The payment is saved before its tags, which point to its codigo, taken from
                    // the server id above.
                    movRec.save();

                    // Tags individuais do pagamento
                    if (pay.get("individual_tags") != null) {
                        // Each entry is a tag id read as Double and cast, so 7.0 becomes 7.
                        List<Object> payable_tag_ids = (List<Object>) pay.get("individual_tags");
                        if (!payable_tag_ids.isEmpty()) {
                            for (int i = 0; i < payable_tag_ids.size(); i++) {
                                long manager_tag_id = (long) Double.parseDouble(String.valueOf(payable_tag_ids.get(i)));
                                PagamentoTags pagTags = new PagamentoTags(movRec.getCodigo(), manager_tag_id, true);
                                pagTags.save();
                            }
                        }
                    }
                }
            }

            if (movimentacao.get("payable_tag_ids") != null) {
                // Movement-level tags link each tag to the movement code; empty texts are skipped
                // and the rest are parsed like the payment tags.
                List<Object> payable_tag_ids = (List<Object>) movimentacao.get("payable_tag_ids");
                if (!payable_tag_ids.isEmpty()) {
                    for (int i = 0; i < payable_tag_ids.size(); i++) {
                        String manager_tag_id_str = String.valueOf(payable_tag_ids.get(i));
                        if (!manager_tag_id_str.isEmpty()) {
                            long manager_tag_id = (long) Double.parseDouble(manager_tag_id_str);
                            PagamentoTags pagTags = new PagamentoTags();
                            pagTags.setTag_codigo(manager_tag_id);
                            pagTags.setMov_codigo(novaMovimentacao.getCodigo());
                            pagTags.save();
                        }
                    }
                }
            }

            // Written for any type whose JSON carries business_unit_ids; here the unit id is
            // stored as codigo and the percent as value.
            if (movimentacao.get("business_unit_ids") != null) {
                List<Map<String, Object>> ids = (List<Map<String, Object>>) movimentacao.get("business_unit_ids");

                for (Map<String, Object> unit : ids) {
                    long id = (long) Double.parseDouble(String.valueOf(unit.get("id")));
                    // percent must be a JSON number here, since it is cast directly instead of
                    // parsed from text.
                    double percent = (double) unit.get("percent");

                    MovimentacaoAlocacao alocacao = new MovimentacaoAlocacao();
                    alocacao.setMov_codigo(novaMovimentacao.getCodigo());
                    alocacao.setValue(percent);
                    alocacao.setCodigo(id);
                    alocacao.save();
                }

            }

            // The stored movement, with its local fields filled, is opened in MovimentacaoTab;
            // this call runs on the worker thread that downloaded it.
            Bundle bundle = new Bundle();
            bundle.putString("movimentacao", new Gson().toJson(novaMovimentacao));
            Intent intent = new Intent(context, MovimentacaoTab.class);
            intent.putExtras(bundle);
            startActivity(intent);

        } catch (Exception e) {
            // Rows deleted or saved before the exception are not restored; the message reaches the
            // user through handErr on the main thread.
            e.printStackTrace();
            handErr.sendMessage(handErr.obtainMessage(0, "Não foi possível carregar a movimentação"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("LOG", "onActivityResult");
        Log.e("LOG", "requestCode: " + requestCode);
        Log.e("LOG", "resultCode: " + resultCode);

        // Any result, under any request code, reloads both tabs without a filter, so a menu or
        // search filter set before the other screen opened is dropped.
        contasTab.reloadItens("");
        periodoTab.manipulaDados("");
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
