/*
 * Drives the finance screens end to end under Robolectric, against a StubServer that is restarted
 * for every test: the Financas payment lists and filters, the new-movement wizard, the
 * PessoaAtividadeMovimentacao form and the MovimentacaoTab detail. The static helpers find rows
 * and dialog entries by their visible label, click them, and idle the main looper afterwards so
 * that posted work runs before the next step. The tests share state through the static
 * AlertDialogManager, which holds the open dialog's view, through Var.urlPrimary, which points the
 * app at the server, and through the local records. Each test calls login or syncReferenceData
 * before openFinancas. Handing a started activity's intent back to Financas with result 99 is what
 * makes Financas reload its lists.
 */
package br.com.jaltezo.trabalhador;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import br.com.jaltezo.trabalhador.financas.Financas;
import br.com.jaltezo.trabalhador.financas.MovimentacaoTab;
import br.com.jaltezo.trabalhador.financas.PessoaAtividadeMovimentacao;
import br.com.jaltezo.trabalhador.utils.TagsCompletionView;
import br.com.jaltezo.trabalhador.model.PagamentoTags;
import br.com.jaltezo.trabalhador.model.Movimentacao;
import br.com.jaltezo.trabalhador.model.MovimentacaoRecursos;
import br.com.jaltezo.trabalhador.model.Usuario;
import br.com.jaltezo.trabalhador.stub.StubServer;
import br.com.jaltezo.trabalhador.utils.DataShared;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.HttpUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.ModuleSync;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The finance module (Financas and the movement screens) against the stand-in server. */
public class FinanceTest extends ServerTest {

    /** A fresh stand-in per test, so what one test sends does not change another's lists. */
    @Before
    public void freshServer() throws Exception {
        // The previous server and its records are dropped; the new one's URL must go into
        // Var.urlPrimary before any app code sends a request, or the request would reach the
        // stopped server.
        server.stop();
        server = StubServer.start();
        Var.urlPrimary = server.url();
        // AlertDialogManager's passo is static, so it is set back to 0 to keep one test's value
        // from carrying into the next.
        AlertDialogManager.setPasso(0);
    }

    /**
     * AlertDialogManager's dialog is static, so one left open here would otherwise be what getView
     * returns in the next test.
     */
    @After
    public void closeDialogs() {
        AlertDialogManager.dismissDialog();
    }

    /**
     * Runs every task queued on the main looper: clicks, dialog creation and adapter updates
     * posted there have taken effect once this returns.
     */
    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the row named label in the open list dialog (wizard or picker). */
    static void pickInDialog(int listId, String key, String label) {
        // Idling first lets a dialog that was just requested build its list before the rows are
        // read.
        idle();
        ListView list = (ListView) AlertDialogManager.getView().findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a Map; String.valueOf lets a non-string value still match its
            // label. Only the first matching row is clicked.
            if (label.equals(String.valueOf(((Map) list.getAdapter().getItem(i)).get(key)))) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        // Reached when no row has the label, so a renamed or missing entry fails the test here and
        // not at a later, less clear step.
        throw new AssertionError("no row " + label);
    }

    /**
     * Wizard steps list their choices under the key "nome" in lstAtividades, while resource
     * pickers use "label" in lv_recursosdisponiveis; both go through pickInDialog.
     */
    static void wizard(String label) {
        pickInDialog(R.id.lstAtividades, "nome", label);
    }

    static void pick(String label) {
        pickInDialog(R.id.lv_recursosdisponiveis, "label", label);
    }

    /** Taps the row of the movement screen whose label is label. */
    static void tapRow(Activity screen, String label) {
        idle();
        // Each child of scrollPerguntas is one question row of the movement form, found by the
        // text of its txtLabel.
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.scrollPerguntas);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView txt = (TextView) row.findViewById(R.id.txtLabel);
            if (txt != null && label.equals(txt.getText().toString())) {
                View root = row.findViewById(R.id.lnlRoot);
                // A row whose lnlRoot has a click listener is clicked there; otherwise the click
                // goes to the row itself. This way both row layouts open their dialog.
                if (root != null && root.hasOnClickListeners()) root.performClick();
                else row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Types text into the open edit dialog and confirms it. */
    static void type(String text) {
        // Reads the shared dialog view, so a text dialog must already be open. This is the case
        // right after tapRow on a text row.
        View dialog = AlertDialogManager.getView();
        ((EditText) dialog.findViewById(R.id.txtDescricao)).setText(text);
        dialog.findViewById(R.id.btnConfirm).performClick();
        idle();
    }

    /**
     * Opens the tag row's dialog, adds the tag as a token, then calls the view's item-click
     * listener directly at position 0 with null parent and view, and confirms the dialog.
     */
    static void tagRow(Activity screen, String row, String tag) {
        tapRow(screen, row);
        TagsCompletionView tags = (TagsCompletionView) AlertDialogManager.getView().findViewById(R.id.tagsView);
        tags.addObject(tag);
        idle();
        // The call would throw if the listener used the null parent or view it is given.
        tags.getOnItemClickListener().onItemClick(null, null, 0, 0);
        AlertDialogManager.getView().findViewById(R.id.btnConfirm).performClick();
        idle();
    }

    static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so a month of 1 (January) is passed on as 0.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Starts the activity the app asked for, from the intent it gave. */
    static <T extends Activity> T follow(Class<T> expected) throws Exception {
        // nextStarted takes the intent the app last started. The class check makes a wrong screen
        // fail here, before the activity is built.
        Intent intent = nextStarted();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup runs create, start, post-create and resume, so the screen's rows already exist
        // when it is returned.
        T screen = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return screen;
    }

    /**
     * Waits for a worker (run() of the movement screen) to finish the screen, idling the main
     * looper without pause: the worker posts its progress dialog there and dismisses it later.
     */
    static void waitFinished(Activity screen) throws Exception {
        // Polls for up to 20000 ms. Because idle runs in a tight loop, the progress dialog the
        // worker posts is shown and dismissed on the main looper while the worker runs.
        long end = System.currentTimeMillis() + 20000;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) idle();
        // After a timeout the loop exits with the screen still open, and this assertion reports
        // it.
        assertTrue("the screen closes", screen.isFinishing());
    }


    /**
     * Like follow, but the caller passes the intent and gets the controller back, so a test can
     * pause and resume the screen (as the realization test does to refresh the tab).
     */
    static <T extends Activity> ActivityController<T> open(Class<T> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        idle();
        return controller;
    }

    /** The value shown beside label in the PLANEJAMENTO tab. */
    static String shown(Activity tab, String label) {
        // The rows are the children of lnlItens' first child. Each shows a label and its value in
        // txtSubLabel.
        ViewGroup rows = (ViewGroup) ((ViewGroup) tab.findViewById(R.id.lnlItens)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView txt = (TextView) row.findViewById(R.id.txtLabel);
            if (txt != null && label.equals(txt.getText().toString()))
                return ((TextView) row.findViewById(R.id.txtSubLabel)).getText().toString();
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * Uses the device's current date, so every date built from it moves with the day the tests
     * run.
     */
    static Date daysFromToday(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** Opens Financas and waits until runMovimentos has filled CONTAS from the server. */
    static Financas openFinancas(final int expectedToPay) throws Exception {
        // Builds and resumes Financas, which starts loading payments in the background.
        final Financas financas = Robolectric.buildActivity(Financas.class).setup().get();
        // Advances the looper clock by 500 ms so delayed posts run before polling starts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        waitFor("the payments from the server", new Callable<Boolean>() {
            public Boolean call() {
                android.app.Dialog progress = ShadowDialog.getLatestDialog();
                // The list size alone can match before loading has finished. Also requiring the
                // latest dialog, taken to be the progress dialog, to exist and be closed waits for
                // the load to end.
                return count(financas, R.id.lv_apagar) == expectedToPay && progress != null && !progress.isShowing();
            }
        });
        return financas;
    }

    /**
     * Returns null when the ListView has no adapter yet, that is, before the first load sets one.
     */
    static ListAdapter adapter(Financas financas, int listId) {
        return ((ListView) financas.findViewById(listId)).getAdapter();
    }

    static int count(Financas financas, int listId) {
        ListAdapter a = adapter(financas, listId);
        // Returns -1 for a missing adapter so that "not loaded yet" is not mistaken for an empty
        // list of 0.
        return a == null ? -1 : a.getCount();
    }

    static List<String> dates(Financas financas, int listId) {
        List<String> out = new ArrayList<>();
        ListAdapter a = adapter(financas, listId);
        // Each item is a MovimentacaoRecursos parcel. Its date goes through
        // DateUtilsGlass.formatDate, so the list can be compared with dates formatted the same
        // way.
        for (int i = 0; i < a.getCount(); i++) out.add(DateUtilsGlass.formatDate(((MovimentacaoRecursos) a.getItem(i)).getAt()));
        return out;
    }

    static int filtered(Financas financas, int menuId) {
        // Each filter is a menu item. The count is read right after the click, with no idle in
        // between, so the assertions expect the filter to apply synchronously.
        shadowOf(financas).clickMenuItem(menuId);
        return count(financas, R.id.lv_apagar);
    }

    @Test
    public void financasListsServerPaymentsAndFiltersThem() throws Exception {
        // Only login, without syncReferenceData, is needed here because the test reads the lists
        // and never fills a form.
        login();
        // Another client has booked a machine repair paid today and in 10, 60 and 200 days.
        String[] at = {DateUtilsGlass.formatDate(daysFromToday(0)), DateUtilsGlass.formatDate(daysFromToday(10)),
                DateUtilsGlass.formatDate(daysFromToday(60)), DateUtilsGlass.formatDate(daysFromToday(200))};
        StringBuilder pays = new StringBuilder();
        // Builds the date_payments_attributes array: a comma goes before every element except the
        // first, giving four objects of value 100 each, all mandatory.
        for (String d : at) pays.append(pays.length() == 0 ? "" : ",").append("{\"at\":\"").append(d).append("\",\"value\":100,\"prevision\":\"mandatory\"}");
        // Posted straight through HttpUtils, as another client would do, so the app only learns of
        // it when Financas loads.
        new HttpUtils().post("api/v1/maintenances", JaltezoUtils.getHeaders(app()),
                "{\"maintenance\":{\"at\":\"" + at[0] + "\",\"prevision\":false,\"business_unit_id\":2,\"cost_center_id\":2,"
                        + "\"machine_id\":71,\"value\":400,\"counterparty_id\":1,\"date_payments_attributes\":[" + pays + "]}}");
        // a movement fetched earlier, with its tag: the sync drops both
        Movimentacao fetched = new Movimentacao();
        // A local movement with the server's code 6001, already marked UPDATED, with a tag saved
        // for it. Loading must remove the tag.
        fetched.setCodigo(6001);
        fetched.setUpdated(Var.UPDATED);
        fetched.save();
        new PagamentoTags(6001, 2, false).save();

        // 7 payments to pay: three from the seed plus the four parcels posted above.
        Financas financas = openFinancas(7);
        assertEquals(0, PagamentoTags.find(PagamentoTags.class, " movcodigo = ?", "6001").size());
        // A PAGAR: the seed's two repair parcels and salary, plus the four new parcels, by date.
        List<String> toPay = dates(financas, R.id.lv_apagar);
        assertEquals("20/03/2025", toPay.get(0));
        // The list is ordered by date, so the parcel 200 days ahead is the last row, at index 6.
        assertEquals(at[3], toPay.get(6));
        // A RECEBER: the crop sale's parcel; the realized supply payment is in neither list.
        assertEquals(1, count(financas, R.id.lv_areceber));
        assertEquals("10/05/2025", dates(financas, R.id.lv_areceber).get(0));
        // the salary parcel's tag came along with the payments
        assertEquals(1, PagamentoTags.find(PagamentoTags.class, " pagcodigo = ? and tagcodigo = ?", "7005", "2").size());

        // CAIXA DO PERÍODO: this month's payments, with a strip of three months around it.
        Calendar month = Calendar.getInstance();
        // Counts how many of the four new parcels fall in the current month and year. For example,
        // on the 25th of a month, today's parcel counts and the one 10 days ahead lands in the
        // next month, so thisMonth is 1.
        int thisMonth = 0;
        for (int d : new int[]{0, 10, 60, 200}) {
            Calendar c = Calendar.getInstance();
            c.setTime(daysFromToday(d));
            if (c.get(Calendar.MONTH) == month.get(Calendar.MONTH) && c.get(Calendar.YEAR) == month.get(Calendar.YEAR)) thisMonth++;
        }
        assertEquals(thisMonth, count(financas, R.id.lstPessoas));
        ViewGroup strip = (ViewGroup) financas.findViewById(R.id.lnlItens);
        // The month strip holds exactly three cells.
        assertEquals(3, strip.getChildCount());
        // The strip's first cell is last month, which has none.
        strip.getChildAt(0).findViewById(R.id.lnlBtn).performClick();
        // Clicking a cell switches the period list to that month; the previous month has no
        // payments.
        assertEquals(0, count(financas, R.id.lstPessoas));

        // Each click replaces the previous filter. Ending on btnPadrao with 7, the same as at the
        // start, checks that the filters do not stack.
        assertEquals(7, filtered(financas, R.id.btnPlanejado));
        assertEquals(3, filtered(financas, R.id.btnAVencer));
        assertEquals(4, filtered(financas, R.id.btnVencido));
        assertEquals(1, filtered(financas, R.id.btnProxMes));
        assertEquals(2, filtered(financas, R.id.btnProx90Dias));
        assertEquals(7, filtered(financas, R.id.btnPadrao));

        // Another period: March 2025 holds only the first repair parcel.
        shadowOf(financas).clickMenuItem(R.id.btnOutra);
        // The custom-period dialog takes its bounds as d/M/yyyy text, written straight into its
        // TextViews.
        View dialog = AlertDialogManager.getView();
        ((TextView) dialog.findViewById(R.id.txtDataInicial)).setText("1/3/2025");
        ((TextView) dialog.findViewById(R.id.txtDataFinal)).setText("31/3/2025");
        dialog.findViewById(R.id.btnConfirmarCkh).performClick();
        assertEquals(java.util.Collections.singletonList("20/03/2025"), dates(financas, R.id.lv_apagar));

        // The search narrows by the type's label: only the salary.
        SearchView search = (SearchView) financas.getToolbar().getMenu().findItem(R.id.btnSearch).getActionView();
        // The query is set without submitting, so the list is expected to narrow on the text
        // change alone.
        search.setQuery("Salários", false);
        assertEquals(java.util.Collections.singletonList("05/04/2025"), dates(financas, R.id.lv_apagar));
    }

    @Test
    public void newSupplyPurchaseWalksTheWizardAndIsPosted() throws Exception {
        // Reference data (supplies, cost centres, units, counterparties) has to be on the device
        // before the form's pickers can offer them.
        syncReferenceData();
        // Only the three seed payments are due here, since nothing was posted.
        Financas financas = openFinancas(3);
        startSupplyPurchase(financas, "Adubo NPK", "Semente de soja");
        // The confirmation of startSupplyPurchase starts PessoaAtividadeMovimentacao; follow opens
        // it from that intent.
        PessoaAtividadeMovimentacao pam = follow(PessoaAtividadeMovimentacao.class);

        // Line 1: cost centre, its costs allocated 100% to the one unit, 1000 kg at 3,50.
        supplyLine(pam, "Adubo NPK", "Via alocação de Custo", "1000", "3,5");
        // Line 2: cost centre and a plain business unit, 500 kg at 8.
        supplyLine(pam, "Semente de soja", "Produção de grãos", "500", "8");
        tapRow(pam, "Fornecedor");
        pick("Agro Insumos do Vale");
        tapRow(pam, "Número Nota Fiscal");
        type("4521");
        // Adds a tag to the purchase; its id comes back as payable_tag_ids on the stored record.
        tagRow(pam, "Filtros Dinâmicos", "Urgente");
        // Two parcels, then the date, which moves them to the 15th of January and February.
        pam.findViewById(R.id.fabSettings).performClick();
        // Each press adds one parcel. The total is 1000 × 3.5 + 500 × 8 = 3500 + 4000 = 7500,
        // which splits into 3750 and 3750.
        pam.findViewById(R.id.fabSettings).performClick();
        tapRow(pam, "Data");
        // The date is picked after the parcels exist; as the assertions show, it moves both
        // parcels to that day of two consecutive months.
        pickDate(2027, 1, 15);

        shadowOf(pam).clickMenuItem(R.id.btnOk);
        waitFinished(pam);
        // 99 is the result code the app sets on a successful save. Financas reloads when it
        // receives it.
        assertEquals(99, shadowOf(pam).getResultCode());

        // The server keeps one supply_purchases record per line: index 0 is the seed's, and 1 and
        // 2 are the two lines sent here.
        List<Map<String, Object>> stored = server.records("supply_purchases");
        assertEquals(3, stored.size());
        Map<String, Object> adubo = stored.get(1), semente = stored.get(2);
        assertEquals(51L, adubo.get("supply_id"));
        assertEquals(3.5, ((Number) adubo.get("unit_cost")).doubleValue(), 0.001);
        assertEquals(2L, adubo.get("counterparty_id"));
        assertEquals("4521", adubo.get("invoice"));
        assertEquals("[3]", String.valueOf(adubo.get("payable_tag_ids")));
        // The allocated line keeps its per-unit split as a list of id and percent. The plain line
        // instead carries a single business_unit_id.
        assertEquals("[{id=1, percent=100.0}]", String.valueOf(adubo.get("business_unit_ids")));
        assertEquals(1L, semente.get("business_unit_id"));
        // The app sent one purchase of both lines, 7500 in two parcels on the 15th of January and February.
        Map<String, Object> sent = (Map<String, Object>) server.sent("supply_purchases").get(0).get("supply_purchase");
        assertEquals(2, ((List<?>) sent.get("supplies")).size());
        List<Map<String, Object>> pays = (List<Map<String, Object>>) sent.get("date_payments_attributes");
        assertEquals("15/01/2027", pays.get(0).get("at"));
        assertEquals("15/02/2027", pays.get(1).get("at"));
        assertEquals(3750.0, ((Number) pays.get(0).get("value")).doubleValue(), 0.001);
        assertEquals(3750.0, ((Number) pays.get(1).get("value")).doubleValue(), 0.001);

        // Back in Financas, CONTAS lists the four new parcels from the stored reply.
        shadowOf(financas).receiveResult(shadowOf(financas).getNextStartedActivityForResult().intent, 99, null);
        assertEquals(7, count(financas, R.id.lv_apagar));
    }

    @Test
    public void newMovementWithoutConnectionIsSavedOnTheDevice() throws Exception {
        syncReferenceData();
        Financas financas = openFinancas(3);
        // The floating + opens the wizard. Each wizard call below picks one step: the kind, the
        // group, the type and the resource.
        financas.findViewById(R.id.fab).performClick();
        wizard("Movimentação Planejada");
        wizard("Maquinário");
        wizard("Manutenção e Outras Despesas");
        wizard("Trator 01");
        PessoaAtividadeMovimentacao pam = follow(PessoaAtividadeMovimentacao.class);
        tapRow(pam, "Centro de Custo");
        pick("Frota");
        tapRow(pam, "Unidade de Negócio");
        pick("Máquinas e frota");
        tapRow(pam, "Valor");
        // The value uses Brazilian notation; 1.200,50 is stored below as 1200.5.
        type("1.200,50");
        tapRow(pam, "Anotações");
        type("Troca de pneus");
        // Adds the one parcel that carries the value.
        pam.findViewById(R.id.fabSettings).performClick();
        idle();

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored later in the test.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the app saves on the device instead of sending.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(pam).clickMenuItem(R.id.btnOk);
        // Offline, OK finishes the screen synchronously, so no waitFinished is needed.
        assertTrue(pam.isFinishing());
        assertEquals(99, shadowOf(pam).getResultCode());

        Movimentacao saved = Movimentacao.find(Movimentacao.class, "payabletype = ?", "maintenance").get(0);
        // Var.NEW marks a movement created on the device that the server does not know yet.
        assertEquals(Var.NEW, saved.getUpdated());
        assertEquals("true", saved.getPrevision());
        // 71 is the machine id posted for the tractor in the first test's payload; here it is
        // taken from the picked resource.
        assertEquals(71, saved.getAdm_resource());
        assertEquals(2, saved.getCost_center_id());
        assertEquals(2, saved.getBusiness_unit_id());
        assertEquals("Troca de pneus", saved.getDescription());
        List<MovimentacaoRecursos> parcels = MovimentacaoRecursos.find(MovimentacaoRecursos.class, "movcodigo = ?", String.valueOf(saved.getCodigo()));
        assertEquals(1, parcels.size());
        assertEquals(1200.5, parcels.get(0).getValue(), 0.001);
        assertEquals("estimated", parcels.get(0).getPrevision());
        // Still only the seed's maintenance: nothing was sent while offline.
        assertEquals(1, server.records("maintenances").size());
        // The parcel has the movement's type and its cost centre's factor, so A PAGAR lists it and a tap reopens it.
        assertEquals("maintenance", parcels.get(0).getPayable_type());
        // A factor of -1 puts the parcel among payments to pay, so A PAGAR lists it as the fourth
        // row, index 3, after the three seed payments.
        assertEquals(-1, parcels.get(0).getFactor());
        shadowOf(financas).receiveResult(shadowOf(financas).getNextStartedActivityForResult().intent, 99, null);
        assertEquals(4, count(financas, R.id.lv_apagar));
        shadowOf((ListView) financas.findViewById(R.id.lv_apagar)).performItemClick(3);
        PessoaAtividadeMovimentacao local = open(PessoaAtividadeMovimentacao.class, shadowOf(financas).getNextStartedActivityForResult().intent).get();
        // The local copy reopens with the value formatted as currency.
        assertEquals("R$ 1.200,50", rowText(local, "Valor"));

        // A one-line supply purchase kept offline: its parcel takes its line's cost centre factor, so A PAGAR lists it.
        startSupplyPurchase(financas, "Óleo diesel");
        // The intent is taken once and used twice: to open the form and to hand the result back.
        Intent purchase = shadowOf(financas).getNextStartedActivityForResult().intent;
        pam = open(PessoaAtividadeMovimentacao.class, purchase).get();
        supplyLine(pam, "Óleo diesel", "Produção de grãos", "500", "6");
        pam.findViewById(R.id.fabSettings).performClick();
        shadowOf(pam).clickMenuItem(R.id.btnOk);
        assertTrue(pam.isFinishing());
        shadowOf(financas).receiveResult(purchase, 99, null);
        // 5 to pay: the three seed payments, the offline maintenance and this purchase.
        assertEquals(5, count(financas, R.id.lv_apagar));

        // Online, a tap reopens it with its line from the device, and OK posts it.
        shadowOf(cm).setActiveNetworkInfo(online);
        shadowOf((ListView) financas.findViewById(R.id.lv_apagar)).performItemClick(4);
        pam = open(PessoaAtividadeMovimentacao.class, shadowOf(financas).getNextStartedActivityForResult().intent).get();
        // OK on the reopened purchase, with no field changed, posts the line as it was kept on the
        // device.
        shadowOf(pam).clickMenuItem(R.id.btnOk);
        waitFinished(pam);
        List<Map<String, Object>> sent = server.sent("supply_purchases");
        assertEquals(1, sent.size());
        Map<String, Object> posted = (Map<String, Object>) sent.get(0).get("supply_purchase");
        Map<String, Object> line = (Map<String, Object>) ((List<?>) posted.get("supplies")).get(0);
        assertEquals(500.0, ((Number) line.get("amount")).doubleValue(), 0.001);
        assertEquals(6.0, ((Number) line.get("unit_cost")).doubleValue(), 0.001);
        List<Map<String, Object>> pays = (List<Map<String, Object>>) posted.get("date_payments_attributes");
        assertEquals(1, pays.size());
        // One parcel worth 500 × 6 = 3000.
        assertEquals(3000.0, ((Number) pays.get(0).get("value")).doubleValue(), 0.001);
    }

    @Test
    public void openedMovementIsFetchedShownEditedAndPut() throws Exception {
        syncReferenceData();
        Financas financas = openFinancas(3);
        // The first payment to pay is the tractor repair's first parcel.
        shadowOf((ListView) financas.findViewById(R.id.lv_apagar)).performItemClick(0);
        // A tap on a fetched payment opens MovimentacaoTab rather than the form.
        MovimentacaoTab tab = open(MovimentacaoTab.class, nextStarted()).get();
        assertEquals("NF 123", shown(tab, "Número da Nota Fiscal"));
        assertEquals("Oficina Mecânica Central", shown(tab, "Fornecedor"));
        assertEquals("Máquinas e frota", shown(tab, "Unidade de Negócio"));

        tab.findViewById(R.id.fabSettings).performClick();
        PessoaAtividadeMovimentacao pam = follow(PessoaAtividadeMovimentacao.class);
        tapRow(pam, "Número da Nota Fiscal");
        type("124");
        // With the server unreachable, OK closes the progress and says so; the screen stays open.
        Var.urlPrimary = unreachableUrl();
        shadowOf(pam).clickMenuItem(R.id.btnOk);
        waitFor("the send error", new Callable<Boolean>() {
            public Boolean call() {
                idle();
                // Waits until a dialog with a txtMensagem is open, which is the error message
                // rather than the progress dialog.
                return AlertDialogManager.dialogIsShowing() && AlertDialogManager.getView().findViewById(R.id.txtMensagem) != null;
            }
        });
        assertEquals("Ocorreu um erro ao enviar a movimentação", ((TextView) AlertDialogManager.getView().findViewById(R.id.txtMensagem)).getText().toString());
        assertTrue(!pam.isFinishing());
        // No progress dialog may stay open behind the error.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) assertTrue(!(d instanceof android.app.ProgressDialog) || !d.isShowing());
        // btn2 closes the error. The URL is then restored and OK is pressed again on the same
        // screen.
        AlertDialogManager.getView().findViewById(R.id.btn2).performClick();
        Var.urlPrimary = server.url();
        shadowOf(pam).clickMenuItem(R.id.btnOk);
        waitFinished(pam);

        Map<String, Object> repair = server.records("maintenances").get(0);
        assertEquals("124", repair.get("invoice"));
        List<Map<String, Object>> pays = (List<Map<String, Object>>) repair.get("date_payments");
        // The parcels keep their ids 7001 and 7002, so the edit updates the existing payments
        // instead of creating new ones.
        assertEquals(7001L, pays.get(0).get("id"));
        assertEquals(7002L, pays.get(1).get("id"));
        // After a successful PUT the local movement 6001 is marked UPDATED again.
        assertEquals(Var.UPDATED, Movimentacao.find(Movimentacao.class, "codigo = ?", "6001").get(0).getUpdated());

        // An other_expense to receive, made in the wizard and sent, opens from A RECEBER with its own fields.
        MovimentacaoTab otherTab = sendOtherAndOpen(financas, "Outras Transações Financeiras", "Frete", 1,
                "Centro de Custo", "Venda de grãos", "Unidade de Negócio", "Produção de grãos", "Valor", "480",
                "Cliente e Fornecedores", "Cerealista Boa Safra", "Número da Nota Fiscal", "77");
        // The PLANEJAMENTO tab shows this value as the raw double text, while other rows show
        // currency.
        assertEquals("480.0", shown(otherTab, "Valor"));
        assertEquals("Cerealista Boa Safra", shown(otherTab, "Cliente e Fornecedores"));
        assertEquals("77", shown(otherTab, "Número da Nota Fiscal"));
        List<MovimentacaoRecursos> otherPays = MovimentacaoRecursos.find(MovimentacaoRecursos.class, "movcodigo = ?", String.valueOf(otherTab.movimentacao.getCodigo()));
        assertEquals(480.0, otherPays.get(0).getValue(), 0.001);

        // An other_resource_expense likewise opens with its amount, costs and supplier.
        otherTab = sendOtherAndOpen(financas, "Transações Financeiras de Outros Recursos", "Energia elétrica", 2,
                "Centro de Custo", "Venda de grãos", "Unidade de Negócios", "Produção de grãos", "Quantidade", "10",
                "Valor Unitário", "12", "Fornecedor", "Agro Insumos do Vale");
        assertEquals("other_resource_expense", otherTab.movimentacao.getPayable_type());
        assertEquals("10.0", shown(otherTab, "Quantidade"));
        assertEquals("R$ 12,00", shown(otherTab, "Valor Unitário"));
        // Total 10 × 12 = 120, the same value as the one parcel below.
        assertEquals("R$ 120,00", shown(otherTab, "Valor Total"));
        assertEquals("Agro Insumos do Vale", shown(otherTab, "Fornecedor"));
        otherPays = MovimentacaoRecursos.find(MovimentacaoRecursos.class, "movcodigo = ?", String.valueOf(otherTab.movimentacao.getCodigo()));
        assertEquals(120.0, otherPays.get(0).getValue(), 0.001);
    }

    /**
     * Walks the wizard to a planned movement of the "Outros" step, fills its rows (label and value
     * pairs, picked or typed as the row's dialog asks) with one parcel and sends it; then opens it
     * from A RECEBER at the given row.
     */
    static MovimentacaoTab sendOtherAndOpen(Financas financas, String type, String resource, int row, String... rows) throws Exception {
        // Same wizard path as the maintenance test, but through the "Outros" group.
        financas.findViewById(R.id.fab).performClick();
        wizard("Movimentação Planejada");
        wizard("Outros");
        wizard(type);
        wizard(resource);
        PessoaAtividadeMovimentacao pam = follow(PessoaAtividadeMovimentacao.class);
        // rows must come in label and value pairs: with an odd length, rows[i + 1] throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < rows.length; i += 2) {
            tapRow(pam, rows[i]);
            // A dialog with txtDescricao is a text entry, so the value is typed; otherwise the
            // dialog is a list and the value is picked by its label.
            if (AlertDialogManager.getView().findViewById(R.id.txtDescricao) != null) type(rows[i + 1]);
            else pick(rows[i + 1]);
        }
        pam.findViewById(R.id.fabSettings).performClick();
        shadowOf(pam).clickMenuItem(R.id.btnOk);
        waitFinished(pam);
        // The reload after result 99 is what puts the new movement into A RECEBER at the given
        // row.
        shadowOf(financas).receiveResult(shadowOf(financas).getNextStartedActivityForResult().intent, 99, null);
        shadowOf((ListView) financas.findViewById(R.id.lv_areceber)).performItemClick(row);
        return open(MovimentacaoTab.class, nextStarted()).get();
    }

    /** A fetched movement whose cost centre the device has not synced keeps its payments. */
    @Test
    public void fetchedMovementOfAnUnknownCostCentreKeepsItsPayments() throws Exception {
        syncReferenceData();
        Financas financas = openFinancas(3);
        // Changes the stored record before the tap, so the fetch returns a cost centre id the
        // device never synced.
        server.records("maintenances").get(0).put("cost_center_id", 99L);
        shadowOf((ListView) financas.findViewById(R.id.lv_apagar)).performItemClick(0);
        assertEquals(MovimentacaoTab.class.getName(), nextStarted().getComponent().getClassName());
        // Both parcels of 6001 remain on the device after that fetch.
        assertEquals(2, MovimentacaoRecursos.find(MovimentacaoRecursos.class, "movcodigo = ?", "6001").size());
    }

    /** A movement fetched a second time replaces its tags rather than adding to them. */
    @Test
    public void movementFetchedTwiceKeepsOneCopyOfItsTags() throws Exception {
        syncReferenceData();
        Financas financas = openFinancas(3);
        // Opens the same payment twice, so the movement and its tags are fetched twice.
        for (int i = 0; i < 2; i++) {
            shadowOf((ListView) financas.findViewById(R.id.lv_apagar)).performItemClick(0);
            assertEquals(MovimentacaoTab.class.getName(), nextStarted().getComponent().getClassName());
        }
        assertEquals(1, PagamentoTags.find(PagamentoTags.class, "movcodigo = ?", "6001").size());
    }

    @Test
    public void plannedMovementIsRealizedIntoANewOne() throws Exception {
        syncReferenceData();
        // Due 20 days ahead, so it sorts after the three seed payments.
        String at = DateUtilsGlass.formatDate(daysFromToday(20));
        new HttpUtils().post("api/v1/maintenances", JaltezoUtils.getHeaders(app()),
                "{\"maintenance\":{\"at\":\"" + at + "\",\"prevision\":true,\"business_unit_id\":2,\"cost_center_id\":2,"
                        + "\"machine_id\":72,\"value\":900,\"counterparty_id\":1,\"date_payments_attributes\":[{\"at\":\"" + at
                        + "\",\"value\":900,\"prevision\":\"estimated\"}]}}");
        // 4 to pay: the seed's three plus this planned maintenance, at index 3.
        Financas financas = openFinancas(4);
        shadowOf((ListView) financas.findViewById(R.id.lv_apagar)).performItemClick(3);
        ActivityController<MovimentacaoTab> tab = open(MovimentacaoTab.class, nextStarted());
        // The planned movement's code, which the realization must point to.
        long planned = tab.get().movimentacao.getCodigo();
        // Its value and notes are edited (PUT) first; back on the tab, PLANEJAMENTO shows the new value.
        tab.get().findViewById(R.id.fabSettings).performClick();
        PessoaAtividadeMovimentacao edit = follow(PessoaAtividadeMovimentacao.class);
        tapRow(edit, "Valor");
        type("950");
        tapRow(edit, "Anotações");
        type("Revisão completa");
        shadowOf(edit).clickMenuItem(R.id.btnOk);
        waitFinished(edit);
        // Pausing and resuming makes the tab reload, so it shows the edited value.
        tab.pause().resume();
        idle();
        assertEquals("950.0", shown(tab.get(), "Valor"));

        // fabNewActivity opens a new form, prefilled from the planned movement, to realize it. OK
        // is pressed without any change.
        tab.get().findViewById(R.id.fabNewActivity).performClick();
        PessoaAtividadeMovimentacao pam = follow(PessoaAtividadeMovimentacao.class);
        shadowOf(pam).clickMenuItem(R.id.btnOk);
        waitFinished(pam);

        // Index 2: the seed's maintenance, the planned one, then the realization.
        Map<String, Object> realized = server.records("maintenances").get(2);
        // The realization links back through maintenance_id, is not a prevision, and carries the
        // edited 950 and notes.
        assertEquals(planned, realized.get("maintenance_id"));
        assertEquals(false, realized.get("prevision"));
        assertEquals(950.0, ((Number) realized.get("value")).doubleValue(), 0.001);
        assertEquals("Revisão completa", realized.get("description"));
        List<Map<String, Object>> pays = (List<Map<String, Object>>) realized.get("date_payments");
        // Its parcel is mandatory, while the planned parcel was estimated.
        assertEquals("mandatory", pays.get(0).get("prevision"));
        assertEquals(950.0, ((Number) pays.get(0).get("value")).doubleValue(), 0.001);
        // Back on the planned movement, its realization has a tab of its own.
        tab.pause().resume();
        // After a reload, tab 1 counts the planned movement's realizations.
        assertEquals("REALIZAÇÃO (1)", String.valueOf(tab.get().tabLayout.getTabAt(1).getText()));
    }

    /** The parcel rows of the movement screen. */
    static ViewGroup parcels(Activity pam) {
        idle();
        // The parcels section is the row that contains txtInfoPagas. Its parcels sit in a nested
        // view that reuses the id scrollPerguntas, found inside that row.
        ViewGroup rows = (ViewGroup) pam.findViewById(R.id.scrollPerguntas);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).findViewById(R.id.txtInfoPagas) != null)
                return (ViewGroup) rows.getChildAt(i).findViewById(R.id.scrollPerguntas);
        throw new AssertionError("no parcels");
    }

    @Test
    public void parcelPaidAndParcelDeletedReachTheServerWithTheNextSend() throws Exception {
        syncReferenceData();
        Financas financas = openFinancas(3);
        shadowOf((ListView) financas.findViewById(R.id.lv_apagar)).performItemClick(0);
        MovimentacaoTab tab = open(MovimentacaoTab.class, nextStarted()).get();
        tab.findViewById(R.id.fabSettings).performClick();
        PessoaAtividadeMovimentacao pam = follow(PessoaAtividadeMovimentacao.class);
        // The seed repair has two parcels.
        assertEquals(2, parcels(pam).getChildCount());

        // Delete the second parcel (SIM in the confirmation).
        parcels(pam).getChildAt(1).findViewById(R.id.lnlRoot).performClick();
        // btnDelete asks for confirmation, and btn2 confirms it.
        AlertDialogManager.getView().findViewById(R.id.btnDelete).performClick();
        AlertDialogManager.getView().findViewById(R.id.btn2).performClick();
        assertEquals(1, parcels(pam).getChildCount());

        // Mark the first one paid: its checkbox opens the payment date and value.
        parcels(pam).getChildAt(0).findViewById(R.id.imgStatus).performClick();
        View paid = AlertDialogManager.getView();
        ((EditText) paid.findViewById(R.id.txtDataPagamento)).setText("25/03/2025");
        ((EditText) paid.findViewById(R.id.txtValorPago)).setText("1.150,00");
        paid.findViewById(R.id.btnConfEdtAtv).performClick();
        idle();
        // The section header counts the parcels marked paid.
        assertEquals("(1) PAGAS", ((TextView) pam.findViewById(R.id.txtInfoPagas)).getText().toString());

        shadowOf(pam).clickMenuItem(R.id.btnOk);
        waitFinished(pam);
        List<Map<String, Object>> pays = (List<Map<String, Object>>) server.records("maintenances").get(0).get("date_payments");
        // Only the surviving parcel 7001 reaches the server, marked realized with the paid date
        // and value. The date is sent as yyyy-MM-dd, while the form takes dd/MM/yyyy.
        assertEquals(1, pays.size());
        assertEquals(7001L, pays.get(0).get("id"));
        assertEquals("realized", pays.get(0).get("prevision"));
        assertEquals("2025-03-25", pays.get(0).get("at"));
        assertEquals(1150.0, ((Number) pays.get(0).get("value")).doubleValue(), 0.001);
    }

    /** The text of the row named label on the movement screen. */
    static String rowText(Activity pam, String label) {
        idle();
        ViewGroup rows = (ViewGroup) pam.findViewById(R.id.scrollPerguntas);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView txt = (TextView) rows.getChildAt(i).findViewById(R.id.txtLabel);
            if (txt != null && label.equals(txt.getText().toString()))
                return ((TextView) rows.getChildAt(i).findViewById(R.id.txtDescricao)).getText().toString();
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void sentTrainingKeepsValueAndPersonForOfflineOpening() throws Exception {
        syncReferenceData();
        Financas financas = openFinancas(3);
        financas.findViewById(R.id.fab).performClick();
        // A realized movement for a person. The two steps after the type pick the period and then
        // the person.
        wizard("Movimentação Realizada");
        wizard("Pessoas");
        wizard("Treinamentos e Outras Despesas");
        wizard("Anual");
        wizard("Ana Souza");
        PessoaAtividadeMovimentacao pam = follow(PessoaAtividadeMovimentacao.class);
        tapRow(pam, "Centro de Custo");
        pick("Administração");
        tapRow(pam, "Unidade de Negócio");
        pick("Sede");
        tapRow(pam, "Valor");
        type("300");
        tapRow(pam, "Fornecedor");
        pick("Oficina Mecânica Central");
        pam.findViewById(R.id.fabSettings).performClick();
        shadowOf(pam).clickMenuItem(R.id.btnOk);
        waitFinished(pam);
        // The server now has one training.
        assertEquals(1, server.records("trainings").size());
        shadowOf(financas).receiveResult(shadowOf(financas).getNextStartedActivityForResult().intent, 99, null);

        // Without a connection the sent training opens from its local copy.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Index 3 comes after the three seed payments.
        shadowOf((ListView) financas.findViewById(R.id.lv_apagar)).performItemClick(3);
        PessoaAtividadeMovimentacao local = open(PessoaAtividadeMovimentacao.class, shadowOf(financas).getNextStartedActivityForResult().intent).get();
        // The person chosen in the wizard survives on the local copy, shown in its own header
        // field.
        assertEquals("Ana Souza", ((TextView) local.findViewById(R.id.txtPersonName)).getText().toString());
        assertEquals("R$ 300,00", rowText(local, "Valor"));
        assertEquals("Oficina Mecânica Central", rowText(local, "Fornecedor"));
    }

    @Test
    public void cropSaleParcelIsEditedAndPut() throws Exception {
        syncReferenceData();
        Financas financas = openFinancas(3);
        // A RECEBER holds the soy sale's one parcel: it opens the sale fetched from the server.
        shadowOf((ListView) financas.findViewById(R.id.lv_areceber)).performItemClick(0);
        MovimentacaoTab tab = open(MovimentacaoTab.class, nextStarted()).get();
        tab.findViewById(R.id.fabSettings).performClick();
        PessoaAtividadeMovimentacao pam = follow(PessoaAtividadeMovimentacao.class);

        // A tap on the parcel's lnlRoot opens the parcel edit dialog, which has a txtValor. The
        // paid-status image of the earlier test opens a different dialog.
        parcels(pam).getChildAt(0).findViewById(R.id.lnlRoot).performClick();
        View parcel = AlertDialogManager.getView();
        ((EditText) parcel.findViewById(R.id.txtDataPagamento)).setText("15/06/2025");
        ((EditText) parcel.findViewById(R.id.txtValor)).setText("61.500,00");
        parcel.findViewById(R.id.btnConfEdtAtv).performClick();
        shadowOf(pam).clickMenuItem(R.id.btnOk);
        waitFinished(pam);

        Map<String, Object> sale = server.records("crop_sales").get(0);
        assertEquals(11L, sale.get("crop_id"));
        List<Map<String, Object>> pays = (List<Map<String, Object>>) sale.get("date_payments");
        assertEquals(1, pays.size());
        // The sale's single parcel keeps id 7004, so the PUT updated it in place.
        assertEquals(7004L, pays.get(0).get("id"));
        assertEquals("2025-06-15", pays.get(0).get("at"));
        assertEquals(61500.0, ((Number) pays.get(0).get("value")).doubleValue(), 0.001);
        // The reply is stored: the parcel keeps its date and value on the device.
        MovimentacaoRecursos stored = MovimentacaoRecursos.find(MovimentacaoRecursos.class, "codigo = ?", "7004").get(0);
        assertEquals("15/06/2025", DateUtilsGlass.formatDate(stored.getAt()));
        assertEquals(61500.0, stored.getValue(), 0.001);
    }

    /** From Financas' +, a realized supply purchase: switches on the named supplies and confirms them. */
    static void startSupplyPurchase(Financas financas, String... names) {
        // Opens the wizard on a realized supply purchase. Its last step is a list of supplies with
        // switches rather than a single choice.
        financas.findViewById(R.id.fab).performClick();
        wizard("Movimentação Realizada");
        wizard("Insumos");
        wizard("Compra de Insumos");
        ListView supplies = (ListView) AlertDialogManager.getView().findViewById(R.id.lstAtividades);
        for (int i = 0; i < supplies.getAdapter().getCount(); i++)
            if (java.util.Arrays.asList(names).contains(((Map) supplies.getAdapter().getItem(i)).get("nome")))
                ((SwitchCompat) supplies.getAdapter().getView(i, null, supplies).findViewById(R.id.simpleSwitch)).setChecked(true);
        // Confirming the checked supplies starts the movement form with one row per supply.
        AlertDialogManager.getView().findViewById(R.id.btnConfirmarCkh).performClick();
    }

    /** Fills one supply line in its dialog: cost centre, business unit (and 100% when allocated), amount and unit cost. */
    static void supplyLine(Activity pam, String supply, String unit, String amount, String cost) {
        tapRow(pam, supply);
        // The line's dialog is taken as the latest one shown, not from AlertDialogManager.
        android.app.Dialog line = ShadowDialog.getLatestDialog();
        line.findViewById(R.id.lnlCentroCusto).performClick();
        // Every line gets the same cost centre; only the business unit differs between calls.
        pick("Lavoura de soja");
        line.findViewById(R.id.lnlUnidade).performClick();
        pick(unit);
        ViewGroup units = (ViewGroup) line.findViewById(R.id.lnlRoot);
        // Writes 100 into each allocation row. With the one unit of "Via alocação de Custo", the
        // line is sent as 100 percent.
        for (int i = 0; i < units.getChildCount(); i++) ((EditText) units.getChildAt(i).findViewById(R.id.txtItem)).setText("100");
        ((EditText) line.findViewById(R.id.txtQuantidade)).setText(amount);
        ((EditText) line.findViewById(R.id.txtCusto)).setText(cost);
        // Confirming closes the line dialog. The idle lets the form show the line's amount and
        // cost.
        line.findViewById(R.id.btnConfirm).performClick();
        idle();
    }
}
