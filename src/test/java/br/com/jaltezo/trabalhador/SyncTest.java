/*
 * Covers NewAtualizar's full sync against the server kept by the base class. The first sync after
 * login must fill every local table and upload a closed activity made offline, replacing it with
 * the server's copy. A later sync must leave table sizes unchanged, and a lost connection must end
 * the sync, wiping the user and data only when no earlier sync was recorded. logIn runs first
 * because it stores the user and token the sync uses and returns the intent that starts the sync.
 * closedLocalActivity adds the rows to upload before runSync or syncUntilItEnds builds the sync
 * screen.
 */
package br.com.jaltezo.trabalhador;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.CamposAtividade;
import br.com.jaltezo.trabalhador.model.Categorias;
import br.com.jaltezo.trabalhador.model.FiltroSubTiposAtividades;
import br.com.jaltezo.trabalhador.model.Forms;
import br.com.jaltezo.trabalhador.model.Instalacoes;
import br.com.jaltezo.trabalhador.model.Insumos;
import br.com.jaltezo.trabalhador.model.LavourasMaquinasAtivasAtividade;
import br.com.jaltezo.trabalhador.model.LavourasRecursoAtividade;
import br.com.jaltezo.trabalhador.model.Lavouras;
import br.com.jaltezo.trabalhador.model.Maquinas;
import br.com.jaltezo.trabalhador.model.OriginProducts;
import br.com.jaltezo.trabalhador.model.Outros;
import br.com.jaltezo.trabalhador.model.ParametrosCustomizavel;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.model.Products;
import br.com.jaltezo.trabalhador.model.RecursosAtividade;
import br.com.jaltezo.trabalhador.model.SubTiposAtividades;
import br.com.jaltezo.trabalhador.model.Usuario;
import br.com.jaltezo.trabalhador.utils.DataShared;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Full sync: NewAtualizar runs every ModuleSync step against the stand-in server, then opens the home screen. */
public class SyncTest extends ServerTest {

    /** Logs in through NewLogin; returns the intent it starts (NewAtualizar). */
    private Intent logIn() throws Exception {
        NewLogin login = Robolectric.buildActivity(NewLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.nome)).setText("gerente@fazenda.example");
        ((EditText) login.findViewById(R.id.senha)).setText("campo2025");
        login.findViewById(R.id.btnlogar).performClick();
        // The intent the login started is returned untouched, so the caller builds NewAtualizar
        // with the same extras.
        Intent next = nextStarted();
        assertEquals(NewAtualizar.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** A closed day activity not yet sent, with the rows NewAtividadeConclusao/NewAtividadeAux give it. */
    private AtividadesLavouras closedLocalActivity() {
        AtividadesLavouras a = new AtividadesLavouras();
        // The current time in milliseconds is the local code; child rows derive their codes from
        // it with small offsets (+1 and +2 for fields, +3 for the resource) so they don't collide.
        a.setCodigo(new Date().getTime());
        a.setActivity_type(Var.DAY_ACTIVITY);
        a.setSub_kind_activity(101);
        a.setAt(new Date());
        // Var.NEW together with closed true is the state the sync is expected to upload.
        a.setUpdated(Var.NEW);
        a.setClosed(true);
        a.setResource_adm(1);
        a.save();
        // The description value set here is what the test later finds in the server's stored
        // record.
        field(a, 1, "at", DateUtilsGlass.formatDate(a.getAt()));
        field(a, 2, "description", "Plantio feito no app");
        // Links the activity to crop 11 with 10 ha.
        LavourasMaquinasAtivasAtividade crop = new LavourasMaquinasAtivasAtividade();
        crop.setAtv_codigo(a.getCodigo());
        crop.setLav_codigo(11);
        crop.setHa(10.0);
        crop.save();
        // One person resource (resource 1) working 07h00 to 11h00, written in the app's HHhMM
        // form, with both times checked.
        RecursosAtividade person = new RecursosAtividade();
        person.setReca_codigo(a.getCodigo() + 3);
        person.setAtv_codigo(a.getCodigo());
        person.setActivity_type(a.getActivity_type());
        person.setReca_tipo("people");
        person.setReca_recursocodigo(1);
        person.setReca_hrinicio("07h00");
        person.setReca_hrfim("11h00");
        person.setReca_chkhrinicio(Var.CHECKED);
        person.setReca_chkhrfim(Var.CHECKED);
        person.setReca_status("A");
        person.setReca_tipovalor("D");
        person.save();
        // Ties the person resource to crop 11 through its reca code.
        LavourasRecursoAtividade link = new LavourasRecursoAtividade();
        link.setReca_codigo(person.getReca_codigo());
        link.setLav_codigo(11);
        link.save();
        return a;
    }

    /**
     * Adds one field row coded activity code + n, copying the activity's code and type so it is
     * read with that activity.
     */
    private static void field(AtividadesLavouras a, long n, String form, String value) {
        CamposAtividade f = new CamposAtividade();
        f.setCmpa_codigo(a.getCodigo() + n);
        f.setAtv_codigo(a.getCodigo());
        f.setActivity_type(a.getActivity_type());
        f.setForm(form);
        f.setValue(value);
        f.save();
    }

    /**
     * Building NewAtualizar runs the sync, and the home list must then be the next started screen.
     */
    private static void runSync(Intent sync) throws Exception {
        Robolectric.buildActivity(NewAtualizar.class, sync).setup();
        assertStarts(OldListaPessoasScreen.class);
    }

    private static Usuario storedUser() {
        return JaltezoUtils.getUser(app());
    }

    @Test
    public void loginSyncFillsEveryTableUploadsTheClosedActivityAndOpensHome() throws Exception {
        Intent sync = logIn();
        long localCode = closedLocalActivity().getCodigo();
        // The count is taken before the sync, so the upload must show as exactly one more server
        // record.
        int serverActivities = server.records("day_crop_activities").size();
        runSync(sync);

        Object[][] lists = {{Categorias.class, "categories"}, {Insumos.class, "supplies"}, {Instalacoes.class, "buildings"},
                {Maquinas.class, "machines"}, {Outros.class, "other_resources"}, {Pessoas.class, "people"},
                {FiltroSubTiposAtividades.class, "sub_kind_activities"}};
        // Each local list table must hold as many rows as its server collection; for example,
        // Pessoas is compared with people.
        for (Object[] l : lists)
            assertEquals(l[1].toString(), server.records((String) l[1]).size(), SugarRecord.count((Class<?>) l[0]));
        // Lavouras is filled from two server collections, so its count is their sum.
        assertEquals(server.records("crops").size() + server.records("operational_units").size(), SugarRecord.count(Lavouras.class));
        // These tables have no direct server count to compare with, so they only need to be
        // non-empty.
        for (Class<?> c : new Class<?>[]{Forms.class, SubTiposAtividades.class, Products.class, OriginProducts.class, ParametrosCustomizavel.class})
            assertTrue(c.getSimpleName(), SugarRecord.count(c) > 0);
        Pessoas ana = Pessoas.find(Pessoas.class, "codigo = ?", "1").get(0);
        assertTrue(ana.isShow_activities());
        assertTrue(ana.getMobile_image_url().length() > 100);
        assertFalse(Pessoas.find(Pessoas.class, "codigo = ?", "4").get(0).isShow_activities());

        List<Map<String, Object>> held = server.records("day_crop_activities");
        assertEquals(serverActivities + 1, held.size());
        // The upload is the newest server record, so it is the last entry of the list.
        Map<String, Object> sent = held.get(held.size() - 1);
        assertEquals("Plantio feito no app", sent.get("description"));
        long newId = ((Number) sent.get("id")).longValue();
        // After the upload, the local code is gone and the activity is stored under the server's
        // id, marked UPDATED, with its one person resource.
        assertTrue(AtividadesLavouras.find(AtividadesLavouras.class, "codigo = ?", String.valueOf(localCode)).isEmpty());
        AtividadesLavouras copy = AtividadesLavouras.find(AtividadesLavouras.class, "codigo = ?", String.valueOf(newId)).get(0);
        assertEquals(Var.UPDATED, copy.getUpdated());
        assertEquals(1, RecursosAtividade.count(RecursosAtividade.class, "atvcodigo = ?", new String[]{String.valueOf(newId)}));
        // the server's plan 1001: each resource keeps the server's id as its code, and its own crop link
        List<Long> codes = new ArrayList<>();
        // Resources are read ordered by recacodigo, so the expected code list has a fixed order.
        for (RecursosAtividade r : RecursosAtividade.find(RecursosAtividade.class, "atvcodigo = ?", new String[]{"1001"}, null, "recacodigo", null)) {
            codes.add(r.getReca_codigo());
            assertEquals(1, ActivityTest.links(r));
        }
        assertEquals(Arrays.asList(5001L, 5002L), codes);
        // every stored server activity is local now
        assertEquals(held.size() + server.records("machine_activities").size() + server.records("other_activities").size()
                + server.records("building_activities").size(), AtividadesLavouras.count(AtividadesLavouras.class));

        // Exactly one completed sync is counted and the updating flag is cleared, which lets a
        // later splash go straight to the home list.
        assertEquals(1, storedUser().getAtualizacoes());
        assertFalse(Usuario.listAll(Usuario.class).get(0).isUpdating());
    }

    @Test
    public void laterSyncReplacesTheListsInsteadOfAddingToThem() throws Exception {
        Intent sync = logIn();
        runSync(sync);
        // Counts taken after one sync must be equal after a second one; a table that appended rows
        // instead of replacing them would grow.
        Class<?>[] tables = {Categorias.class, ParametrosCustomizavel.class, Forms.class, SubTiposAtividades.class, Lavouras.class,
                Products.class, OriginProducts.class, Pessoas.class, FiltroSubTiposAtividades.class, AtividadesLavouras.class,
                RecursosAtividade.class, CamposAtividade.class, LavourasMaquinasAtivasAtividade.class};
        long[] first = new long[tables.length];
        for (int i = 0; i < tables.length; i++) first[i] = SugarRecord.count(tables[i]);
        // The repeat sync is started from a plain intent, without the login's extras.
        runSync(new Intent(app(), NewAtualizar.class));
        for (int i = 0; i < tables.length; i++)
            assertEquals(tables[i].getSimpleName(), first[i], SugarRecord.count(tables[i]));
        // The counter still advances, so it reads 2 after two syncs.
        assertEquals(2, storedUser().getAtualizacoes());
    }

    /**
     * Builds the sync screen and waits until it finishes itself, then requires the lost-connection
     * toast and no next screen.
     */
    private static void syncUntilItEnds(Intent sync) throws Exception {
        final NewAtualizar screen = Robolectric.buildActivity(NewAtualizar.class, sync).setup().get();
        waitFor("the sync to end", new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals("Atualização interrompida por falta de conexão", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void lostConnectionEndsTheSyncAndResetsTheDataOnlyOnAFirstSync() throws Exception {
        Intent sync = logIn();
        closedLocalActivity();
        // The active network info is cleared after the local activity is saved and before any sync
        // starts, so the sync sees no connection.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        JaltezoUtils.addAtualizacaoFromUser(app(), false, 1); // the user has synced before
        // With one earlier sync recorded, ending the sync keeps the Usuario row, the stored user
        // and the local activity.
        syncUntilItEnds(sync);
        assertEquals(1, Usuario.count(Usuario.class));
        assertNotNull(storedUser());
        assertEquals(1, AtividadesLavouras.count(AtividadesLavouras.class));

        JaltezoUtils.addAtualizacaoFromUser(app(), false, 0); // a first sync
        syncUntilItEnds(sync);
        // The same login intent is reused; with no earlier sync recorded, ending the sync removes
        // the Usuario row, the stored user value and every activity.
        assertEquals(0, Usuario.count(Usuario.class));
        assertNull(storedUser());
        assertEquals("", DataShared.getDataShared(app(), "user"));
        assertEquals(0, AtividadesLavouras.count(AtividadesLavouras.class));
    }
}
