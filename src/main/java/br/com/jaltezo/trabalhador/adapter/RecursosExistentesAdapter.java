/*
 * Lists existing resources from generic maps, each row showing an icon and a type label derived
 * from the subLabel value, plus the label value as the name. Each call inflates a new
 * recursos_sel_cell row; count and items come straight from the caller's list, and the item id is
 * the position.
 */
package br.com.jaltezo.trabalhador.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;

import java.util.List;
import java.util.Map;

public class RecursosExistentesAdapter extends BaseAdapter {
    private List<Map<String, Object>> aaData = null;
    private Context context;
    public RecursosExistentesAdapter(Context u_context, List<Map<String, Object>> u_aaData) {
        this.aaData = u_aaData;
        this.context = u_context;
    }

    @Override
    public int getCount() {
        return aaData.size();
    }

    @Override
    public Object getItem(int position) {
        return aaData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = layoutInflater.inflate(R.layout.recursos_sel_cell, null);
        Map<String, Object> jo = aaData.get(position);
        // Every row rendered prints its map to standard output.
        System.out.println("recurso: " + jo);

        // The subLabel value drives both the icon and the type text, and a missing key becomes the
        // string null before either helper sees it.
        String gender = String.valueOf(jo.get("subLabel"));

        ImageView img;
        img = (ImageView) rowView.findViewById(R.id.imgAtividade);
        try {
            int resID2 = this.context.getResources().getIdentifier(
                    JaltezoUtils.getTipoIconName(gender), "mipmap", this.context.getPackageName());
            // getIdentifier returns 0 when no mipmap has that name, so the placeholder is used; an
            // exception also falls back to the placeholder and is logged.
            img.setImageResource(resID2 != 0 ? resID2 : R.mipmap.ic_placeholder);
        } catch (Exception e) {
            img.setImageResource(R.mipmap.ic_placeholder);
            Log.e("", "e: " + e.toString());
        }

        TextView txtTipo = (TextView) rowView.findViewById(R.id.txtTipo);
        txtTipo.setText(JaltezoUtils.getTipoRecurso(gender));

        TextView txtNome = (TextView) rowView.findViewById(R.id.txtRecurso);
        txtNome.setText(String.valueOf(jo.get("label")));

        return rowView;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

}
