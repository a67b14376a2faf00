/*
 * Edits one financial movement received as JSON in the intent extras. The movement comes with its
 * installments (MovimentacaoRecursos), its supply lines (MovimentacaoInsumos), its cost
 * allocations and its tags, and the screen either stores it in the local Sugar ORM database or
 * sends it to a REST API. onCreate parses the movement and picks labels by payable_type. It then
 * calls populaCamposForm, which reloads the tags, the field list and the installments and posts to
 * handOkList to rebuild the scrolling form. Taps on rows build small JSON messages for
 * handAdminResources (pickers and value dialogs), or set novoRecurso / modelMovimentacaoInsumos
 * and open handNewItem or onclickInsumo; these handlers write into the shared fields and trigger a
 * redraw. preSave validates the movement, then runs run() on a new thread when online or writes
 * the records locally when offline, and reports success with result code 99.
 */
package br.com.jaltezo.trabalhador.financas;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jaltezo.trabalhador.AlertDialogManager;
import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.adapter.RecursosAdapter;
import br.com.jaltezo.trabalhador.model.CamposAtividade;
import br.com.jaltezo.trabalhador.model.CentroCusto;
import br.com.jaltezo.trabalhador.model.ContraPartes;
import br.com.jaltezo.trabalhador.model.Instalacoes;
import br.com.jaltezo.trabalhador.model.Insumos;
import br.com.jaltezo.trabalhador.model.Lavouras;
import br.com.jaltezo.trabalhador.model.Maquinas;
import br.com.jaltezo.trabalhador.model.Movimentacao;
import br.com.jaltezo.trabalhador.model.MovimentacaoAlocacao;
import br.com.jaltezo.trabalhador.model.MovimentacaoInsumos;
import br.com.jaltezo.trabalhador.model.MovimentacaoRecursos;
import br.com.jaltezo.trabalhador.model.PagamentoTags;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.model.Tags;
import br.com.jaltezo.trabalhador.model.UnidadeNegocio;
import br.com.jaltezo.trabalhador.utils.ActivityStateUtils;
import br.com.jaltezo.trabalhador.utils.Alert;
import br.com.jaltezo.trabalhador.utils.CheckBoxTriStates;
import br.com.jaltezo.trabalhador.utils.CreateJsonAtualize;
import br.com.jaltezo.trabalhador.utils.DB;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.FloatUtils;
import br.com.jaltezo.trabalhador.utils.HttpUtils;
import br.com.jaltezo.trabalhador.utils.Mask;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.TagsCompletionView;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements Runnable so that preSave can start the network send with new Thread(this); run()
 * below is that send, and it also saves everything locally before making any request.
 */
public class PessoaAtividadeMovimentacao extends AppCompatActivity implements Runnable{

    /**
     * Kept as a field so that anonymous listeners and handlers can pass the activity as a Context
     * to dialogs, toasts and Sugar queries without writing PessoaAtividadeMovimentacao.this.
     */
    private Context context = this;
    private boolean activitySon = false;
    private TextView txtQtdPendentes,txtQtdConcluidos,txtQtdAnulados;
    private ImageView imgPerson;
    private TextView txtPersonName,txtPersonJob;
    private List<CamposAtividade> arrCampos;
    private LinearLayout scrll;
    /**
     * Pixel sizes for 8 dp and 16 dp, computed once in onCreate. handOkList uses them as the
     * right, top and bottom padding of the description text in every form row.
     */
    private int pxdp8 = 0;
    private int pxdp16 = 0;
    private FloatingActionButton fab;
    private Toolbar toolbar;
    /**
     * The movement being edited. Every dialog writes its fields in memory, and only
     * saveArrMovement callers, run() and the offline branch of preSave persist it, so leaving
     * through the up button drops unsaved edits to this object.
     */
    private Movimentacao movimentacao;
    /**
     * Replaced in onCreate by the intent extras. configInsumos reads the "insumos" list from it
     * later, so it must not be reassigned between onCreate and that call.
     */
    private Bundle b = new Bundle();
    /**
     * Created on the UI thread by run() on each send and closed through dismissProgress; stays
     * null until the first send, which is why onDestroy checks it.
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
    private String tipoMovimentacao;
    private String subCategoryLabel;
    /**
     * Chooses the mode of the non-salary installment editor: true when it is opened from the
     * status checkbox (hints read as paid date and paid value, and confirm writes prevision
     * "realized"), false when it is opened from the row (due date and value, and confirm writes
     * "mandatory").
     */
    private boolean realizandoRecurso = false;
    /**
     * Tags chosen for the movement. configTags loads them from PagamentoTags, the tag pickers
     * replace them, and run() and the offline salary branch write them out as PagamentoTags rows
     * for each saved movement.
     */
    private List<Tags> arrTagsSel = new ArrayList<>();
    /**
     * Supply lines of a supply purchase. configInsumos fills this list from the database or from
     * the intent; the supply dialog edits one line at a time; recalculaValoresParcelas sums their
     * total_cost.
     */
    private List<MovimentacaoInsumos> arrInsumos = new ArrayList<>();
    /**
     * Allocation percentages per business unit. preSave requires them to add up to 100 when the
     * list is not empty, and addItensTransferencia resets the list to empty.
     */
    private List<MovimentacaoAlocacao> arrAlocacao = new ArrayList<>();
    private EditText addQtdParcelas;
    private TextView toolbarSubTitle;
    private TagsCompletionView tags;
    private boolean newMovimentacao;
    /**
     * Installments of the movement, reloaded from the database by every populaCamposForm call. It
     * is null until the first call, and onCreate makes that call before the floating button, which
     * reads the list, gets its listener.
     */
    private List<MovimentacaoRecursos> arrRecursos;
    /**
     * Installment that handNewItem edits. Each caller sets it right before dispatching to
     * handNewItem, and the editor's confirm and delete buttons act on whatever it holds at click
     * time.
     */
    private MovimentacaoRecursos novoRecurso;
    private View viewInsumoDetails;
    private Dialog dialogInsumoDetails;
    /**
     * Supply line open in the supply dialog. A row tap sets it; confirm and cancel set it back to
     * null. onclick and handAdminResources read it whenever the message type is "insumo", so those
     * paths need it to be set.
     */
    private MovimentacaoInsumos modelMovimentacaoInsumos = null;
    CheckBoxTriStates chkSalario,chkEncargos,chkHoras,chkPagamento,chktMesAno,chkAnotacoes;
    CheckBoxTriStates chkDataPagamento,chkValorPago,chkValor,chkDataVencimento;
    /**
     * Inputs of the salary and the general installment dialogs. handNewItem binds them again each
     * time it builds a dialog, so the confirm listener always reads the dialog that is currently
     * showing.
     */
    TextInputEditText txtSalario,txtEncargos,txtHoras,txtPagamento,txtMesAno,txtAnotacoes;
    TextInputEditText txtDataPagamento,txtValorPago,txtValor,txtDataVencimento;
    RadioButton rdoValue,rdoDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.pessoa_atividade_conclusao);
        this.pxdp8 = JaltezoUtils.dpToPx(getApplication(),8);
        this.pxdp16 = JaltezoUtils.dpToPx(getApplication(),16);

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The progress overlay in the layout starts hidden; sending shows a ProgressDialog
        // instead.
        this.findViewById(R.id.rllProgress).setVisibility(View.GONE);

        this.txtQtdPendentes = (TextView) findViewById(R.id.txtQtdPendentes);
        this.txtQtdConcluidos = (TextView) findViewById(R.id.txtQtdConcluidos);
        this.txtQtdAnulados = (TextView) findViewById(R.id.txtQtdAnulados);
        scrll = (LinearLayout) findViewById(R.id.scrollPerguntas);

        // GET OBJECT OF MOVIMENTACAO
        b = this.getIntent().getExtras();
        // The intent must carry extras with a "movimentacao" JSON string. Everything after this
        // line, including the choice of form, depends on its payable_type.
        movimentacao = new Gson().fromJson(b.getString("movimentacao"),Movimentacao.class);
        // Both values come from the payable_type through Var lookups. subCategoryLabel becomes the
        // toolbar title a few lines below.
        tipoMovimentacao = Var.getTipoMovimentacao(movimentacao.getPayable_type());
        subCategoryLabel = Var.getPaymentType(movimentacao.getPayable_type());

        addQtdParcelas = (EditText) findViewById(R.id.addQtdParcelas);
        // Bundle.getBoolean gives false when the "new" extra is absent. configInsumos uses the
        // flag to tell a movement fresh from the wizard apart from one already stored.
        newMovimentacao = b.getBoolean("new");

        // Only salary expenses show the card with the installment count, whose text
        // addMultiplaParcelas reads when the floating button is pressed.
        if(movimentacao.getPayable_type().equals("employee_expense")){
            findViewById(R.id.cardQtdParcelas).setVisibility(View.VISIBLE);
        }

        imgPerson = (ImageView) findViewById(R.id.imgPerson);
        txtPersonName = (TextView) findViewById(R.id.txtPersonName);
        txtPersonJob = (TextView) findViewById(R.id.txtPersonJob);

        // SET NAME OF RESOURCE
        if(movimentacao.getPayable_type().equals("employee_expense") || movimentacao.getPayable_type().equals("training")) {
            // The header shows the linked resource for people (employee_expense, training),
            // machines (acquisition, maintenance) and buildings (building_acquisition,
            // building_maintenance). Supply purchases and every other type hide the sub-info row
            // instead.
            txtPersonName.setText(Var.getAdmResourceLabel(Pessoas.class, movimentacao.getAdm_resource()));
        }else if(movimentacao.getPayable_type().equals("supply_purchase")){
            this.findViewById(R.id.lnlSubInfo).setVisibility(View.GONE);
        }else if(movimentacao.getPayable_type().equals("acquisition") || movimentacao.getPayable_type().equals("maintenance")){
            txtPersonName.setText(Var.getAdmResourceLabel(Maquinas.class, movimentacao.getAdm_resource()));
        }else if(movimentacao.getPayable_type().equals("building_acquisition") || movimentacao.getPayable_type().equals("building_maintenance")){
            txtPersonName.setText(Var.getAdmResourceLabel(Instalacoes.class, movimentacao.getAdm_resource()));
        }else{
            this.findViewById(R.id.lnlSubInfo).setVisibility(View.GONE);
        }

        ((TextView) toolbar.findViewById(R.id.toolbarTitle)).setText(subCategoryLabel);
        // The subtitle shows the movement date in long form; the date picker in handAdminResources
        // updates it when "at" changes.
        toolbarSubTitle = (TextView) toolbar.findViewById(R.id.toolbarSubTitle);
        toolbarSubTitle.setText(DateUtilsGlass.formatDateExtenso(movimentacao.getAt()));
        // With the toolbar as action bar and the up arrow on, a tap on up reaches
        // onOptionsItemSelected, which closes the screen for any item other than btnOk.
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Must run before the floating button can be pressed, because it loads arrRecursos, which
        // addMultiplaParcelas reads without a null check.
        this.populaCamposForm();

        // handOkList is a queued handler on the main thread, so the redraw posted by
        // populaCamposForm runs only after onCreate returns. This means the supply lines loaded
        // here still appear in that first redraw.
        if(movimentacao.getPayable_type().equals("supply_purchase")){
            configInsumos();
        }

        fab = (FloatingActionButton) findViewById(R.id.fabSettings);
        // The floating button appends installments; see addMultiplaParcelas.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PessoaAtividadeMovimentacao.this.addMultiplaParcelas();
            }
        });
    }

    // [x] - Adiciona Lista de Parcelas
    public void addMultiplaParcelas(){
        // Appends installments one month apart, copying the last existing installment as a
        // template. Each copy is saved at once; then salaries are redrawn, and other types have
        // the movement total redistributed over all installments.
        Log.e("LOG","addMultiplaParcelas");
        String qtdParcelas = addQtdParcelas.getText().toString();
        // An empty field counts as one installment; otherwise the text is parsed as an int.
        int qtd = qtdParcelas.length() == 0 ? 1 : Integer.parseInt(qtdParcelas);
        MovimentacaoRecursos mrPrius = new MovimentacaoRecursos();
        Date at = new Date();
        String mesAno [] = new String[2];

        // With existing installments, the last one is the template and the new dates continue from
        // its date: payment_date for salaries, at for every other type.
        if(!this.arrRecursos.isEmpty()){
            mrPrius = this.arrRecursos.get(this.arrRecursos.size()-1);
            if(movimentacao.getPayable_type().equals("employee_expense")) {
                at = mrPrius.getPayment_date();
                mrPrius.getJob_year_month().split("/");
            }else{
                at = mrPrius.getAt();
                String[] partes = DateUtilsGlass.formatDate(at).split("/");
                mesAno[0] = partes[1];
                mesAno[1] = partes[2];
            }
        }else{
            // Without installments there is no template: a blank MovimentacaoRecursos is used, the
            // start is today, and exactly one installment is made whatever the count field says.
            DateUtilsGlass.formatDate(at).split("/");
            qtd = 1;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(at);

        // The calendar moves forward one month before each read, so the first copy falls one month
        // after the template. Example: a template on day 15 with a count of 3 gives day 15 of the
        // next three months. Calendar.add clamps the day, so a template on 31 January gives 28 or
        // 29 February, and the following copy keeps that clamped day.
        for (int i=0;i < qtd;i++){
            cal.add(Calendar.MONTH, 1);
            Date dataPagamento = cal.getTime();

            MovimentacaoRecursos mrcmp = new MovimentacaoRecursos();
            // The codigo is the current time in milliseconds.
            mrcmp.setCodigo(new Date().getTime());
            // Boolean.parseBoolean accepts only "true", ignoring case. A movement whose prevision
            // reads true gets "estimated" installments; any other value gives "mandatory".
            mrcmp.setPrevision(Boolean.parseBoolean(movimentacao.getPrevision()) ? "estimated" : "mandatory");
            mrcmp.setMov_codigo(movimentacao.getCodigo());
            mrcmp.setPayable_type(mrPrius.getPayable_type());
            // The date goes into the same field it was read from on the template: payment_date for
            // salaries, at otherwise. This keeps the next call continuing from the right field.
            if(movimentacao.getPayable_type().equals("employee_expense")){
                mrcmp.setPayment_date(dataPagamento);
            }else{
                mrcmp.setAt(dataPagamento);
            }
            mrcmp.setJob_year_month(DateUtilsGlass.formatDateMMY(dataPagamento));
            mrcmp.setPosition(mrPrius.getPosition());
            mrcmp.setSalary(mrPrius.getSalary());
            mrcmp.setCharges(mrPrius.getCharges());
            mrcmp.setHours(mrPrius.getHours());
            mrcmp.setDescription(mrPrius.getDescription());
            mrcmp.setAllocation(mrPrius.getAllocation());
            // Saved right away, so the new installment is in the database even if the screen is
            // left without saving; descartarMovimentacao deletes such rows for NEW movements.
            mrcmp.save();
            this.arrRecursos.add(mrcmp);
        }

        Log.e("LOG","movimentacao.getPayable_type(): "+movimentacao.getPayable_type());
        // Salaries carry their own amounts per installment, so they are only redrawn; other types
        // split the total again, and recalculaValoresParcelas redraws on its own.
        if(movimentacao.getPayable_type().equals("employee_expense")){
            this.populaCamposForm();
        }else{
            this.recalculaValoresParcelas();
        }
    }

    // [x] - Distribui Valor da Atividade Por Parcelas
    public void recalculaValoresParcelas(){
        // Splits the movement total evenly over the current installments, saves each one, then
        // reloads and redraws. The total is the sum of supply total_cost for supply purchases,
        // total_cost for other_resource_expense, and value for every other type.
        double total = 0;
        int qtdParcelas = arrRecursos.size();

        // INSUMOS
        if (movimentacao.getPayable_type().equals("supply_purchase")) {
            // Only lines held in memory are summed, so edits made in the supply dialog count as
            // soon as they are on the objects in arrInsumos.
            for (MovimentacaoInsumos mInsumos : arrInsumos) {
                total = total + mInsumos.getTotal_cost();
            }
            // SERVICOS
        } else if (movimentacao.getPayable_type().equals("other_resource_expense")) {
            total = movimentacao.getTotal_cost();
            // TODOS
        } else {
            total = movimentacao.getValue();
        }

        double rateio = 0.00;
        // With no installments the share stays 0 and the loop below does nothing. Example: value
        // 1000 over 3 installments gives 333.333… each, with no rounding here.
        if(qtdParcelas != 0) {
            rateio = total / qtdParcelas;
        }

        for(int i = 0;i < qtdParcelas;i++){
            MovimentacaoRecursos amprius = arrRecursos.get(i);
            amprius.setValue(rateio);
            amprius.save();
        }

        // Reloads arrRecursos from the database, which works because every installment was saved
        // in the loop above.
        this.populaCamposForm();
    }

    // [x] - Configura Box de Insumos recebidos via Activity ou BD Local
    public void configInsumos(){
        // Fills the supply lines and, for stored movements, the allocations. A movement fresh from
        // the wizard builds empty lines from the "insumos" extra instead, and its allocations stay
        // as they were.
        Log.e("LOG","configInsumos");

        /**
         *  NOVO    : Pegar list de Insumos Recebidos Via intent
         *  EDICAO  : Pega list de insumos do BD
         * */
        if(!(movimentacao.getUpdated() == Var.NEW && movimentacao.getMovpai_codigo() <= 0 && newMovimentacao))
        {
            // update
            long mcd = movimentacao.getCodigo();
            // Everything except a new movimentacao from the wizard (NEW, no parent, "new" true)
            // reads its allocations and insumos back from the local database by codigo.
            arrAlocacao = MovimentacaoAlocacao.find(MovimentacaoAlocacao.class," movcodigo = " +mcd);
            long mcdi = movimentacao.getCodigo();
            arrInsumos = MovimentacaoInsumos.find(MovimentacaoInsumos.class," movcodigo = " +mcdi);
            Log.e("LOG","arrAlocacao: "+arrAlocacao.size());
            Log.e("LOG","arrInsumos: "+arrInsumos.size());
        }else{
            // new
            List<Map> arrMInsumos = new Gson().fromJson(b.getString("insumos"),List.class);

            // The "insumos" extra is a JSON list of maps whose "json" entry holds an Insumos
            // object. Only the supply codigo and the movement codigo are copied; amount, costs,
            // units and centers stay at their defaults until the supply dialog fills them, and
            // preSave rejects zero values.
            for (Map mi: arrMInsumos ) {
                String json = String.valueOf(mi.get("json"));
                Insumos insumos = new Gson().fromJson(json,Insumos.class);
                MovimentacaoInsumos mInsumos = new MovimentacaoInsumos();
                mInsumos.setIns_codigo(insumos.getCodigo());
                mInsumos.setMov_codigo(movimentacao.getCodigo());
                arrInsumos.add(mInsumos);
            }
        }
    }

    // [x] - Configura Tags salvas no BD Local
    public void configTags(){
        // Loads the movement's selected tags through its PagamentoTags rows. With no rows,
        // arrTagsSel keeps whatever it already held.
        long mcd = movimentacao.getCodigo();
        List<PagamentoTags> arrMPT = PagamentoTags.find(PagamentoTags.class," movcodigo = "+mcd);

        if(!arrMPT.isEmpty()){
            // Starting the list with "0" lets every codigo be appended as ", n" and keeps the IN
            // clause valid. Example: tag codes 5 and 9 give "0, 5, 9".
            String arrTagsId = "0";
            for (PagamentoTags mpt:arrMPT) {
                arrTagsId += ", "+mpt.getTag_codigo();
            }

            arrTagsSel = Tags.find(Tags.class," codigo in ("+arrTagsId+")");
        }
    }

    // [x] - Configura os campos do input de acordo Tipo da Movimentacao
    public void configInput(){
        // Rebuilds arrCampos from a Var table chosen by payable_type. Each table row is {label,
        // field type, status, form key}; only the label and the form key are used, and every field
        // starts with status CHECKED and an empty value.
        Log.e("LOG","movimentacao.getPayable_type(): "+movimentacao.getPayable_type());
        arrCampos = new ArrayList<>();
        Object[][] model = null;

        // The payable_type must be one of the cases below, because model is iterated directly
        // after the switch.
        switch (movimentacao.getPayable_type()) {
            case "employee_expense":
                model = Var.itensFormPessoasSalarios;
                break;
            case "training":
                model = Var.itensFormPessoasTreinamentos;
                break;
            case "supply_purchase":
                // New supply purchases and stored ones use different field tables; crop sales
                // below choose by whether the movement is external.
                if(movimentacao.getUpdated() == Var.NEW){
                    model = Var.itensFormInsumosCompraNova;
                }else{
                    model = Var.itensFormInsumosCompra;
                }
                break;
            case "acquisition":
                model = Var.itensFormMaquinarioCompra;
                break;
            case "maintenance":
                model = Var.itensFormMaquinarioManutenção;
                break;
            case "building_acquisition":
                model = Var.itensFormInstalacoesContrucao;
                break;
            case "building_maintenance":
                model = Var.itensFormPessoasInstalacoesReparos;
                break;
            case "crop_sale":
                if(movimentacao.isExtern()){
                    model = Var.itensFormVendaTransacaoExterna;
                }else{
                    model = Var.itensFormVendaTransacaoInterna;
                }
                break;
            case "other_resource_expense":
                model = Var.itensFormOutrosTransacoes;
                break;
            case "other_expense":
                model = Var.itensFormOutrosOutras;
                break;
            case "herd_sale":
                model = Var.itensFormVendaCompraAnimais;
                break;
        }

        for (Object[] args : model) {
            String label = String.valueOf(args[0]);
            Log.e("LOG","label: "+label);
            String tipoCampo = String.valueOf(args[1]);
            boolean statusCampo = (boolean) args[2];
            // Rows with only three entries get an empty form key, which matches no case in preSave
            // or in the redraw switch, so such a field is drawn with its placeholder only.
            String form = args.length > 3 ? String.valueOf(args[3]) : "";

            CamposAtividade ca = new CamposAtividade();
            ca.setLabel(label);
            ca.setCmpa_codigo(new Date().getTime());
            ca.setMov_codigo(movimentacao.getCodigo());
            ca.setForm(form);
            ca.setValue("");
            ca.setStatus(Var.CHECKED);
            arrCampos.add(ca);
        }
    }

    /**
     * btnOk validates and saves through preSave. Any other item, including the up arrow, closes at
     * once, without the save-or-discard prompt that the back key shows.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.e("LOG","onOptionsItemSelected");
        if (item.getItemId() == R.id.btnOk) {
            try {
                // clone() is used only on the offline salary path of preSave; a failure there is
                // printed and the screen stays open.
                preSave();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        } else {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // [x]
    public void descartarMovimentacao(){
        // Handles the back key. A NEW movement whose prevision string is exactly "false" closes at
        // once. Otherwise a dialog offers btn1, which leaves (after deleting the stored children
        // of a NEW movement), and btn2, which saves through preSave.
        Log.e("LOG","descartarMovimentacao");

        // prevision is compared as an exact string here, while other code parses it with
        // Boolean.parseBoolean.
        if (movimentacao.getUpdated() == Var.NEW &&  movimentacao.getPrevision().equals("false")) {
            finish();
        } else {
            // CANCEL OR SAVE
            View vw = AlertDialogManager.showAlertDialogOptions(this, true, true, "Você tem informações não salvas que serão perdidas. Deseja salvar a Atividade?");
            ((Button) vw.findViewById(R.id.btn1)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only NEW movements lose their stored allocations, supply lines and
                    // installments, all found by the movement codigo. For stored movements, rows
                    // saved earlier by the installment and supply dialogs stay as they are.
                    if (movimentacao.getUpdated() == Var.NEW){
                        long mcd = movimentacao.getCodigo();
                        MovimentacaoAlocacao.deleteAll(MovimentacaoAlocacao.class," movcodigo = " +mcd);
                        long mcdi = movimentacao.getCodigo();
                        MovimentacaoInsumos.deleteAll(MovimentacaoInsumos.class," movcodigo = " +mcdi);
                        long mcdr = movimentacao.getCodigo();
                        MovimentacaoRecursos.deleteAll(MovimentacaoRecursos.class," movcodigo = " +mcdr);
                        Toast.makeText(context, "Atividade descartada", Toast.LENGTH_LONG).show();
                    }

                    AlertDialogManager.dismissDialog();
                    finish();
                }
            });
            ((Button) vw.findViewById(R.id.btn2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialogManager.dismissDialog();
                    try {
                        // If preSave finds missing items it only shows a toast, so the screen
                        // stays open after this button.
                        preSave();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_check_financeiro_back, menu);
        return true;
    }

    // [x] - ATUALIZA ATIVIDADES
    public void preSave() throws CloneNotSupportedException {

        // Builds a list of missing items in msg; an empty list lets the save go ahead. Online, the
        // send runs on a new thread through run(). Offline, salaries become one local movement per
        // installment, and other types are stored with updated set for later sending.
        String msg = "";

        // At least one installment is required, for every payable_type.
        if(arrRecursos.isEmpty()){
            msg += "- Adicione Transações Financeiras\n";
        }

        if(!arrAlocacao.isEmpty()){
            // Allocations must add up to 100, apart from floating point rounding, as 60 + 40 does;
            // 60 + 30 adds a line to msg. An empty allocation list skips the check.
            double allocTotal = 0;
            for (MovimentacaoAlocacao alloc:arrAlocacao) {
                allocTotal+=alloc.getValue();
            }
            Log.e("LOG","total: "+allocTotal);

            if(Math.abs(allocTotal - 100) > 0.000001) {
                msg += "- Alocações devem dar um total de 100%\n";
            }
        }

        // h1 turns false if any supply line is incomplete. For new salary movements and for every
        // supply purchase, each line needs non-zero amount, unit cost, total cost, cost center and
        // business unit. An empty list passes.
        boolean h1 = true;
        if (movimentacao.getUpdated() == Var.NEW && movimentacao.getPayable_type().equals("employee_expense")) {
            // NOVA MOVIMENTACAO DE SALARIOS
            for (MovimentacaoInsumos mInsumos: arrInsumos) {
                if(mInsumos.getAmount() == 0 ||
                        mInsumos.getUnit_cost() == 0 ||
                        mInsumos.getTotal_cost() == 0 ||
                        mInsumos.getCost_center_id() == 0 ||
                        mInsumos.getBusiness_unit_id() == 0){
                    h1 = false;
                }
            }
            // For new salary movements the message is added only when a line failed.
            msg += h1?"":"- Verifique os Insumos";
        }else if(movimentacao.getPayable_type().equals("supply_purchase")) {
            // COMPRA DE INSUMOS
            h1 = true;
            for (MovimentacaoInsumos mInsumos: arrInsumos) {
                if(
                        mInsumos.getBusiness_unit_id() == 0 ||
                        mInsumos.getCost_center_id() == 0 ||
                        mInsumos.getAmount() == 0 ||
                        mInsumos.getUnit_cost() == 0 ||
                        mInsumos.getTotal_cost() == 0){
                    h1 = false;
                }
            }
            msg += h1?"":"- Verifique os Insumos";
        }

        // Each form key in arrCampos maps to a required movement field, and 0 counts as missing.
        // The in/out unit and center keys are required only when business_unit_id is -2 (internal
        // transfer). Example: business_unit_id -1 passes the "business_unit_id" check, since only
        // 0 is reported.
        Log.e("LOG","arrCampos: "+arrCampos.size());
        // INPUT
        for (CamposAtividade lca: arrCampos) {
            String form = lca.getForm();
            Log.e("LOG","CamposAtividade: "+form);
            switch (form){
                case "value":
                    msg+=movimentacao.getValue() == 0 ? "- Valor\n":"";
                    break;
                case "business_unit_id":
                    msg+=movimentacao.getBusiness_unit_id() == 0 ? "- Unidade de Negócio\n":"";
                    break;
                case "business_unit_in":
                    // Example: a transfer with business_unit_in still 0 adds "Unidade de Negócio
                    // Entrada"; the same 0 with any other business_unit_id adds nothing.
                    msg+=(movimentacao.getBusiness_unit_in() == 0 && movimentacao.getBusiness_unit_id() == -2) ? "- Unidade de Negócio Entrada\n":"";
                    break;
                case "business_unit_out":
                    msg+=(movimentacao.getBusiness_unit_out() == 0 && movimentacao.getBusiness_unit_id() == -2) ? "- Unidade de Negócio Saída\n":"";
                    break;
                case "cost_center_id":
                    msg+=movimentacao.getCost_center_id() == 0 ? "- Centro de Custo\n":"";
                    break;
                case "cost_center_in":
                    msg+=(movimentacao.getCost_center_in() == 0 && movimentacao.getBusiness_unit_id() == -2) ? "- Centro de Custo Entrada\n":"";
                    break;
                case "cost_center_out":
                    msg+=(movimentacao.getCost_center_out() == 0 && movimentacao.getBusiness_unit_id() == -2) ? "- Centro de Custo Saída\n":"";
                    break;
            }
        }

        // Any reported item blocks the save, and the branch at the end shows all of them together.
        if (msg.trim().length() == 0) {

            // Connectivity decides the path. The online path stores locally as well before
            // sending, inside run().
            if (HttpUtils.isConnectingToInternet(context)) {
                // ONLINE
                new Thread(this).start();
            } else if(movimentacao.getPayable_type().equals("employee_expense")){
                // Offline salaries: each installment becomes its own Movimentacao, cloned from
                // this one, with a time-based codigo, position 1 and the installment's fields. A
                // fresh installment row is then made under that clone and the original row is
                // deleted.
                for(MovimentacaoRecursos parce : arrRecursos){
                    // clone() is what can throw CloneNotSupportedException, the exception that
                    // preSave declares and that its callers catch.
                    Movimentacao newMov = (Movimentacao) movimentacao.clone();
                    newMov.setCodigo(new Date().getTime());
                    newMov.setPosition(1);
                    newMov.setJob_year_month(parce.getJob_year_month());
                    newMov.setSalary(parce.getSalary());
                    newMov.setCharges(parce.getCharges());
                    newMov.setHours(parce.getHours());
                    newMov.setPayment_date(parce.getPayment_date());
                    newMov.setDescription(parce.getDescription());
                    newMov.setAt(parce.getAt());
                    newMov.setAmount(parce.getAmount());
                    newMov.setValue(parce.getValue());
                    newMov.setDate_payment_id(parce.getDate_payment_id());
                    newMov.save();

                    if(!arrTagsSel.isEmpty()){
                        long mcd = newMov.getCodigo();
                        // Tag rows under the new codigo are cleared before the movement tags are
                        // written with the flag false. Movement-level rows in this class use
                        // false, and installment-level rows use true.
                        PagamentoTags.deleteAll(PagamentoTags.class," movcodigo = " +mcd);

                        for (Tags tag: arrTagsSel) {
                            PagamentoTags mpt = new PagamentoTags(newMov.getCodigo(),tag.getCodigo(),false);
                            mpt.save();
                        }
                    }

                    // The movement's cost center must exist in the local CentroCusto table,
                    // because the first match is taken with get(0). Its factor is copied onto the
                    // new installment.
                    long ccd = movimentacao.getCost_center_id();
                    CentroCusto centrocusto = (CentroCusto) CentroCusto.find(CentroCusto.class, " codigo = " +ccd).get(0);
                    MovimentacaoRecursos amprius = new MovimentacaoRecursos();
                    amprius.setPosition(1);
                    amprius.setPayable_type(newMov.getPayable_type());
                    amprius.setJob_year_month(parce.getJob_year_month());
                    amprius.setSalary(parce.getSalary());
                    amprius.setCharges(parce.getCharges());
                    amprius.setHours(parce.getHours());
                    amprius.setAt(parce.getPayment_date());
                    amprius.setPayment_date(parce.getPayment_date());
                    amprius.setDescription(parce.getDescription());
                    amprius.setMov_codigo(newMov.getCodigo());
                    amprius.setFactor(centrocusto.getFactor());
                    amprius.save();

                    // The old installment's own tags are copied to the new installment's codigo
                    // with the flag true.
                    for (Tags tag:parce.getTags()) {
                        PagamentoTags mPrius = new PagamentoTags(amprius.getCodigo(),tag.getCodigo(),true);
                        mPrius.save();
                    }

                    // Deleted only after its copy is saved, so each installment ends up attached
                    // to its own cloned movement.
                    parce.delete();
                }

                Alert.TOAST(context,"(Sem conexão 'Internet'): Movimentação Processada com Sucesso");
                // Result code 99 tells the caller that the movement was processed, and the offline
                // branches use the same code as the online one.
                setResult(99);
                finish();
            } else {
                // As in the salary branch, each parcel takes the movimentacao's payable_type and
                // its cost center's factor, so the Contas lists show it. A supply purchase has its
                // cost centers on its lines, so the first line's is used.
                long ccd = movimentacao.getCost_center_id() == 0 && !arrInsumos.isEmpty() ? arrInsumos.get(0).getCost_center_id() : movimentacao.getCost_center_id();
                // The codigo is bound as a query argument. With no match the list is empty, the
                // inner loop never runs, and factor is left as it was.
                List<CentroCusto> centros = CentroCusto.find(CentroCusto.class, " codigo = ?", String.valueOf(ccd));
                for (MovimentacaoRecursos parce : arrRecursos) {
                    parce.setPayable_type(movimentacao.getPayable_type());
                    for (CentroCusto centrocusto : centros)
                        parce.setFactor(centrocusto.getFactor());
                }
                this.saveArrMovement();
                // A record marked UPDATED becomes UPDATE; any other state, UPDATE included,
                // becomes NEW. This is saved together with the rest.
                movimentacao.setUpdated(movimentacao.getUpdated() == Var.UPDATED ? Var.UPDATE : Var.NEW);
                movimentacao.save();
                Alert.TOAST(context, "(Sem conexão 'Internet'): Movimentação Processada com Sucesso");
                setResult(99);
                finish();
            }

        }else{
            // Lists every missing item in one toast; nothing is saved on this path.
            Alert.TOAST(context,"Verifique os seguintes itens:\n\n"+msg);
        }
    }

    /**
     * Points every installment, supply line and allocation held in memory at the current movement
     * codigo and saves it. Callers must have the final codigo set first, since rows are re-linked
     * by that value.
     */
    public void saveArrMovement(){
        for(MovimentacaoRecursos parce : arrRecursos){
            parce.setMov_codigo(movimentacao.getCodigo());
            parce.save();
        }

        for (MovimentacaoInsumos mInsumo: arrInsumos) {
            mInsumo.setMov_codigo(movimentacao.getCodigo());
            mInsumo.save();
        }

        for (MovimentacaoAlocacao alloc: arrAlocacao) {
            alloc.setMov_codigo(movimentacao.getCodigo());
            alloc.save();
        }
    }

    // [x] - SALVA MOVIMENTACOES
    @Override
    public void run() {
        // Runs on the worker thread started by preSave. It shows a progress dialog on the UI
        // thread, saves the movement and its children locally, then sends to the API: one request
        // per installment for salaries, one request for every other type. Dialogs and results are
        // posted back through runOnUiThread and handErr.
        try {

            // The worker thread gets a Looper if it lacks one, because Android calls such as Toast
            // need a Looper on the calling thread. loop() is never called, so nothing is
            // dispatched on it.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            // Built and shown on the UI thread. Its bar is set to 0 of 100 and never advanced in
            // this method; it only blocks the screen, since it cannot be cancelled by back or by
            // touch.
            runOnUiThread(new Runnable() {
                public void run() {
                    progress = new ProgressDialog(PessoaAtividadeMovimentacao.this,R.style.dialogWindow);
                    progress.setCustomTitle(LayoutInflater.from(context).inflate(R.layout.alert,null));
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

            // SALVANDO MOVIMENTACAO
            movimentacao.save();
            // With the movement saved just above, its children are re-linked and saved, so the
            // local records match what is sent even when the request fails.
            this.saveArrMovement();
            // Movement tag rows are replaced: all rows for this codigo are removed, then one row
            // is added per selected tag.
            PagamentoTags.deleteAll(PagamentoTags.class, " movcodigo = ?", String.valueOf(movimentacao.getCodigo()));
            if(!arrTagsSel.isEmpty()){
                for (Tags tag: arrTagsSel) {
                    PagamentoTags mpt = new PagamentoTags();
                    mpt.setMov_codigo(movimentacao.getCodigo());
                    mpt.setTag_codigo(tag.getCodigo());
                    mpt.save();
                }
            }

            String retorno = "";
            HttpUtils restClient = new HttpUtils();
            // The result here is discarded; each request below fetches the headers again.
            JaltezoUtils.getHeaders(context);

            // ENVIA UMA POR PARCELA SE FOR EMPLOYEE_EXPENSE
            if(movimentacao.getPayable_type().equals("employee_expense")){
                /** MODELO TRANSACAO **/
                String errosParcelas = null;
                // Each installment is sent alone. A clone of the movement carries that
                // installment's fields under a fresh time-based codigo, and the serializer
                // receives both the clone and the original.
                for (int i = 0; i < arrRecursos.size(); i++) {
                    MovimentacaoRecursos amprius = arrRecursos.get(i);

                    // The clone and its tag rows are saved locally before the request, whatever
                    // the response turns out to be.
                    Movimentacao newMov = (Movimentacao) movimentacao.clone();
                    newMov.setCodigo(new Date().getTime());
                    newMov.setPosition(1);
                    newMov.setJob_year_month(amprius.getJob_year_month());
                    newMov.setSalary(amprius.getSalary());
                    newMov.setCharges(amprius.getCharges());
                    newMov.setHours(amprius.getHours());
                    newMov.setPayment_date(amprius.getPayment_date());
                    newMov.setDescription(amprius.getDescription());
                    newMov.setAt(amprius.getAt());
                    newMov.setAmount(amprius.getAmount());
                    newMov.setValue(amprius.getValue());
                    newMov.setDate_payment_id(amprius.getDate_payment_id());
                    newMov.save();

                    if(!arrTagsSel.isEmpty()){
                        for (Tags tag: arrTagsSel) {
                            PagamentoTags mpt = new PagamentoTags();
                            mpt.setMov_codigo(newMov.getCodigo());
                            mpt.setTag_codigo(tag.getCodigo());
                            mpt.save();
                        }
                    }
                    String jsonBody = CreateJsonAtualize.getURLPurchases(movimentacao);
                    String body = CreateJsonAtualize.serializePurchasesJson(newMov,movimentacao);

                    // Installments never synced (recm_novo) are created with POST, and the others
                    // are updated with PUT on the same path.
                    if (amprius.isRecm_novo()) {
                        retorno = restClient.post("api/v1" + jsonBody, JaltezoUtils.getHeaders(context), body);
                    } else {
                        retorno = restClient.put("api/v1" + jsonBody, JaltezoUtils.getHeaders(context), body);
                    }

                    // Gson reads the body into a Map; a missing "errors" key counts as success for
                    // this installment.
                    Map<String,Object> mapEnvio = new Gson().fromJson(retorno,Map.class);

                    if(mapEnvio.get("errors") == null){
                        if(movimentacao.getPayable_type().equals("employee_expense")){
                            Map<String, Object> dp = (Map<String, Object>) mapEnvio.get("employee_expense");
                            List<Map<String, Object>> arrDP = (List<Map<String, Object>>) dp.get("date_payments");
                            // The new server id comes from employee_expense.date_payments[0].id.
                            // Gson parses JSON numbers as Double, so the value goes through String
                            // and double before the cast: 123.0 becomes 123.
                            long codigo = (long) Double.parseDouble(String.valueOf(arrDP.get(0).get("id")));
                            CentroCusto centrocusto = (CentroCusto) CentroCusto.find(CentroCusto.class, " codigo = " +movimentacao.getCost_center_id()).get(0);

                            // The installment takes the server id as its codigo and moves under
                            // the clone, with its date copied from payment_date and its factor
                            // from the movement's cost center.
                            amprius.setAt(amprius.getPayment_date());
                            amprius.setCodigo(codigo);
                            amprius.setPosition(1);
                            amprius.setPayable_type(movimentacao.getPayable_type());
                            amprius.setFactor(centrocusto.getFactor());
                            amprius.setMov_codigo(newMov.getCodigo());
                            amprius.save();

                            // Only the last installment closes the dialog and decides the outcome.
                            // If any earlier installment failed, the form is reloaded and that
                            // error is shown; otherwise the screen returns 99 and closes.
                            if(i == (arrRecursos.size()-1)){
                                runOnUiThread(dismissProgress);
                                if(errosParcelas != null){
                                    this.populaCamposForm();
                                    handErr.sendMessage(JaltezoUtils.sendMessage(errosParcelas));
                                }else{
                                    this.setResult(99);
                                    Alert.TOAST(context, "Movimentação enviada com sucesso!");
                                    this.finish();
                                }
                            }
                        }else{
                            // Processa a movimentacao financeira
                            boolean sucess = MovimentacaoUtils.saveMovimentacao(movimentacao,mapEnvio);

                            if(i == (arrRecursos.size()-1)){
                                runOnUiThread(dismissProgress);
                                this.setResult(99);
                                Alert.TOAST(context, sucess ? "Movimentação enviada com sucesso!" : "Ocorreu um erro ao enviar a movimentação");
                                this.finish();
                            }
                        }
                    }else{
                        // IF ERROS;
                        String erros = String.valueOf(mapEnvio.get("errors"));
                        // The error list prints as "[...]" through String.valueOf, so the brackets
                        // are stripped. Example: ["Invalid date"] gives "Invalid date".
                        erros = erros.replace("[","").replace("]","");
                        errosParcelas = erros;
                        // A failure puts the movement back to NEW and stores the errors prefixed
                        // with "*", so it remains to be sent again.
                        movimentacao.setUpdated(Var.NEW);
                        movimentacao.setErrormessage("*"+erros);
                        movimentacao.save();

                        // The failed installment stays under the original movement, with its
                        // position set to its 1-based index.
                        amprius.setPosition(i+1);
                        amprius.setMov_codigo(movimentacao.getCodigo());
                        amprius.save();

                        // When the last installment itself fails, its own errors are shown instead
                        // of the saved earlier ones.
                        if(i == (arrRecursos.size()-1)){
                            runOnUiThread(dismissProgress);
                            this.populaCamposForm();
                            handErr.sendMessage(JaltezoUtils.sendMessage(erros));
                        }
                    }
                }
            }else{
                /** OUTROS **/
                /** MODELO TRANSACAO **/
                String jsonBody = CreateJsonAtualize.getURLPurchases(movimentacao);
                // Other types send the whole movement once: PUT for anything already stored and
                // POST for NEW.
                String body = CreateJsonAtualize.serializePurchasesJson(movimentacao);
                Log.e("LOG", "BODY: " + body);

                if(!(movimentacao.getUpdated() == Var.NEW)){
                    retorno = restClient.put("api/v1" + jsonBody, JaltezoUtils.getHeaders(context), body);
                }else{
                    retorno = restClient.post("api/v1" + jsonBody, JaltezoUtils.getHeaders(context), body);
                }

                Log.e("LOG", "retorno: " + retorno);
                Map<String,Object> mapEnvio = new Gson().fromJson(retorno,Map.class);
                Log.e("LOG", "retornoMap: " + mapEnvio);

                // An "errors" list shows and stores its first message on the movement. A single
                // "error" value is only shown. In both cases the screen stays open.
                if(mapEnvio.containsKey("errors")){
                    runOnUiThread(dismissProgress);
                    String erros = (String) ((List) mapEnvio.get("errors")).get(0);
                    movimentacao.setErrormessage(erros);
                    movimentacao.save();
                    handErr.sendMessage(JaltezoUtils.sendMessage(erros));
                }else if(mapEnvio.get("error") != null){
                    runOnUiThread(dismissProgress);
                    handErr.sendMessage(JaltezoUtils.sendMessage(String.valueOf(mapEnvio.get("error"))));
                }else{
                    // Uma unica resposta pode trazer varias Solicitações de Compra
                    boolean success = true;

                    // A new supply purchase can come back as several purchases under
                    // "supply_purchases". Each one is wrapped as {payable_type: purchase}, so that
                    // MovimentacaoUtils.saveMovimentacao gets the same shape as a single response,
                    // and one failed save marks the whole result as failed.
                    if(movimentacao.getPayable_type().equals("supply_purchase") && (movimentacao.getUpdated() == Var.NEW)){
                        // SOLICITACOES DE COMPRA ENVIADAS
                        List<Object> arrPurchases = (List<Object>) mapEnvio.get("supply_purchases");
                        for (Object objPurchase: arrPurchases) {
                            Map<String,Object> dataPurchase = new HashMap<>();
                            dataPurchase.put(movimentacao.getPayable_type(),objPurchase);

                            if(!MovimentacaoUtils.saveMovimentacao(movimentacao,dataPurchase)){
                                success = false;
                            }
                        }
                    }else{
                        // Processa a movimentacao financeira
                        if(!MovimentacaoUtils.saveMovimentacao(movimentacao,mapEnvio)){
                            success = false;
                        }
                    }

                    // Whether or not local processing of the response succeeded, the screen
                    // returns 99 and closes; only the toast text differs.
                    runOnUiThread(dismissProgress);
                    this.setResult(99);
                    Alert.TOAST(context, success ? "Movimentação enviada com sucesso!" : "Ocorreu um erro ao enviar a movimentação");
                    this.finish();
                }

            }

        } catch (Exception e) {
            // Any exception ends the send here; it is logged, the progress dialog is closed and an
            // error is shown.
            Log.e("LOG", "E: " + e.getMessage());
            e.printStackTrace();
            // Queued behind the creation runnable, so the dialog exists by the time this runs even
            // when the failure happens right after the thread starts.
            runOnUiThread(dismissProgress);
            handErr.sendMessage(JaltezoUtils.sendMessage("Ocorreu um erro ao enviar a movimentação"));
        }
    }

    /**
     * Bound to the main Looper, so the worker thread can send error text safely; msg.obj is shown
     * in a one-button dialog.
     */
    Handler handErr = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message msg){
            View vw = AlertDialogManager.showAlertDialogOptions(PessoaAtividadeMovimentacao.this,true,true,String.valueOf(msg.obj));
            // btn1 is hidden and btn2 becomes an OK button that only closes the dialog; the screen
            // stays open so the user can correct and resend.
            vw.findViewById(R.id.btn1).setVisibility(View.GONE);
            Button btn2 = (Button) vw.findViewById(R.id.btn2);
            btn2.setText("OK");
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v){
                    AlertDialogManager.hideDialog();
                }
            });
        }
    };

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the save-or-discard prompt instead of calling super.onKeyDown. The
        // method returns false for every key.
        Log.e("LOG","onKeyDown: "+keyCode);
        if(keyCode == KeyEvent.KEYCODE_BACK){
            descartarMovimentacao();
        }
        return false;
    }

    /**
     * Reloads what the form shows from the database and from the movement, then posts a redraw.
     * The order matters: configInput rebuilds arrCampos, and addItensTransferencia appends to that
     * new list, so repeated calls never duplicate fields.
     */
    public void populaCamposForm(){
        this.configTags();
        this.configInput();

        String addSql = Var.sqlAddPayment;
        long mcd = movimentacao.getCodigo();
        // Selects the installments of this movement that are not flagged destroy, with the
        // Var.sqlAddPayment clause added. Rows flagged on removal therefore drop out of the list.
        arrRecursos = MovimentacaoRecursos.find(MovimentacaoRecursos.class," 1=1 "+addSql+" and destroy == 0 and movcodigo = " +mcd);
        Log.e("LOG","arrRecursos: "+arrRecursos.size());

        // New transfers (business unit -2) get the four in/out unit and center fields, and their
        // allocation list is reset to empty.
        if(movimentacao.getUpdated() == Var.NEW && movimentacao.getBusiness_unit_id() == -2){
            this.addItensTransferencia();
        }
        // Posted rather than drawn inline. run() calls this method from its worker thread, and
        // handOkList is bound to the main thread, so the views are still built on the UI thread.
        handOkList.sendMessage(handOkList.obtainMessage());
    }

    /**
     * Rebuilds scrollPerguntas from nothing on every message, in this order: date rows,
     * installments, supply lines, the other fields, then allocation rows. It holds no state of its
     * own; it reads arrCampos, arrRecursos, arrInsumos and arrAlocacao as they are when the
     * message is handled.
     */
    @SuppressLint("HandlerLeak")
    Handler handOkList = new Handler(){

        public void handleMessage(Message msg){
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            scrll = (LinearLayout)findViewById(R.id.scrollPerguntas);
            // All rows are removed first, so each redraw starts from an empty container.
            scrll.removeAllViews();
            scrll.removeAllViewsInLayout();

            // INPUT
            for (CamposAtividade ca : arrCampos) {
                final String label = ca.getLabel();
                final String form = ca.getForm();

                // Date fields come first. A tap sends {"message":"at","type":"campos"} to
                // handAdminResources, which opens a date picker.
                if (form.equals("at")) {
                    View vwItemFormAt = inflater.inflate(R.layout.forms_cell, null);
                    vwItemFormAt.findViewById(R.id.imgStatusRecurso).setVisibility(View.GONE);
                    LinearLayout lnlRootAt = (LinearLayout) vwItemFormAt.findViewById(R.id.lnlRoot);

                    lnlRootAt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!form.equals("dinamic_filters") && !form.equals("total_cost") && !form.equals("total_value")) {
                                Map<String,Object> dataIntent = new HashMap<>();
                                dataIntent.put("message", ca.getForm());
                                dataIntent.put("type", "campos");
                                Message msg = new Message();
                                msg.obj = new Gson().toJson(dataIntent);
                                handAdminResources.dispatchMessage(msg);
                            }
                        }
                    });

                    final ImageView imgAt = (ImageView) vwItemFormAt.findViewById(R.id.imgStatusRecurso);

                    TextView txtLabelAt = (TextView) vwItemFormAt.findViewById(R.id.txtLabel);
                    txtLabelAt.setText(label);

                    TextView txtDescriptionAt = (TextView) vwItemFormAt.findViewById(R.id.txtDescricao);
                    txtDescriptionAt.setPadding(0, pxdp16, pxdp8, pxdp16);
                    txtDescriptionAt.setText("Selecione para continuar");
                    // The placeholder set on the line before is replaced at once by the movement
                    // date in long form.
                    txtDescriptionAt.setText(DateUtilsGlass.formatDateExtenso(movimentacao.getAt()));
                    scrll.addView(vwItemFormAt);
                }
            }

            // Salary installments get one detailed row each. Other types get a single block with
            // counters and one compact row per installment.
            if(!arrRecursos.isEmpty()){
                if(movimentacao.getPayable_type().equals("employee_expense")) {
                    /** TRANSACOES */
                    for (MovimentacaoRecursos recm:arrRecursos) {

                        final MovimentacaoRecursos mrcmp = recm;
                        View vwItemFormAt = inflater.inflate(R.layout.forms_financeiro_total_cell, null);
                        LinearLayout lnlRootAt = (LinearLayout) vwItemFormAt.findViewById(R.id.lnlRoot);

                        lnlRootAt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                novoRecurso = mrcmp;
                                handNewItem.dispatchMessage(handNewItem.obtainMessage());
                            }
                        });

                        TextView txtItem1 = (TextView) vwItemFormAt.findViewById(R.id.txtItem1);
                        txtItem1.setText(recm.getJob_year_month());

                        TextView txtItem2 = (TextView) vwItemFormAt.findViewById(R.id.txtItem2);
                        txtItem2.setText(FloatUtils.formataMoeda(recm.getSalary()));

                        TextView txtItem3 = (TextView) vwItemFormAt.findViewById(R.id.txtItem3);
                        txtItem3.setText(FloatUtils.formataMoeda(recm.getCharges()));

                        TextView txtItem4 = (TextView) vwItemFormAt.findViewById(R.id.txtItem4);
                        txtItem4.setText(String.valueOf(recm.getHours()));

                        TextView txtItem5 = (TextView) vwItemFormAt.findViewById(R.id.txtItem5);
                        txtItem5.setText(DateUtilsGlass.formatDate(recm.getPayment_date()));

                        TextView txtItem6 = (TextView) vwItemFormAt.findViewById(R.id.txtItem6);
                        // An allocation of exactly 100 reads as operated hours; any other value
                        // reads as planned hours. The salary editor uses the same rule for its
                        // radio buttons.
                        txtItem6.setText(recm.getAllocation() == 100 ? "Horas Operadas" : "Horas Previstas");

                        TextView txtItem7 = (TextView) vwItemFormAt.findViewById(R.id.txtItem7);
                        txtItem7.setText(recm.getDescription());

                        ImageButton btnRemove = (ImageButton) vwItemFormAt.findViewById(R.id.btnRemove);
                        btnRemove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                View vw = AlertDialogManager.showAlertDialogOptions(context,true, true, "Deseja realmente remover a transação?");
                                ((Button) vw.findViewById(R.id.btn1)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        AlertDialogManager.hideDialog();
                                    }
                                });
                                ((Button) vw.findViewById(R.id.btn2)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        AlertDialogManager.hideDialog();
                                        Alert.TOAST(context,"Transação removida com sucesso");
                                        // Installments never synced are deleted outright. Synced
                                        // ones are flagged destroy and saved, which removes them
                                        // from the installment query while keeping the row.
                                        if(recm.isRecm_novo()){
                                            recm.delete();
                                        }else{
                                            recm.setDestroy(true);
                                            recm.save();
                                        }
                                        // The list is reloaded first, so the split that follows
                                        // uses only the remaining installments.
                                        populaCamposForm();
                                        recalculaValoresParcelas();
                                    }
                                });
                            }
                        });

                        scrll.addView(vwItemFormAt);
                    }
                }else{
                    // OUTROS TIPOS DE ATIVIDADES
                    View v = inflater.inflate(R.layout.movimentacao_realizacao, null);
                    // Only the item container is used; the list view in the same layout stays
                    // hidden.
                    v.findViewById(R.id.lv_listagem).setVisibility(View.GONE);
                    v.findViewById(R.id.scrollItens).setVisibility(View.VISIBLE);

                    TextView txtInfoVencidas = (TextView) v.findViewById(R.id.txtInfoVencidas);
                    TextView txtInfoAVencer = (TextView) v.findViewById(R.id.txtInfoAVencer);
                    TextView txtInfoPagas = (TextView) v.findViewById(R.id.txtInfoPagas);
                    LinearLayout scrollPerguntas = (LinearLayout) v.findViewById(R.id.scrollPerguntas);

                    // Counters for the block header, filled by the classification inside the loop.
                    int pagasQtd = 0, vencidasQtd = 0, avencerQtd = 0;

                    for (MovimentacaoRecursos mPrius:arrRecursos) {
                        final MovimentacaoRecursos mrcmp = mPrius;
                        final View view = inflater.inflate(R.layout.movimentacaoplanejada_cell, null);
                        LinearLayout lnlRoot = (LinearLayout) view.findViewById(R.id.lnlRoot);

                        // Installments already realized get no row listener, so they cannot be
                        // reopened for editing.
                        if(!mPrius.getPrevision().equals("realized")){
                            lnlRoot.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    realizandoRecurso = false;
                                    novoRecurso = mrcmp;
                                    handNewItem.dispatchMessage(handNewItem.obtainMessage());
                                }
                            });
                        }

                        final ImageView imgStatus = (ImageView) view.findViewById(R.id.imgStatus);

                        // When the movement is not a prevision, the icon is a checkbox: checked
                        // for realized rows, while a tap on an unchecked one opens the editor in
                        // paying mode. Prevision movements show an edit icon with no listener.
                        if(!Boolean.parseBoolean(movimentacao.getPrevision())){
                            if(mPrius.getPrevision().equals("realized")){
                                imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_on);
                            }else{
                                imgStatus.setBackgroundResource(R.mipmap.ic_checkbox_off);
                                imgStatus.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        realizandoRecurso = true;
                                        novoRecurso = mrcmp;
                                        handNewItem.dispatchMessage(handNewItem.obtainMessage());
                                    }
                                });
                            }
                        }else{
                            imgStatus.setBackgroundResource(R.mipmap.edit);
                        }

                        ImageView imgPrevision = (ImageView) view.findViewById(R.id.imgPrevision);

                        // Each installment lands in exactly one counter: realized first, then
                        // overdue by ActivityStateUtils.atividadeAtrasada on its date, otherwise
                        // still to fall due. Example: one realized and two past-due installments
                        // show (2) VENCIDAS, (0) A VENCER, (1) PAGAS.
                        if(mPrius.getPrevision().equals("realized")){
                            imgPrevision.setBackgroundResource(R.mipmap.ic_status_realized);
                            pagasQtd++;
                        }else if(ActivityStateUtils.atividadeAtrasada(mPrius.getAt())){
                            imgPrevision.setBackgroundResource(R.mipmap.ic_status_expired);
                            vencidasQtd++;
                        }else{
                            imgPrevision.setBackgroundResource(R.mipmap.ic_status_obligatory);
                            avencerQtd++;
                        }

                        TextView txtValor = (TextView) view.findViewById(R.id.txtValor);
                        txtValor.setText(FloatUtils.formataMoeda(mPrius.getValue()));

                        String filtros = "";
                        long mcd = mPrius.getCodigo();
                        // Tags linked to this installment through PAGCODIGO; the names are joined
                        // with ", ", which leaves a trailing separator.
                        List<Tags> arrTags = Tags.find(Tags.class," exists(select 1 from PAGAMENTO_TAGS tag where tag.TAGCODIGO = CODIGO and tag.PAGCODIGO = "+mcd+")");
                        for (Tags tags : arrTags) {
                            filtros += tags.getName()+", ";
                        }

                        TextView txtFiltrosDinamicos = (TextView) view.findViewById(R.id.txtFiltrosDinamicos);
                        txtFiltrosDinamicos.setText(filtros);

                        TextView txtData = (TextView) view.findViewById(R.id.txtData);
                        txtData.setText(DateUtilsGlass.formatDate(mPrius.getAt()));
                        scrollPerguntas.addView(view);
                    }

                    txtInfoVencidas.setText("("+vencidasQtd +") VENCIDAS");
                    txtInfoAVencer.setText("("+avencerQtd+") A VENCER");
                    txtInfoPagas.setText("("+pagasQtd+") PAGAS");

                    scrll.addView(v);
                }
            }

            // INSUMOS
            for (MovimentacaoInsumos movi : arrInsumos) {
                // A tap selects the line and opens the supply dialog. Each line's supply must
                // exist locally, because the name is read through get(0).
                Log.e("LOG","movi: "+new Gson().toJson(movi));
                View vwItemFormAt = inflater.inflate(R.layout.insumos3_cell, null);
                vwItemFormAt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modelMovimentacaoInsumos = movi;
                        onclickInsumo.onClick(null);
                    }
                });

                // NOME INSUMO
                long ic = movi.getIns_codigo();
                Insumos insumos = (Insumos) Insumos.find(Insumos.class, " codigo = " +ic).get(0);
                TextView txtLabelAt = (TextView) vwItemFormAt.findViewById(R.id.txtLabel);
                txtLabelAt.setText(insumos.getName());

                LinearLayout lnlCentroCusto = (LinearLayout) vwItemFormAt.findViewById(R.id.lnlCentroCusto);
                TextView txtCentroCusto = (TextView) vwItemFormAt.findViewById(R.id.txtCentroCusto);

                // Names are looked up only for positive codes; 0 leaves the text as the layout has
                // it.
                if(movi.getCost_center_id() > 0){
                    long ccd = movi.getCost_center_id();
                    CentroCusto cc = (CentroCusto) CentroCusto.find(CentroCusto.class, " codigo = " + ccd).get(0);
                    txtCentroCusto.setText(cc.getName());
                }

                LinearLayout lnlCentroCustoEntrada = (LinearLayout) vwItemFormAt.findViewById(R.id.lnlCentroCustoEntrada);
                TextView txtCentroCustoEntrada = (TextView) vwItemFormAt.findViewById(R.id.txtCentroCustoEntrada);

                if(movi.getCost_center_in() > 0){
                    long ccd = movi.getCost_center_in();
                    CentroCusto cc = (CentroCusto) CentroCusto.find(CentroCusto.class, " codigo = " +ccd).get(0);
                    txtCentroCustoEntrada.setText(cc.getName());
                }

                LinearLayout lnlCentroCustoSaida = (LinearLayout) vwItemFormAt.findViewById(R.id.lnlCentroCustoSaida);
                TextView txtCentroCustoSaida = (TextView) vwItemFormAt.findViewById(R.id.txtCentroCustoSaida);

                if(movi.getCost_center_out() > 0){
                    long ccd = movi.getCost_center_out();
                    CentroCusto cc = (CentroCusto) CentroCusto.find(CentroCusto.class, " codigo = " +ccd).get(0);
                    txtCentroCustoSaida.setText(cc.getName());
                }

                LinearLayout lnlUnidade = (LinearLayout) vwItemFormAt.findViewById(R.id.lnlUnidade);
                TextView txtUnidade = (TextView) vwItemFormAt.findViewById(R.id.txtUnidade);

                // Business unit -1 and -2 are not records but choices, shown as fixed labels for
                // cost allocation and internal transfer.
                if(movi.getBusiness_unit_id() == -1){
                    txtUnidade.setText("Via alocação de Custo");
                }else if(movi.getBusiness_unit_id() == -2){
                    txtUnidade.setText("Transferencia Interna");
                }else if(movi.getBusiness_unit_id() > 0){
                    long buiz = movi.getBusiness_unit_id();
                    UnidadeNegocio unidade = (UnidadeNegocio) UnidadeNegocio.find(UnidadeNegocio.class, " codigo = " + buiz).get(0);
                    txtUnidade.setText(unidade.getName());
                }

                LinearLayout lnlUnidadeEntrada = (LinearLayout) vwItemFormAt.findViewById(R.id.lnlUnidadeEntrada);
                TextView txtUnidadeEntrada = (TextView) vwItemFormAt.findViewById(R.id.txtUnidadeEntrada);

                if(movi.getBusiness_unit_in() > 0){
                    long buiz = movi.getBusiness_unit_in();
                    UnidadeNegocio unidade = (UnidadeNegocio) UnidadeNegocio.find(UnidadeNegocio.class, " codigo = " +buiz).get(0);
                    txtUnidadeEntrada.setText(unidade.getName());
                }

                LinearLayout lnlUnidadeSaida = (LinearLayout) vwItemFormAt.findViewById(R.id.lnlUnidadeSaida);
                TextView txtUnidadeSaida = (TextView) vwItemFormAt.findViewById(R.id.txtUnidadeSaida);

                if(movi.getBusiness_unit_out() > 0){
                    long buiz = movi.getBusiness_unit_out();
                    UnidadeNegocio unidade = (UnidadeNegocio) UnidadeNegocio.find(UnidadeNegocio.class, " codigo = " +buiz).get(0);
                    txtUnidadeSaida.setText(unidade.getName());
                }

                // The entry and exit rows are shown only for internal transfers.
                if(movi.getBusiness_unit_id() == -2){
                    lnlCentroCustoEntrada.setVisibility(View.VISIBLE);
                    lnlCentroCustoSaida.setVisibility(View.VISIBLE);
                    lnlUnidadeEntrada.setVisibility(View.VISIBLE);
                    lnlUnidadeSaida.setVisibility(View.VISIBLE);
                }else{
                    lnlCentroCustoEntrada.setVisibility(View.GONE);
                    lnlCentroCustoSaida.setVisibility(View.GONE);
                    lnlUnidadeEntrada.setVisibility(View.GONE);
                    lnlUnidadeSaida.setVisibility(View.GONE);
                }

                final TextView txtQuantidade = (TextView) vwItemFormAt.findViewById(R.id.txtQuantidade);
                txtQuantidade.setText(String.valueOf(movi.getAmount()));

                LinearLayout lnlQuantidade = (LinearLayout) vwItemFormAt.findViewById(R.id.lnlQuantidade);

                TextView txtCustoUnitario = (TextView) vwItemFormAt.findViewById(R.id.txtCustoUnitario);
                txtCustoUnitario.setText(FloatUtils.formataMoeda(movi.getUnit_cost()));

                TextView txtCustoTotal = (TextView) vwItemFormAt.findViewById(R.id.txtCustoTotal);
                txtCustoTotal.setText(FloatUtils.formataMoeda(movi.getTotal_cost()));

                // For lines paid through cost allocation, every business unit of the line's cost
                // center gets a sub-row with its stored percentage, or 0% when there is none.
                if(movi.getBusiness_unit_id() == -1){
                    LinearLayout lnlRoot = (LinearLayout)vwItemFormAt.findViewById(R.id.lnlRoot);

                    long ccid = movi.getCost_center_id();
                    List<UnidadeNegocio> arrUnidades = UnidadeNegocio.find(UnidadeNegocio.class, " centrocusto = " +ccid);

                    for (UnidadeNegocio unidade : arrUnidades) {
                        View vd = inflater.inflate(R.layout.insumos2_cell, null);
                        TextView txtInsumoCell = (TextView) vd.findViewById(R.id.txtLabel);
                        txtInsumoCell.setText("Alocaçao - "+unidade.getName());

                        TextView txtDescriptionAt = (TextView) vd.findViewById(R.id.txtDescription);
                        long mcdi =movimentacao.getCodigo(), icd = insumos.getCodigo(), uidi = unidade.getCodigo();
                        List<MovimentacaoAlocacao> arrALL = MovimentacaoAlocacao.find(MovimentacaoAlocacao.class, " movcodigo = " +mcdi+ " and inscodigo = " +icd+ " and unicodigo = "+uidi);

                        if(arrALL.isEmpty()){
                            txtDescriptionAt.setText("0%");
                        }else{
                            // The percentage is cut to a whole number, so 33.7 shows as 33%.
                            txtDescriptionAt.setText((long)arrALL.get(0).getValue()+"%");
                        }

                        lnlRoot.addView(vd);
                    }
                }

                scrll.addView(vwItemFormAt);
            }

            // INPUT
            for (CamposAtividade ca:arrCampos) {
                // All fields other than the date come after the installments and supplies. A tap
                // sends the form key to handAdminResources, except for total_cost and total_value,
                // which are only computed.
                final Map<String,Object> dataIntent = new HashMap<>();
                final String label = ca.getLabel();
                final String form = ca.getForm();

                if (!form.equals("at")) {
                    View vwItemForm = inflater.inflate(R.layout.forms_cell, null);
                    vwItemForm.findViewById(R.id.imgStatusRecurso).setVisibility(View.GONE);
                    LinearLayout lnlRoot = (LinearLayout) vwItemForm.findViewById(R.id.lnlRoot);

                    lnlRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!form.equals("total_cost") && !form.equals("total_value")) {
                                dataIntent.put("message", ca.getForm());
                                dataIntent.put("type", "campos");
                                Message msg = new Message();
                                msg.obj = new Gson().toJson(dataIntent);
                                handAdminResources.dispatchMessage(msg);
                            }
                        }
                    });

                    ImageView imgStatus = (ImageView) vwItemForm.findViewById(R.id.imgStatusRecurso);

                    TextView txtLabel = (TextView) vwItemForm.findViewById(R.id.txtLabel);
                    txtLabel.setText(label);

                    TextView txtDescription = (TextView) vwItemForm.findViewById(R.id.txtDescricao);
                    txtDescription.setPadding(0, pxdp16, pxdp8, pxdp16);
                    txtDescription.setText("Selecione para continuar");

                    Log.e("LOG","type: "+form);
                    // Each case replaces the placeholder only when the movement holds a value for
                    // that key; keys not listed keep "Selecione para continuar".
                    switch (form) {
                        // GERAIS
                        case "value":
                            if (movimentacao.getValue() > 0) {
                                txtDescription.setText("R$ " + FloatUtils.formataMoedaNrs(movimentacao.getValue()));
                            }
                            break;
                        case "invoice":
                            if (movimentacao.getInvoice().trim().length() > 0) {
                                txtDescription.setText(String.valueOf(movimentacao.getInvoice()));
                            }
                            break;
                        case "description":
                            if (movimentacao.getDescription().trim().length() > 0) {
                                txtDescription.setText(String.valueOf(movimentacao.getDescription()));
                            }
                            break;
                        case "amount":
                            // Amounts are shown through String.valueOf of a double, so 2 shows as
                            // "2.0".
                            if (movimentacao.getAmount() == 0) {
                                txtDescription.setText("0");
                            } else {
                                txtDescription.setText(String.valueOf(movimentacao.getAmount()));
                            }
                            break;
                        case "unit_value":
                            if (movimentacao.getUnit_value() == 0) {
                                txtDescription.setText(FloatUtils.formataMoeda(0.0));
                            } else {
                                txtDescription.setText(FloatUtils.formataMoeda(movimentacao.getUnit_value()));
                            }
                            break;
                        case "unit_cost":
                            if (movimentacao.getUnit_cost() == 0) {
                                txtDescription.setText(FloatUtils.formataMoeda(0.0));
                            } else {
                                txtDescription.setText(FloatUtils.formataMoeda(movimentacao.getUnit_cost()));
                            }
                            break;
                        case "total_cost":
                            if (movimentacao.getTotal_cost() == 0) {
                                txtDescription.setText(FloatUtils.formataMoeda(0.0));
                            } else {
                                txtDescription.setText(FloatUtils.formataMoeda(movimentacao.getTotal_cost()));
                            }
                            break;
                        case "total_value":
                            if (movimentacao.getTotal_value() == 0) {
                                txtDescription.setText(FloatUtils.formataMoeda(0.0));
                            } else {
                                txtDescription.setText(FloatUtils.formataMoeda(movimentacao.getTotal_value()));
                            }
                            break;
                        // PESSOAS
                        case "person_id":
                            txtDescription.setText(Var.getAdmResourceLabel(Pessoas.class, movimentacao.getAdm_resource()));
                            break;
                        case "supply_id":
                            txtDescription.setText(Var.getAdmResourceLabel(Insumos.class, movimentacao.getAdm_resource()));
                            break;
                        case "machine_id":
                            txtDescription.setText(Var.getAdmResourceLabel(Maquinas.class, movimentacao.getAdm_resource()));
                            break;
                        case "building_id":
                            txtDescription.setText(Var.getAdmResourceLabel(Instalacoes.class, movimentacao.getAdm_resource()));
                            break;
                        case "business_unit_id":
                            // Positive codes are looked up by name, and the record must exist
                            // locally for get(0); -1 and -2 show the fixed labels used elsewhere.
                            if (movimentacao.getBusiness_unit_id() > 0) {
                                Log.e("LOG", "movimentacao.getBusiness_unit_id(): " + movimentacao.getBusiness_unit_id());
                                long buiz = movimentacao.getBusiness_unit_id();
                                UnidadeNegocio unidade = (UnidadeNegocio) UnidadeNegocio.find(UnidadeNegocio.class, " codigo = " + buiz).get(0);
                                txtDescription.setText(unidade.getName());
                            } else if(movimentacao.getBusiness_unit_id() == -1){
                                txtDescription.setText("Via alocação de Custo");
                            } else if(movimentacao.getBusiness_unit_id() == -2){
                                txtDescription.setText("Transferência Interna");
                            }
                            break;
                        case "business_unit_in":
                            if (movimentacao.getBusiness_unit_in() > 0) {
                                Log.e("LOG", "movimentacao.getBusiness_unit_in(): " + movimentacao.getBusiness_unit_in());
                                long buiz = movimentacao.getBusiness_unit_in();
                                UnidadeNegocio unidade = (UnidadeNegocio) UnidadeNegocio.find(UnidadeNegocio.class, " codigo = " + buiz).get(0);
                                txtDescription.setText(unidade.getName());
                            }
                            break;
                        case "business_unit_out":
                            if (movimentacao.getBusiness_unit_out() > 0) {
                                Log.e("LOG", "movimentacao.getBusiness_unit_out(): " + movimentacao.getBusiness_unit_out());
                                long buiz = movimentacao.getBusiness_unit_out();
                                UnidadeNegocio unidade = (UnidadeNegocio) UnidadeNegocio.find(UnidadeNegocio.class, " codigo = " + buiz).get(0);
                                txtDescription.setText(unidade.getName());
                            }
                            break;
                        case "cost_center_id":
                            if (movimentacao.getCost_center_id() > 0) {
                                Log.e("LOG", "movimentacao.getCost_center_id(): " + movimentacao.getCost_center_id());
                                long ccd = movimentacao.getCost_center_id();
                                CentroCusto cc = (CentroCusto) CentroCusto.find(CentroCusto.class, " codigo = " + ccd).get(0);
                                txtDescription.setText(cc.getName());
                            }
                            break;
                        case "cost_center_in":
                            if (movimentacao.getCost_center_in() > 0) {
                                Log.e("LOG", "movimentacao.getCost_center_id(): " + movimentacao.getCost_center_in());
                                long ccd = movimentacao.getCost_center_in();
                                CentroCusto cc = (CentroCusto) CentroCusto.find(CentroCusto.class, " codigo = " + ccd).get(0);
                                txtDescription.setText(cc.getName());
                            }
                            break;
                        case "cost_center_out":
                            if (movimentacao.getCost_center_out() > 0) {
                                Log.e("LOG", "movimentacao.getCost_center_out(): " + movimentacao.getCost_center_out());
                                long ccd = movimentacao.getCost_center_out();
                                CentroCusto cc = (CentroCusto) CentroCusto.find(CentroCusto.class, " codigo = " + ccd).get(0);
                                txtDescription.setText(cc.getName());
                            }
                            break;
                        case "counterparty_id":
                            if (movimentacao.getCounterparty_id() > 0) {
                                Log.e("LOG", "movimentacao.getCounterparty_id(): " + movimentacao.getCounterparty_id());
                                long cpid = movimentacao.getCounterparty_id();
                                ContraPartes contraparte = (ContraPartes) ContraPartes.find(ContraPartes.class, " codigo = " + cpid).get(0);
                                txtDescription.setText(contraparte.getName());
                            }
                            break;
                        case "crop_id":
                            // Separates a crop code with no local record from a code never set.
                            if (movimentacao.getCrop_id() > 0) {
                                Log.e("LOG", "movimentacao.getCrop_id(): " + movimentacao.getCrop_id());
                                long cid = movimentacao.getCrop_id();
                                List<Lavouras> arrLavouras = Lavouras.find(Lavouras.class, " codigo = " + cid);

                                if(arrLavouras.isEmpty()){
                                    txtDescription.setText("Lavoura não encontrada");
                                }else{
                                    txtDescription.setText(arrLavouras.get(0).getName());
                                }

                            } else {
                                txtDescription.setText("Lavoura não enviada");
                            }
                            break;
                        case "dinamic_filters":
                            // Tag names are joined with a leading comma that substring(1) removes.
                            // Any failure while reading them leaves the placeholder set just
                            // above.
                            long mcd = movimentacao.getCodigo();
                            List<PagamentoTags> tagsArray = PagamentoTags.find(PagamentoTags.class, " movcodigo = "+mcd);
                            txtDescription.setText("Selecione para continuar");
                            try {
                                if(!tagsArray.isEmpty()){
                                    String tags = "";
                                    for (PagamentoTags ptags:tagsArray) {
                                        long tcd = ptags.getTag_codigo();
                                        tags += ","+Tags.find(Tags.class, " codigo = "+tcd).get(0).getName();
                                    }

                                    // Example: tags "A" and "B" build ",A,B", which shows as
                                    // "A,B".
                                    txtDescription.setText(tags.substring(1));
                                }
                            }catch (Exception e){}
                            break;
                    }

                    scrll.addView(vwItemForm);
                }
            }

            /**
             * MONTA VIEW DE ALOCACAO
             * */
            int z = 0;
            // Allocation rows come last. z keeps the list index of each row, so that confirm puts
            // the edited object back at the same position.
            for (final MovimentacaoAlocacao alloc:arrAlocacao) {

                long inscodigo = alloc.getUni_codigo();
                final UnidadeNegocio uni = (UnidadeNegocio) UnidadeNegocio.find(UnidadeNegocio.class," codigo = " +inscodigo).get(0);
                View vwItemForm = inflater.inflate(R.layout.forms_cell, null);
                vwItemForm.findViewById(R.id.imgStatusRecurso).setVisibility(View.GONE);
                ((TextView)vwItemForm.findViewById(R.id.txtLabel)).setText(uni.getName());
                ((TextView)vwItemForm.findViewById(R.id.txtDescricao)).setText(alloc.getValue()+"%");
                // A final copy of the index for use inside the click listener.
                final int finalZ = z;

                vwItemForm.findViewById(R.id.lnlRoot).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        View vw = AlertDialogManager.showView(context, R.layout.dialog_formedit, true, false);
                        ((TextView) vw.findViewById(R.id.txtLabel)).setText(uni.getName());
                        final EditText txtDescricao = (EditText) vw.findViewById(R.id.txtDescricao);
                        txtDescricao.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                        vw.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View viewClick) {
                                AlertDialogManager.dismissDialog();
                            }
                        });
                        vw.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialogManager.dismissDialog();
                                // An empty input counts as 0. The value changes only in memory;
                                // saveArrMovement writes it when the movement is saved.
                                double alocacao = txtDescricao.getText().toString().isEmpty() ? 0 : FloatUtils.unFormatDecimal(txtDescricao.getText().toString());

                                alloc.setValue(alocacao);
                                // Removing and inserting the same object at the same index leaves
                                // the list order as it was.
                                arrAlocacao.remove(finalZ);
                                arrAlocacao.add(finalZ,alloc);
                                handOkList.sendMessage(handOkList.obtainMessage());
                            }
                        });
                    }
                });

                scrll.addView(vwItemForm);
                z++;
            }

            // ESPACO NO FIM DA TELA
            scrll.getChildAt(scrll.getChildCount()-1).setPadding(0,0,0,JaltezoUtils.dpToPx(context,150));
        }
    };

    public void addItensAlocacao(){
        // Builds one allocation entry for each business unit whose codigo equals the movement's
        // business_unit_id. The entry's own codigo is set to the unit's codigo.
        long ccd = movimentacao.getBusiness_unit_id();
        List<UnidadeNegocio> arrUnidades = UnidadeNegocio.find(UnidadeNegocio.class, " codigo = " +ccd);
        for (UnidadeNegocio unidades : arrUnidades) {
            MovimentacaoAlocacao malloc = new MovimentacaoAlocacao();
            malloc.setMov_codigo(movimentacao.getCodigo());
            malloc.setCodigo(unidades.getCodigo());
            arrAlocacao.add(malloc);
        }
    }

    private void addOpcaoUnidade(List itens, int codigo, String label){
        UnidadeNegocio unidade = new UnidadeNegocio();
        unidade.setCodigo(codigo);
        Map<String, Object> mapTemp = new HashMap<>();
        mapTemp.put("label", label);
        mapTemp.put("icon", "ic_people");
        mapTemp.put("json", new Gson().toJson(unidade));
        itens.add(mapTemp);
    }

    public void addItensTransferencia(){
        // Transfers start with no allocations, and the four fields below become required in
        // preSave whenever business_unit_id is -2. arrCampos must already be built by configInput.
        arrAlocacao = new ArrayList();

        // Same row layout as the Var tables: label, field type, status, form key.
        Object[][] model = {
                {"Unidade de Saída","text", false,"business_unit_out"},
                {"Centro de Saída","text", false,"cost_center_out"},

                {"Unidade de Entrada","text", false,"business_unit_in"},
                {"Centro de Entrada","text", false,"cost_center_in"}
        };

        for (Object[] args : model) {
            String label = String.valueOf(args[0]);
            String tipoCampo = String.valueOf(args[1]);
            boolean statusCampo = (boolean) args[2];
            String form = args.length > 3 ? String.valueOf(args[3]) : "";

            CamposAtividade ca = new CamposAtividade();
            ca.setLabel(label);
            ca.setCmpa_codigo(new Date().getTime());
            ca.setMov_codigo(movimentacao.getCodigo());
            ca.setForm(form);
            ca.setValue("");
            ca.setStatus(Var.CHECKED);
            arrCampos.add(ca);
        }
    }

    public void adicionaItemAlocacaoInsumo(final TextView txtDescription, final long ins_codigo, final long uni_codigo){
        // Sets the single allocation of one supply line. Confirm deletes every allocation row of
        // that supply under this movement, saves one row for the chosen unit, shows the typed text
        // and redraws.
        View vw = AlertDialogManager.showView(this, R.layout.dialog_formedit, true, true);
        ((TextView) vw.findViewById(R.id.txtLabel)).setText("Alocação de Custo");
        final EditText txtDescricao = (EditText) vw.findViewById(R.id.txtDescricao);
        txtDescricao.setInputType(InputType.TYPE_CLASS_NUMBER);

        vw.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogManager.dismissDialog();
            }
        });
        vw.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SUBSTITUI A ALOCACAO DO INSUMO
                DB.executeSql(context, "delete from MOVIMENTACAO_ALOCACAO where movcodigo = " + movimentacao.getCodigo() + " and inscodigo = " + ins_codigo);
                String value = txtDescricao.getText().toString();
                // The input is numeric, and Double.parseDouble reads it as typed.
                double alocacao = Double.parseDouble(value);
                new MovimentacaoAlocacao(movimentacao.getCodigo(), ins_codigo, uni_codigo, alocacao).save();
                txtDescription.setText(value);
                handOkList.sendMessage(handOkList.obtainMessage());
                AlertDialogManager.dismissDialog();
            }
        });
    }

    // Abre o seletor do campo clicado no dialogo de insumo
    View.OnClickListener onclick = new View.OnClickListener() {
        // Fields of the supply dialog send a message typed "insumo", so that handAdminResources
        // writes the choice into modelMovimentacaoInsumos instead of the movement.
        @Override
        public void onClick(View v) {
            // The unit lists are filtered by cost center, so each unit field needs its matching
            // center first. Example: tapping the entry unit while cost_center_in is 0 shows a
            // toast instead of a picker.
            boolean hasKey = true;
            int id = v.getId();
            Map<String, Object> dataIntent = new HashMap<>();
            dataIntent.put("type", "insumo");

            if(id == R.id.lnlUnidade){
                hasKey = modelMovimentacaoInsumos.getCost_center_id() > 0;
                dataIntent.put("message", "business_unit_id");
            }else if(id == R.id.lnlUnidadeEntrada){
                hasKey = modelMovimentacaoInsumos.getCost_center_in() > 0;
                dataIntent.put("message", "business_unit_in");
            }else if(id == R.id.lnlUnidadeSaida){
                hasKey = modelMovimentacaoInsumos.getCost_center_out() > 0;
                dataIntent.put("message", "business_unit_out");
            }else if(id == R.id.lnlCentroCusto) {
                dataIntent.put("message", "cost_center_id");
            }else if(id == R.id.lnlCentroCustoEntrada) {
                dataIntent.put("message", "cost_center_in");
            }else if(id == R.id.lnlCentroCustoSaida) {
                dataIntent.put("message", "cost_center_out");
            }else if(id == R.id.lnlQuantidade) {
                dataIntent.put("message", "amount");
            }else if(id == R.id.lnlCustoUnitario) {
                dataIntent.put("message", "unit_cost");
            }

            // dispatchMessage runs handAdminResources right away on the UI thread instead of
            // queuing the message.
            if(hasKey){
                Message msgNot = new Message();
                msgNot.obj = new Gson().toJson(dataIntent);
                handAdminResources.dispatchMessage(msgNot);
            }else {
                Toast.makeText(context, "Selecione o Centro de Custo para continuar", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Opens the editor for novoRecurso. Salaries get salary, charges, hours, payment date, notes
     * and the hours type. Other types get date, value, tags and a delete button. Any exception
     * while building the dialog is swallowed and nothing is shown.
     */
    @SuppressLint("HandlerLeak")
    Handler handNewItem = new Handler(){

        public void handleMessage(Message msg){
            super.handleMessage(msg);

            try {

                // Closes whatever AlertDialogManager is showing before the editor replaces it.
                AlertDialogManager.dismissDialog();
                // A one-element array, so the tag listener can raise the flag from inside an
                // anonymous class; confirm reads it to decide whether to rewrite the installment's
                // tags.
                final boolean[] tagsParcelaAlteradas = {false};

                // c holds now and is passed to JaltezoUtils.setDatePicker together with the date
                // field being edited.
                Calendar c = Calendar.getInstance();
                Date hj = new Date();
                c.setTime(hj);
                c.get(Calendar.HOUR_OF_DAY);
                c.get(Calendar.MINUTE);
                View vwFormsHour;

                if (movimentacao.getPayable_type().equals("employee_expense")) {
                    vwFormsHour = AlertDialogManager.showView(context, R.layout.dialog_fin_win_a, true, false);
                    rdoDate = (RadioButton) vwFormsHour.findViewById(R.id.rdoDate);
                    rdoValue = (RadioButton) vwFormsHour.findViewById(R.id.rdoValue);

                    // An allocation of 100 selects rdoDate, and anything else selects rdoValue;
                    // confirm turns the choice back into allocation.
                    if (novoRecurso.getAllocation() == 100) {
                        rdoDate.setChecked(true);
                    } else {
                        rdoValue.setChecked(true);
                    }

                    txtMesAno = (TextInputEditText) vwFormsHour.findViewById(R.id.txtMesAno);
                    // The month/year field is masked as two digits, a slash and four digits.
                    txtMesAno.addTextChangedListener(Mask.insert("##/####", txtMesAno));
                    txtMesAno.setText(novoRecurso.getJob_year_month());

                    txtSalario = (TextInputEditText) vwFormsHour.findViewById(R.id.txtSalario);
                    txtSalario.setText(FloatUtils.formataMoedaNrs(novoRecurso.getSalary()));

                    txtEncargos = (TextInputEditText) vwFormsHour.findViewById(R.id.txtEncargos);
                    txtEncargos.setText(FloatUtils.formataMoedaNrs(novoRecurso.getCharges()));

                    txtHoras = (TextInputEditText) vwFormsHour.findViewById(R.id.txtHoras);
                    txtHoras.setText(FloatUtils.formataMoedaNrs(novoRecurso.getHours()));

                    txtPagamento = (TextInputEditText) vwFormsHour.findViewById(R.id.txtPagamento);
                    txtPagamento.setText(DateUtilsGlass.formatDate(novoRecurso.getPayment_date()));
                    txtPagamento.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            JaltezoUtils.setDatePicker(context, txtPagamento, c);
                        }
                    });

                    txtAnotacoes = (TextInputEditText) vwFormsHour.findViewById(R.id.txtAnotacoes);
                    txtAnotacoes.setText(novoRecurso.getDescription());
                } else {
                    vwFormsHour = AlertDialogManager.showView(context, R.layout.dialog_fin_win_b, true, false);
                    TextInputLayout tilDtPagamento = (TextInputLayout) vwFormsHour.findViewById(R.id.tilDtPagamento);
                    TextInputLayout tilValorPago = (TextInputLayout) vwFormsHour.findViewById(R.id.tilValorPago);

                    // Paying mode asks for the date and value paid; the normal mode asks for the
                    // due date and value.
                    if(realizandoRecurso){
                        tilDtPagamento.setHint("Data de Pagamento");
                        tilValorPago.setHint("Valor Pago");
                    }else{
                        tilDtPagamento.setHint("Data de Vencimento");
                        tilValorPago.setHint("Valor Vencimento");
                    }

                    txtDataPagamento = (TextInputEditText) vwFormsHour.findViewById(R.id.txtDataPagamento);
                    txtDataPagamento.setText(DateUtilsGlass.formatDate(novoRecurso.getAt()));
                    txtDataPagamento.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            JaltezoUtils.setDatePicker(context, txtDataPagamento, c);
                        }
                    });

                    txtValorPago = (TextInputEditText) vwFormsHour.findViewById(R.id.txtValorPago);
                    // Paid value and value both start from the installment value; the due date
                    // field starts empty.
                    txtValorPago.setText(FloatUtils.formataMoedaNrs(novoRecurso.getValue()));
                    txtDataVencimento = (TextInputEditText) vwFormsHour.findViewById(R.id.txtDataVencimento);
                    txtValor = (TextInputEditText) vwFormsHour.findViewById(R.id.txtValor);
                    txtValor.setText(FloatUtils.formataMoedaNrs(novoRecurso.getValue()));

                    // TAGS
                    List<Tags> arrTags = Tags.listAll(Tags.class);
                    // The autocomplete offers every local tag name. arrTagsParcela holds the tags
                    // already linked to this installment through PAGCODIGO.
                    long ncd = novoRecurso.getCodigo();
                    List<Tags> arrTagsParcela = Tags.find(Tags.class, " exists(select 1 from PAGAMENTO_TAGS tags where tags.TAGCODIGO = CODIGO and tags.PAGCODIGO = " +ncd+ ")");
                    ArrayList<String> arrTagStr = new ArrayList<>();

                    for(int i = 0;i < arrTags.size();i++){
                        arrTagStr.add(arrTags.get(i).getName());
                    }

                    ArrayAdapter<String> tagsAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, arrTagStr);

                    final TagsCompletionView tagsItem = (TagsCompletionView) vwFormsHour.findViewById(R.id.tagsView);
                    tagsItem.setAdapter(tagsAdapter);
                    tagsItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Log.e("LOG","onItemClick");
                            // Builds a name IN list that starts with 'z', so that it is never
                            // empty; single quotes in names are doubled. Example: tokens Adubo and
                            // D'água give 'z', 'Adubo', 'D''água'.
                            String idTags = "'z'";
                            for (Object b : tagsItem.getSerializableObjects()) {
                                idTags+=", '"+b.toString().replace("'", "''")+"'";
                            }

                            // arrTagsSel is refilled in place with the tags matching the current
                            // tokens, so the movement-level list changes too.
                            arrTagsSel.clear();
                            arrTagsSel.addAll(Tags.find(Tags.class," name in ("+idTags+")"));
                            tagsParcelaAlteradas[0] = true;
                        }
                    });

                    if(!arrTagsParcela.isEmpty()){
                        for (Tags st: arrTagsParcela) {
                        }
                    }

                    // Delete asks for confirmation, then removes the installment's tag rows and
                    // the rows whose DATEPAYMENTID is its codigo. It deletes or flags the
                    // installment as the row remove button does, then reloads and splits the total
                    // again.
                    vwFormsHour.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialogManager.hideDialog();
                            View vw = AlertDialogManager.showAlertDialogOptions(context,true, true, "Deseja realmente remover a parcela?");
                            ((Button) vw.findViewById(R.id.btn1)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AlertDialogManager.hideDialog();
                                }
                            });
                            ((Button) vw.findViewById(R.id.btn2)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AlertDialogManager.hideDialog();
                                    Alert.TOAST(context,"Parcela removida com sucesso");

                                    // Tag rows are linked by the installment codigo.
                                    String query = "DELETE FROM PAGAMENTO_TAGS WHERE PAGCODIGO = "+novoRecurso.getCodigo();
                                    SugarRecord.executeQuery(query);

                                    String deleteQuery = "DELETE FROM MOVIMENTACAO_RECURSOS WHERE DATEPAYMENTID = "+novoRecurso.getCodigo();
                                    SugarRecord.executeQuery(deleteQuery);
                                    Log.e("LOG","novoRecurso save - novo: "+novoRecurso.isRecm_novo());

                                    // Never-synced installments are deleted; synced ones are
                                    // flagged destroy so the query hides them.
                                    if(novoRecurso.isRecm_novo()){
                                        novoRecurso.delete();
                                    }else{
                                        novoRecurso.setDestroy(true);
                                        novoRecurso.save();
                                    }

                                    populaCamposForm();
                                    recalculaValoresParcelas();
                                }
                            });
                        }
                    });
                }

                // DIALOGS
                vwFormsHour.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialogManager.dismissDialog();
                    }
                });

                // Confirm writes the dialog back into novoRecurso, saves it, reloads the form and
                // closes. Tags are rewritten only when the autocomplete changed.
                vwFormsHour.findViewById(R.id.btnConfEdtAtv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // LIMPA AS TAGS DA PARCELA
                        String deleteQuery = "DELETE FROM PAGAMENTO_TAGS WHERE PAGCODIGO = "+novoRecurso.getCodigo();
                        // When tags were picked in this dialog, parcel tags are rewritten from
                        // arrTagsSel with the flag true, replacing whatever the parcel had.
                        if(tagsParcelaAlteradas[0]){
                            SugarRecord.executeQuery(deleteQuery);

                            for (Tags tag: arrTagsSel) {
                                PagamentoTags mpt = new PagamentoTags(novoRecurso.getCodigo(), tag.getCodigo(), true);
                                mpt.save();
                            }
                        }

                        // Salary edits: every text field is read back, with amounts going through
                        // FloatUtils.unFormatDecimal and the payment date through
                        // DateUtilsGlass.formatDate.
                        if (movimentacao.getPayable_type().equals("employee_expense")) {
                            boolean horasOperadas = rdoDate.isChecked();
                            long mcd = movimentacao.getCodigo();
                            // The position becomes the number of stored installments of this
                            // movement, or 1 when the installment had position 0. Example: four
                            // stored rows and position 2 give position 4.
                            int qtd = MovimentacaoRecursos.find(MovimentacaoRecursos.class," movcodigo = " +mcd).size();
                            qtd = novoRecurso.getPosition() == 0 ? 1 : qtd;

                            String mesAno = txtMesAno.getText().toString();
                            double salario = FloatUtils.unFormatDecimal(txtSalario.getText().toString());
                            double encargos = FloatUtils.unFormatDecimal(txtEncargos.getText().toString());
                            double horas = FloatUtils.unFormatDecimal(txtHoras.getText().toString());
                            String dataPagamento = txtPagamento.getText().toString();
                            String anotacoes = txtAnotacoes.getText().toString();

                            novoRecurso.setPosition(qtd);
                            novoRecurso.setJob_year_month(mesAno);
                            novoRecurso.setSalary(salario);
                            novoRecurso.setCharges(encargos);
                            novoRecurso.setHours(horas);
                            novoRecurso.setPayment_date(DateUtilsGlass.formatDate(dataPagamento));
                            novoRecurso.setDescription(anotacoes);

                            // rdoDate forces 100. rdoValue clears the allocation only when it was
                            // 100, so any other value is kept.
                            if(rdoDate.isChecked()){
                                novoRecurso.setAllocation(100);
                            }else if(novoRecurso.getAllocation() == 100){
                                novoRecurso.setAllocation(0);
                            }
                        } else {

                            // Crop sales keep value and paid value apart: the due date goes to
                            // finish, and the paid value is stored as the raw text typed.
                            if(movimentacao.getPayable_type().equals("crop_sale")){

                                Date datePayment = DateUtilsGlass.formatDate(txtDataPagamento.getText().toString());
                                Date dateDue = DateUtilsGlass.formatDate(txtDataVencimento.getText().toString());
                                String value = txtValor.getText().toString();
                                String valuePaid = txtValorPago.getText().toString();

                                novoRecurso.setAt(datePayment);
                                novoRecurso.setValue(FloatUtils.unFormatDecimal(value));
                                novoRecurso.setFinish(dateDue);
                                novoRecurso.setValue_paidout(valuePaid);

                            }else{
                                // Other types store one date and one value, read from the payment
                                // fields whatever the hints said.
                                Date dataPagamento = DateUtilsGlass.formatDate(txtDataPagamento.getText().toString());
                                String valorPago = txtValorPago.getText().toString();
                                novoRecurso.setAt(dataPagamento);
                                novoRecurso.setValue(FloatUtils.unFormatDecimal(valorPago));
                            }
                        }

                        // Prevision movements keep the installment's prevision. Otherwise paying
                        // mode marks it realized, and a plain edit sets it back to mandatory.
                        if(!Boolean.parseBoolean(movimentacao.getPrevision())){
                            novoRecurso.setPrevision(realizandoRecurso ? "realized" : "mandatory");
                        }

                        // Saved before the reload, because populaCamposForm reads installments
                        // from the database.
                        novoRecurso.save();
                        JaltezoUtils.closeKeyboard(context,vwFormsHour);
                        populaCamposForm();
                        AlertDialogManager.dismissDialog();
                    }
                });

            }catch (Exception e){}
        }
    };

    /**
     * State shared between the list picker and its search watcher: the adapter and list view are
     * rebuilt each time a picker opens, and classe is set by the field chosen.
     */
    RecursosAdapter adapterRecDisp = null;
    ListView lv_recursosdisponiveis = null;
    Class classe = null;

    /**
     * Receives {"message": form key, "type": "campos" or "insumo"} as a JSON string. "at" opens a
     * date picker; "dinamic_filters" a tag dialog; reference keys a searchable list; text and
     * number keys an edit dialog. total_value is excluded from the last two and does nothing.
     */
    @SuppressLint("HandlerLeak")
    Handler handAdminResources = new Handler(){

        public void handleMessage(Message msg){
            super.handleMessage(msg);

            // Any failure while handling the message is printed and no dialog is shown.
            try {

                String objMsg = msg.obj.toString();
                Map<String,Object> objString = new Gson().fromJson(objMsg,Map.class);
                final String message = String.valueOf(objString.get("message"));
                final String type = String.valueOf(objString.get("type"));
                // Closes the current AlertDialogManager dialog before this handler opens the next
                // one.
                AlertDialogManager.dismissDialog();

                // The picker opens on today, not on the current movement date.
                if (message.equals("at")) {
                    final Calendar c = Calendar.getInstance();
                    c.setTime(new Date());
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePickerDialog, int year, int month, int day) {
                            // DatePicker months are 0-based, hence month + 1. Example: day 5 at
                            // month index 2 gives "5/3/" followed by the year.
                            Date d = DateUtilsGlass.formatDate(day + "/" + (month + 1) + "/" + year);
                            movimentacao.setAt(d);
                            toolbarSubTitle.setText(DateUtilsGlass.formatDateExtenso(movimentacao.getAt()));
                            // Changing the movement date moves every installment as well; see
                            // recalculaDataParcelas.
                            recalculaDataParcelas();
                        }
                    };

                    DatePickerDialog datePickerDialog = new DatePickerDialog(context, callBack, year, month, day);
                    // DatePickerDialog is its own button listener, so Confirmar reports the date
                    // to callBack and Cancelar closes it.
                    datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "Confirmar", datePickerDialog);
                    datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "Cancelar", datePickerDialog);
                    datePickerDialog.show();
                } else if (message.equals("dinamic_filters")) {
                    final View vwFormsTag = AlertDialogManager.showView(context, R.layout.dialog_formedit, true, false);
                    vwFormsTag.findViewById(R.id.lnlFiltrosDinamicos).setVisibility(View.VISIBLE);
                    vwFormsTag.findViewById(R.id.relDescription).setVisibility(View.GONE);

                    TextView txtLabel = (TextView) vwFormsTag.findViewById(R.id.txtLabel);
                    txtLabel.setText("Filtro Dinâmico");

                    List<Tags> arrTags = Tags.listAll(Tags.class);
                    ArrayList<String> arrTagStr = new ArrayList<>();

                    for(int i = 0;i < arrTags.size();i++){
                        arrTagStr.add(arrTags.get(i).getName());
                    }

                    ArrayAdapter<String> tagsAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, arrTagStr);

                    final TagsCompletionView tags = (TagsCompletionView) vwFormsTag.findViewById(R.id.tagsView);
                    tags.setVisibility(View.VISIBLE);
                    tags.setAdapter(tagsAdapter);
                    tags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Same quoted name list as in the installment editor, starting with
                            // 'z' so the IN clause is never empty.
                            String idTags = "'z'";

                            for (Object b : tags.getSerializableObjects()) {
                                idTags+=", '"+b.toString().replace("'", "''")+"'";
                            }

                            // Here arrTagsSel is replaced by a new list, not refilled in place.
                            arrTagsSel = Tags.find(Tags.class," name in ("+idTags+")");
                        }
                    });

                    if(arrTagsSel != null){
                        for (Tags st: arrTagsSel) {
                        }
                    }

                    vwFormsTag.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            JaltezoUtils.closeKeyboard(context, vwFormsTag);
                            AlertDialogManager.dismissDialog();
                        }
                    });

                    vwFormsTag.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Log.e("LOG", "btnConfirm: " + arrTagsSel.size());

                            // LIMPA AS TAGS DA MOVIMENTACAO
                            long mcd = movimentacao.getCodigo();
                            // Confirm rewrites all movement-level tag rows from arrTagsSel with
                            // the flag false, then redraws.
                            PagamentoTags.deleteAll(PagamentoTags.class, " movcodigo = " + mcd);

                            for (Tags tag : arrTagsSel) {
                                PagamentoTags mpt = new PagamentoTags(movimentacao.getCodigo(), tag.getCodigo(), false);
                                mpt.save();
                            }

                            JaltezoUtils.closeKeyboard(context, vwFormsTag);
                            AlertDialogManager.dismissDialog();
                            handOkList.sendMessage(handOkList.obtainMessage());
                        }
                    });
                } else if(!message.equals("total_value") && !message.equals("invoice") && !message.equals("description") && !message.equals("value") &&
                        !message.equals("amount") && !message.equals("unit_value") && !message.equals("unit_cost") && !message.equals("total_cost")){

                    // Searchable list of records of the type that matches the key.
                    View vwOptions = AlertDialogManager.showView(context,R.layout.dialog_options_recursos,false, true);
                    TextView txtTopLabel = (TextView) vwOptions.findViewById(R.id.txtTopLabel);
                    String where = "1=1";

                    // BUIZZ, COST CENTER AND COUNTERPARTIES
                    if(message.equals("business_unit_id") || message.equals("business_unit_in") || message.equals("business_unit_out")){
                        // Units are filtered by cost center. A supply line uses its own matching
                        // center (id, in or out); the movement always uses its cost_center_id.
                        // Example: the supply key business_unit_in filters on the line's
                        // cost_center_in.
                        txtTopLabel.setText("Unidade de Negócio");
                        classe = UnidadeNegocio.class;
                        where = type.equals("insumo") ?
                                (message.equals("business_unit_id") ? where + " and centrocusto = " + modelMovimentacaoInsumos.getCost_center_id() : (message.equals("business_unit_in") ? where + " and centrocusto = " + modelMovimentacaoInsumos.getCost_center_in() : where + " and centrocusto = " + modelMovimentacaoInsumos.getCost_center_out())) :
                                where + " and centrocusto = "+movimentacao.getCost_center_id();
                    }else if(message.equals("cost_center_id") || message.equals("cost_center_in") || message.equals("cost_center_out")){
                        txtTopLabel.setText("Centro de Custo");
                        // Cost centers, counterparties and crops are listed unfiltered, with the
                        // where clause left at 1=1.
                        classe = CentroCusto.class;
                    }else if(message.equals("counterparty_id")){
                        txtTopLabel.setText("Contra Parte");
                        classe = ContraPartes.class;
                    }else if(message.equals("crop_id")){
                        txtTopLabel.setText("Lavoura");
                        classe = Lavouras.class;
                    }

                    // Each entry is a map of label, icon and the record as JSON; onItemClick
                    // decodes the JSON by the key's type.
                    final List itens = new ArrayList<>();
                    String orderBy = "name"+" asc";
                    List<Object> arrObj = Select.from(classe).where(where).orderBy(orderBy).list();

                    for (Object obj:arrObj) {
                        // A Gson round trip turns the record into a map, so that "name" can be
                        // read from any of the four types.
                        Map<String, Object> map = new Gson().fromJson(new Gson().toJson(obj), HashMap.class);
                        Map<String, Object> mapTemp = new HashMap<>();
                        mapTemp.put("label", map.get("name"));
                        mapTemp.put("icon", "ic_people");
                        mapTemp.put("json", new Gson().toJson(obj));
                        itens.add(mapTemp);
                    }


                    if (classe == UnidadeNegocio.class) {
                        if(message.equals("business_unit_id")){
                            final UnidadeNegocio dbz = new UnidadeNegocio();
                            dbz.setCodigo(-1);
                            Map<String, Object> mapTemp = new HashMap<>();
                            mapTemp.put("label","Via alocação de Custo");
                            mapTemp.put("icon", "ic_people");
                            mapTemp.put("json", new Gson().toJson(dbz));
                            itens.add(mapTemp);

                            final UnidadeNegocio dbt = new UnidadeNegocio();
                            dbt.setCodigo(-2);
                            Map<String, Object> mapTempt = new HashMap<>();
                            mapTempt.put("label","Transferencia Interna");
                            mapTempt.put("icon", "ic_people");
                            mapTempt.put("json", new Gson().toJson(dbt));
                            itens.add(mapTempt);
                        }
                    }

                    EditText txtSearch = (EditText) vwOptions.findViewById(R.id.txtSearch);
                    // A final copy of the filter, so the search watcher keeps the same cost center
                    // restriction.
                    final String whereFiltro = where;
                    // FILTRO DAS OPCOES PELO NOME
                    txtSearch.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        @Override
                        public void afterTextChanged(Editable s) {
                            // Search rebuilds the same list object the adapter holds, so
                            // notifyDataSetChanged picks up the new entries.
                            itens.clear();

                            List<Object> arrObjFilter = new ArrayList<>();

                            if(s.length() == 0){
                                arrObjFilter = Select.from(classe).where(whereFiltro).orderBy("name"+" asc").list();
                            }else{
                                // The typed text is bound as a query argument inside %…%, so it
                                // matches anywhere in the name.
                                arrObjFilter = Select.from(classe).where(whereFiltro + " and name like ?", new String[]{"%"+s.toString()+"%"}).orderBy("name"+" asc").list();
                            }

                            for (Object obj:arrObjFilter) {
                                Map<String, Object> map = new Gson().fromJson(new Gson().toJson(obj), HashMap.class);
                                Map<String, Object> mapTemp = new HashMap<>();
                                mapTemp.put("label", map.get("name"));
                                mapTemp.put("icon", "ic_people");
                                mapTemp.put("json", new Gson().toJson(obj));
                                itens.add(mapTemp);
                                adapterRecDisp.notifyDataSetChanged();
                            }

                            // The special unit choices stay offered when their label matches the text.
                            if (classe == UnidadeNegocio.class && message.equals("business_unit_id")) {
                                String busca = s.toString().toLowerCase();
                                if ("Via alocação de Custo".toLowerCase().contains(busca)) {
                                    addOpcaoUnidade(itens, -1, "Via alocação de Custo");
                                }
                                if ("Transferencia Interna".toLowerCase().contains(busca)) {
                                    addOpcaoUnidade(itens, -2, "Transferencia Interna");
                                }
                            }
                            adapterRecDisp.notifyDataSetChanged();

                            JaltezoUtils.getTotalHeightofListView(lv_recursosdisponiveis);
                        }
                    });

                    // With no entries only a toast appears; showDialog is called only when there
                    // is something to pick.
                    if (itens.isEmpty()) {
                        Alert.TOAST(context, "Não existem itens para mostrar!");
                    } else {
                        AlertDialogManager.showDialog();
                        adapterRecDisp = new RecursosAdapter(context, itens);
                        lv_recursosdisponiveis = (ListView) vwOptions.findViewById(R.id.lv_recursosdisponiveis);
                        lv_recursosdisponiveis.setAdapter(adapterRecDisp);
                        JaltezoUtils.getTotalHeightofListView(lv_recursosdisponiveis);

                        lv_recursosdisponiveis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                                // Reads back the record JSON stored for the tapped entry.
                                String recurso = String.valueOf(((Map) itens.get(position)).get("json"));
                                String alert = "Erro";

                                if(message.equals("business_unit_id") || message.equals("business_unit_in") || message.equals("business_unit_out")){
                                    UnidadeNegocio dados = new Gson().fromJson(recurso,UnidadeNegocio.class);
                                    long codigo = dados.getCodigo();

                                    if(type.equals("insumo")){
                                        if(message.equals("business_unit_id")){
                                            modelMovimentacaoInsumos.setBusiness_unit_id(codigo);
                                        }else if(message.equals("business_unit_in")){
                                            modelMovimentacaoInsumos.setBusiness_unit_in(codigo);
                                        }else if(message.equals("business_unit_out")){
                                            modelMovimentacaoInsumos.setBusiness_unit_out(codigo);
                                        }
                                    }else{
                                        // The business unit in effect before this choice, used to
                                        // detect a switch to transfer.
                                        long buzId = movimentacao.getBusiness_unit_id();

                                        if(codigo < 0){
                                            movimentacao.setBusiness_unit_id(codigo);

                                            if(codigo == -2 && codigo != buzId){
                                                addItensTransferencia();
                                            }

                                            handOkList.sendMessage(handOkList.obtainMessage());
                                        }else if(message.equals("business_unit_id")){
                                            if(type.equals("insumo")){
                                                modelMovimentacaoInsumos.setBusiness_unit_id(codigo);
                                            }else{
                                                movimentacao.setBusiness_unit_id(codigo);
                                            }
                                        }else if(message.equals("business_unit_in")){
                                            movimentacao.setBusiness_unit_in(codigo);
                                        }else if(message.equals("business_unit_out")){
                                            movimentacao.setBusiness_unit_out(codigo);
                                        }
                                    }

                                    alert = "Unidade de Negócio processado com sucesso";
                                }else if(message.equals("cost_center_id") || message.equals("cost_center_in") || message.equals("cost_center_out")){
                                    // Centers go to the line or to the movement according to type
                                    // and key.
                                    CentroCusto dados = new Gson().fromJson(recurso,CentroCusto.class);

                                    if(message.equals("cost_center_id")){
                                        if(type.equals("insumo")){
                                            modelMovimentacaoInsumos.setCost_center_id(dados.getCodigo());
                                        }else{
                                            movimentacao.setCost_center_id(dados.getCodigo());
                                        }
                                    }else if(message.equals("cost_center_in")){
                                        if(type.equals("insumo")){
                                            modelMovimentacaoInsumos.setCost_center_in(dados.getCodigo());
                                        }else{
                                            movimentacao.setCost_center_in(dados.getCodigo());
                                        }
                                    }else if(message.equals("cost_center_out")){
                                        if(type.equals("insumo")){
                                            modelMovimentacaoInsumos.setCost_center_out(dados.getCodigo());
                                        }else{
                                            movimentacao.setCost_center_out(dados.getCodigo());
                                        }
                                    }

                                    alert = "Centro de Custo processado com sucesso";
                                }else if(message.equals("counterparty_id")){
                                    ContraPartes dados = new Gson().fromJson(recurso, ContraPartes.class);
                                    movimentacao.setCounterparty_id(dados.getCodigo());
                                    alert = "Cliente / Fornecedor processado com sucesso";
                                }else if(message.equals("crop_id")){
                                    Lavouras dados = new Gson().fromJson(recurso, Lavouras.class);
                                    movimentacao.setCrop_id(dados.getCodigo());
                                    alert = "Lavoura processada com sucesso";
                                }

                                // After any pick a confirmation toast is shown and the list
                                // closes.
                                Alert.TOAST(context, alert);
                                AlertDialogManager.dismissDialog();

                                // Supply edits reopen the supply dialog so it shows the new value;
                                // other edits redraw the form.
                                if(type.equals("insumo")){
                                    Log.e("LOG", "ENTROU NO INSUMO FIMM");
                                    onclickInsumo.onClick(null);
                                }else{
                                    handOkList.sendMessage(handOkList.obtainMessage());
                                }
                            }
                        });
                    }
                } else if (message.equals("invoice") || message.equals("description") || message.equals("value") || message.equals("amount") || message.equals("unit_value") || message.equals("unit_cost") || message.equals("total_cost")) {
                    // One edit dialog serves every text and number key; the label, keyboard and
                    // prefill depend on the key.
                    View vwFormsDescription = AlertDialogManager.showView(context, R.layout.dialog_formedit, true, false);
                    final EditText txtDescricao = (EditText) vwFormsDescription.findViewById(R.id.txtDescricao);
                    TextView txtLabel1 = (TextView) vwFormsDescription.findViewById(R.id.txtLabel);
                    TextView txtUnit = (TextView) vwFormsDescription.findViewById(R.id.txtUnit);

                    // INPUT
                    if (message.equals("invoice")) {
                        txtLabel1.setText("Número da Nota Fiscal");
                        // Invoice numbers get a numeric keyboard, and the field is prefilled only
                        // when it is not blank.
                        txtDescricao.setInputType(InputType.TYPE_CLASS_NUMBER);

                        if (movimentacao.getInvoice().trim().length() > 0) {
                            txtDescricao.setText(movimentacao.getInvoice());
                        }
                    } else if (message.equals("description")) {
                        txtLabel1.setText("Descrição");

                        if (movimentacao.getDescription().trim().length() > 0) {
                            txtDescricao.setText(movimentacao.getDescription());
                        }
                    } else if (message.equals("value")) {
                        txtLabel1.setText("Valor");
                        txtDescricao.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        // Money fields show an "R$" prefix, and the 32 px left padding keeps the
                        // text clear of it.
                        txtDescricao.setPadding(32, 0, 0, 0);
                        txtUnit.setVisibility(View.VISIBLE);
                        txtUnit.setText("R$");

                        if (movimentacao.getValue() > 0) {
                            txtDescricao.setText(FloatUtils.formataMoedaNrs(movimentacao.getValue()));
                        }
                    } else if (message.equals("amount")) {
                        txtLabel1.setText("Quantidade");
                        txtDescricao.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                        // Quantity is prefilled from the supply line or from the movement,
                        // according to type, and only when positive.
                        double qtd = 0;
                        if(type.equals("insumo")){
                            qtd = modelMovimentacaoInsumos.getAmount();
                        }else{
                            qtd = movimentacao.getAmount();
                        }

                        if (qtd > 0) {
                            txtDescricao.setText(String.valueOf(qtd));
                        }
                    }  else if (message.equals("unit_value")) {
                        txtLabel1.setText("Valor Unitário");
                        txtDescricao.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        txtDescricao.setPadding(32, 0, 0, 0);
                        txtUnit.setVisibility(View.VISIBLE);
                        txtUnit.setText("R$");

                        if (movimentacao.getUnit_value() > 0) {
                            txtDescricao.setText(FloatUtils.formataMoedaNrs(movimentacao.getUnit_value()));
                        }
                    } else if (message.equals("unit_cost")) {
                        txtLabel1.setText("Custo Unitário");
                        txtDescricao.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        txtUnit.setVisibility(View.VISIBLE);
                        txtUnit.setText("R$");

                        double custo = 0;
                        if(type.equals("insumo")){
                            custo = modelMovimentacaoInsumos.getUnit_cost();
                        }else{
                            custo = movimentacao.getUnit_cost();
                        }

                        if (custo > 0) {
                            txtDescricao.setText(FloatUtils.formataMoedaNrs(custo));
                        }
                    }

                    vwFormsDescription.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            JaltezoUtils.closeKeyboard(context, vwFormsDescription);
                            AlertDialogManager.dismissDialog();
                        }
                    });

                    vwFormsDescription.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String alert = "Erro";
                            // Confirm parses the text for the key and writes it to the movement or
                            // to the supply line.
                            String value = txtDescricao.getText().toString();

                            if (message.equals("invoice")) {
                                movimentacao.setInvoice(value);
                                alert = "Número da Nota Fiscal processada com sucesso";
                            } else if (message.equals("description")) {
                                movimentacao.setDescription(value);
                                alert = "Descrição processada com sucesso";
                            } else if (message.equals("value")) {
                                double valor = FloatUtils.unFormatDecimal(value);
                                movimentacao.setValue(valor);
                                alert = "Valor processado com sucesso";
                            } else if (message.equals("amount")) {
                                // When both factors are positive, amount updates the total:
                                // total_cost for a supply line, total_value for the movement.
                                // Example: amount 10 with unit cost 2.5 gives total_cost 25.
                                double amount = FloatUtils.unFormatDecimal(value);

                                if(type.equals("insumo")){
                                    modelMovimentacaoInsumos.setAmount(amount);

                                    // With a zero factor the previous total is left as it was.
                                    if(amount > 0 && modelMovimentacaoInsumos.getUnit_cost() > 0){
                                        double tcost = amount * modelMovimentacaoInsumos.getUnit_cost();
                                        modelMovimentacaoInsumos.setTotal_cost(tcost);
                                    }
                                }else{
                                    movimentacao.setAmount(amount);

                                    if(amount > 0 && movimentacao.getUnit_value() > 0){
                                        double tvalue = amount * movimentacao.getUnit_value();
                                        movimentacao.setTotal_value(tvalue);
                                    }
                                }

                                alert = "Quantidade processada com sucesso";
                            } else if (message.equals("unit_value")) {
                                // The unit value updates total_value the same way, using the
                                // movement's amount.
                                double uvalue = FloatUtils.unFormatDecimal(value);
                                movimentacao.setUnit_value(uvalue);

                                if(uvalue > 0 && movimentacao.getAmount() > 0){
                                    double tvalue = movimentacao.getAmount() * uvalue;
                                    movimentacao.setTotal_value(tvalue);
                                }
                                alert = "Valor processado com sucesso";
                            } else if (message.equals("unit_cost")) {
                                // The unit cost updates total_cost with the matching amount, on
                                // the line or on the movement.
                                double ucost = FloatUtils.unFormatDecimal(value);

                                if(type.equals("insumo")){
                                    modelMovimentacaoInsumos.setUnit_cost(ucost);
                                    Log.e("LOG","total_cost(0)");

                                    if(ucost > 0 && modelMovimentacaoInsumos.getAmount() > 0){
                                        double tcost = modelMovimentacaoInsumos.getAmount() *  ucost;
                                        modelMovimentacaoInsumos.setTotal_cost(tcost);
                                    }
                                }else{
                                    movimentacao.setUnit_cost(ucost);

                                    if(ucost > 0 && movimentacao.getAmount() > 0){
                                        double tcost = movimentacao.getAmount() *  ucost;
                                        movimentacao.setTotal_cost(tcost);
                                    }
                                }


                                alert = "Custo processado com sucesso";
                            }

                            Alert.TOAST(context, alert);
                            JaltezoUtils.closeKeyboard(context, vwFormsDescription);
                            AlertDialogManager.dismissDialog();
                            // Any edit splits the total over the installments again, since value
                            // or costs may have changed; that call already reloads and redraws,
                            // and one more redraw is posted.
                            recalculaValoresParcelas();
                            handOkList.sendMessage(handOkList.obtainMessage());
                        }
                    });
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener onclickInsumo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the supply dialog for modelMovimentacaoInsumos, which must be set. Every open
            // rebinds all views and listeners from the line's current values, so a picker
            // returning through handAdminResources reopens it with fresh data.
            Log.e("LOG","modelMovimentacaoInsumos: "+new Gson().toJson(modelMovimentacaoInsumos));
            long ic = modelMovimentacaoInsumos.getIns_codigo();
            // The line's supply must exist locally, since its name is read through get(0).
            Insumos insumos = (Insumos) Insumos.find(Insumos.class, " codigo = " +ic).get(0);
            LayoutInflater inflater = LayoutInflater.from(PessoaAtividadeMovimentacao.this.context);
            WindowManager.LayoutParams wmlp;

            // The Dialog is created once and reused, with no title bar, anchored bottom-right,
            // resizing for the keyboard, on a transparent background.
            if (dialogInsumoDetails == null) {
                dialogInsumoDetails = new Dialog(context);
                // Removendo Titulo
                dialogInsumoDetails.requestWindowFeature(Window.FEATURE_NO_TITLE);

                wmlp = new WindowManager.LayoutParams();
                wmlp.copyFrom(dialogInsumoDetails.getWindow().getAttributes());

                viewInsumoDetails = inflater.inflate(R.layout.dialog_add_insumo, null);
                dialogInsumoDetails.setContentView(viewInsumoDetails);
                // Not cancelable, so back does not close it by default; the key listener below
                // handles back itself.
                dialogInsumoDetails.setCancelable(false);
                dialogInsumoDetails.getWindow().setAttributes(wmlp);
                dialogInsumoDetails.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                dialogInsumoDetails.getWindow().setGravity(Gravity.BOTTOM | Gravity.END);
                dialogInsumoDetails.show();
                dialogInsumoDetails.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                dialogInsumoDetails.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogInsumoDetails.dismiss();
                    }
                });

                // Back closes the dialog and is consumed; Enter and other keys pass through.
                dialogInsumoDetails.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            return false;
                        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialogInsumoDetails.dismiss();
                            return true; // consumed
                        } else {
                            return false; // pass on to be processed as normal
                        }
                    }
                });
            }

            // Shown again when a picker had hidden it.
            if (!dialogInsumoDetails.isShowing()) {
                dialogInsumoDetails.show();
            }

            // INICIO DIALOGO INSUMOS
            TextView txtProduct = (TextView) viewInsumoDetails.findViewById(R.id.txtProduct);
            txtProduct.setText(insumos.getName());

            // CENTRO DE CUSTO
            View lnlCentroCusto = viewInsumoDetails.findViewById(R.id.lnlCentroCusto);
            lnlCentroCusto.setVisibility(View.VISIBLE);
            lnlCentroCusto.setOnClickListener(onclick);

            TextView txtCentroCusto = (TextView) viewInsumoDetails.findViewById(R.id.txtCentroCusto);
            long ccd = 0;

            // When the center code has no local record, get(0) throws and the placeholder is shown
            // instead of a name.
            try{
                ccd = modelMovimentacaoInsumos.getCost_center_id();
                CentroCusto sub = (CentroCusto) CentroCusto.find(CentroCusto.class, " codigo = " + ccd).get(0);
                txtCentroCusto.setText(sub.getName());
            }catch (Exception e){
                txtCentroCusto.setText("Selecione para continuar");
            }

            View lnlCentroCustoEntrada = viewInsumoDetails.findViewById(R.id.lnlCentroCustoEntrada);
            // The entry and exit rows start hidden and appear only for transfer lines.
            lnlCentroCustoEntrada.setVisibility(View.GONE);

            if(modelMovimentacaoInsumos.getBusiness_unit_id() == -2) {
                // ENTRADA
                lnlCentroCustoEntrada.setVisibility(View.VISIBLE);
                lnlCentroCustoEntrada.setOnClickListener(onclick);

                TextView txtCentroCustoEntrada = (TextView) viewInsumoDetails.findViewById(R.id.txtCentroCustoEntrada);

                try{
                    ccd = modelMovimentacaoInsumos.getCost_center_in();
                    CentroCusto sub = (CentroCusto) CentroCusto.find(CentroCusto.class, " codigo = " + ccd).get(0);
                    txtCentroCustoEntrada.setText(sub.getName());
                }catch (Exception e){
                    txtCentroCustoEntrada.setText("Selecione para continuar");
                }
            }

            View lnlCentroCustoSaida = viewInsumoDetails.findViewById(R.id.lnlCentroCustoSaida);
            lnlCentroCustoSaida.setVisibility(View.GONE);

            if(modelMovimentacaoInsumos.getBusiness_unit_id() == -2) {
                // SAIDA
                lnlCentroCustoSaida.setVisibility(View.VISIBLE);
                lnlCentroCustoSaida.setOnClickListener(onclick);

                TextView txtCentroCustoSaida = (TextView) viewInsumoDetails.findViewById(R.id.txtCentroCustoSaida);

                try{
                    ccd = modelMovimentacaoInsumos.getCost_center_out();
                    CentroCusto sub = (CentroCusto) CentroCusto.find(CentroCusto.class, " codigo = " + ccd).get(0);
                    txtCentroCustoSaida.setText(sub.getName());
                }catch (Exception e){
                    txtCentroCustoSaida.setText("Selecione para continuar");
                }
            }

            // UNIDADE DE NEGOCIOS

            View lnlUnidade = viewInsumoDetails.findViewById(R.id.lnlUnidade);
            lnlUnidade.setVisibility(View.VISIBLE);
            lnlUnidade.setOnClickListener(onclick);

            TextView txtUnidade = (TextView) viewInsumoDetails.findViewById(R.id.txtUnidade);

            long buid = 0;
            if (modelMovimentacaoInsumos.getBusiness_unit_id() == -2) {
                txtUnidade.setText("Transferência Interna");
            }else if (modelMovimentacaoInsumos.getBusiness_unit_id() == -1) {
                txtUnidade.setText("Via alocação de Custo");
            }else{
                try{
                    buid = modelMovimentacaoInsumos.getBusiness_unit_id();
                    UnidadeNegocio sub = (UnidadeNegocio) UnidadeNegocio.find(UnidadeNegocio.class, " codigo = " + buid).get(0);
                    txtUnidade.setText(sub.getName());
                }catch (Exception e){
                    txtUnidade.setText("Selecione para continuar");
                }
            }

            // ENTRADA
            View lnlUnidadeEntrada = viewInsumoDetails.findViewById(R.id.lnlUnidadeEntrada);
            lnlUnidadeEntrada.setVisibility(View.GONE);

            if(modelMovimentacaoInsumos.getBusiness_unit_id() == -2) {
                // ENTRADA
                lnlUnidadeEntrada.setVisibility(View.VISIBLE);
                lnlUnidadeEntrada.setOnClickListener(onclick);

                TextView txtUnidadeEntrada = (TextView) viewInsumoDetails.findViewById(R.id.txtUnidadeEntrada);

                try{
                    buid = modelMovimentacaoInsumos.getBusiness_unit_in();
                    UnidadeNegocio sub = (UnidadeNegocio) UnidadeNegocio.find(UnidadeNegocio.class, " codigo = " + buid).get(0);
                    txtUnidadeEntrada.setText(sub.getName());
                }catch (Exception e){
                    txtUnidadeEntrada.setText("Selecione para continuar");
                }
            }

            // SAIDA
            View lnlUnidadeSaida = viewInsumoDetails.findViewById(R.id.lnlUnidadeSaida);
            lnlUnidadeSaida.setVisibility(View.GONE);

            if(modelMovimentacaoInsumos.getBusiness_unit_id() == -2) {
                // SAIDA
                lnlUnidadeSaida.setVisibility(View.VISIBLE);
                lnlUnidadeSaida.setOnClickListener(onclick);

                TextView txtUnidadeSaida = (TextView) viewInsumoDetails.findViewById(R.id.txtUnidadeSaida);

                try{
                    buid = modelMovimentacaoInsumos.getBusiness_unit_out();
                    UnidadeNegocio sub = (UnidadeNegocio) UnidadeNegocio.find(UnidadeNegocio.class, " codigo = " + buid).get(0);
                    txtUnidadeSaida.setText(sub.getName());
                }catch (Exception e){
                    txtUnidadeSaida.setText("Selecione para continuar");
                }
            }

            // QUANTIDADE
            View lnlQuantidade = viewInsumoDetails.findViewById(R.id.lnlQuantidade);
            lnlQuantidade.setVisibility(View.VISIBLE);

            final EditText txtQuantidade = (EditText) viewInsumoDetails.findViewById(R.id.txtQuantidade);
            // The fields are cleared first, because the dialog view is reused, then prefilled only
            // with positive values.
            txtQuantidade.setText("");

            if (modelMovimentacaoInsumos.getAmount() > 0) {
                txtQuantidade.setText(String.valueOf(modelMovimentacaoInsumos.getAmount()));
            }

            // CUSTO
            final EditText txtCusto = (EditText) viewInsumoDetails.findViewById(R.id.txtCusto);
            // The cost field shows the unit cost; the radio buttons decide how confirm reads it.
            txtCusto.setText("");

            if (modelMovimentacaoInsumos.getUnit_cost() > 0) {
                txtCusto.setText(String.valueOf(modelMovimentacaoInsumos.getUnit_cost()));
            }

            final RadioButton rdoUnitario = (RadioButton) viewInsumoDetails.findViewById(R.id.rdoUnitario);
            final RadioButton rdoTotal = (RadioButton) viewInsumoDetails.findViewById(R.id.rdoTotal);

            // ALOCACAO
            if (modelMovimentacaoInsumos.getBusiness_unit_id() == -1) {
                // For lines paid through cost allocation, the container is cleared and gets one
                // percentage field per unit of the line's cost center.
                LinearLayout lnlRoot = (LinearLayout)viewInsumoDetails.findViewById(R.id.lnlRoot);
                lnlRoot.removeAllViews();

                // UNIDADES DO CENTRO DE CUSTO
                long ccid = modelMovimentacaoInsumos.getCost_center_id();
                List<UnidadeNegocio> arrUnidades = UnidadeNegocio.find(UnidadeNegocio.class, " centrocusto = " +ccid);

                for (UnidadeNegocio unidade : arrUnidades) {
                    View vItem = inflater.inflate(R.layout.aux_add_insumo, null);

                    TextInputLayout til = (TextInputLayout) vItem.findViewById(R.id.tilItem);
                    til.setHint("Alocaçao - "+unidade.getName());

                    TextView txtHint = (TextView) vItem.findViewById(R.id.hintItem);
                    txtHint.setText("%");

                    EditText txtl = (EditText) vItem.findViewById(R.id.txtItem);
                    // The unit codigo is the field's tag, so confirm finds each field with
                    // findViewWithTag.
                    txtl.setTag(unidade.getCodigo());

                    try{
                        long mcdi =movimentacao.getCodigo(), uidi = unidade.getCodigo();
                        // Prefilled from the stored allocation of this movement, supply and unit;
                        // an empty field when there is none.
                        MovimentacaoAlocacao alloc = (MovimentacaoAlocacao) MovimentacaoAlocacao.find(MovimentacaoAlocacao.class, " movcodigo = " +mcdi+ " and inscodigo = " +modelMovimentacaoInsumos.getIns_codigo()+ " and unicodigo = "+uidi).get(0);
                        txtl.setText(String.valueOf(alloc.getValue()));
                    }catch (Exception e){
                        txtl.setText("");
                    }

                    lnlRoot.addView(vItem);
                }
            }

            viewInsumoDetails.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel drops the selection; picker choices already written onto the line
                    // object stay in memory.
                    modelMovimentacaoInsumos = null;
                    dialogInsumoDetails.dismiss();
                }
            });

            viewInsumoDetails.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JaltezoUtils.closeKeyboard(context,viewInsumoDetails);
                    // Empty fields count as 0. In unit mode the cost is the unit cost and the
                    // total is q × c; in total mode the cost is the total and the unit cost is c ÷
                    // q. Example: q 4 and c 10 give a total of 40, or a unit cost of 2.5. With q 0
                    // in total mode, double division yields Infinity, or NaN when c is also 0.
                    double q = txtQuantidade.getText().toString().isEmpty() ? 0 : FloatUtils.unFormatDecimal(String.valueOf(txtQuantidade.getText().toString()));
                    double c = txtCusto.getText().toString().isEmpty() ? 0 : FloatUtils.unFormatDecimal(String.valueOf(txtCusto.getText().toString()));

                    modelMovimentacaoInsumos.setAmount(q);

                    if(rdoUnitario.isChecked()){
                        modelMovimentacaoInsumos.setUnit_cost(c);
                        modelMovimentacaoInsumos.setTotal_cost(q * c);
                    }else{
                        modelMovimentacaoInsumos.setTotal_cost(c);
                        modelMovimentacaoInsumos.setUnit_cost(c/q);
                    }
                    // The line is saved at once, without waiting for the movement save.
                    modelMovimentacaoInsumos.save();

                    /**
                     * SALVAR ALOCACOES NESTE MOMENTO
                     * */
                    long mcd = movimentacao.getCodigo();
                    // This insumo's allocation rows are cleared before its rows are written.
                    MovimentacaoAlocacao.deleteAll(MovimentacaoAlocacao.class," movcodigo = "+mcd+" and inscodigo = ?", String.valueOf(modelMovimentacaoInsumos.getIns_codigo()));

                    // Only lines paid through allocation get new rows, one per unit of the cost
                    // center, read from the tagged fields; an empty field saves 0.
                    if(modelMovimentacaoInsumos.getBusiness_unit_id() == -1){
                        long ccid = modelMovimentacaoInsumos.getCost_center_id();
                        List<UnidadeNegocio> arrUnidades = UnidadeNegocio.find(UnidadeNegocio.class, " centrocusto = " + ccid);

                        for (UnidadeNegocio uni : arrUnidades) {
                            long unizi = uni.getCodigo();
                            // Looks up each field by the tag set when the dialog was built, for
                            // the same cost center.
                            EditText edt = (EditText) viewInsumoDetails.findViewWithTag(unizi);
                            double value = edt.getText().toString().isEmpty() ? 0 : FloatUtils.unFormatDecimal(String.valueOf(edt.getText().toString()));
                            MovimentacaoAlocacao alloc = new MovimentacaoAlocacao(modelMovimentacaoInsumos.getMov_codigo(), modelMovimentacaoInsumos.getIns_codigo(), unizi, value);
                            alloc.save();
                        }
                    }

                    // Clearing the selection keeps later "insumo" messages from writing into a
                    // line that is no longer open.
                    modelMovimentacaoInsumos = null;

                    dialogInsumoDetails.dismiss();
                    // Redraws the list so the row shows the saved amounts and allocations.
                    handOkList.sendMessage(handOkList.obtainMessage());
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        // Closes the progress dialog and any AlertDialogManager dialog so they do not outlive the
        // activity window.
        Log.e("LOG","onDestroy");
        super.onDestroy();
        if (progress != null){
            progress.dismiss();
        }
        if (AlertDialogManager.dialogIsShowing()) {
            AlertDialogManager.dismissDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void recalculaDataParcelas(){
        // Re-dates every installment month by month from the movement date: the first gets the
        // date itself, each next one month more. Example: three installments from day 10 land on
        // day 10 of this month and the two after. Only at changes; payment_date stays.
        Date stp = movimentacao.getAt();
        Calendar cal = Calendar.getInstance();
        cal.setTime(stp);

        for (int i = 0; i < arrRecursos.size(); i++) {
            MovimentacaoRecursos amprius = arrRecursos.get(i);

            // The first installment keeps the movement date; the calendar moves one month only
            // from the second on.
            if(i > 0){
                cal.add(Calendar.MONTH, 1);
            }

            // Each installment is saved as it is dated.
            amprius.setAt(cal.getTime());
            amprius.save();
        }

        // Redraws from the lists in memory without reloading from the database.
        this.handOkList.sendMessage(this.handOkList.obtainMessage());
    }
}
