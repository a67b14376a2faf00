package br.com.jaltezo.trabalhador;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.model.Usuario;
import br.com.jaltezo.trabalhador.utils.DataShared;
import br.com.jaltezo.trabalhador.utils.HttpUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.ModuleSync;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A planned activity: AtividadePlanejadaTab with its planning and realization tabs. */
public class PlannedActivityTest extends ServerTest {

    /** Logs in and runs the sync steps NewAtualizar runs, so the tables hold what the server sent. */
    static void syncFarm() throws Exception {
        String reply = new HttpUtils().post("api/v1/user_token",
                "{\"auth\":{\"email\":\"gerente@fazenda.example\",\"password\":\"campo2025\"}}");
        Usuario user = new Usuario();
        user.setLogin("gerente@fazenda.example");
        user.setAuthorization(String.valueOf(new Gson().fromJson(reply, Map.class).get("jwt")));
        user.save();
        DataShared.setDataShared(app(), "user", new Gson().toJson(user));
        Map<String, String> h = JaltezoUtils.getHeaders(app());
        ModuleSync.syncCategorias(app(), h);
        ModuleSync.syncForms(app(), h);
        ModuleSync.syncAreas(app(), h);
        ModuleSync.syncSubTiposAtividades(app(), h);
        ModuleSync.syncActivities(app(), h);
        ModuleSync.syncInsumos(app(), h);
        ModuleSync.syncInstalacoes(app(), h);
        ModuleSync.syncLavouras(app(), h);
        ModuleSync.syncMaquinas(app(), h);
        ModuleSync.syncOutros(app(), h);
        ModuleSync.syncPessoas(app(), h);
        ModuleSync.syncOperationalUnits(app(), h);
    }

    static AtividadesLavouras activity(long codigo) {
        return AtividadesLavouras.find(AtividadesLavouras.class, " codigo = " + codigo).get(0);
    }

    static ActivityController<AtividadePlanejadaTab> open(AtividadesLavouras atv) {
        Pessoas ana = Pessoas.find(Pessoas.class, " codigo = 1").get(0);
        Intent i = new Intent(app(), AtividadePlanejadaTab.class);
        i.putExtra("atividade", new Gson().toJson(atv));
        i.putExtra("pessoa", new Gson().toJson(ana));
        i.putExtra("new", false);
        ActivityController<AtividadePlanejadaTab> c = Robolectric.buildActivity(AtividadePlanejadaTab.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Label and sub-label of every cell the fragment shows, "label|sub". */
    static List<String> cells(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        if (g.getId() == R.id.lnlCell) {
            TextView l = g.findViewById(R.id.txtLabel), s = g.findViewById(R.id.txtSubLabel);
            out.add(l.getText() + (s.getVisibility() == View.VISIBLE ? "|" + s.getText() : ""));
            return;
        }
        for (int k = 0; k < g.getChildCount(); k++) collect(g.getChildAt(k), out);
    }

    @After
    public void dropStaticDialog() {
        AlertDialogManager.dialogDetails = null;
    }

    static Intent conclusionStarted() {
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(NewAtividadeConclusao.class.getName(), i.getComponent().getClassName());
        assertFalse(i.getBooleanExtra("new", true));
        assertEquals("Ana Souza", new Gson().fromJson(i.getStringExtra("pessoa"), Pessoas.class).getName());
        return i;
    }

    static long codigoOf(Intent i) {
        return new Gson().fromJson(i.getStringExtra("atividade"), AtividadesLavouras.class).getCodigo();
    }

    static String tabs(AtividadePlanejadaTab screen) {
        String out = "";
        for (int k = 0; k < screen.tabLayout.getTabCount(); k++) out += (k > 0 ? " / " : "") + screen.tabLayout.getTabAt(k).getText();
        return out;
    }

    static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    @Test
    public void opensPlanningSummaryAndRealizations() throws Exception {
        syncFarm();
        AtividadePlanejadaTab screen = open(activity(1001)).get();
        assertEquals("Plantio", text(screen.getWindow().getDecorView(), R.id.toolbarTitle));
        assertEquals("10 de março de 2025", text(screen.getWindow().getDecorView(), R.id.toolbarSubTitle));
        assertEquals("Ana Souza", text(screen.getWindow().getDecorView(), R.id.txtPersonName));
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

        // a realized machine activity: one tab named after it, its machine, no "add realization"
        screen = open(activity(2001)).get();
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
        fabSettings.performClick();
        assertEquals(1001, codigoOf(conclusionStarted()));

        screen.tabLayout.getTabAt(1).select();
        fabSettings.performClick();
        assertEquals(1002, codigoOf(conclusionStarted()));

        // a second closed realization: the count follows on resume, and editing asks which one
        AtividadesLavouras second = activity(1002);
        second.setId(null);
        second.setCodigo(1010);
        second.save();
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PLANEJAMENTO / REALIZAÇÃO (2)", tabs(screen));
        screen.tabLayout.getTabAt(1).select();
        fabSettings.performClick();
        assertEquals(View.GONE, fabSettings.getVisibility());
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals("Editar Realização", text(picker.getWindow().getDecorView(), R.id.txtAtividade));
        ListView list = picker.findViewById(R.id.lstAtividades);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(1010, codigoOf(conclusionStarted()));

        // Back closes the picker and brings fabSettings back
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(picker.isShowing());
        assertEquals(View.VISIBLE, fabSettings.getVisibility());
        assertFalse(screen.isFinishing());
    }
}
