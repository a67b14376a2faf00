/*
 * Feeds a list widget with one row per Pessoas entry, showing its name and job under a fixed
 * people icon. getCount and getItem read straight from the list passed in, so the caller owns it
 * and must call notifyDataSetChanged after changing it, and the item id is just the row position.
 * getView inflates pessoas_cell only when no recycled row is given and keeps a view holder in the
 * row's tag. It then fills the row and hides the progress and status widgets, which this list
 * never shows.
 */
package br.com.jaltezo.trabalhador.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;

import java.util.List;

public class PessoasAdapter extends BaseAdapter {
    private List<Pessoas> aaData = null;
    private Context context;
    private String sqlAdd;
    public PessoasAdapter(Context u_context, List<Pessoas> u_aaData, String sqlAdd) {
        this.aaData = u_aaData;
        this.context = u_context;
        this.sqlAdd = sqlAdd;
    }

    public static class ViewHolderItem {
        public ImageView imgAtividade;
        public TextView txtNome;
        public TextView txtJob;
        public TextView separator;
        public TextView txtPercent;
        public ImageView imgStatus;
        public ProgressBar progressBar;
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
        // The holder type is the one nested in AtividadesSemanaAdapter, not this class's own, and
        // the cast on the recycled path depends on both branches using that same type.
        AtividadesSemanaAdapter.ViewHolderItem viewHolder;
        if(convertView == null){
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent leaves the row's root layout parameters unresolved
            // until the list attaches the row.
            convertView = layoutInflater.inflate(R.layout.pessoas_cell, null);
            viewHolder = new AtividadesSemanaAdapter.ViewHolderItem();
            viewHolder.txtNome = (TextView) convertView.findViewById(R.id.txtNome);
            viewHolder.imgAtividade = (ImageView) convertView.findViewById(R.id.imgAtividade);
            viewHolder.txtJob = (TextView) convertView.findViewById(R.id.txtJob);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            viewHolder.imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);
            viewHolder.txtPercent = (TextView) convertView.findViewById(R.id.txtPercent);
            viewHolder.separator = (TextView) convertView.findViewById(R.id.separator);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AtividadesSemanaAdapter.ViewHolderItem) convertView.getTag();
        }
        final Pessoas jo = aaData.get(position);
        ImageView img;
        img = (ImageView) convertView.findViewById(R.id.imgAtividade);
        Drawable imgResId;
        // Every row gets the same people icon, set as the background rather than as the image
        // source.
        imgResId = this.context.getResources().getDrawable(R.mipmap.ic_people);
        img.setBackground(imgResId);
        TextView txtNome = (TextView) convertView.findViewById(R.id.txtNome);
        txtNome.setText(jo.getName());
        TextView txtJob = (TextView) convertView.findViewById(R.id.txtJob);
        txtJob.setText(jo.getJob());
        // These views are hidden on every call, so a recycled row never shows progress, status or
        // percent views.
        JaltezoUtils.setVisibility(new View[]{viewHolder.progressBar, viewHolder.imgStatus, viewHolder.txtPercent}, View.GONE);
        return convertView;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
