/*
 * Lists Products entries by name. It inflates a fresh atividades_cell row for every position
 * instead of reusing the recycled view, and it takes count and items straight from the caller's
 * list, with the position as the item id.
 */
package br.com.jaltezo.trabalhador.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.model.Lavouras;
import br.com.jaltezo.trabalhador.model.Products;

import java.util.List;

public class ProdutosAdapter extends BaseAdapter {
    private List<Products> aaData = null;
    private Context context;
    public ProdutosAdapter(Context u_context, List<Products> u_aaData) {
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
        final Products jo = aaData.get(position);

        TextView txtNome = (TextView) rowView.findViewById(R.id.txtNome);
        txtNome.setText(jo.getName());

        return rowView;
    }

    /**
     * Looks up the crop whose codigo equals the given code and returns its name. Any failure,
     * including the case where no row matches so get(0) throws, yields the fixed not-imported
     * label instead.
     */
    public String getCropFromProduct(long u_croCodigo){
        String label;
        try {
            // The code is concatenated into the where clause as a long, so it is always a plain
            // number.
            Lavouras crop = Lavouras.find(Lavouras.class," codigo = " + u_croCodigo).get(0);
            label = crop.getName();
        } catch (Exception e) {
            label = "Não importada";
        }
        return label;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
