/*
 * Lists crops or machines, each row with a switch that adds the row to a shared selection list or
 * removes it. Each row is a map whose "json" entry holds a serialized record. getView parses that
 * record, derives its numeric codigo to preset the switch through existsLavInSel, and converts it
 * to Maquinas when category is "machine" or to Lavouras otherwise. The selecionadas list belongs
 * to the caller, so each toggle is visible to it at once.
 */
package br.com.jaltezo.trabalhador.adapter;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.model.Lavouras;
import br.com.jaltezo.trabalhador.model.Maquinas;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

public class LavourasRecursosAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> aaData;
    private List<Map<String, Object>> selecionadas;
    private String category;


    public LavourasRecursosAdapter(Context context, List<Map<String, Object>> aaData, List<Map<String, Object>> selecionadas, String category) {
        super();
        this.aaData = aaData;
        this.selecionadas = selecionadas;
        this.context = context;
        this.category = category;
    }

    @Override
    public int getCount() {

        return aaData.size();
    }


    @Override
    public Object getItem(int location) {
        return aaData.get(location);
    }

    /**
     * Linear scan over the selection that parses each entry's json to compare codes. Gson reads
     * JSON numbers in an untyped Map as Double, hence the parse and cast: a codigo of 12 arrives
     * as 12.0 and becomes 12.
     */
    public boolean existsLavInSel(long codigo) {

            for (Map<String, Object> mapSels : selecionadas) {
            Gson json = new Gson();
            Map responseMap = json.fromJson(String.valueOf(mapSels.get("json")), Map.class);
            long codigoSel = (long) Double.parseDouble(String.valueOf(responseMap.get("codigo")));
            if(codigoSel == codigo) return true;
        }
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is ignored, so each switch starts
        // with no listener.
        LayoutInflater layoutInflater = (LayoutInflater) this.context
                .getSystemService(context.LAYOUT_INFLATER_SERVICE);

        convertView = layoutInflater.inflate(R.layout.recursoslavouras_cell, null);
        final Map lavMap =  aaData.get(position);
        Gson json = new Gson();
        Map responseMap = json.fromJson(String.valueOf(lavMap.get("json")), Map.class);
        // tableName is dropped before the map is re-serialized into the typed model below.
        responseMap.remove("tableName");
        final Map lav2 =  aaData.get(position);
        long codigo =  (long) Double.parseDouble(String.valueOf(responseMap.get("codigo")));

        SwitchCompat simpleSwitch  = (SwitchCompat) convertView.findViewById(R.id.simpleSwitch);

        // The checked state is set before the listener is attached, so presetting it adds or
        // removes nothing.
        simpleSwitch.setChecked(existsLavInSel(codigo));
        simpleSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked){
                            System.out.println("true");
                            // The same map instance from aaData is added or removed, so removal
                            // matches through Map equality against what a check added.
                            selecionadas.add(lav2);

                        } else {
                            System.out.println("false");
                            selecionadas.remove(lav2);
                            Log.e("LOG", "selecionadas: "+ selecionadas.size());
                        }
                    }
                }
        );

        TextView txtNome = (TextView) convertView.findViewById(R.id.txtNome);
        TextView txtArea = (TextView) convertView.findViewById(R.id.txtArea);
        // Machines show only a name and hide the area line. Every other category is read as a crop
        // and shows its area name.
        if(category.equals("machine")) {
            Maquinas maquina = new Gson().fromJson(new Gson().toJson(responseMap), Maquinas.class);
            txtNome.setText(maquina.getName());
            JaltezoUtils.setVisibility(new View[]{txtArea}, View.GONE);
        } else {
            Lavouras lavoura =  new Gson().fromJson(new Gson().toJson(responseMap), Lavouras.class);
            txtNome.setText(lavoura.getName());
            txtArea.setText(lavoura.getArea_name());
        }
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
        return itemId;
    }


}
