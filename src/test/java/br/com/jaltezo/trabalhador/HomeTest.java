/*
 * Robolectric tests drive the home screen and the person profile opened from it. Static helpers
 * save records the way the sync stores them, build day-aligned dates, read rows and strip cells,
 * tap them, and advance the main looper. Each test logs in, seeds data, builds an activity and
 * idles so its loading settles, then checks lists, started intents, toasts and dialogs. Some tests
 * change shared static state in Var (the server URL, the finance switch) and set it back
 * afterwards.
 */
package br.com.jaltezo.trabalhador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.financas.Financas;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.model.RecursosAtividade;
import br.com.jaltezo.trabalhador.model.SubTiposAtividades;
import br.com.jaltezo.trabalhador.model.Usuario;
import br.com.jaltezo.trabalhador.utils.DataShared;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.HttpUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen (OldListaPessoasScreen), its drawer, and PessoaPerfil opened from it. */
public class HomeTest extends ServerTest {

    // ------------------------------------------------------------------ data as the sync stores it

    static Pessoas person(long codigo, String name, boolean shown) {
        // Saves a person with a fixed job. The shown flag decides whether the home lists include
        // the person; the first test saves one with false and expects that person absent.
        Pessoas p = new Pessoas();
        p.setCodigo(codigo);
        p.setName(name);
        p.setJob("Operador");
        p.setShow_activities(shown);
        p.save();
        return p;
    }

    /**
     * Saves a machine-type sub-kind; activities point at it through its codigo, and its name
     * appears as the row title in the profile list.
     */
    static void subKind(long codigo, String name) {
        SubTiposAtividades s = new SubTiposAtividades();
        s.setCodigo(codigo);
        s.setName(name);
        s.setActivity_type("machine");
        s.setMobile_icon("ic_machines");
        s.save();
    }

    /** An activity with its 'people' resource row for the person. */
    static AtividadesLavouras activity(long codigo, Date at, int type, long subKind, long person,
                                       boolean prevision, boolean closed, int updated) {
        // The resource row's own code is the activity code times ten (9001 gives 90010), so
        // distinct activity codes give distinct resource rows. The row's recurso code carries the
        // person's codigo, and a person with no saved Pessoas record, such as 1, can still own
        // activities this way.
        AtividadesLavouras a = new AtividadesLavouras();
        a.setCodigo(codigo);
        a.setAt(at);
        a.setActivity_type(type);
        a.setSub_kind_activity(subKind);
        a.setPrevision(prevision);
        a.setClosed(closed);
        a.setUpdated(updated);
        a.save();
        RecursosAtividade r = new RecursosAtividade();
        r.setAtv_codigo(codigo);
        r.setReca_codigo(codigo * 10);
        r.setReca_tipo("people");
        r.setReca_recursocodigo(person);
        r.setActivity_type(type);
        r.setReca_tipovalor("V");
        r.save();
        return a;
    }

    /**
     * Pins the time to 12:00:00.000 so any comparison by day ignores the clock time of the source
     * date; plusDays may be negative or zero.
     */
    static Date noon(Date day, int plusDays) {
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        c.add(Calendar.DATE, plusDays);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The day at 00:00 in the device's zone, as the sync stores an activity's date. */
    static Date midnight(Date day, int plusDays) {
        Calendar c = Calendar.getInstance();
        // Going through noon first means minutes, seconds and milliseconds are already zero, so
        // only the hour needs clearing.
        c.setTime(noon(day, plusDays));
        c.set(Calendar.HOUR_OF_DAY, 0);
        return c.getTime();
    }

    // ------------------------------------------------------------------ views

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due, which lets
        // posted and delayed UI work finish before asserting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static ListView list(Fragment f) {
        // Home and profile fragments both use the lstPessoas id, so this one helper serves either
        // screen.
        return (ListView) f.getView().findViewById(R.id.lstPessoas);
    }

    static List<String> names(ListView lv) {
        List<String> out = new ArrayList<>();
        ListAdapter a = lv.getAdapter();
        // Each item is cast to Pessoas, so this helper fits only the people lists; codes does the
        // same for activity lists.
        for (int i = 0; i < a.getCount(); i++) out.add(((Pessoas) a.getItem(i)).getName());
        return out;
    }

    static List<Long> codes(ListView lv) {
        List<Long> out = new ArrayList<>();
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) out.add(((AtividadesLavouras) a.getItem(i)).getCodigo());
        return out;
    }

    /** The strip cell i (0-based) of a fragment: its lower label and its tap target. */
    static View cell(View root, int i) {
        // As the tests assert, the day strip holds the selected day at index 2, with earlier days
        // to the left and later days to the right.
        return ((LinearLayout) root.findViewById(R.id.lnlItens)).getChildAt(i);
    }

    static String label(View root, int i) {
        return ((TextView) cell(root, i).findViewById(R.id.btnItem)).getText().toString();
    }

    static void tapCell(View root, int i) {
        cell(root, i).findViewById(R.id.lnlBtn).performClick();
    }

    static void tapRow(ListView lv, int position) {
        // Builds a fresh row view for the position and passes the position as the row id as well.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    static OldListaPessoasScreen home() {
        // setup runs the lifecycle up to a resumed, visible activity; the 600 ms idle lets the
        // first tab's list fill.
        OldListaPessoasScreen home = Robolectric.buildActivity(OldListaPessoasScreen.class).setup().get();
        idle(600);
        return home;
    }

    static void showTab(TabLayout tabs, int index) {
        // The idle gives the newly selected tab's fragment time to build its view and list.
        tabs.getTabAt(index).select();
        idle(600);
    }

    // ------------------------------------------------------------------ job 1: home lists and search

    @Test
    public void homeListsShownPeopleOnEachTabAndSearchNarrowsByName() throws Exception {
        // People are saved out of order (2, 1, 4), yet the lists come back as Ana then Bruno, and
        // Diego never appears because his shown flag is false.
        login();
        person(2, "Bruno Lima", true);
        person(1, "Ana Souza", true);
        person(4, "Diego Alves", false);
        OldListaPessoasScreen home = home();

        assertEquals(Arrays.asList("Ana Souza", "Bruno Lima"), names(list(home.diaTab)));
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        showTab(tabs, 1);
        assertEquals(Arrays.asList("Ana Souza", "Bruno Lima"), names(list(home.semanaTab)));
        showTab(tabs, 2);
        assertEquals(Arrays.asList("Ana Souza", "Bruno Lima"), names(list(home.mesTab)));

        // the search reaches every tab that is built (on MÊS: SEMANA and MÊS)
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.btnSearch).getActionView();
        // Submitting "brun" keeps only Bruno Lima on both built tabs, so the match ignores case
        // and is not limited to whole words.
        search.setQuery("brun", true);
        idle(100);
        assertEquals(Arrays.asList("Bruno Lima"), names(list(home.mesTab)));
        assertEquals(Arrays.asList("Bruno Lima"), names(list(home.semanaTab)));
        // Clearing the query without submitting is enough to restore the full lists.
        search.setQuery("", false);
        idle(100);
        assertEquals(Arrays.asList("Ana Souza", "Bruno Lima"), names(list(home.mesTab)));
        assertEquals(Arrays.asList("Ana Souza", "Bruno Lima"), names(list(home.semanaTab)));
    }

    @Test
    public void homeDateStripsMoveWithTheArrowsAndATapSelects() throws Exception {
        login();
        person(2, "Bruno Lima", true);
        Calendar june = Calendar.getInstance(); // mid-year, away from the year's first and last weeks
        june.set(Calendar.MONTH, Calendar.JUNE);
        june.set(Calendar.DAY_OF_MONTH, 15);
        Date today = june.getTime();
        org.robolectric.android.controller.ActivityController<OldListaPessoasScreen> screen =
                Robolectric.buildActivity(OldListaPessoasScreen.class);
        // The field is set on the unstarted instance so that creation builds the strips around
        // this day instead of the current date.
        screen.get().dataSelecionada = today;
        OldListaPessoasScreen home = screen.setup().get();
        idle(600);

        View dia = home.diaTab.getView();
        assertEquals(DateUtilsGlass.formatDateDDMM(today), label(dia, 2));
        // The arrow shifts the strip by one day but leaves the selection unchanged, as the next
        // assert checks.
        dia.findViewById(R.id.btnMore).performClick();
        assertEquals(DateUtilsGlass.formatDateDDMM(noon(today, 1)), label(dia, 2));
        assertTrue(DateUtilsGlass.dateEqDate(today, home.dataSelecionada));
        // After the shift the centre is today plus one, so cell 3 is today plus two, and tapping
        // it changes the selected day.
        tapCell(dia, 3);
        assertTrue(DateUtilsGlass.dateEqDate(noon(today, 2), home.dataSelecionada));

        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        showTab(tabs, 1);
        View semana = home.semanaTab.getView();
        // Cell 1 of the week strip holds the current week; after the arrow that label sits in cell
        // 0, so cell 1 is the following week.
        String thisWeek = label(semana, 1);
        semana.findViewById(R.id.btnMore).performClick();
        assertEquals(thisWeek, label(semana, 0));
        tapCell(semana, 1);
        Calendar c = Calendar.getInstance();
        c.setTime(home.dataSelecionada);
        // Tapping a week selects its first day, which is the calendar's first day of the week, and
        // it lies after the starting day.
        assertEquals(c.getFirstDayOfWeek(), c.get(Calendar.DAY_OF_WEEK));
        assertTrue(home.dataSelecionada.after(noon(today, 0)));

        showTab(tabs, 2);
        View mes = home.mesTab.getView();
        // The back arrow moves the month strip one step earlier before the first cell is tapped.
        mes.findViewById(R.id.btnLoss).performClick();
        tapCell(mes, 0);
        Calendar before = Calendar.getInstance(); // the cell left of the strip's centre
        before.setTime(home.mesTab.dataCorrente);
        before.add(Calendar.MONTH, -1);
        assertTrue(DateUtilsGlass.monthEqMonth(before.getTime(), home.dataSelecionada));
    }

    // ------------------------------------------------------------------ job 2: a person's activities

    @Test
    public void tappingAPersonOpensTheProfileOnTheChosenDayWithThatPersonsActivities() throws Exception {
        login();
        person(2, "Bruno Lima", true);
        subKind(201, "Manutenção");
        // 9001 and 9003 are Bruno's, on tomorrow and today; 9002 is tomorrow's too but belongs to
        // person 1, so it must never appear on Bruno's profile.
        Date tomorrow = noon(new Date(), 1);
        activity(9001, tomorrow, Var.MACHINE_ACTIVITY, 201, 2, false, true, Var.UPDATED);
        activity(9002, tomorrow, Var.MACHINE_ACTIVITY, 201, 1, false, true, Var.UPDATED);
        activity(9003, noon(new Date(), 0), Var.MACHINE_ACTIVITY, 201, 2, false, true, Var.UPDATED);
        OldListaPessoasScreen home = home();
        // With today in cell 2 of the home day strip, cell 3 is tomorrow, and tapping it carries
        // that day into the profile.
        tapCell(home.diaTab.getView(), 3);
        tapRow(list(home.diaTab), 0);

        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(PessoaPerfil.class.getName(), intent.getComponent().getClassName());
        // A tab extra of 0 asks the profile to open on its day tab.
        assertEquals(0, intent.getLongExtra("tab", -1));
        PessoaPerfil perfil = Robolectric.buildActivity(PessoaPerfil.class, intent).setup().get();
        // The profile loads its activities asynchronously, hence the longer idle.
        idle(1200);
        assertEquals("Bruno Lima", String.valueOf(((Toolbar) perfil.findViewById(R.id.toolbar)).getTitle()));
        ListView day = list(perfil.diaTab);
        assertEquals(Arrays.asList(9001L), codes(day));
        View row = day.getChildAt(0);
        assertEquals("Manutenção", ((TextView) row.findViewById(R.id.txtNome)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgStatus).getVisibility());
        assertEquals(DateUtilsGlass.formatDateDDMM(tomorrow), label(perfil.diaTab.getView(), 2));

        // The profile strip is centred on tomorrow, so cell 1 is today and the list switches to
        // 9003.
        tapCell(perfil.diaTab.getView(), 1);
        assertEquals(Arrays.asList(9003L), codes(list(perfil.diaTab)));

        showTab((TabLayout) perfil.findViewById(R.id.tabs), 2);
        // Only containment is checked, since tomorrow's 9001 may fall in the next month when the
        // test runs on a month's last day.
        List<Long> month = codes(list(perfil.mesTab));
        assertTrue(month.contains(9003L));
        assertFalse(month.contains(9002L));
        tapCell(perfil.mesTab.getView(), 0);
        // The tapped cell is an earlier month, where nothing was seeded, so the list is empty.
        assertEquals(0, list(perfil.mesTab).getAdapter().getCount());
    }

    @Test
    public void profileWeekListsTheWholeWeekFromSundayToSaturday() throws Exception {
        login();
        Pessoas bruno = person(2, "Bruno Lima", true);
        subKind(201, "Manutenção");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MONTH, Calendar.JUNE); // mid-year, away from the year's first and last weeks
        c.set(Calendar.DAY_OF_MONTH, 15);
        // Moves to the first day of the same week so activities can land on its first day, its
        // last day (plus six) and the next week's first day (plus seven).
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        Date first = midnight(c.getTime(), 0);
        activity(9001, first, Var.MACHINE_ACTIVITY, 201, 2, false, true, Var.UPDATED);
        activity(9002, midnight(first, 6), Var.MACHINE_ACTIVITY, 201, 2, false, true, Var.UPDATED);
        activity(9003, midnight(first, 7), Var.MACHINE_ACTIVITY, 201, 2, false, true, Var.UPDATED);

        // Tab 1 is the week tab; the list holds the first and last day's activities and drops the
        // one seven days later.
        PessoaPerfil perfil = profile(bruno, first, 1);
        assertEquals(Arrays.asList(9001L, 9002L), codes(list(perfil.semanaTab)));
    }

    /**
     * Opens a profile the way the home screen would: the person as JSON, the chosen day as epoch
     * milliseconds and the tab index as a long.
     */
    static PessoaPerfil profile(Pessoas p, Date date, long tab) {
        Intent intent = new Intent(app(), PessoaPerfil.class);
        intent.putExtra("json", new Gson().toJson(p));
        intent.putExtra("dataSelecionada", date.getTime());
        intent.putExtra("tab", tab);
        PessoaPerfil perfil = Robolectric.buildActivity(PessoaPerfil.class, intent).setup().get();
        idle(1200);
        return perfil;
    }

    @Test
    public void profileDayHidesAChildWhoseParentIsListedThatDay() throws Exception {
        login();
        Pessoas bruno = person(2, "Bruno Lima", true);
        subKind(201, "Manutenção");
        Date day = noon(new Date(), 0);
        activity(9001, day, Var.MACHINE_ACTIVITY, 201, 2, true, true, Var.UPDATED);
        AtividadesLavouras child = activity(9002, day, Var.MACHINE_ACTIVITY, 201, 2, false, true, Var.UPDATED);
        // activity() has already saved the child, so this second save stores the parent link on
        // the same record.
        child.setAtvpai_codigo(9001);
        child.save();
        AtividadesLavouras orphan = activity(9003, day, Var.MACHINE_ACTIVITY, 201, 2, false, true, Var.UPDATED);
        orphan.setAtvpai_codigo(8000);
        orphan.save();

        // 9002 is hidden because its parent 9001 is listed that day; 9003 stays because its parent
        // 8000 is not among the listed activities.
        assertEquals(Arrays.asList(9001L, 9003L), codes(list(profile(bruno, day, 0).diaTab)));
    }

    // ------------------------------------------------------------------ job 3: opening an activity

    static Date march12() {
        // A fixed day that matches the server stub's activity data.
        return DateUtilsGlass.formatDateFormat("2025-03-12", "yyyy-MM-dd");
    }

    @Test
    public void onlineTapFetchesTheMonthFromTheServerThenOpensTheActivity() throws Exception {
        login();
        Pessoas bruno = person(2, "Bruno Lima", true);
        subKind(201, "Manutenção");
        // machine activity 2001 of the stub, as the sync stored it: realized and closed
        activity(2001, march12(), Var.MACHINE_ACTIVITY, 201, 2, false, true, Var.UPDATED);
        PessoaPerfil perfil = profile(bruno, march12(), 0);
        // the server unreachable: the month's sync ends and its progress closes
        Var.urlPrimary = unreachableUrl();
        tapRow(list(perfil.diaTab), 0);
        // Polls until the latest dialog is a progress dialog that is no longer showing, that is,
        // until the failed sync has finished.
        waitFor("the progress to close", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                android.app.Dialog latest = ShadowDialog.getLatestDialog();
                return latest instanceof android.app.ProgressDialog && !latest.isShowing();
            }
        });
        // Pointing back at the stub server lets the second tap's month sync succeed and then open
        // the activity.
        Var.urlPrimary = server.url();
        tapRow(list(perfil.diaTab), 0);

        Intent opened = nextStarted();
        assertEquals(AtividadePlanejadaTab.class.getName(), opened.getComponent().getClassName());
        assertEquals(2001, new Gson().fromJson(opened.getStringExtra("atividade"), AtividadesLavouras.class).getCodigo());
        assertEquals("Bruno Lima", new Gson().fromJson(opened.getStringExtra("pessoa"), Pessoas.class).getName());
        // Bruno's activities of March 2025 came from the server, and only his
        assertEquals(1, AtividadesLavouras.find(AtividadesLavouras.class, " codigo = ?", "1002").size());
        assertEquals(0, AtividadesLavouras.find(AtividadesLavouras.class, " codigo = ?", "1001").size());
    }

    @Test
    public void offlineTapOpensALocalActivityOrSaysWhyNot() throws Exception {
        login();
        Pessoas bruno = person(2, "Bruno Lima", true);
        subKind(201, "Manutenção");
        Date day = noon(new Date(), 0);
        activity(9001, day, Var.MACHINE_ACTIVITY, 201, 2, true, false, Var.UPDATED);
        activity(9002, day, Var.MACHINE_ACTIVITY, 201, 2, false, false, Var.NEW);
        subKind(101, "Plantio");
        activity(9003, day, Var.CROP_ACTIVITY, 101, 2, false, false, Var.NEW);
        // A null active network makes the profile treat the device as offline, so each tap decides
        // from local data alone.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PessoaPerfil perfil = profile(bruno, day, 0);
        ListView lv = list(perfil.diaTab);
        assertEquals(Arrays.asList(9001L, 9002L, 9003L), codes(lv));

        // 9001 is a prevision, not closed and already updated, and offline it only gets a toast
        // about a partial sync.
        tapRow(lv, 0);
        assertEquals("Atividade sincronizada parcialmente. Conecte-se para continuar", ShadowToast.getTextOfLatestToast());
        // 9003 is a new crop activity, and offline it is refused with a toast about finished or
        // archived production.
        tapRow(lv, 2);
        assertEquals("Produção finalizada ou arquivada", ShadowToast.getTextOfLatestToast());
        // Neither refused tap may have started any activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
        tapRow(lv, 1);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(NewAtividadeConclusao.class.getName(), opened.getComponent().getClassName());
        assertEquals(9002, new Gson().fromJson(opened.getStringExtra("atividade"), AtividadesLavouras.class).getCodigo());
        // The default is true, so reading false proves the extra was sent and set to false.
        assertFalse(opened.getBooleanExtra("new", true));
    }

    // ------------------------------------------------------------------ job 4: the drawer

    @Test
    public void drawerSyncsOpensFinanceAndSairClearsTheDataAndRestarts() throws Exception {
        login();
        person(2, "Bruno Lima", true);
        OldListaPessoasScreen home = home();
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();

        // Sincronizar opens the update screen, and the finance item is visible because the finance
        // switch is on by default here.
        drawer.performIdentifierAction(R.id.itemSincronizar, 0);
        assertEquals(NewAtualizar.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(drawer.findItem(R.id.itemFinanceiro).isVisible());
        drawer.performIdentifierAction(R.id.itemFinanceiro, 0);
        assertEquals(Financas.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        drawer.performIdentifierAction(R.id.itemSair, 0);
        // Sair asks for confirmation first; until it is confirmed, no activity starts.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Deseja realmente sair do sistema?", shadowOf(ask).getMessage().toString());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Confirming clears people, users and the stored user, then restarts at the splash screen;
        // the idle lets that work run.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(NewSplashScreen.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Pessoas.listAll(Pessoas.class).isEmpty());
        assertTrue(Usuario.listAll(Usuario.class).isEmpty());
        assertNull(JaltezoUtils.getUser(app()));
    }

    @Test
    public void financeItemIsHiddenWhenFinanceIsOff() throws Exception {
        login();
        // The switch is static and read when the home menu is built, so it is set before home()
        // and restored in finally so later tests see it on.
        Var.SHOW_FINANCEIRO = false;
        try {
            OldListaPessoasScreen home = home();
            assertFalse(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.itemFinanceiro).isVisible());
        } finally {
            Var.SHOW_FINANCEIRO = true;
        }
    }
}
