package br.com.jaltezo.trabalhador;

import android.support.v7.widget.SearchView;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import br.com.jaltezo.trabalhador.financas.Financas;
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
        server.stop();
        server = StubServer.start();
        Var.urlPrimary = server.url();
        AlertDialogManager.setPasso(0);
    }

    @After
    public void closeDialogs() {
        AlertDialogManager.dismissDialog();
    }

    /** Logs in at the stand-in and stores the user as NewLogin does. */
    static void login() throws Exception {
        String reply = new HttpUtils().post("api/v1/user_token",
                "{\"auth\":{\"email\":\"gerente@fazenda.example\",\"password\":\"campo2025\"}}");
        Usuario user = new Usuario();
        user.setLogin("gerente@fazenda.example");
        user.setAuthorization(String.valueOf(new Gson().fromJson(reply, Map.class).get("jwt")));
        user.save();
        DataShared.setDataShared(app(), "user", new Gson().toJson(user));
    }

    /** The reference lists the wizard picks from, by the app's own sync steps. */
    static void syncReference() {
        Map<String, String> h = JaltezoUtils.getHeaders(app());
        ModuleSync.syncPessoas(app(), h);
        ModuleSync.syncInsumos(app(), h);
        ModuleSync.syncMaquinas(app(), h);
        ModuleSync.syncInstalacoes(app(), h);
        ModuleSync.syncOutros(app(), h);
        ModuleSync.syncLavouras(app(), h);
    }

    static Date daysFromToday(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** Opens Financas and waits until runMovimentos has filled CONTAS from the server. */
    static Financas openFinancas(final int expectedToPay) throws Exception {
        final Financas financas = Robolectric.buildActivity(Financas.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        waitFor("the payments from the server", new Callable<Boolean>() {
            public Boolean call() {
                android.app.Dialog progress = ShadowDialog.getLatestDialog();
                return count(financas, R.id.lv_apagar) == expectedToPay && progress != null && !progress.isShowing();
            }
        });
        return financas;
    }

    static ListAdapter adapter(Financas financas, int listId) {
        return ((ListView) financas.findViewById(listId)).getAdapter();
    }

    static int count(Financas financas, int listId) {
        ListAdapter a = adapter(financas, listId);
        return a == null ? -1 : a.getCount();
    }

    static List<String> dates(Financas financas, int listId) {
        List<String> out = new ArrayList<>();
        ListAdapter a = adapter(financas, listId);
        for (int i = 0; i < a.getCount(); i++) out.add(DateUtilsGlass.formatDate(((MovimentacaoRecursos) a.getItem(i)).getAt()));
        return out;
    }

    static int filtered(Financas financas, int menuId) {
        shadowOf(financas).clickMenuItem(menuId);
        return count(financas, R.id.lv_apagar);
    }

    @Test
    public void financasListsServerPaymentsAndFiltersThem() throws Exception {
        login();
        // Another client has booked a machine repair paid today and in 10, 60 and 200 days.
        String[] at = {DateUtilsGlass.formatDate(daysFromToday(0)), DateUtilsGlass.formatDate(daysFromToday(10)),
                DateUtilsGlass.formatDate(daysFromToday(60)), DateUtilsGlass.formatDate(daysFromToday(200))};
        StringBuilder pays = new StringBuilder();
        for (String d : at) pays.append(pays.length() == 0 ? "" : ",").append("{\"at\":\"").append(d).append("\",\"value\":100,\"prevision\":\"mandatory\"}");
        new HttpUtils().post("api/v1/maintenances", JaltezoUtils.getHeaders(app()),
                "{\"maintenance\":{\"at\":\"" + at[0] + "\",\"prevision\":false,\"business_unit_id\":2,\"cost_center_id\":2,"
                        + "\"machine_id\":71,\"value\":400,\"counterparty_id\":1,\"date_payments_attributes\":[" + pays + "]}}");

        Financas financas = openFinancas(7);
        // A PAGAR: the seed's two repair parcels and salary, plus the four new parcels, by date.
        List<String> toPay = dates(financas, R.id.lv_apagar);
        assertEquals("20/03/2025", toPay.get(0));
        assertEquals(at[3], toPay.get(6));
        // A RECEBER: the crop sale's parcel; the realized supply payment is in neither list.
        assertEquals(1, count(financas, R.id.lv_areceber));
        assertEquals("10/05/2025", dates(financas, R.id.lv_areceber).get(0));

        // CAIXA DO PERÍODO: this month's payments, with a strip of three months around it.
        Calendar month = Calendar.getInstance();
        int thisMonth = 0;
        for (int d : new int[]{0, 10, 60, 200}) {
            Calendar c = Calendar.getInstance();
            c.setTime(daysFromToday(d));
            if (c.get(Calendar.MONTH) == month.get(Calendar.MONTH) && c.get(Calendar.YEAR) == month.get(Calendar.YEAR)) thisMonth++;
        }
        assertEquals(thisMonth, count(financas, R.id.lstPessoas));
        ViewGroup strip = (ViewGroup) financas.findViewById(R.id.lnlItens);
        assertEquals(3, strip.getChildCount());
        // The strip's first cell is last month, which has none.
        strip.getChildAt(0).findViewById(R.id.lnlBtn).performClick();
        assertEquals(0, count(financas, R.id.lstPessoas));

        assertEquals(7, filtered(financas, R.id.btnPlanejado));
        assertEquals(3, filtered(financas, R.id.btnAVencer));
        assertEquals(4, filtered(financas, R.id.btnVencido));
        assertEquals(1, filtered(financas, R.id.btnProxMes));
        assertEquals(2, filtered(financas, R.id.btnProx90Dias));
        assertEquals(7, filtered(financas, R.id.btnPadrao));

        // Another period: March 2025 holds only the first repair parcel.
        shadowOf(financas).clickMenuItem(R.id.btnOutra);
        android.view.View dialog = AlertDialogManager.getView();
        ((android.widget.TextView) dialog.findViewById(R.id.txtDataInicial)).setText("1/3/2025");
        ((android.widget.TextView) dialog.findViewById(R.id.txtDataFinal)).setText("31/3/2025");
        dialog.findViewById(R.id.btnConfirmarCkh).performClick();
        assertEquals(java.util.Collections.singletonList("20/03/2025"), dates(financas, R.id.lv_apagar));

        // The search narrows by the type's label: only the salary.
        SearchView search = (SearchView) financas.getToolbar().getMenu().findItem(R.id.btnSearch).getActionView();
        search.setQuery("Salários", false);
        assertEquals(java.util.Collections.singletonList("05/04/2025"), dates(financas, R.id.lv_apagar));
    }
}
