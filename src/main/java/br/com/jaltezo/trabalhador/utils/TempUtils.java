package br.com.jaltezo.trabalhador.utils;

import android.content.Context;

import br.com.jaltezo.trabalhador.model.AtividadeParametrosCustomizaveis;
import br.com.jaltezo.trabalhador.model.AtividadeProdutos;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.CamposAtividade;
import br.com.jaltezo.trabalhador.model.LavourasMaquinasAtivasAtividade;
import br.com.jaltezo.trabalhador.model.LavourasRecursoAtividade;
import br.com.jaltezo.trabalhador.model.RecursosAtividade;

import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Copy of a synced activity's rows, taken when it is opened for editing and written back when the
 * user discards the changes. The rows are selected as NewAtividadeAux.deleteAtividade selects them.
 */
public class TempUtils {

    private final Context context;

    /** Each query as {Class, where, codigo}, in delete order. */
    private final List<Object[]> consultas = new ArrayList<>();

    private final List<SugarRecord> registros = new ArrayList<>();

    public TempUtils(Context context) {
        this.context = context;
    }

    public void configAtividadeHistorico(AtividadesLavouras atividade) {
        consultas.clear();
        registros.clear();
        String tipo = atividade.getFilterActivityType();
        // The links go first: their subquery needs the RECURSOS_ATIVIDADE rows still in place.
        guarda(atividade, LavourasRecursoAtividade.class, "recacodigo in (select r.recacodigo from RECURSOS_ATIVIDADE r where r.atvcodigo = ?" + atividade.getFilterActivityType("r.") + ")");
        guarda(atividade, CamposAtividade.class, "atvcodigo = ?" + tipo);
        guarda(atividade, LavourasMaquinasAtivasAtividade.class, "atvcodigo = ?" + atividade.getFilterLavouras());
        guarda(atividade, AtividadeProdutos.class, "atvcodigo = ?" + tipo);
        guarda(atividade, RecursosAtividade.class, "atvcodigo = ?" + tipo);
        guarda(atividade, AtividadeParametrosCustomizaveis.class, "atvcodigo = ?");
        guarda(atividade, AtividadesLavouras.class, "codigo = ?" + tipo);
    }

    private void guarda(AtividadesLavouras atividade, Class<? extends SugarRecord> cls, String where) {
        String codigo = String.valueOf(atividade.getCodigo());
        consultas.add(new Object[]{cls, where, codigo});
        registros.addAll(SugarRecord.find(cls, where, codigo));
    }

    /**
     * Deletes the activity's current rows and saves the copies again under their own ids.
     */
    @SuppressWarnings("unchecked")
    public void descartaAtividadeAlteracoes() {
        for (Object[] c : consultas) {
            SugarRecord.deleteAll((Class<SugarRecord>) c[0], (String) c[1], (String) c[2]);
        }
        for (SugarRecord r : registros) {
            r.save();
        }
    }
}
