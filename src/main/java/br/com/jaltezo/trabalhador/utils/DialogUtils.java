package br.com.jaltezo.trabalhador.utils;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.AlertDialogManager;
import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.adapter.RecursosAdapter;

import com.google.gson.Gson;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the local records of one class in a list dialog (AlertDialogManager.dismissDialog closes
 * it) and keeps them, so a click position can be turned back into its record.
 */
public class DialogUtils {

    private List<?> registros = new ArrayList<>();

    public DialogUtils() {
    }

    public View getDialogList(Context context, String title, Class<?> cls, String where, String labelField) {
        return getDialogList(context, title, cls, where, labelField, 0);
    }

    /**
     * Lists the records of cls matching where, ordered and labelled by labelField. The returned
     * view holds the ListView R.id.lv_recursosdisponiveis for the caller's click listener. flag
     * (1 for crops) changes nothing here.
     */
    public View getDialogList(Context context, String title, Class<?> cls, String where, String labelField, int flag) {
        View view = AlertDialogManager.showView(context, R.layout.dialog_options_recursos, true, true);
        ((TextView) view.findViewById(R.id.txtTopLabel)).setText(title);
        view.findViewById(R.id.lnlSearch).setVisibility(View.GONE);

        registros = Select.from(cls).where(where).orderBy(labelField).list();
        List<Map<String, Object>> itens = new ArrayList<>();
        Gson gson = new Gson();
        for (Object obj : registros) {
            Map<String, Object> item = new HashMap<>();
            item.put("label", gson.fromJson(gson.toJson(obj), Map.class).get(labelField));
            itens.add(item);
        }

        ListView lv = (ListView) view.findViewById(R.id.lv_recursosdisponiveis);
        lv.setAdapter(new RecursosAdapter(context, itens));
        JaltezoUtils.getTotalHeightofListView(lv);
        return view;
    }

    public Object getObjectSelected(int position, Class<?> cls) {
        return cls.cast(registros.get(position));
    }
}
