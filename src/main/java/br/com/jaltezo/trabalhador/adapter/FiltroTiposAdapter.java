/*
 * Shows a list of filter sub-types, each row with the sub-type's icon and name and the fixed text
 * "Clique aqui", with the progress bar, status icon and percent text hidden. Cells are recycled: a
 * new cell gets its views looked up once and stored as a view holder in its tag, and a reused cell
 * takes the holder back from that tag.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.model.FiltroSubTiposAtividades;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;

import java.util.List;

public class FiltroTiposAdapter extends BaseAdapter {
    /**
     * Elements must be FiltroSubTiposAtividades, since getView casts each one and any other type
     * throws ClassCastException.
     */
    private List<?> aaData;
    private Context context;
    private String sqlAdd = "";

    public FiltroTiposAdapter(Context context, List<?> data, String sqlAdd) {
        this.aaData = data;
        this.context = context;
        this.sqlAdd = sqlAdd;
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
        AtividadesSemanaAdapter.ViewHolderItem viewHolder;
        // Only a new cell is inflated and has its views looked up; a reused cell already carries
        // its holder in the tag set below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.pessoas_cell, null);

            viewHolder = new AtividadesSemanaAdapter.ViewHolderItem();
            viewHolder.txtNome = (TextView) convertView.findViewById(R.id.txtNome);
            viewHolder.imgAtividade = (ImageView) convertView.findViewById(R.id.imgAtividade);
            viewHolder.txtJob = (TextView) convertView.findViewById(R.id.txtJob);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            viewHolder.imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);
            viewHolder.txtPercent = (TextView) convertView.findViewById(R.id.txtPercent);
            viewHolder.separator = (TextView) convertView.findViewById(R.id.separator);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (AtividadesSemanaAdapter.ViewHolderItem) convertView.getTag();
        }

        FiltroSubTiposAtividades objs = (FiltroSubTiposAtividades)aaData.get(position);

        ImageView imgAtividade = (ImageView) convertView.findViewById(R.id.imgAtividade);
        // ic_people goes in first so it stays when the lookup below fails: getIdentifier returns 0
        // for an unknown name, and ContextCompat.getDrawable then throws
        // Resources.NotFoundException, which is caught and logged.
        imgAtividade.setBackground(context.getResources().getDrawable(R.mipmap.ic_people));

        try {
            int id = context.getResources().getIdentifier(objs.getMobile_icon(), "mipmap", context.getPackageName());
            imgAtividade.setBackground(ContextCompat.getDrawable(context, id));
        }catch (Exception e){
            Log.e("LOG", "e2: "+e.toString());
        }

        TextView txtNome = (TextView) convertView.findViewById(R.id.txtNome);
        txtNome.setText(objs.getName());

        TextView txtJob = (TextView) convertView.findViewById(R.id.txtJob);
        txtJob.setText("Clique aqui");

        // These three views are hidden on every call, so a recycled cell never shows status views.
        JaltezoUtils.setVisibility(new View[]{viewHolder.progressBar, viewHolder.imgStatus, viewHolder.txtPercent}, View.GONE);

        return convertView;
    }

    /**
     * Fields match the view ids of the pessoas_cell layout looked up in getView.
     */
    public static class ViewHolderItem {
        public TextView txtNome;
        public TextView txtJob;
        public ImageView imgAtividade;
        public ProgressBar progressBar;
        public ImageView imgStatus;
        public TextView txtPercent;
        public TextView separator;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
