/*
 * Adapter that shows a list of maps as atividades_cell rows, each with the map's "nome" and an
 * icon. The icon depends on the static step returned by AlertDialogManager.getPasso(): step 1
 * picks one of two fixed icons by position, steps 2 and 3 look up a mipmap named by the row's
 * "mobile_icon", and any other step sets no icon. The name comes either from the map itself or
 * from JSON stored under its "json" key. The list is kept by reference, so changes to it appear
 * after notifyDataSetChanged.
 */
package br.com.jaltezo.trabalhador.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.AlertDialogManager;
import br.com.jaltezo.trabalhador.R;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * Lists maps by their "nome", with an icon chosen from AlertDialogManager.getPasso().
 */
public class AtividadesAdapter extends BaseAdapter {

    private Context context;
    /**
     * Each element is one row; getCount and getItem read it directly by position.
     */
    private List<Map<String, Object>> aaData;

    public AtividadesAdapter(Context context, List<Map<String, Object>> aaData) {
        super();
        this.aaData = aaData;
        this.context = context;
    }

    @Override
    public int getCount() {

        return aaData.size();
    }

    @Override
    public Object getItem(int location) {

        return aaData.get(location);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = (LayoutInflater) this.context
                .getSystemService(context.LAYOUT_INFLATER_SERVICE);


        Map map = aaData.get(position);
        Log.e("LOG", "MAP: " +map);

        // Inflated anew on every call; convertView is never reused.
        convertView = layoutInflater.inflate(R.layout.atividades_cell, null);

        ImageView imgAtividade = (ImageView) convertView.findViewById(R.id.imgAtividade);

        // In step 1 the first row gets the projection icon and all others the realization icon.
        if ( AlertDialogManager.getPasso() == 1) {
            int drawable = R.mipmap.icon_realization;
            if (position == 0) {
                drawable = R.mipmap.icon_projection;
            }
            imgAtividade.setBackground(ContextCompat.getDrawable(context, drawable));
        }else if(AlertDialogManager.getPasso() == 2 || AlertDialogManager.getPasso() == 3) {
            // The placeholder is set first, so a row keeps it when both lookups below fail. An
            // unknown name resolves to 0, and getDrawable then throws into the catch.
            int drawable = this.context.getResources().getIdentifier("ic_placeholder", "mipmap", context.getPackageName());
            imgAtividade.setBackground(ContextCompat.getDrawable(context, drawable));
            try {
                Gson json = new Gson();
                // A map that has "mobile_icon" itself is used directly; otherwise its "json" value
                // is parsed, e.g. {"mobile_icon":"ic_x"} resolves mipmap ic_x.
                Map responseMap = map.get("mobile_icon") != null ? map : json.fromJson(String.valueOf(map.get("json")), Map.class);
                drawable = this.context.getResources().getIdentifier(String.valueOf(responseMap.get("mobile_icon")), "mipmap", context.getPackageName());
                imgAtividade.setBackground(ContextCompat.getDrawable(context, drawable));
            } catch(Exception e) {
                Log.e("", "e: " +e.toString());
                try {
                    Gson json = new Gson();
                    Map responseMap = json.fromJson(String.valueOf(map.get("json")), Map.class);
                    // Second try: the parsed icon name with "1" appended, e.g. "ic_x" becomes
                    // "ic_x1"; a failure here is only logged.
                    drawable = this.context.getResources().getIdentifier(String.valueOf(responseMap.get("mobile_icon") + "1"), "mipmap", context.getPackageName());
                    imgAtividade.setBackground(ContextCompat.getDrawable(context, drawable));
                } catch(Exception e2) {
                    Log.e("", "e2: " +e2.toString());
                }
            }
        }


        TextView txtNome = (TextView) convertView.findViewById(R.id.txtNome);
        // String.valueOf shows "null" when the map has no "nome".
        txtNome.setText(String.valueOf(map.get("nome")));

        return convertView;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public long getItemId(int itemId) {
        // The id is simply the row's position.
        return itemId;
    }

}
