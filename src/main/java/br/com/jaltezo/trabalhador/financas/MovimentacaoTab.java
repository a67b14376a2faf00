/*
 * Shows one financial movement, passed in as JSON, on a tabbed screen and lets the user derive a
 * realized movement from it. onCreate decodes the movement and fixes its code in MOV_CODIGO;
 * onResume reloads it by that code, queries its realized children, and setTabs then builds a
 * planning tab plus, for a forecast that has realized children, a realization tab. The
 * new-movement button clones the movement and its resource, allocation and input rows under a
 * fresh code that points back at the parent, then opens the editor on the copy. The settings
 * button opens the same editor on the original. configInput turns the movement's payable type into
 * a list of form field records.
 */
package br.com.jaltezo.trabalhador.financas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.AlertDialogManager;
import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.adapter.ViewPagerAdapter;
import br.com.jaltezo.trabalhador.fragmentFinancas.MovimentacaoTabFagment;
import br.com.jaltezo.trabalhador.fragmentFinancas.RealizacaoMovimentacaoTabFagment;
import br.com.jaltezo.trabalhador.model.CamposAtividade;
import br.com.jaltezo.trabalhador.model.Movimentacao;
import br.com.jaltezo.trabalhador.model.MovimentacaoAlocacao;
import br.com.jaltezo.trabalhador.model.MovimentacaoInsumos;
import br.com.jaltezo.trabalhador.model.MovimentacaoRecursos;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MovimentacaoTab extends AppCompatActivity {

    private Context context = this;

    /**
     * The same two fragment instances are handed to each new adapter that setTabs builds, on every
     * resume.
     */
    private MovimentacaoTabFagment movimentacaoTab = new MovimentacaoTabFagment();
    private RealizacaoMovimentacaoTabFagment realizacaoTab = new RealizacaoMovimentacaoTabFagment();

    /**
     * The movement on screen. It is decoded in onCreate, replaced by the stored row in onResume,
     * and serialized again whenever the editor is opened.
     */
    public Movimentacao movimentacao;

    /**
     * Realized children of the movement. It must be loaded, as onResume does, before setTabs runs,
     * because setTabs reads its size.
     */
    public List<Movimentacao> lstRealizacoes;

    private Toolbar toolbar;
    public TabLayout tabLayout;
    private ViewPager viewPager;
    private ProgressDialog progress;

    private FloatingActionButton fabNewActivity;
    private FloatingActionButton fabSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movimentacaoplanejada);

        toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbarTitle);
        TextView toolbarSubTitle = toolbar.findViewById(R.id.toolbarSubTitle);
        AppBarLayout appbar = findViewById(R.id.appLayout);
        appbar.setTargetElevation(0);

        Bundle bundle = getIntent().getExtras();
        // The caller must put the movement as JSON under "movimentacao"; without extras or that
        // key, the next line fails with a NullPointerException.
        Movimentacao movimentacao = new Gson().fromJson(bundle.getString("movimentacao"), Movimentacao.class);
        this.movimentacao = movimentacao;
        // The code is read once here and stays fixed for the activity's lifetime; every database
        // query and every parent link below uses it.
        MOV_CODIGO = movimentacao.getCodigo();

        toolbarTitle.setText(Var.getPaymentType(movimentacao.getPayable_type()));
        toolbarSubTitle.setText(DateUtilsGlass.formatDateExtenso(movimentacao.getAt()));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // NEW REALIZED MOVEMENT FAB
        fabNewActivity = (FloatingActionButton) findViewById(R.id.fabNewActivity);
        // Tabs are not built here; onResume, which follows onCreate, builds them.
        fabNewActivity.setOnClickListener(fabNewActivityClick);

        // SETTINGS FAB
        fabSettings = (FloatingActionButton) findViewById(R.id.fabSettings);
        fabSettings.setOnClickListener(fabSettingsClick);


    }

    View.OnClickListener fabSettingsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bd = new Bundle();
            // The editor gets the original movement with "new" set to false, so it edits the
            // existing record rather than creating one.
            bd.putString("movimentacao", new Gson().toJson(movimentacao));
            bd.putBoolean("new", false);
            Intent it = new Intent(context, PessoaAtividadeMovimentacao.class);
            it.putExtras(bd);
            startActivity(it);
        }
    };

    TabLayout.OnTabSelectedListener tabLayoutSelectedItem = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
        }
    };

    View.OnClickListener fabNewActivityClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // If cloning throws, the exception is only printed. Nothing has been saved at that
            // point, since the clone comes before the first save.
            try {
                createRealizedMovement();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than search, including the home/up arrow, closes the screen.
        if (item.getItemId() != R.id.btnSearch) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void setTabs() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(movimentacaoTab, "PLANEJAMENTO");
        // For example, prevision "true" with two realized children gives the tabs PLANEJAMENTO and
        // "REALIZAÇÃO (2)". A realized copy, whose prevision is "false", or a forecast with no
        // children gets the planning tab alone. parseBoolean treats null or any text other than
        // "true" as false.
        if (Boolean.parseBoolean(movimentacao.getPrevision()) && !lstRealizacoes.isEmpty()) {
            adapter.addFragment(realizacaoTab, "REALIZAÇÃO (" + lstRealizacoes.size() + ")");
        }
        viewPager.setAdapter(adapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(Gravity.CENTER);
        tabLayout.addOnTabSelectedListener(tabLayoutSelectedItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The movement is read again by its code, so it is current after returning from the
        // editor; setTabs below rebuilds the PLANEJAMENTO view, which reads this field. If no row
        // holds the code any more, the one in hand is kept.
        for (Movimentacao atual : Movimentacao.find(Movimentacao.class, " codigo = ?", String.valueOf(MOV_CODIGO)))
            movimentacao = atual;
        // The prevision 'false' filter matches the value createRealizedMovement writes, so a copy
        // made from this screen is counted in the tab title on return.
        lstRealizacoes = Movimentacao.find(Movimentacao.class, " prevision = 'false' and movpaicodigo = " + MOV_CODIGO);
        List<Movimentacao> lstAll = Movimentacao.find(Movimentacao.class, " movpaicodigo = " + MOV_CODIGO);
        // Runs on every resume, so the tab count reflects copies created in the meantime.
        setTabs();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open dialog and shows the settings button again; only a second
        // press leaves the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AlertDialogManager.dialogIsShowing()) {
                JaltezoUtils.setVisibility(new View[]{fabSettings}, View.VISIBLE);
                AlertDialogManager.hideDialog();
            } else {
                finish();
            }
        }
        // False is returned for every key, so no key is reported as handled here.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * Code of the movement on screen, used as the key in the queries and as the parent code given
     * to realized copies.
     */
    private long MOV_CODIGO;

    public void createRealizedMovement() throws CloneNotSupportedException {
        // The new code is the current time in milliseconds, raised above the last code handed out
        // when needed. Every child row copied below points at
        // this value.
        long newID = JaltezoUtils.novoCodigo();
        Log.e("LOG", "createRealizedMovement: newID: " + newID);
        // The clone carries every field of the planned movement; the setters below then replace
        // the id, code, parent link and prevision. The id is cleared so that the copy does not
        // carry the parent's row id.
        Movimentacao movRealized = (Movimentacao) movimentacao.clone();
        movRealized.setId(null);
        movRealized.setUpdated(Var.NEW);
        movRealized.setCodigo(newID);
        movRealized.setMovpai_codigo(MOV_CODIGO);
        movRealized.setPrevision("false");
        movRealized.save();

        // Child rows are found by the parent's code and rebuilt field by field as new objects,
        // each one pointing at newID.
        List<MovimentacaoRecursos> lstMov = MovimentacaoRecursos.find(MovimentacaoRecursos.class, " movcodigo = " + MOV_CODIGO);
        Log.e("LOG", "createRealizedMovement: lstRecursos: " + lstMov.size());
        for (MovimentacaoRecursos movimentacaoRecursos : lstMov) {
            MovimentacaoRecursos recurso = new MovimentacaoRecursos();
            // Each resource copy gets its own fresh code, unlike the allocations below.
            recurso.setCodigo(JaltezoUtils.novoCodigo());
            recurso.setRecm_novo(true);
            recurso.setMov_codigo(newID);
            recurso.setPrevision("mandatory");
            recurso.setAt(movimentacaoRecursos.getAt());
            recurso.setValue(movimentacaoRecursos.getValue());
            recurso.setPosition(movimentacaoRecursos.getPosition());
            recurso.setPayable_type(movimentacaoRecursos.getPayable_type());
            recurso.setDestroy(movimentacaoRecursos.isDestroy());
            recurso.setEarly(movimentacaoRecursos.isEarly());
            recurso.setDate_payment_id(movimentacaoRecursos.getDate_payment_id());
            recurso.setFactor(movimentacaoRecursos.getFactor());
            recurso.setAllocation(movimentacaoRecursos.getAllocation());
            recurso.setCharges(movimentacaoRecursos.getCharges());
            recurso.save();
        }
        List<MovimentacaoAlocacao> lstAloc = MovimentacaoAlocacao.find(MovimentacaoAlocacao.class, " movcodigo = " + MOV_CODIGO);
        Log.e("LOG", "createRealizedMovement: lstAlocacoes: " + lstAloc.size());
        for (MovimentacaoAlocacao movimentacaoAlocacao : lstAloc) {
            MovimentacaoAlocacao alocacao = new MovimentacaoAlocacao();
            // Allocation copies keep the source row's code and change only the movement they
            // belong to.
            alocacao.setCodigo(movimentacaoAlocacao.getCodigo());
            alocacao.setMov_codigo(newID);
            alocacao.setIns_codigo(movimentacaoAlocacao.getIns_codigo());
            alocacao.setUni_codigo(movimentacaoAlocacao.getUni_codigo());
            alocacao.setValue(movimentacaoAlocacao.getValue());
            alocacao.save();
        }
        List<MovimentacaoInsumos> lstIns = MovimentacaoInsumos.find(MovimentacaoInsumos.class, " movcodigo = " + MOV_CODIGO);
        Log.e("LOG", "createRealizedMovement: lstInsumos: " + lstIns.size());
        for (MovimentacaoInsumos movimentacaoInsumos : lstIns) {
            // Input copies are given no code of their own, only the link to newID.
            MovimentacaoInsumos insumo = new MovimentacaoInsumos();
            insumo.setMov_codigo(newID);
            insumo.setIns_codigo(movimentacaoInsumos.getIns_codigo());
            insumo.setAmount(movimentacaoInsumos.getAmount());
            insumo.setUnit_cost(movimentacaoInsumos.getUnit_cost());
            insumo.setTotal_cost(movimentacaoInsumos.getTotal_cost());
            insumo.setCost_center_id(movimentacaoInsumos.getCost_center_id());
            insumo.setBusiness_unit_id(movimentacaoInsumos.getBusiness_unit_id());
            insumo.save();
        }

        Bundle bd = new Bundle();
        // The editor opens on the new realized copy, not on the parent.
        bd.putString("movimentacao", new Gson().toJson(movRealized));
        bd.putBoolean("new", false);
        Intent it = new Intent(context, PessoaAtividadeMovimentacao.class);
        it.putExtras(bd);
        startActivity(it);
    }

    public List<CamposAtividade> configInput() {
        String label = "";
        String value = "";
        boolean required = false;
        String form = "";
        List<CamposAtividade> lstCampos = new ArrayList<>();
        CamposAtividade campo;
        Object[][] itensForm = null;

        // A switch on a null payable type throws a NullPointerException. A type that matches no
        // case leaves itensForm null, so the loop below throws one instead.
        switch (movimentacao.getPayable_type()) {
            case "employee_expense":
                itensForm = Var.itensFormPessoasSalarios;
                break;
            case "training":
                itensForm = Var.itensFormPessoasTreinamentos;
                break;
            case "supply_purchase":
                itensForm = Var.itensFormInsumosCompra;

                break;
            case "acquisition":
                itensForm = Var.itensFormMaquinarioCompra;
                break;
            case "maintenance":
                itensForm = Var.itensFormMaquinarioManutenção;
                break;
            case "building_acquisition":
                itensForm = Var.itensFormInstalacoesContrucao;
                break;
            case "building_maintenance":
                itensForm = Var.itensFormPessoasInstalacoesReparos;
                break;
            case "crop_sale":
                // Crop sales are the only case where the form also depends on a second flag,
                // whether the transaction is external.
                if (movimentacao.isExtern()) {
                    itensForm = Var.itensFormVendaTransacaoExterna;
                } else {
                    itensForm = Var.itensFormVendaTransacaoInterna;
                }
                break;
            case "herd_sale":
                itensForm = Var.itensFormVendaCompraAnimais;
                break;
            case "other_expense":
                itensForm = Var.itensFormOutrosOutras;
                break;
            case "other_resource_expense":
                itensForm = Var.itensFormOutrosTransacoes;
                break;
        }

        // Each item is read as label, value and a Boolean required flag, with an optional form
        // name in slot 3. For example, a three-item row gives form "", while a four-item row takes
        // item[3]. A required entry that is not a Boolean fails the cast.
        for (Object[] item : itensForm) {
            label = String.valueOf(item[0]);
            value = String.valueOf(item[1]);
            required = (Boolean) item[2];
            if (item.length > 3) {
                form = String.valueOf(item[3]);
            } else {
                form = "";
            }
            campo = new CamposAtividade();
            campo.setLabel(label);
            // The field code is the current time in milliseconds, taken separately for each field.
            campo.setCmpa_codigo(new Date().getTime());
            campo.setMov_codigo(movimentacao.getCodigo());
            campo.setForm(form);
            // Each field starts with an empty value and checked status, tied to the movement's
            // code.
            campo.setValue("");
            campo.setStatus(Var.CHECKED);
            lstCampos.add(campo);
        }
        return lstCampos;
    }

}
