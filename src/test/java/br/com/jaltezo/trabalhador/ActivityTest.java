/*
 * Robolectric tests of a new activity from start to deletion, plus the static helpers the other
 * activity test classes import. The helpers find views by the text they show: dialogView reads the
 * latest dialog after running the main looper, row and tap build each adapter row to find and
 * click the one with a text, and cell and click do the same on NewAtividadeConclusao's list of
 * cells. startNew and open start the screen with the extras it reads, and the fill helpers type
 * into the resource dialog and confirm it. Tests then check the Sugar tables and the records the
 * test server keeps, some with the network switched off through the ConnectivityManager shadow or
 * Var.urlPrimary pointed at a closed port.
 */
package br.com.jaltezo.trabalhador;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.CamposAtividade;
import br.com.jaltezo.trabalhador.model.LavourasMaquinasAtivasAtividade;
import br.com.jaltezo.trabalhador.model.LavourasRecursoAtividade;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.model.RecursosAtividade;
import br.com.jaltezo.trabalhador.model.Usuario;
import br.com.jaltezo.trabalhador.utils.DataShared;
import br.com.jaltezo.trabalhador.utils.HttpUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.ModuleSync;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** New activity, filling it in, concluding and deleting it: PessoaPerfil → NewAtividadeConclusao. */
public class ActivityTest extends ServerTest {

    /**
     * One Gson turns the person, the activity and the crops into the JSON strings the intents
     * carry.
     */
    static final Gson GSON = new Gson();

    @Before
    public void farm() throws Exception {
        // Clears what an earlier test left in AlertDialogManager and puts its step back to 0.
        AlertDialogManager.dismissDialog();
        AlertDialogManager.setPasso(0);
        syncReferenceData();
    }

    static void idle() {
        // Runs every task queued on the main looper, so the work a click posts and the dialogs it
        // opens are in place before a check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View dialogView() {
        idle();
        // The first child of the content view is the layout the dialog shows; the latest dialog is
        // the one most recently shown, so with two dialogs open the newer one is read.
        return ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    static boolean hasText(View v, String text) {
        // Depth-first: a TextView matches only when its whole text equals text, not when it
        // contains it, and every child of a ViewGroup is searched.
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** The row of the list showing this text, built by its adapter. */
    static View row(ListView lv, String text) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, rows off
            // screen included; the row is not attached to the list.
            View r = lv.getAdapter().getView(i, null, lv);
            if (hasText(r, text)) {
                // The position is kept in the row's tag under the lnlRoot id, used only as a key,
                // so tap can read it back.
                r.setTag(R.id.lnlRoot, i);
                return r;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static void tap(ListView lv, String text) {
        View r = row(lv, text);
        int pos = (Integer) r.getTag(R.id.lnlRoot);
        // The list's OnItemClickListener gets pos as both position and id, so the id is the
        // position, not the adapter's item id.
        lv.performItemClick(r, pos, pos);
        idle();
    }

    static Pessoas pessoa(long codigo) {
        // get(0) throws when no person has that code.
        return Pessoas.find(Pessoas.class, " codigo = ?", String.valueOf(codigo)).get(0);
    }


    /** NewAtividadeConclusao for a new activity, with the extras PessoaPerfil's button gives it. */
    static ActivityController<NewAtividadeConclusao> startNew(boolean prevision, long sub, int type, long kind, long... crops) {
        // The activity is not saved here: marked Var.NEW and dated now, it is handed over as JSON
        // and the screen stores it when it starts.
        AtividadesLavouras atv = new AtividadesLavouras();
        atv.setUpdated(Var.NEW);
        atv.setAt(new java.util.Date());
        atv.setPrevision(prevision);
        atv.setSub_kind_activity(sub);
        atv.setActivity_type(type);
        atv.setKind_activity(kind);
        List<Map<String, Object>> sel = new java.util.ArrayList<>();
        // Each crop code becomes the map the crop picker gives: the crop as JSON, checked, and its
        // whole size as the value.
        for (long c : crops) {
            br.com.jaltezo.trabalhador.model.Lavouras lav = br.com.jaltezo.trabalhador.model.Lavouras.find(
                    br.com.jaltezo.trabalhador.model.Lavouras.class, " codigo = ?", String.valueOf(c)).get(0);
            Map<String, Object> m = new java.util.HashMap<>();
            m.put("json", GSON.toJson(lav));
            m.put("checked", true);
            m.put("value", lav.getSize());
            sel.add(m);
        }
        Intent i = new Intent(app(), NewAtividadeConclusao.class).putExtra("pessoa", GSON.toJson(pessoa(1)))
                .putExtra("atividade", GSON.toJson(atv)).putExtra("selecionados", GSON.toJson(sel)).putExtra("new", true);
        // setup() takes the screen through create, start and resume; the controller is returned so
        // a test can drive the lifecycle further.
        ActivityController<NewAtividadeConclusao> c = Robolectric.buildActivity(NewAtividadeConclusao.class, i).setup();
        idle();
        return c;
    }

    /** The cell of the activity's list that shows this text. */
    static View cell(NewAtividadeConclusao nac, String text) {
        idle();
        // Cells are the direct children of scrollPerguntas, and the first one containing the text
        // wins.
        ViewGroup list = (ViewGroup) nac.findViewById(R.id.scrollPerguntas);
        for (int i = 0; i < list.getChildCount(); i++)
            if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
        throw new AssertionError("no cell " + text);
    }

    static void click(NewAtividadeConclusao nac, String text) {
        // The click goes to the cell's lnlRoot view.
        cell(nac, text).findViewById(R.id.lnlRoot).performClick();
        idle();
    }

    static String counters(NewAtividadeConclusao nac) {
        idle();
        // Pending, concluded and annulled counts as "p/c/a", for example "5/0/0".
        return ((TextView) nac.findViewById(R.id.txtQtdPendentes)).getText() + "/"
                + ((TextView) nac.findViewById(R.id.txtQtdConcluidos)).getText() + "/"
                + ((TextView) nac.findViewById(R.id.txtQtdAnulados)).getText();
    }

    /** The resource dialog: a category, then a record, then start and end (a total when end is null). */
    static void addResource(NewAtividadeConclusao nac, String category, String name, String start, String end) {
        nac.findViewById(R.id.fabSettings).performClick();
        tap((ListView) dialogView().findViewById(R.id.lv_recursosdisponiveis), category);
        tap((ListView) dialogView().findViewById(R.id.lv_recursosdisponiveis), name);
        fillResource(dialogView(), start, end);
    }

    /** Types the values (null: keep what the pickers set), ticks the checks and confirms. */
    static void fillResource(View d, String start, String end) {
        // A null start leaves the fields as the pickers set them.
        if (start == null) {
        } else if (end == null) {
            ((android.widget.RadioButton) d.findViewById(R.id.rdoValue)).setChecked(true);
            ((TextView) d.findViewById(R.id.txtTotalVlr)).setText(start);
        } else {
            ((TextView) d.findViewById(R.id.txtInicio)).setText(start);
            ((TextView) d.findViewById(R.id.txtFim)).setText(end);
        }
        // Ticks start, end and total; the stored resource then carries Var.CHECKED for its start,
        // as fillInFieldsSizeAndResources asserts.
        d.findViewById(R.id.chkHrInicio).performClick();
        d.findViewById(R.id.chkHrFim).performClick();
        d.findViewById(R.id.chkTotal).performClick();
        d.findViewById(R.id.btnConfEdtAtv).performClick();
        idle();
    }

    static RecursosAtividade resource(String tipo, long codigo) {
        List<RecursosAtividade> l = RecursosAtividade.find(RecursosAtividade.class, " recatipo = ? and recarecursocodigo = ?",
                tipo, String.valueOf(codigo));
        // Exactly one row for the kind and code; none or a duplicate fails here.
        assertEquals(1, l.size());
        return l.get(0);
    }

    static long links(RecursosAtividade r) {
        // Crop links point at the resource's reca_codigo, so they are counted by it.
        return LavourasRecursoAtividade.count(LavourasRecursoAtividade.class, " recacodigo = ?", new String[]{String.valueOf(r.getReca_codigo())});
    }

    /** Creating an activity: the new-activity button walks its dialogs and NewAtividadeConclusao creates the activity. */
    @Test
    public void newActivityFromProfileCreatesItsRows() throws Exception {
        Intent profile = new Intent(app(), PessoaPerfil.class)
                .putExtra("json", GSON.toJson(pessoa(1))).putExtra("dataSelecionada", System.currentTimeMillis());
        PessoaPerfil perfil = Robolectric.buildActivity(PessoaPerfil.class, profile).setup().get();
        // The button opens the first of the new-activity dialogs: activity kind, group, sub-kind,
        // then crops.
        perfil.findViewById(R.id.fab).performClick();
        tap((ListView) dialogView().findViewById(R.id.lstAtividades), "Atividade Realizada");
        tap((ListView) dialogView().findViewById(R.id.lstAtividades), "Lavouras");
        tap((ListView) dialogView().findViewById(R.id.lstAtividades), "Plantio");
        ListView crops = (ListView) dialogView().findViewById(R.id.lstChkAtividades);
        ((android.widget.CompoundButton) row(crops, "Soja - Talhão 1").findViewById(R.id.simpleSwitch)).setChecked(true);
        dialogView().findViewById(R.id.btnConfirmarCkh).performClick();

        // The confirm starts NewAtividadeConclusao by intent; Robolectric only records it, so the
        // test builds the screen from it.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(NewAtividadeConclusao.class.getName(), next.getComponent().getClassName());
        ActivityController<NewAtividadeConclusao> c = Robolectric.buildActivity(NewAtividadeConclusao.class, next).setup();
        idle();
        // A pause and resume must not add a second activity or crop row, as the counts below
        // check.
        c.pause().resume();
        idle();

        List<AtividadesLavouras> atvs = AtividadesLavouras.listAll(AtividadesLavouras.class);
        assertEquals(1, atvs.size());
        AtividadesLavouras atv = atvs.get(0);
        assertEquals(101, atv.getSub_kind_activity());
        // The person the screen was opened for, code 1, is the activity's resource_adm.
        assertEquals(1, atv.getResource_adm());
        assertEquals(Var.NEW, atv.getUpdated());
        List<LavourasMaquinasAtivasAtividade> crop = LavourasMaquinasAtivasAtividade.listAll(LavourasMaquinasAtivasAtividade.class);
        assertEquals(1, crop.size());
        assertEquals(11, crop.get(0).getLav_codigo());
        // Soja - Talhão 1 comes in whole, 40.0 ha.
        assertEquals(40.0, crop.get(0).getHa(), 0.001);
        // Two field rows, the notes and the date.
        assertEquals(2, CamposAtividade.count(CamposAtividade.class, " atvcodigo = ?", new String[]{String.valueOf(atv.getCodigo())}));
        List<RecursosAtividade> res = RecursosAtividade.listAll(RecursosAtividade.class);
        assertEquals(1, res.size());
        assertEquals("people", res.get(0).getReca_tipo());
        assertEquals(1, res.get(0).getReca_recursocodigo());
        // The person is linked once, to the one crop.
        assertEquals(1, links(res.get(0)));
        assertEquals("Ana Souza", ((TextView) c.get().findViewById(R.id.txtPersonName)).getText().toString());
        assertTrue(hasText(c.get().findViewById(R.id.scrollPerguntas), "Tamanho da Atividade"));
    }

    static String toast() {
        idle();
        // The text of the most recent toast, after queued work has run.
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Types the notes ("Plantio feito", ticked) in their dialog and picks 5/3/2025 in the date picker. */
    static void describeAndDate(NewAtividadeConclusao nac) {
        click(nac, "Observações");
        View form = dialogView();
        ((TextView) form.findViewById(R.id.txtDescricao)).setText("Plantio feito");
        form.findViewById(R.id.chkItem).performClick();
        form.findViewById(R.id.btnConfirm).performClick();
        click(nac, "Data");
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so 2 is March: 5/3/2025.
        picker.updateDate(2025, 2, 5);
        picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
    }

    /** Fills in a new realized planting: description, date, size and the person's hours (not ticked). */
    static NewAtividadeConclusao plantingFilledIn() {
        NewAtividadeConclusao nac = startNew(false, 101, Var.CROP_ACTIVITY, 0, 11).get();
        describeAndDate(nac);
        click(nac, "Tamanho da Atividade");
        // Confirming the size as it is concludes it for crop 11 alone.
        dialogView().findViewById(R.id.btnConfirmarCkh).performClick();

        // OK is refused while the person's start and end are empty.
        shadowOf(nac).clickMenuItem(R.id.btnOk);
        assertEquals("Você tem valores de recursos não inseridos", toast());
        click(nac, "Ana Souza");
        View d = dialogView();
        ((TextView) d.findViewById(R.id.txtInicio)).setText("07h00");
        ((TextView) d.findViewById(R.id.txtFim)).setText("11h00");
        d.findViewById(R.id.btnConfEdtAtv).performClick();
        // The hours are typed but their checks are not ticked, so they stay among the 2 pending;
        // notes, date and size are the 3 concluded.
        assertEquals("2/3/0", counters(nac));
        return nac;
    }

    static void waitFinished(final NewAtividadeConclusao nac) throws Exception {
        waitFor("the screen to close", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                // Sending runs off the main thread, so the test polls until the screen finishes.
                return nac.isFinishing();
            }
        });
    }

    /** Concluding and sending an activity: OK says what is missing; annul lets it go on; the new activity is POSTed and replaced by the server's copy. */
    @Test
    public void concludeAnnulsPendingAndPostsNewActivity() throws Exception {
        int before = server.records("day_crop_activities").size();
        NewAtividadeConclusao nac = plantingFilledIn();
        shadowOf(nac).clickMenuItem(R.id.btnOk);
        View ask = dialogView();
        assertEquals("Existem registros pendentes nesta atividade. Deseja anulá-los e salvar a atividade?",
                ((TextView) ask.findViewById(R.id.txtMensagem)).getText().toString());
        // btn2 is the yes answer: the two pending hours are annulled, giving "0/3/2", and a second
        // OK can send.
        ask.findViewById(R.id.btn2).performClick();
        assertEquals("0/3/2", counters(nac));
        shadowOf(nac).clickMenuItem(R.id.btnOk);
        waitFinished(nac);

        List<Map<String, Object>> onServer = server.records("day_crop_activities");
        assertEquals(before + 1, onServer.size());
        Map<String, Object> sent = onServer.get(onServer.size() - 1);
        // The date goes to the server as yyyy-MM-dd.
        assertEquals("2025-03-05", sent.get("at"));
        assertEquals("Plantio feito", sent.get("description"));
        long id = ((Number) sent.get("id")).longValue();
        List<AtividadesLavouras> local = AtividadesLavouras.listAll(AtividadesLavouras.class);
        assertEquals(1, local.size());
        // The local row now has the server's id as codigo, is marked Var.UPDATED and closed, and
        // is still the only row.
        assertEquals(id, local.get(0).getCodigo());
        assertEquals(Var.UPDATED, local.get(0).getUpdated());
        assertTrue(local.get(0).isClosed());
    }

    static NewAtividadeConclusao open(AtividadesLavouras atv) {
        // "new" false makes the screen load the activity from its JSON instead of creating one.
        Intent i = new Intent(app(), NewAtividadeConclusao.class).putExtra("atividade", GSON.toJson(atv)).putExtra("new", false);
        NewAtividadeConclusao nac = Robolectric.buildActivity(NewAtividadeConclusao.class, i).setup().get();
        idle();
        return nac;
    }

    /** Concluding and sending an activity: offline the synced activity is only kept; the next OK online PUTs it (never a second POST). */
    @Test
    public void editedSyncedActivityIsKeptOfflineThenPut() throws Exception {
        NewAtividadeConclusao nac = plantingFilledIn();
        shadowOf(nac).clickMenuItem(R.id.btnOk);
        // Annuls the pending hours so the second OK sends the activity and marks it synced.
        dialogView().findViewById(R.id.btn2).performClick();
        idle();
        shadowOf(nac).clickMenuItem(R.id.btnOk);
        waitFinished(nac);
        int count = server.records("day_crop_activities").size();
        AtividadesLavouras synced = AtividadesLavouras.listAll(AtividadesLavouras.class).get(0);

        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, isConnectingToInternet is false, so OK keeps the edit locally
        // instead of sending it.
        shadowOf(cm).setActiveNetworkInfo(null);
        nac = open(synced);
        click(nac, "Observações");
        ((TextView) dialogView().findViewById(R.id.txtDescricao)).setText("Plantio revisto");
        dialogView().findViewById(R.id.btnConfirm).performClick();
        shadowOf(nac).clickMenuItem(R.id.btnOk);
        assertTrue(nac.isFinishing());
        AtividadesLavouras kept = AtividadesLavouras.listAll(AtividadesLavouras.class).get(0);
        // Var.UPDATE marks it for the next sync, and the server has no new record.
        assertEquals(Var.UPDATE, kept.getUpdated());
        assertEquals(count, server.records("day_crop_activities").size());

        shadowOf(cm).setActiveNetworkInfo(online);
        // online but the server does not answer: OK keeps the activity for the next sync and says why
        java.net.ServerSocket silent = new java.net.ServerSocket(0);
        Var.urlPrimary = "http://127.0.0.1:" + silent.getLocalPort() + "/";
        silent.close();
        nac = open(kept);
        shadowOf(nac).clickMenuItem(R.id.btnOk);
        // The error dialog comes up only after the failed call, so the test polls for a showing
        // dialog that has txtMensagem.
        waitFor("the error dialog", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                android.app.Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.txtMensagem) != null;
            }
        });
        String error = ((TextView) dialogView().findViewById(R.id.txtMensagem)).getText().toString();
        // A refused connection reaches the screen as java.net.ConnectException.
        assertTrue(error, error.startsWith("Erro 08 - Exception: java.net.ConnectException"));
        // After the failed send the activity stays marked Var.UPDATE.
        assertEquals(Var.UPDATE, AtividadesLavouras.listAll(AtividadesLavouras.class).get(0).getUpdated());
        // Back to the test server, so the next OK reaches it.
        Var.urlPrimary = server.url();
        nac = open(kept);
        shadowOf(nac).clickMenuItem(R.id.btnOk);
        waitFinished(nac);
        List<Map<String, Object>> onServer = server.records("day_crop_activities");
        // The synced activity is updated in place: the server's count stays the same and its
        // latest record carries the new notes.
        assertEquals(count, onServer.size());
        assertEquals("Plantio revisto", onServer.get(onServer.size() - 1).get("description"));
        assertEquals(1, AtividadesLavouras.listAll(AtividadesLavouras.class).size());
    }

    static long rows(Class<?> cls, long atv) {
        // Counts rows of any Sugar class by their atvcodigo column.
        return com.orm.SugarRecord.count(cls, " atvcodigo = ?", new String[]{String.valueOf(atv)});
    }

    /** Deleting or leaving an activity: delete, after the confirm, takes the activity's rows out of every table. */
    @Test
    public void deleteRemovesEveryRow() {
        NewAtividadeConclusao nac = startNew(true, 101, Var.CROP_ACTIVITY, 0, 11, 12).get();
        long atv = AtividadesLavouras.listAll(AtividadesLavouras.class).get(0).getCodigo();
        br.com.jaltezo.trabalhador.model.AtividadeProdutos p = new br.com.jaltezo.trabalhador.model.AtividadeProdutos();
        // A product row and a parameter row are added directly, so the delete must take them out
        // as well.
        p.setAtv_codigo(atv);
        p.save();
        br.com.jaltezo.trabalhador.model.AtividadeParametrosCustomizaveis apc = new br.com.jaltezo.trabalhador.model.AtividadeParametrosCustomizaveis();
        apc.setAtv_codigo(atv);
        apc.save();
        shadowOf(nac).clickMenuItem(R.id.btnDelete);
        View ask = dialogView();
        assertEquals("Deseja realmente deletar a atividade?", ((TextView) ask.findViewById(R.id.txtMensagem)).getText().toString());
        // btn2 confirms the delete.
        ask.findViewById(R.id.btn2).performClick();
        assertTrue(nac.isFinishing());
        assertEquals(0, AtividadesLavouras.count(AtividadesLavouras.class));
        for (Class<?> cls : new Class<?>[]{CamposAtividade.class, LavourasMaquinasAtivasAtividade.class, RecursosAtividade.class,
                br.com.jaltezo.trabalhador.model.AtividadeProdutos.class, br.com.jaltezo.trabalhador.model.AtividadeParametrosCustomizaveis.class})
            assertEquals(cls.getSimpleName(), 0, rows(cls, atv));
        // Crop links are keyed by the resource, so the whole table is counted, and none may be
        // left.
        assertEquals(0, LavourasRecursoAtividade.count(LavourasRecursoAtividade.class));
    }

    static void back(NewAtividadeConclusao nac) {
        // The back key goes straight to onKeyDown, which asks what to do with unsaved changes.
        nac.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
    }

    /** Deleting or leaving an activity: leaving with unsaved changes; NÃO puts back what was there (a kept activity) or removes a new plan. */
    @Test
    public void discardRestoresOrRemoves() {
        NewAtividadeConclusao nac = startNew(false, 101, Var.CROP_ACTIVITY, 0, 11).get();
        AtividadesLavouras kept = AtividadesLavouras.listAll(AtividadesLavouras.class).get(0);
        // The first screen created the activity; marking it Var.UPDATE makes it a kept activity,
        // and open reloads it.
        kept.setUpdated(Var.UPDATE);
        kept.save();
        nac = open(kept);
        click(nac, "Observações");
        ((TextView) dialogView().findViewById(R.id.txtDescricao)).setText("Rascunho");
        dialogView().findViewById(R.id.btnConfirm).performClick();
        addResource(nac, "Máquina", "Trator 01", "2", "5");
        back(nac);
        // btn1 is NÃO: the notes go back to "" and the added machine is removed, leaving the
        // person's one resource row and the activity itself.
        dialogView().findViewById(R.id.btn1).performClick();
        assertTrue(nac.isFinishing());
        assertEquals("", CamposAtividade.find(CamposAtividade.class, " form = ?", "description").get(0).getValue());
        assertEquals(1, RecursosAtividade.count(RecursosAtividade.class));
        assertEquals(1, AtividadesLavouras.count(AtividadesLavouras.class));

        // The table is emptied so that the count below reflects only the new plan.
        AtividadesLavouras.deleteAll(AtividadesLavouras.class);
        nac = startNew(true, 101, Var.CROP_ACTIVITY, 0, 11).get();
        back(nac);
        dialogView().findViewById(R.id.btn1).performClick();
        assertTrue(nac.isFinishing());
        // For a new plan, NÃO deletes the activity outright.
        assertEquals(0, AtividadesLavouras.count(AtividadesLavouras.class));
    }
}
