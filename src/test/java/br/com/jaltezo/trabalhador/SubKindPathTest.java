/*
 * Follows the route enabled by Var.subkindActivate from end to end. After login and the reference
 * syncs, the splash opens the sub-kind list; a picked sub-kind opens the people filtered by it; a
 * picked person opens their activities of that sub-kind, which are checked on each tab. The test
 * then makes the server unreachable to check the month sync's error dialog. It also moves the date
 * strip to another week to check the week listing. Helpers imported from HomeTest create activity
 * rows and read list contents.
 */
package br.com.jaltezo.trabalhador;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.FiltroSubTiposAtividades;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.ModuleSync;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static br.com.jaltezo.trabalhador.HomeTest.activity;
import static br.com.jaltezo.trabalhador.HomeTest.codes;
import static br.com.jaltezo.trabalhador.HomeTest.idle;
import static br.com.jaltezo.trabalhador.HomeTest.midnight;
import static br.com.jaltezo.trabalhador.HomeTest.names;
import static br.com.jaltezo.trabalhador.HomeTest.noon;
import static br.com.jaltezo.trabalhador.HomeTest.tapCell;
import static br.com.jaltezo.trabalhador.HomeTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Var.subkindActivate: sub-kinds → people → that person's activities of the sub-kind. */
public class SubKindPathTest extends ServerTest {

    @After
    public void resetFlag() {
        // The flag is static, so leaving it true would change the splash routing of every later
        // test in the same JVM.
        Var.subkindActivate = false;
    }

    /**
     * Reads each adapter item as a FiltroSubTiposAtividades and collects its name in adapter
     * order, so a filtered adapter yields only the current matches.
     */
    private static List<String> subKindNames(ListView lv) {
        List<String> out = new ArrayList<>();
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) out.add(((FiltroSubTiposAtividades) a.getItem(i)).getName());
        return out;
    }

    /**
     * Removes the next started intent, checks its target class and returns it, so the caller can
     * read its extras or build the target screen from it.
     */
    private static Intent started(Class<?> expected) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void subKindsThenPeopleThenThePersonsActivitiesOfThatSubKind() throws Exception {
        login();
        Map<String, String> headers = JaltezoUtils.getHeaders(app());
        ModuleSync.syncCategorias(app(), headers);
        ModuleSync.syncSubTiposAtividades(app(), headers);
        ModuleSync.syncFilterSubKind(app(), headers);
        ModuleSync.syncFilterSubKind(app(), headers); // every sync stores them again
        ModuleSync.syncPessoas(app(), headers);
        ModuleSync.syncPermissions(app(), headers);
        Date today = noon(new Date(), 0);
        // 9001 and 9003 share sub-kind 201, while 9002 has 202. 9003 differs from 9001 only in the
        // fifth argument. Because only 9001 is expected for the picked person, 9002 is excluded by
        // sub-kind and 9003 by that fifth argument.
        activity(9001, today, Var.MACHINE_ACTIVITY, 201, 2, false, true, Var.UPDATED);
        activity(9002, today, Var.MACHINE_ACTIVITY, 202, 2, false, true, Var.UPDATED);
        activity(9003, today, Var.MACHINE_ACTIVITY, 201, 1, false, true, Var.UPDATED);

        // The flag is set before the splash is built, so that the splash's routing sees it.
        Var.subkindActivate = true;
        Robolectric.buildActivity(NewSplashScreen.class).setup();
        // 3.1 s of looper time lets the splash's delayed start fire before the started intent is
        // read.
        idle(3100);
        started(NewListaSubTipoScreen.class);

        NewListaSubTipoScreen subKinds = Robolectric.buildActivity(NewListaSubTipoScreen.class).setup().get();
        idle(100);
        ListView lst = (ListView) subKinds.findViewById(R.id.lstSubtipos);
        // The synced data gives eleven sub-kinds; the search below is checked against this count
        // both when filtering and when restoring.
        assertEquals(11, lst.getAdapter().getCount());
        SearchView search = (SearchView) ((Toolbar) subKinds.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.btnSearch).getActionView();
        // A lowercase prefix that is submitted must leave exactly one match; clearing the query
        // without submitting must bring back all eleven.
        search.setQuery("manut", true);
        assertEquals(Arrays.asList("Manutenção"), subKindNames(lst));
        search.setQuery("", false);
        assertEquals(11, lst.getAdapter().getCount());
        // The row is found by name, so the test does not depend on the adapter's order.
        tapRow(lst, subKindNames(lst).indexOf("Manutenção"));

        Intent toPeople = started(NewListaPessoasScreen.class);
        // The sub-kind is passed as the long extra subtipo_id; the default of 0 makes a missing
        // extra fail the assertion.
        assertEquals(201, toPeople.getLongExtra("subtipo_id", 0));
        NewListaPessoasScreen people = Robolectric.buildActivity(NewListaPessoasScreen.class, toPeople).setup().get();
        assertEquals("Pessoas ativas / Manutenção", ((TextView) people.findViewById(R.id.txtSubtitle)).getText().toString());
        ListView lvPeople = (ListView) people.findViewById(R.id.lvPessoas);
        assertTrue(names(lvPeople).contains("Bruno Lima"));
        tapRow(lvPeople, names(lvPeople).indexOf("Bruno Lima"));

        Intent toActivities = started(NewListaAtividadesScreen.class);
        // The picked person travels as Gson JSON in the json extra, so the test decodes it the
        // same way to check who was passed.
        assertEquals("Bruno Lima", new Gson().fromJson(toActivities.getStringExtra("json"), Pessoas.class).getName());
        NewListaAtividadesScreen activities = Robolectric.buildActivity(NewListaAtividadesScreen.class, toActivities).setup().get();
        // 600 ms of looper time lets the activity list finish loading before the rows are read.
        idle(600);
        ListView lv = (ListView) activities.findViewById(R.id.lvPessoas);
        assertEquals(Arrays.asList(9001L), codes(lv));
        TabLayout tabs = (TabLayout) activities.findViewById(R.id.tabs);
        // Tab 1 must list the same single activity and show the separator on its row; tab 0,
        // checked at the end, hides it.
        tabs.getTabAt(1).select();
        idle(100);
        assertEquals(Arrays.asList(9001L), codes(lv));
        assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.separator).getVisibility());
        // There is no idle here, so switching to tab 2 must update the list without queued work.
        tabs.getTabAt(2).select();
        assertEquals(Arrays.asList(9001L), codes(lv));
        tabs.getTabAt(0).select();
        idle(100);
        assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.separator).getVisibility()); // no day separators on DIA

        // the server unreachable: the month's sync says so, and OK opens the activity
        Var.urlPrimary = unreachableUrl();
        // Tapping the realized row starts the month sync; the server cannot be reached, so the
        // error dialog appears later, hence the waitFor.
        tapRow(lv, 0);
        waitFor("the sync error", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                // The condition also requires the message view, so the text read on the next line
                // is already present.
                return AlertDialogManager.dialogIsShowing() && AlertDialogManager.getView().findViewById(R.id.txtMensagem) != null;
            }
        });
        assertEquals("Não foi possível atualizar as atividades do mês.", ((TextView) AlertDialogManager.getView().findViewById(R.id.txtMensagem)).getText().toString());
        // Pressing btn2 dismisses the error, and the activity still opens, passed as Gson JSON in
        // the atividade extra.
        AlertDialogManager.getView().findViewById(R.id.btn2).performClick();
        assertEquals(9001, new Gson().fromJson(nextStarted().getStringExtra("atividade"), AtividadesLavouras.class).getCodigo());
        // The server URL is restored before the next tap, so the month sync can succeed.
        Var.urlPrimary = server.url();

        // realized and closed: online it syncs the month first, then opens it
        tapRow(lv, 0);
        // With the server reachable, the same tap opens AtividadePlanejadaTab with no dialog in
        // between.
        Intent opened = nextStarted();
        assertEquals(AtividadePlanejadaTab.class.getName(), opened.getComponent().getClassName());
        assertEquals(9001, new Gson().fromJson(opened.getStringExtra("atividade"), AtividadesLavouras.class).getCodigo());

        // a day of another week picked on DIA: SEMANA, opened then, lists the week it highlights
        Calendar other = Calendar.getInstance();
        // For example, on 5 January the date moves to 12 January rather than to a December day of
        // the previous year; in any other month, going back seven days stays in the same year.
        other.add(Calendar.DATE, other.get(Calendar.MONTH) == Calendar.JANUARY ? 7 : -7); // this year, as the week strip counts
        // Snapping to the locale's first weekday gives the first day of that other week.
        other.set(Calendar.DAY_OF_WEEK, other.getFirstDayOfWeek());
        Date firstDay = midnight(other.getTime(), 0);
        // 9004 has the same sub-kind and fifth argument as 9001, so it differs only in its date.
        activity(9004, firstDay, Var.MACHINE_ACTIVITY, 201, 2, false, true, Var.UPDATED);
        // A new screen is built from the same intent, so it reads 9004 from the database.
        activities = Robolectric.buildActivity(NewListaAtividadesScreen.class, toActivities).setup().get();
        idle(600);
        // The date is stepped one press at a time, backwards when firstDay is before today, until
        // the screen's current date equals it.
        while (!DateUtilsGlass.dateEqDate(activities.dataCorrente, firstDay))
            activities.findViewById(firstDay.before(today) ? R.id.btnLoss : R.id.btnMore).performClick();
        tapCell(activities.getWindow().getDecorView(), 2);
        lv = (ListView) activities.findViewById(R.id.lvPessoas);
        assertEquals(Arrays.asList(9004L), codes(lv));
        ((TabLayout) activities.findViewById(R.id.tabs)).getTabAt(1).select();
        idle(100);
        // SEMANA lists only 9004: the week follows the picked day, so today's 9001 is not in it.
        assertEquals(Arrays.asList(9004L), codes(lv));
    }
}
