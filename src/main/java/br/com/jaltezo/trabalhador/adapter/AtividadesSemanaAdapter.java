/*
 * Shows a list of AtividadesLavouras rows through recycled view holders. getView resets each
 * reused cell and shows sync errors for items not yet updated. It can add a date header whenever
 * the day changes from the previous row, and it fills the name, icon, description and job text
 * from ORM queries. Half a second later a posted task applies the status through
 * ActivityStateUtils.configStatus, but only if the holder still shows the same item and the host
 * screen's selected tab matches this adapter's tab. The last row gets extra bottom padding.
 */
package br.com.jaltezo.trabalhador.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.AtividadePlanejadaTab;
import br.com.jaltezo.trabalhador.NewAtividadeAux;
import br.com.jaltezo.trabalhador.NewListaAtividadesScreen;
import br.com.jaltezo.trabalhador.PessoaPerfil;
import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.CamposAtividade;
import br.com.jaltezo.trabalhador.model.SubTiposAtividades;
import br.com.jaltezo.trabalhador.utils.ActivityStateUtils;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;
import java.util.Map;

public class AtividadesSemanaAdapter extends BaseAdapter {
    private Map<String, Object> configData;
    private List<AtividadesLavouras> aaData;
    private Context context;
    /**
     * When true, a header shows the date above the first row and above each row whose day differs
     * from the row before it; this groups by day only if the list is ordered by date.
     */
    private boolean showSeparator;
    /**
     * Tab index compared with the host screen's selected tab before the delayed status update is
     * applied.
     */
    private int tab;
    private ListView lv_listagem;
    /**
     * When true, the formatted date is added to the description text.
     */
    public boolean showDate = false;

    public AtividadesSemanaAdapter(Context c, List<AtividadesLavouras> data, Map<String, Object> configData, boolean showSeparator, int tab, ListView lv_listagem) {
        super();
        this.aaData = data;
        context = c;
        this.configData = configData;
        this.showSeparator = showSeparator;
        this.tab = tab;
        this.lv_listagem = lv_listagem;
    }

    public AtividadesSemanaAdapter(Context c, List<AtividadesLavouras> data, Map<String, Object> configData, boolean showSeparator, int tab, ListView lv_listagem, boolean date) {
        super();
        this.aaData = data;
        context = c;
        this.configData = configData;
        this.showSeparator = showSeparator;
        this.tab = tab;
        this.lv_listagem = lv_listagem;
        this.showDate = date;
    }

    @Override
    public int getCount() {
        return aaData.size();
    }

    @Override
    public Object getItem(int arg0) {
        return aaData.get(arg0);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup pParent) {
        ViewHolderItem viewHolder;

        if (convertView == null) {             // if it's not recycled,
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pessoas_cell, null);

            viewHolder = new ViewHolderItem();

            viewHolder.divider70 = convertView.findViewById(R.id.divider70);
            viewHolder.divider100 = convertView.findViewById(R.id.divider100);
            viewHolder.txtNome = (TextView) convertView.findViewById(R.id.txtNome);
            viewHolder.imgAtividade = (ImageView) convertView.findViewById(R.id.imgAtividade);
            viewHolder.txtJob = (TextView) convertView.findViewById(R.id.txtJob);
            viewHolder.txtErros = (TextView) convertView.findViewById(R.id.txtErros);
            viewHolder.txtDescription = (TextView) convertView.findViewById(R.id.txtDescription);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            viewHolder.imgStatus  = (ImageView)convertView.findViewById(R.id.imgStatus);
            viewHolder.txtPercent = (TextView) convertView.findViewById(R.id.txtPercent);
            viewHolder.separator = (TextView) convertView.findViewById(R.id.separator);

            convertView.setTag(viewHolder);
        } else{             // Otherwise re-use the converted view
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        int color1 = context.getResources().getColor(R.color.pinkish_grey);
        int color2 = context.getResources().getColor(R.color.white);

        // A recycled cell may still hold the previous row's status, so the progress bar is reset
        // to full with a white tint and the status icon is hidden until the delayed update runs.
        viewHolder.txtPercent.setText("");
        viewHolder.progressBar.getProgressDrawable().setColorFilter(color2, PorterDuff.Mode.SRC_IN);

        viewHolder.progressBar.setProgress(100);

        JaltezoUtils.setVisibility(new View[]{viewHolder.progressBar, viewHolder.txtPercent}, View.VISIBLE);

        JaltezoUtils.setVisibility(new View[]{viewHolder.imgStatus}, View.GONE);

        final AtividadesLavouras atividade = aaData.get(position);
        Log.e("LOG", "atividade: "+ new Gson().toJson(atividade) + " - showSeparator: "+showSeparator);


        viewHolder.txtErros.setVisibility(View.GONE);
        // Errors appear only for items whose updated flag is not Var.UPDATED and that carry an
        // error message.
        if(atividade.getUpdated() != Var.UPDATED && atividade.getErrormessage() != null){
            viewHolder.txtErros.setVisibility(View.VISIBLE);
            viewHolder.txtErros.setText(atividade.getErrormessage());
        }

        viewHolder.divider70.setVisibility(View.VISIBLE);
        viewHolder.divider100.setVisibility(View.GONE);
        viewHolder.separator.setVisibility(View.GONE);

        if(showSeparator){
            viewHolder.separator.setVisibility(View.GONE);
            if(position == 0){
                viewHolder.divider70.setVisibility(View.GONE);
                viewHolder.divider100.setVisibility(View.GONE);
                viewHolder.separator.setVisibility(View.VISIBLE);
                viewHolder.separator.setText(DateUtilsGlass.formatDate(atividade.getAt()));
            } else {
                AtividadesLavouras atividadeAnterior = aaData.get(position - 1);
                // Both dates are formatted as yyyyMMdd and compared as numbers, so two times on
                // the same day give equal values and no header; a new day swaps the short divider
                // for the full one and shows the header.
                if( (long)(Double.parseDouble(DateUtilsGlass.formatDate(atividade.getAt(), "yyyyMMdd"))) != (long)(Double.parseDouble(DateUtilsGlass.formatDate(atividadeAnterior.getAt(), "yyyyMMdd")))){
                    viewHolder.divider70.setVisibility(View.GONE);
                    viewHolder.divider100.setVisibility(View.VISIBLE);
                    viewHolder.separator.setVisibility(View.VISIBLE);
                    viewHolder.separator.setText(DateUtilsGlass.formatDate(atividade.getAt()));
                }
            }
        }

        String date = "";
        if(showDate){
            date =  DateUtilsGlass.formatDate(atividade.getAt());
        }
        viewHolder.txtDescription.setText(date);

        viewHolder.txtDescription.setVisibility(View.GONE);
        long activity_code = atividade.getCodigo();
        // Appended directly after the code in the where clause, so it has to be empty or begin
        // with its own connector such as " and ...".
        String where = atividade.getFilterActivityType();
        List<CamposAtividade> lstDescription = CamposAtividade.find(CamposAtividade.class, " form = 'description' and atvcodigo = "+activity_code + where);
        Log.e("LOG", "lstDescription: "+lstDescription.size());

        if(!lstDescription.isEmpty()){
            CamposAtividade cmpa = lstDescription.get(0);
            Log.e("LOG", "cmpa.getValue(): "+cmpa.getValue());
            if(cmpa.getValue() != null){
                viewHolder.txtDescription.setVisibility(View.VISIBLE);
                // Shows the code, the date and the field value; code 42 with value "Adubo" and
                // showDate off gives "#42  Adubo", with two spaces because the date is empty.
                viewHolder.txtDescription.setText("#"+atividade.getCodigo()+ " " + date + " " + cmpa.getValue());
            }
        }
        final List<SubTiposAtividades> lstSubTipo = Select.from(SubTiposAtividades.class).where(Condition.prop("codigo").eq(atividade.getSub_kind_activity())).list();
        viewHolder.txtNome.setText("");
        viewHolder.imgAtividade.setImageResource(R.mipmap.ic_placeholder);

        if(lstSubTipo.size() > 0){
            SubTiposAtividades sub = lstSubTipo.get(0);

            // Items not yet synced get an emoji prefix from JaltezoUtils.getEmojiByUnicode before
            // the subtype name.
            String check  = atividade.getUpdated() == Var.UPDATED ? "" : JaltezoUtils.getEmojiByUnicode(0x1F552)+" ";

            viewHolder.txtNome.setText(check+sub.getName());
            try{
                // The icon is looked up by resource name; getIdentifier returns 0 when no mipmap
                // has that name, which falls back to the placeholder.
                int id = context.getResources().getIdentifier(sub.getMobile_icon(), "mipmap", context.getPackageName());
                viewHolder.imgAtividade.setImageResource(id > 0 ? id : R.mipmap.ic_placeholder);
            } catch (Exception e){
                viewHolder.imgAtividade.setImageResource(R.mipmap.ic_placeholder);
                e.printStackTrace();
            }
        }

        // Var.ANOTHER_ACTIVITY items get a fixed label; all others list their fields and machines
        // through NewAtividadeAux.
        String jobs = atividade.getActivity_type() == Var.ANOTHER_ACTIVITY ? "Outras atividades" : NewAtividadeAux.getLavourasMaquinasDaAtividade(atividade);

        viewHolder.txtJob.setText(jobs);


        // Records which item this holder now shows, so the delayed task can tell whether the
        // holder was recycled for another row in the meantime.
        viewHolder.boundAtividade = atividade;
        final ViewHolderItem holder = viewHolder;

        // A no-argument Handler posts to the current thread's looper, so the status update runs on
        // the same thread that built the view.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the update when the holder has been rebound, so an old item's status never
                // lands on a new row.
                if(holder.boundAtividade != atividade) return;
                Log.e("LOG", "Nome da Classe: "+context.getClass().getName());

                // Exact class comparison: subclasses and other hosts never get a status update,
                // and NewListaAtividadesScreen gets it without a tab check.
                if(context.getClass() == PessoaPerfil.class){
                    if(((PessoaPerfil) context).tabLayout.getSelectedTabPosition() == tab){
                        ActivityStateUtils.configStatus(context, holder, atividade);
                    }
                } else if(context.getClass() == AtividadePlanejadaTab.class){
                    if(((AtividadePlanejadaTab) context).tabLayout.getSelectedTabPosition() == tab){
                        ActivityStateUtils.configStatus(context, holder, atividade);
                    }
                } else if(context.getClass() == NewListaAtividadesScreen.class){
                    ActivityStateUtils.configStatus(context, holder, atividade);
                }
            }
        }, 500);

        // Padding is reset first because a recycled last-row cell would otherwise keep its 100dp
        // bottom padding in another position.
        convertView.setPadding(0,0,0,0);

        if(position == aaData.size() - 1){
            int px = JaltezoUtils.dpToPx(getContext(), 16);
            convertView.setPadding(0,0,0,JaltezoUtils.dpToPx(getContext(), 100));
        }

        return convertView;
    }

    public Context getContext(){
        return this.context;
    }
    public void setContext(Context c){
        this.context = c;
    }

    /**
     * Only stores the flag; the caller must request a redraw for headers to appear or disappear.
     */
    public void setShowSeparator(boolean showSeparator) {
        Log.e("LOG", "notifyDataSetChanged ADAPTER: "+showDate);
        this.showSeparator = showSeparator;
    }

    /**
     * Public so ActivityStateUtils.configStatus can update the status widgets of a bound row.
     */
    public static class ViewHolderItem {
        public TextView txtArea;
        public TextView txtNome;
        public TextView separator;
        public View divider70;
        public View divider100;
        public ImageView imgAtividade;
        public TextView txtJob;
        public TextView txtErros;
        public TextView txtDescription;
        public ProgressBar progressBar;
        public ImageView imgStatus;
        public TextView txtPercent;
        public AtividadesLavouras boundAtividade;
    }
}
