/*
 * Drives AtividadePlanejadaTab under Robolectric against the test server and checks what it shows
 * and saves. Each test first runs syncFarm, which logs in and syncs reference data, areas and
 * activities through ModuleSync. It then looks up an activity by codigo, opens the screen with it,
 * and asserts on the toolbar, tab titles, cell lists, dialogs, saved rows and the next started
 * activity. Between opens, tests edit database rows to build cases, so the screen must be reopened
 * or resumed to see them. The static AlertDialogManager.dialogDetails is cleared after every test.
 */
package br.com.jaltezo.trabalhador;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.model.AtividadeParametrosCustomizaveis;
import br.com.jaltezo.trabalhador.model.AtividadeProdutos;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.CamposAtividade;
import br.com.jaltezo.trabalhador.model.LavourasMaquinasAtivasAtividade;
import br.com.jaltezo.trabalhador.model.LavourasRecursoAtividade;
import br.com.jaltezo.trabalhador.model.RecursosAtividade;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.model.Usuario;
import br.com.jaltezo.trabalhador.utils.DataShared;
import br.com.jaltezo.trabalhador.utils.HttpUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.ModuleSync;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A planned activity: AtividadePlanejadaTab with its planning and realization tabs. */
public class PlannedActivityTest extends ServerTest {

    /** Logs in and runs the sync steps NewAtualizar runs, so the tables hold what the server sent. */
    static void syncFarm() throws Exception {
        // Runs login first, so the headers built next carry the stored user's authorization. Areas
        // and activities are synced after the reference data, and every activity() lookup in the
        // tests depends on this having run.
        syncReferenceData();
        Map<String, String> h = JaltezoUtils.getHeaders(app());
        ModuleSync.syncAreas(app(), h);
        ModuleSync.syncActivities(app(), h);
    }

    static AtividadesLavouras activity(long codigo) {
        // get(0) throws when no row has this codigo, so a missing activity fails the test here
        // rather than on screen.
        return AtividadesLavouras.find(AtividadesLavouras.class, " codigo = ?", String.valueOf(codigo)).get(0);
    }

    static ActivityController<AtividadePlanejadaTab> open(AtividadesLavouras atv) {
        // The person with codigo 1 must exist after the sync; its JSON goes into "pessoa", and
        // conclusionStarted checks that the same name comes back out.
        Pessoas ana = Pessoas.find(Pessoas.class, " codigo = ?", "1").get(0);
        Intent i = new Intent(app(), AtividadePlanejadaTab.class);
        // The extra holds the row's fields as they are at this call, which is why tests that
        // change rows open the screen again.
        i.putExtra("atividade", new Gson().toJson(atv));
        i.putExtra("pessoa", new Gson().toJson(ana));
        i.putExtra("new", false);
        // setup() takes the activity through create, start and resume. Idling the main looper
        // afterwards runs work the screen posted, so fragments and tabs are filled before any
        // assertion.
        ActivityController<AtividadePlanejadaTab> c = Robolectric.buildActivity(AtividadePlanejadaTab.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Label and sub-label of every cell the fragment shows, "label|sub". */
    static List<String> cells(View root) {
        // Walks the view tree depth-first, so cells come out in screen order, e.g. the planning
        // tab's "Data|10/03/2025" first.
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Leaf views are skipped, so text outside an lnlCell container never appears in the list.
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        if (g.getId() == R.id.lnlCell) {
            TextView l = g.findViewById(R.id.txtLabel), s = g.findViewById(R.id.txtSubLabel);
            // A visible but empty sub-label yields "label|" (as in "Soja em grão|"), while a
            // hidden one yields just "label" (as in section headers).
            out.add(l.getText() + (s.getVisibility() == View.VISIBLE ? "|" + s.getText() : ""));
            // Stops at the cell so its inner views are not visited and counted again.
            return;
        }
        for (int k = 0; k < g.getChildCount(); k++) collect(g.getChildAt(k), out);
    }

    @After
    public void dropStaticDialog() {
        // The field is static and would otherwise carry a dialog from one test into the next.
        AlertDialogManager.dialogDetails = null;
    }

    static Intent conclusionStarted() {
        // getNextStartedActivity removes the intent from the queue and returns null when none was
        // started, so each call consumes one start. It does not wait, so the click must start the
        // activity before returning.
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(NewAtividadeConclusao.class.getName(), i.getComponent().getClassName());
        // The default is true, so a missing "new" extra fails this check just as true would.
        assertFalse(i.getBooleanExtra("new", true));
        assertEquals("Ana Souza", new Gson().fromJson(i.getStringExtra("pessoa"), Pessoas.class).getName());
        return i;
    }

    static long codigoOf(Intent i) {
        // Decodes the "atividade" extra back into a row and returns its codigo, telling which
        // activity the conclusion screen was opened for.
        return new Gson().fromJson(i.getStringExtra("atividade"), AtividadesLavouras.class).getCodigo();
    }

    static String tabs(AtividadePlanejadaTab screen) {
        String out = "";
        // Joins tab titles with " / ", e.g. two tabs give "PLANEJAMENTO / REALIZAÇÃO (1)".
        for (int k = 0; k < screen.tabLayout.getTabCount(); k++) out += (k > 0 ? " / " : "") + screen.tabLayout.getTabAt(k).getText();
        return out;
    }

    static String text(View root, int id) {
        // Throws if the id is missing or not a TextView; String.valueOf turns the CharSequence
        // into a comparable String.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    @Test
    public void opensPlanningSummaryAndRealizations() throws Exception {
        syncFarm();
        AtividadePlanejadaTab screen = open(activity(1001)).get();
        assertEquals("Plantio", text(screen.getWindow().getDecorView(), R.id.toolbarTitle));
        assertEquals("10 de março de 2025", text(screen.getWindow().getDecorView(), R.id.toolbarSubTitle));
        assertEquals("Ana Souza", text(screen.getWindow().getDecorView(), R.id.txtPersonName));
        // The realization tab title carries the count of realizations in parentheses.
        assertEquals("PLANEJAMENTO / REALIZAÇÃO (1)", tabs(screen));
        // the only realization is closed: the status bar shows the "realized" icon, no percentage
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgStatus).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.txtPercent).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fabNewActivity).getVisibility());
        assertEquals(Arrays.asList("Data|10/03/2025", "Soja - Talhão 1|40 ha", "INFORMAÇÕES ADICIONAIS", "Soja em grão|",
                "RECURSOS EMPREGADOS", "Ana Souza|240 h", "Semente de soja|800 kg", "NOTAS", "Plantio da soja"),
                cells(screen.planejamentoTab.getView()));
        assertEquals(Arrays.asList("Data|11/03/2025", "Soja - Talhão 1|20 ha", "RECURSOS EMPREGADOS", "Bruno Lima|270 h",
                "Trator 01|4.5 h", "NOTAS", "Plantio realizado", ""),
                cells(screen.realizacaoTab.getView()));

        // a realization with a production but no crop linked still shows
        AtividadeProdutos soja = AtividadeProdutos.find(AtividadeProdutos.class, " atvcodigo = ?", "1001").get(0);
        // With the id cleared, save() stores the product as a new row for 1002 and leaves the
        // original on 1001.
        soja.setId(null);
        soja.setAtv_codigo(1002);
        soja.save();
        // Removing 1002's crop links leaves a realization that has a product but no crop.
        LavourasMaquinasAtivasAtividade.deleteAll(LavourasMaquinasAtivasAtividade.class, " atvcodigo = ?", "1002");
        // Reopened because the screen only shows what the rows held when it opened.
        screen = open(activity(1001)).get();
        assertTrue(cells(screen.realizacaoTab.getView()).contains("Soja em grão|"));

        // a realized machine activity: one tab named after it, its machine, no "add realization"
        screen = open(activity(2001)).get();
        // A realized machine activity gets a single tab and no button for adding a realization.
        assertEquals("REALIZAÇÃO", tabs(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.fabNewActivity).getVisibility());
        assertTrue(cells(screen.planejamentoTab.getView()).contains("Trator 01|"));
    }

    @Test
    public void editOpensTheParentOrTheChosenRealization() throws Exception {
        syncFarm();
        ActivityController<AtividadePlanejadaTab> c = open(activity(1001));
        AtividadePlanejadaTab screen = c.get();
        View fabSettings = screen.findViewById(R.id.fabSettings);
        // On the planning tab, editing opens the conclusion screen for the parent itself.
        fabSettings.performClick();
        assertEquals(1001, codigoOf(conclusionStarted()));

        // With one realization, editing from its tab goes straight to that realization, with no
        // picker.
        screen.tabLayout.getTabAt(1).select();
        fabSettings.performClick();
        assertEquals(1002, codigoOf(conclusionStarted()));

        // a second closed realization: the count follows on resume, and editing asks which one
        AtividadesLavouras second = activity(1002);
        // Copying realization 1002 under codigo 1010 gives the parent a second closed realization.
        second.setId(null);
        second.setCodigo(1010);
        second.save();
        // Pausing and resuming makes onResume run again, which recounts the realizations for the
        // tab title.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PLANEJAMENTO / REALIZAÇÃO (2)", tabs(screen));
        screen.tabLayout.getTabAt(1).select();
        fabSettings.performClick();
        // The settings button hides while the picker is up; pressing Back later brings it back.
        assertEquals(View.GONE, fabSettings.getVisibility());
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals("Editar Realização", text(picker.getWindow().getDecorView(), R.id.txtAtividade));
        ListView list = picker.findViewById(R.id.lstAtividades);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the second row, which the test expects to be 1010, so the picker lists
        // 1002 before it.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(1010, codigoOf(conclusionStarted()));

        // Back closes the picker and brings fabSettings back
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(picker.isShowing());
        assertEquals(View.VISIBLE, fabSettings.getVisibility());
        assertFalse(screen.isFinishing());
    }

    /** The crop dialog of "add realization": each row's switch and value as the user leaves them. */
    static Dialog cropDialog(AtividadePlanejadaTab screen) {
        // The add-realization button opens the crop dialog, which is then taken as the newest
        // dialog.
        screen.findViewById(R.id.fabNewActivity).performClick();
        return ShadowDialog.getLatestDialog();
    }

    static View cropRow(Dialog d, int position) {
        ListView list = d.findViewById(R.id.lstChkAtividades);
        // Asks the adapter for the row without a recycled view, and the test acts on that view in
        // place of the one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static void milhoLinkedTo1001() {
        // Links a second crop (lav 12, 25 ha) to plan 1001, so the crop dialog lists two rows.
        LavourasMaquinasAtivasAtividade milho = new LavourasMaquinasAtivasAtividade();
        milho.setAtv_codigo(1001);
        milho.setLav_codigo(12);
        milho.setHa(25);
        milho.save();
    }

    static List<AtividadesLavouras> children(long parent) {
        // Realizations of the parent that are still open; closed is compared as the string "0".
        return AtividadesLavouras.find(AtividadesLavouras.class, " atvpaicodigo = ? and closed = ?", String.valueOf(parent), "0");
    }

    @Test
    public void addsARealizationForTheCheckedCropsThenLeavesWhileItIsOpen() throws Exception {
        syncFarm();
        milhoLinkedTo1001();
        ActivityController<AtividadePlanejadaTab> c = open(activity(1001));
        AtividadePlanejadaTab screen = c.get();

        Dialog d = cropDialog(screen);
        // The dialog subtitle asks for crops with compatible dates.
        assertEquals("Selecione lavouras com datas compatíveis", text(d.getWindow().getDecorView(), R.id.txtSubAtividade));
        // the search runs a second after the last key
        final ListView crops = d.findViewById(R.id.lstChkAtividades);
        ((EditText) d.findViewById(R.id.txtSearch)).setText("Milho");
        // waitFor keeps idling the main looper until the list narrows to one row, so the delayed
        // search gets to run without a fixed sleep. It fails after 20 s.
        waitFor("the search", new Callable<Boolean>() {
            public Boolean call() {
                return crops.getAdapter().getCount() == 1;
            }
        });
        assertEquals("Milho - Talhão 2", text(cropRow(d, 0), R.id.txtNome));
        ((EditText) d.findViewById(R.id.txtSearch)).setText("");
        // Clearing the search must bring both crops back before the rows are read.
        waitFor("the full list", new Callable<Boolean>() {
            public Boolean call() {
                return crops.getAdapter().getCount() == 2;
            }
        });
        View soja = cropRow(d, 0), milho = cropRow(d, 1);
        assertEquals("Soja - Talhão 1", text(soja, R.id.txtNome));
        assertEquals("Milho - Talhão 2", text(milho, R.id.txtNome));
        // nothing checked: no realization
        ((CompoundButton) soja.findViewById(R.id.simpleSwitch)).setChecked(false);
        ((CompoundButton) milho.findViewById(R.id.simpleSwitch)).setChecked(false);
        // With both switches off, confirming must save no child and start no activity.
        d.findViewById(R.id.btnConfirmarCkh).performClick();
        assertTrue(children(1001).isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // soja only, 30 of its 40 ha
        d = cropDialog(screen);
        // A fresh dialog; only milho is switched off, and soja keeps the state the dialog opens
        // with.
        milho = cropRow(d, 1);
        ((CompoundButton) milho.findViewById(R.id.simpleSwitch)).setChecked(false);
        // Tapping the size opens the area dialog, which becomes the latest dialog.
        cropRow(d, 0).findViewById(R.id.txtSize).performClick();
        EditText area = ShadowDialog.getLatestDialog().findViewById(R.id.txtAreaExecutada);
        area.setText("."); // typed on the way to a number
        area.setText("30");
        // Soja goes in with 30 ha instead of its planned 40.
        d.findViewById(R.id.btnConfirmarCkh).performClick();

        long codigo = codigoOf(conclusionStarted());
        AtividadesLavouras filho = activity(codigo);
        AtividadesLavouras pai = activity(1001);
        // The child hangs on 1001 as a realization, not a forecast, and is marked NEW for the next
        // send.
        assertEquals(1001, filho.getAtvpai_codigo());
        assertFalse(filho.isPrevision());
        assertEquals(Var.NEW, filho.getUpdated());
        // Date, sub-kind and activity type are copied from the parent.
        assertEquals(pai.getAt(), filho.getAt());
        assertEquals(pai.getSub_kind_activity(), filho.getSub_kind_activity());
        assertEquals(pai.getActivity_type(), filho.getActivity_type());
        List<LavourasMaquinasAtivasAtividade> links = LavourasMaquinasAtivasAtividade.find(LavourasMaquinasAtivasAtividade.class, " atvcodigo = ?", String.valueOf(codigo));
        assertEquals(1, links.size());
        // Only the checked crop (lav 11) is linked, with the area typed in the dialog.
        assertEquals(11, links.get(0).getLav_codigo());
        assertEquals(30.0, links.get(0).getHa(), 0);

        // back from the conclusion screen while the realization is still open: this screen leaves too
        c.pause().resume();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRealizationCopiesWhatThePlanKeepsForTheChosenCrops() throws Exception {
        syncFarm();
        milhoLinkedTo1001();
        // a supply planned for the milho only
        RecursosAtividade adubo = new RecursosAtividade();
        // A supply of resource 51 that is linked below to milho (lav 12) only.
        adubo.setAtv_codigo(1001);
        adubo.setActivity_type(Var.DAY_ACTIVITY);
        adubo.setReca_codigo(777);
        adubo.setReca_tipo("supplies");
        adubo.setReca_recursocodigo(51);
        adubo.setReca_tipovalor("V");
        adubo.setReca_valortotal("100");
        adubo.setReca_chkhrinicio(Var.CHECKED);
        adubo.setReca_status("A");
        adubo.save();
        LavourasRecursoAtividade aduboNoMilho = new LavourasRecursoAtividade();
        aduboNoMilho.setReca_codigo(777);
        aduboNoMilho.setLav_codigo(12);
        aduboNoMilho.save();
        // a product removed from the plan of a closed activity (destroy), a destination row, and a
        // removed parameter (deletable)
        for (int k = 0; k < 2; k++) {
            // Two extra rows for product 22: the first (k = 0) is flagged destroy, the second (k =
            // 1) is a destination. Neither should be copied.
            AtividadeProdutos produto = new AtividadeProdutos();
            produto.setAtv_codigo(1001);
            produto.setActivity_type(Var.DAY_ACTIVITY);
            produto.setAtvp_codigo(888 + k);
            produto.setProd_codigo(22);
            produto.setDestroy(k == 0);
            produto.setAtvp_destino(k == 1);
            produto.save();
        }
        // Parameter 901 (deletable, value 20) should be dropped, and 902 (value 13.5) should be
        // copied.
        for (boolean deletable : new boolean[]{true, false}) {
            AtividadeParametrosCustomizaveis umidade = new AtividadeParametrosCustomizaveis();
            umidade.setAtv_codigo(1001);
            umidade.setCodigo(deletable ? 901 : 902);
            umidade.setParam_codigo(1);
            umidade.setValue(deletable ? 20 : 13.5);
            umidade.setChkitem(Var.CHECKED);
            umidade.setDeletable(deletable);
            umidade.save();
        }

        Dialog d = cropDialog(open(activity(1001)).get());
        ((CompoundButton) cropRow(d, 1).findViewById(R.id.simpleSwitch)).setChecked(false);
        d.findViewById(R.id.btnConfirmarCkh).performClick();
        long codigo = codigoOf(conclusionStarted());

        List<String> campos = new ArrayList<>();
        // Ordering by form keeps the list stable for the comparison; every copied field must come
        // back unchecked.
        for (CamposAtividade ca : CamposAtividade.find(CamposAtividade.class, " atvcodigo = ? order by form", String.valueOf(codigo))) {
            assertEquals(Var.UNCHECKED, ca.getStatus());
            campos.add(ca.getForm() + "=" + ca.getValue());
        }
        assertEquals(Arrays.asList("at=10/03/2025", "description=Plantio da soja"), campos);

        List<Long> recursos = new ArrayList<>();
        long links = 0;
        // Ordered by resource code. Resource 51 is missing from the expected [1, 52] because its
        // only crop, milho, was not chosen.
        for (RecursosAtividade r : RecursosAtividade.find(RecursosAtividade.class, " atvcodigo = ? order by recarecursocodigo", String.valueOf(codigo))) {
            assertEquals(Var.UNCHECKED, r.getReca_chkhrinicio());
            recursos.add(r.getReca_recursocodigo());
            // Each copied resource gets its own crop links, all pointing at soja (lav 11).
            for (LavourasRecursoAtividade l : LavourasRecursoAtividade.find(LavourasRecursoAtividade.class, " recacodigo = ?", String.valueOf(r.getReca_codigo()))) {
                assertEquals(11, l.getLav_codigo());
                links++;
            }
        }
        assertEquals(Arrays.asList(1L, 52L), recursos);
        // one crop link per copied resource: no two copies share a code
        assertEquals(2, links);

        List<AtividadeProdutos> produtos = AtividadeProdutos.find(AtividadeProdutos.class, " atvcodigo = ?", String.valueOf(codigo));
        // Only the synced product 21 is copied; both rows of product 22 are left out.
        assertEquals(1, produtos.size());
        assertEquals(21, produtos.get(0).getProd_codigo());

        List<AtividadeParametrosCustomizaveis> params = AtividadeParametrosCustomizaveis.find(AtividadeParametrosCustomizaveis.class, " atvcodigo = ?", String.valueOf(codigo));
        assertEquals(1, params.size());
        // Only the non-deletable parameter (13.5) survives, and it is reset to unchecked.
        assertEquals(13.5, params.get(0).getValue(), 0);
        assertEquals(Var.UNCHECKED, params.get(0).getChkitem());
    }

    @Test
    public void aMachineRealizationOfAPlanNotYetSentHangsOnItsLocalCode() throws Exception {
        syncFarm();
        // a machine plan concluded on the device and not sent yet
        AtividadesLavouras plano = activity(2002);
        // NEW with extern_code 0 makes the plan look concluded on the device and not yet sent.
        plano.setUpdated(Var.NEW);
        plano.setExtern_code(0);
        plano.save();

        // A machine plan skips the crop dialog: the click must start the conclusion screen
        // directly.
        open(plano).get().findViewById(R.id.fabNewActivity).performClick();
        long codigo = codigoOf(conclusionStarted());
        AtividadesLavouras filho = activity(codigo);
        // The child points at the plan's local codigo 2002, not at an external code.
        assertEquals(2002, filho.getAtvpai_codigo());
        assertEquals(Var.MACHINE_ACTIVITY, filho.getActivity_type());
        List<LavourasMaquinasAtivasAtividade> links = LavourasMaquinasAtivasAtividade.find(LavourasMaquinasAtivasAtividade.class, " atvcodigo = ?", String.valueOf(codigo));
        assertEquals(1, links.size());
        // The machine link is copied as machine 72.
        assertEquals(72, links.get(0).getMaq_codigo());
        RecursosAtividade diego = RecursosAtividade.find(RecursosAtividade.class, " atvcodigo = ?", String.valueOf(codigo)).get(0);
        assertEquals(4, diego.getReca_recursocodigo());
        // The copied resource 4 keeps its link to machine 72.
        assertEquals(72, LavourasRecursoAtividade.find(LavourasRecursoAtividade.class, " recacodigo = ?", String.valueOf(diego.getReca_codigo())).get(0).getMaq_codigo());
    }
}
