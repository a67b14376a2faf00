/*
 * Robolectric tests that drive NewAtividadeConclusao through its dialogs with the static helpers
 * of ActivityTest, then read the Sugar tables back to check what each action stored. Every test
 * starts from the reference data loaded in the @Before method. startByWizard reaches the screen
 * the way a user does, through PessoaPerfil's button and its dialogs. products lists the
 * activity's product rows in product-code order, so a chain's origin comes before its successor.
 */
package br.com.jaltezo.trabalhador;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.CamposAtividade;
import br.com.jaltezo.trabalhador.model.LavourasMaquinasAtivasAtividade;
import br.com.jaltezo.trabalhador.model.LavourasRecursoAtividade;
import br.com.jaltezo.trabalhador.model.RecursosAtividade;
import br.com.jaltezo.trabalhador.utils.Var;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static br.com.jaltezo.trabalhador.ActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Filling in an activity on NewAtividadeConclusao: fields, size, resources, products and parameters (helpers in ActivityTest). */
public class ActivityFillTest extends ServerTest {

    @Before
    public void farm() throws Exception {
        // These static calls clear what an earlier test left in AlertDialogManager, so dialogView
        // does not find an old dialog and the dialogs start again from step 0.
        AlertDialogManager.dismissDialog();
        AlertDialogManager.setPasso(0);
        // The tests pick records such as Ana Souza, Soja - Talhão 1 or Trator 01 by name, so the
        // reference data must be in the local tables first.
        syncReferenceData();
    }

    /** Filling an activity: fields, crops and size, resources of each kind (new, reused, edited), and the counters. */
    @Test
    public void fillInFieldsSizeAndResources() {
        // A realized activity (prevision false) of sub-kind 101 on crops 11 and 12; the screen
        // saves it on start, so it is the only AtividadesLavouras row.
        NewAtividadeConclusao nac = startNew(false, 101, Var.CROP_ACTIVITY, 0, 11, 12).get();
        AtividadesLavouras atv = AtividadesLavouras.listAll(AtividadesLavouras.class).get(0);
        // date, size, description and the person's start and end are pending
        assertEquals("5/0/0", counters(nac));

        describeAndDate(nac);
        // The notes and the date move from pending to concluded: 5 - 2 = 3 pending, 2 concluded.
        assertEquals("3/2/0", counters(nac));
        assertEquals("Plantio feito", CamposAtividade.find(CamposAtividade.class, " form = ?", "description").get(0).getValue());
        // The date field keeps d/M/yyyy without zero padding, while the activity's own at column
        // gets the same day, padded here by formatDate.
        assertEquals("5/3/2025", CamposAtividade.find(CamposAtividade.class, " form = ?", "at").get(0).getValue());
        assertEquals("05/03/2025", br.com.jaltezo.trabalhador.utils.DateUtilsGlass.formatDate(
                AtividadesLavouras.findById(AtividadesLavouras.class, atv.getId()).getAt()));

        // the size: the second crop is dropped, and with it the person's link to it
        click(nac, "Tamanho da Atividade");
        // The size dialog lists each crop with a switch; unticking Milho - Talhão 2 and confirming
        // drops that crop.
        ListView crops = (ListView) dialogView().findViewById(R.id.lstChkAtividades);
        ((android.widget.CompoundButton) row(crops, "Milho - Talhão 2").findViewById(R.id.simpleSwitch)).setChecked(false);
        dialogView().findViewById(R.id.btnConfirmarCkh).performClick();
        // Only crop 11's row is left, and the person (people code 1) keeps a single crop link.
        assertEquals(1, LavourasMaquinasAtivasAtividade.count(LavourasMaquinasAtivasAtividade.class, null, null));
        assertEquals(1, links(resource("people", 1)));
        // The size is now concluded as well: 2 pending, 3 concluded.
        assertEquals("2/3/0", counters(nac));

        // a person's hours through the time picker
        nac.findViewById(R.id.fabSettings).performClick();
        // Both taps use the same list: the first picks the category Pessoa, the second the record
        // Bruno Lima (people code 2).
        tap((ListView) dialogView().findViewById(R.id.lv_recursosdisponiveis), "Pessoa");
        tap((ListView) dialogView().findViewById(R.id.lv_recursosdisponiveis), "Bruno Lima");
        View d = dialogView();
        d.findViewById(R.id.txtInicio).performClick();
        // Clicking txtInicio opens a TimePickerDialog; setting 7:30 and pressing OK writes "07h30"
        // into the field.
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 30);
        time.getButton(android.app.TimePickerDialog.BUTTON_POSITIVE).performClick();
        ((TextView) d.findViewById(R.id.txtFim)).setText("11h00");
        // A null start keeps the value the picker set; fillResource then ticks the checks and
        // confirms.
        fillResource(d, null, null);
        assertEquals("07h30", resource("people", 2).getReca_hrinicio());
        // Each call opens the resource dialog; "Frete" gets a null end, so its 30 goes in as a
        // total value.
        addResource(nac, "Insumo", "Adubo NPK", "100", "80");
        addResource(nac, "Máquina", "Trator 01", "2", "5");
        addResource(nac, "Instalação", "Armazém", "1", "3");
        addResource(nac, "Outro", "Frete", "30", null);
        // Each new resource, found by kind and code, is stored ticked and linked once to the one
        // remaining crop.
        for (String[] k : new String[][]{{"supplies", "51"}, {"machinery", "71"}, {"buildings", "62"}, {"others", "82"}}) {
            RecursosAtividade r = resource(k[0], Long.parseLong(k[1]));
            assertEquals(Var.CHECKED, r.getReca_chkhrinicio());
            assertEquals(1, links(r));
        }
        // Entered as a total, "Frete" has value type "V" and the typed 30 as its total.
        assertEquals("V", resource("others", 82).getReca_tipovalor());
        assertEquals("30", resource("others", 82).getReca_valortotal());

        // reuse the activity's person, then edit the supply
        nac.findViewById(R.id.fabSettings).performClick();
        // lv_recursosexistentes lists resources already on the activity; picking Ana Souza again
        // adds a second people row for code 1 rather than editing the first.
        tap((ListView) dialogView().findViewById(R.id.lv_recursosexistentes), "Ana Souza");
        fillResource(dialogView(), "13h00", "17h00");
        assertEquals(2, RecursosAtividade.count(RecursosAtividade.class, " recarecursocodigo = ? and recatipo = ?", new String[]{"1", "people"}));
        // Clicking the supply's cell opens its edit dialog; only txtInicio changes, to 120.
        click(nac, "Adubo NPK");
        ((TextView) dialogView().findViewById(R.id.txtInicio)).setText("120");
        dialogView().findViewById(R.id.btnConfEdtAtv).performClick();
        // Lets the work posted by the confirm finish before the table is read.
        idle();
        assertEquals("120", resource("supplies", 51).getReca_hrinicio());
        // Editing keeps the single crop link instead of adding another.
        assertEquals(1, links(resource("supplies", 51)));
        assertEquals("2/14/0", counters(nac));
    }


    /** Filling an activity: a text field other than the notes keeps the tick that its dialog shows on confirm. */
    @Test
    public void textFieldKeepsTheTickOfItsDialog() {
        // A text form named variedade is saved before the screen opens, so the screen shows a
        // Variedade cell for it.
        new br.com.jaltezo.trabalhador.model.Forms(0, "variedade", "Variedade", "normal", 3, "text", "crop_production").save();
        NewAtividadeConclusao nac = startNew(false, 101, Var.CROP_ACTIVITY, 0, 11).get();
        click(nac, "Variedade");
        ((TextView) dialogView().findViewById(R.id.txtDescricao)).setText("M 6410");
        // chkItem ticks the field, so the confirm stores it as CHECKED.
        dialogView().findViewById(R.id.chkItem).performClick();
        dialogView().findViewById(R.id.btnConfirm).performClick();
        assertEquals(Var.CHECKED, CamposAtividade.find(CamposAtividade.class, " form = ?", "variedade").get(0).getStatus());
        // opened again and confirmed as it is, it stays ticked
        click(nac, "Variedade");
        // Confirming without touching the dialog must not clear the tick.
        dialogView().findViewById(R.id.btnConfirm).performClick();
        assertEquals(Var.CHECKED, CamposAtividade.find(CamposAtividade.class, " form = ?", "variedade").get(0).getStatus());
    }

    /** A new realized activity of the operational unit, through PessoaPerfil's new-activity dialogs. */
    static NewAtividadeConclusao startByWizard(String subKind) {
        // The same extras the profile screen gets in the app: the person as JSON and the chosen
        // day in milliseconds.
        android.content.Intent profile = new android.content.Intent(app(), PessoaPerfil.class)
                .putExtra("json", GSON.toJson(pessoa(1))).putExtra("dataSelecionada", System.currentTimeMillis());
        PessoaPerfil perfil = org.robolectric.Robolectric.buildActivity(PessoaPerfil.class, profile).setup().get();
        perfil.findViewById(R.id.fab).performClick();
        // The three taps walk the dialogs: realized activity, the group Secagem e armazenagem,
        // then the sub-kind asked for.
        tap((ListView) dialogView().findViewById(R.id.lstAtividades), "Atividade Realizada");
        tap((ListView) dialogView().findViewById(R.id.lstAtividades), "Secagem e armazenagem");
        tap((ListView) dialogView().findViewById(R.id.lstAtividades), subKind);
        ListView units = (ListView) dialogView().findViewById(R.id.lstChkAtividades);
        ((android.widget.CompoundButton) row(units, "Unidade de secagem").findViewById(R.id.simpleSwitch)).setChecked(true);
        // Confirming the unit starts NewAtividadeConclusao; Robolectric only records the intent,
        // so the screen is built from it below.
        dialogView().findViewById(R.id.btnConfirmarCkh).performClick();
        android.content.Intent next = shadowOf(app()).getNextStartedActivity();
        NewAtividadeConclusao nac = org.robolectric.Robolectric.buildActivity(NewAtividadeConclusao.class, next).setup().get();
        idle();
        return nac;
    }

    static List<br.com.jaltezo.trabalhador.model.AtividadeProdutos> products() {
        // "1=1" gives a where clause that always holds, so the order by can follow it.
        return br.com.jaltezo.trabalhador.model.AtividadeProdutos.find(br.com.jaltezo.trabalhador.model.AtividadeProdutos.class,
                " 1=1 order by prodcodigo");
    }

    /** Filling an activity: products (plain, and an operational unit's chain edited in its cell) and custom parameters. */
    @Test
    public void productsAndParameters() {
        NewAtividadeConclusao nac = startNew(false, 102, Var.CROP_ACTIVITY, 0, 11).get();
        // OK is refused with a toast while the activity has no products.
        shadowOf(nac).clickMenuItem(R.id.btnOk);
        assertEquals("Adicione produtos para continuar", toast());
        nac.findViewById(R.id.fabSettings).performClick();
        tap((ListView) dialogView().findViewById(R.id.lv_produtos), "Soja em grão");
        View d = dialogView();
        ((TextView) d.findViewById(R.id.txtItemA)).setText("50");
        d.findViewById(R.id.btnConfirm).performClick();
        // Reopening the product from its cell edits the same row: productivity goes from 50 to 60
        // with chkCampoA ticked, and there is still one row.
        click(nac, "Soja em grão");
        d = dialogView();
        ((TextView) d.findViewById(R.id.txtItemA)).setText("60");
        d.findViewById(R.id.chkCampoA).performClick();
        d.findViewById(R.id.btnConfirm).performClick();
        assertEquals(1, products().size());
        assertEquals(60.0, products().get(0).getProductivity(), 0.001);
        assertEquals(Var.CHECKED, products().get(0).getAtvp_chkcampoa());
        nac.finish();
        // The rows of the first screen are removed so that products() below sees only the dryer's
        // chain.
        br.com.jaltezo.trabalhador.model.AtividadeProdutos.deleteAll(br.com.jaltezo.trabalhador.model.AtividadeProdutos.class);

        // the dryer: the final product brings its origin along; the final one is edited in its cell
        nac = startByWizard("Secagem");
        nac.findViewById(R.id.fabSettings).performClick();
        // Picking the final product also adds its origin: Soja úmida (41) first, then Soja seca
        // (42) with size 0.9.
        tap((ListView) dialogView().findViewById(R.id.lv_produtos), "Soja seca");
        List<br.com.jaltezo.trabalhador.model.AtividadeProdutos> chain = products();
        assertEquals(2, chain.size());
        assertEquals(41, chain.get(0).getProd_codigo());
        assertEquals(42, chain.get(1).getProd_codigo());
        assertEquals(0.9, chain.get(1).getSize(), 0.001);
        // cell throws when no cell shows the text, so this line checks that the origin is listed.
        cell(nac, "Soja úmida");
        click(nac, "Soja seca");
        d = dialogView();
        ((TextView) d.findViewById(R.id.txtVolumeTotal)).setText("900");
        d.findViewById(R.id.btnConfirmar).performClick();
        idle();
        assertEquals(900.0, products().get(1).getProduction(), 0.001);
        nac.finish();

        // the humidity reading: a custom parameter of the unit's kind
        nac = startByWizard("Medição de umidade");
        nac.findViewById(R.id.fabSettings).performClick();
        // The unit's custom parameters are listed in lv_produtos too; "13.5" is stored as 13.5 and
        // shown in pt-BR as "13,5 %".
        tap((ListView) dialogView().findViewById(R.id.lv_produtos), "Umidade (%)");
        d = dialogView();
        ((TextView) d.findViewById(R.id.txtDescricao)).setText("13.5");
        d.findViewById(R.id.chkItem).performClick();
        d.findViewById(R.id.btnConfirm).performClick();
        List<br.com.jaltezo.trabalhador.model.AtividadeParametrosCustomizaveis> params =
                br.com.jaltezo.trabalhador.model.AtividadeParametrosCustomizaveis.listAll(br.com.jaltezo.trabalhador.model.AtividadeParametrosCustomizaveis.class);
        assertEquals(1, params.size());
        assertEquals(13.5, params.get(0).getValue(), 0.001);
        assertEquals(Var.CHECKED, params.get(0).getChkitem());
        assertTrue(hasText(cell(nac, "Umidade"), "13,5 %"));
    }

    /** Filling an activity: in a plan a resource is deleted through the remove button and its picker. */
    @Test
    public void planResourceIsDeleted() {
        // A planned activity (prevision true) on crop 11.
        NewAtividadeConclusao nac = startNew(true, 101, Var.CROP_ACTIVITY, 0, 11).get();
        addResource(nac, "Máquina", "Trator 01", "2", "5");
        // btnRemove opens the list of this resource's rows; clicking the first row's lnlADM
        // deletes it.
        cell(nac, "Trator 01").findViewById(R.id.btnRemove).performClick();
        ListView rows = (ListView) dialogView().findViewById(R.id.lstItens);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.lnlADM).performClick();
        idle();
        assertEquals(0, RecursosAtividade.count(RecursosAtividade.class, " recatipo = ?", new String[]{"machinery"}));
        // Only the person's crop link is left once the machine is gone.
        assertEquals(1, LavourasRecursoAtividade.count(LavourasRecursoAtividade.class));
    }
}
