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

    static final Gson GSON = new Gson();

    /** Logs in and runs the app's own reference-data sync steps against the stub server. */
    static void loadFarm(Context ctx) throws Exception {
        String reply = new HttpUtils().post("api/v1/user_token",
                "{\"auth\":{\"email\":\"gerente@fazenda.example\",\"password\":\"campo2025\"}}");
        Usuario user = new Usuario();
        user.setLogin("gerente@fazenda.example");
        user.setAuthorization(String.valueOf(GSON.fromJson(reply, Map.class).get("jwt")));
        user.setAtualizacoes(1);
        user.save();
        DataShared.setDataShared(ctx, "user", GSON.toJson(user));
        Map<String, String> h = JaltezoUtils.getHeaders(ctx);
        ModuleSync.syncCategorias(ctx, h);
        ModuleSync.syncForms(ctx, h);
        ModuleSync.syncSubTiposAtividades(ctx, h);
        ModuleSync.syncInsumos(ctx, h);
        ModuleSync.syncInstalacoes(ctx, h);
        ModuleSync.syncLavouras(ctx, h);
        ModuleSync.syncMaquinas(ctx, h);
        ModuleSync.syncOutros(ctx, h);
        ModuleSync.syncPessoas(ctx, h);
        ModuleSync.syncPermissions(ctx, h);
        ModuleSync.syncOperationalUnits(ctx, h);
    }

    @Before
    public void farm() throws Exception {
        AlertDialogManager.dismissDialog();
        AlertDialogManager.setPasso(0);
        loadFarm(app());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View dialogView() {
        idle();
        return ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** The row of the list showing this text, built by its adapter. */
    static View row(ListView lv, String text) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View r = lv.getAdapter().getView(i, null, lv);
            if (hasText(r, text)) {
                r.setTag(R.id.lnlRoot, i);
                return r;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static void tap(ListView lv, String text) {
        View r = row(lv, text);
        int pos = (Integer) r.getTag(R.id.lnlRoot);
        lv.performItemClick(r, pos, pos);
        idle();
    }

    static Pessoas pessoa(long codigo) {
        return Pessoas.find(Pessoas.class, " codigo = " + codigo).get(0);
    }

    /** Job 1: the new-activity button walks its dialogs and NewAtividadeConclusao creates the activity. */
    @Test
    public void newActivityFromProfileCreatesItsRows() throws Exception {
        Intent profile = new Intent(app(), PessoaPerfil.class)
                .putExtra("json", GSON.toJson(pessoa(1))).putExtra("dataSelecionada", System.currentTimeMillis());
        PessoaPerfil perfil = Robolectric.buildActivity(PessoaPerfil.class, profile).setup().get();
        perfil.findViewById(R.id.fab).performClick();
        tap((ListView) dialogView().findViewById(R.id.lstAtividades), "Atividade Realizada");
        tap((ListView) dialogView().findViewById(R.id.lstAtividades), "Lavouras");
        tap((ListView) dialogView().findViewById(R.id.lstAtividades), "Plantio");
        ListView crops = (ListView) dialogView().findViewById(R.id.lstChkAtividades);
        ((android.widget.CompoundButton) row(crops, "Soja - Talhão 1").findViewById(R.id.simpleSwitch)).setChecked(true);
        dialogView().findViewById(R.id.btnConfirmarCkh).performClick();

        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(NewAtividadeConclusao.class.getName(), next.getComponent().getClassName());
        ActivityController<NewAtividadeConclusao> c = Robolectric.buildActivity(NewAtividadeConclusao.class, next).setup();
        idle();
        c.pause().resume();
        idle();

        List<AtividadesLavouras> atvs = AtividadesLavouras.listAll(AtividadesLavouras.class);
        assertEquals(1, atvs.size());
        AtividadesLavouras atv = atvs.get(0);
        assertEquals(101, atv.getSub_kind_activity());
        assertEquals(1, atv.getResource_adm());
        assertEquals(Var.NEW, atv.getUpdated());
        List<LavourasMaquinasAtivasAtividade> crop = LavourasMaquinasAtivasAtividade.listAll(LavourasMaquinasAtivasAtividade.class);
        assertEquals(1, crop.size());
        assertEquals(11, crop.get(0).getLav_codigo());
        assertEquals(40.0, crop.get(0).getHa(), 0.001);
        assertEquals(2, CamposAtividade.count(CamposAtividade.class, " atvcodigo = " + atv.getCodigo(), null));
        List<RecursosAtividade> res = RecursosAtividade.listAll(RecursosAtividade.class);
        assertEquals(1, res.size());
        assertEquals("people", res.get(0).getReca_tipo());
        assertEquals(1, res.get(0).getReca_recursocodigo());
        assertEquals(1, LavourasRecursoAtividade.count(LavourasRecursoAtividade.class, " recacodigo = " + res.get(0).getReca_codigo(), null));
        assertEquals("Ana Souza", ((TextView) c.get().findViewById(R.id.txtPersonName)).getText().toString());
        assertTrue(hasText(c.get().findViewById(R.id.scrollPerguntas), "Tamanho da Atividade"));
    }
}
