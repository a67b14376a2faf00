/*
 * Shows rows built from generic maps: the label key becomes the row text, and an optional icon key
 * names a mipmap drawable. Each call inflates a new atividades_cell row, and count and items come
 * straight from the caller's list.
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

import java.util.List;
import java.util.Map;

public class RecursosAdapter extends BaseAdapter {
    private List<Map<String, Object>> aaData = null;
    private Context context;
    public RecursosAdapter(Context u_context, List<Map<String, Object>> u_aaData) {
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
        View rowView = layoutInflater.inflate(R.layout.atividades_cell, null);
        final Map<String, Object> jo = aaData.get(position);

        TextView txtNome = (TextView) rowView.findViewById(R.id.txtNome);

        // String.valueOf turns a missing label into the text null rather than failing.
        txtNome.setText(String.valueOf(jo.get("label")));
        // Without an icon key, the layout's default image is left in place.
        if(jo.get("icon") != null) {
            ImageView img = (ImageView) rowView.findViewById(R.id.imgAtividade);

            try {
                // The icon value is resolved by name at run time, so it must match a mipmap
                // resource name in this package; errors are only logged, with an empty tag.
                int resID2 = this.context.getResources().getIdentifier(
                        String.valueOf(jo.get("icon")), "mipmap", this.context.getPackageName());
                img.setImageResource(resID2);
            } catch (Exception e) {
                Log.e("", "e: " + e.toString());
            }
        }
        return rowView;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
