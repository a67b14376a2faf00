/*
 * Builds list rows from maps of activity fields, one row per map, each showing the matching
 * sub-type's name and icon. When a config map is passed, rows whose "updated" value is not 0 get a
 * status: configStatus loads the row's child activities from the database, counts the realized
 * ones with getQtdRealizadas, asks atividadeAtrasada whether the configured period has passed, and
 * colors the progress bar, percent text and status icon from those results. Rows with "updated" 0
 * have the bar and status icon hidden, and without a config map no status is shown at all. The
 * last row gets extra bottom padding.
 */
package br.com.jaltezo.trabalhador.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.SubTiposAtividades;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class AtividadesSemanaAdapterByParameters extends BaseAdapter {
    /**
     * One map per row; getView reads the keys "codigo", "sub_kind_activity", "at", "updated" and
     * "status" from each.
     */
    private List<Map<String, Object>> aaData;
    private Context context;
    /**
     * Period settings read by atividadeAtrasada through the keys "type", "date", "init" and
     * "finish"; null turns status display off for every row.
     */
    private Map<String, Object> configData = null;

    public AtividadesSemanaAdapterByParameters(Context context, List<Map<String, Object>> data, Map<String, Object> configData) {
        this.aaData = data;
        this.context = context;
        this.configData = configData;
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
        // The position doubles as the id, so ids follow list order rather than the activity
        // codigo.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // a new cell is inflated for every row
        View new_view = inflater.inflate(R.layout.pessoas_cell, null);

        Map<String, Object> objs = aaData.get(position);
        // Numbers are parsed as double and then cast, so both "12" and "12.0" become 12 and any
        // fraction is dropped; a missing key becomes the text "null", which makes parseDouble
        // throw NumberFormatException.
        long codigoAtividade = (long) Double.parseDouble(String.valueOf(objs.get("codigo")));
        long sub_kind_activity = (long) Double.parseDouble(String.valueOf(objs.get("sub_kind_activity")));
        // "at" must be numeric, although its value is not used here
        Double.parseDouble(String.valueOf(objs.get("at")));
        long updated = (long) Double.parseDouble(String.valueOf(objs.get("updated")));
        // A missing status becomes the text "null" here, never a null reference, and so never
        // matches "D" in configStatus.
        String status = String.valueOf(objs.get("status"));

        TextView txtNome = (TextView) new_view.findViewById(R.id.txtNome);

        // Only the first sub-type with this codigo is used; with none, the name and icon keep
        // whatever the layout sets.
        List<SubTiposAtividades> tiposAtividades = Select.from(SubTiposAtividades.class).where(Condition.prop("codigo").eq(sub_kind_activity)).list();
        if (tiposAtividades.size() > 0) {
            SubTiposAtividades subTiposAtividades = tiposAtividades.get(0);
            txtNome.setText(subTiposAtividades.getName());

            ImageView imgAtividade = (ImageView) new_view.findViewById(R.id.imgAtividade);
            try {
                // getIdentifier returns 0 when no mipmap has that name; the catch only logs,
                // leaving the layout's own image.
                int id = context.getResources().getIdentifier(subTiposAtividades.getMobile_icon(), "mipmap", context.getPackageName());
                imgAtividade.setImageResource(id);
            }catch (Exception e){
                Log.e("", "e: "+e.toString());
            }
        }

        Date dtHoje = new Date();
        TextView txtJob = (TextView) new_view.findViewById(R.id.txtJob);

        if (configData != null) {
            // An "updated" of 0 hides the bar and status icon; any other value, once configData is
            // set, gets the full status styling.
            if (updated == 0) {
                JaltezoUtils.setVisibility(new View[]{
                        new_view.findViewById(R.id.progressBar),
                        new_view.findViewById(R.id.imgStatus)
                }, View.GONE);
            } else {
                configStatus(new_view, codigoAtividade, status, dtHoje);
            }
        }

        // The last row gets 16dp padding on three sides and 116dp at the bottom.
        if (position == getCount() - 1) {
            int padding = JaltezoUtils.dpToPx(getContext(), 16);
            int bottom = JaltezoUtils.dpToPx(getContext(), 100);

            new_view.setPadding(padding, padding, padding, bottom + padding);
        }

        return new_view;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }


    /**
     * Styles one row from its children. The blocks run in order and each later match overrides
     * earlier colors and icon, so status "D" ends in the planning style unless the row is late:
     * a late row with nothing realized, or with status "D", ends in the expired style.
     */
    public void configStatus(View view, long codigoAtividade, String atividadeStatus, Date dtHoje){
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // The bar starts full so a row whose children are all realized, where the percent block
        // below is skipped, shows 100.
        progressBar.setProgress(100);
        ImageView imgStatus = (ImageView) view.findViewById(R.id.imgStatus);
        TextView txtPercent = (TextView) view.findViewById(R.id.txtPercent);
        // Children are rows whose atvpaicodigo equals this row's codigo; the codigo is a long, so
        // the clause holds only digits and an optional minus sign.
        List<AtividadesLavouras> atividadesLavouras = AtividadesLavouras.find(AtividadesLavouras.class, " atvpaicodigo = "+codigoAtividade);
        // From getView this is only reached with configData set; a direct call with null would
        // throw when atividadeAtrasada reads the map.
        boolean isAtrasada = atividadeAtrasada(configData, dtHoje);
        int qtdAtividades = atividadesLavouras.size();
        int qtdRealizadas = getQtdRealizadas(atividadesLavouras);

        int corGreen = context.getResources().getColor(R.color.jaltezo_green);
        int corYellow = context.getResources().getColor(R.color.jaltezo_yellow);
        int corRed = context.getResources().getColor(R.color.utility_red);
        int corBorder = context.getResources().getColor(R.color.jaltezo_machines);
        int corCinza = context.getResources().getColor(R.color.pinkish_grey);
        int corBleck = context.getResources().getColor(R.color.black_12);

        // Grey is the default, so a row with some but not all children realized, not "D" and not
        // late, matches none of the blocks below and keeps grey text.
        txtPercent.setTextColor(corCinza);

        if (qtdAtividades > 0 && qtdRealizadas == 0){
            txtPercent.setTextColor(corCinza);
            progressBar.getProgressDrawable().setColorFilter(corCinza, android.graphics.PorterDuff.Mode.SRC_IN );
            progressBar.getBackground().setColorFilter(corBleck, PorterDuff.Mode.SRC_IN);
            imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_planning));
        }

        // With no children both counts are 0, so an empty row also gets the green realized style
        // and a full bar.
        if (qtdAtividades == qtdRealizadas){
            txtPercent.setTextColor(corGreen);
            progressBar.getProgressDrawable().setColorFilter(corGreen, android.graphics.PorterDuff.Mode.SRC_IN );
            progressBar.getBackground().setColorFilter(corYellow, PorterDuff.Mode.SRC_IN);
            imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_realized));
        }

        if (atividadeStatus != null && atividadeStatus.equals("D")){
            txtPercent.setTextColor(corCinza);
            progressBar.getProgressDrawable().setColorFilter(corCinza, android.graphics.PorterDuff.Mode.SRC_IN );
            progressBar.getBackground().setColorFilter(corBleck, PorterDuff.Mode.SRC_IN);
            imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_planning));
        }

        if (isAtrasada && (qtdRealizadas == 0 || (atividadeStatus != null && atividadeStatus.equals("D")))){
            txtPercent.setTextColor(corRed);
            progressBar.getProgressDrawable().setColorFilter(corRed, android.graphics.PorterDuff.Mode.SRC_IN );
            progressBar.getBackground().setColorFilter(corBorder, PorterDuff.Mode.SRC_IN);
            imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_expired));
        }

        // diff is never negative because getQtdRealizadas counts within the same list; inside this
        // block qtdAtividades is at least 1, so the division cannot be by zero, and when diff is 0
        // the status icon stays and no percent is written.
        int diff = qtdAtividades - qtdRealizadas;
        if (diff > 0) {
            // The share of realized children as a whole percent. Example: 4 children with 1
            // realized gives 25; with 0 realized, 0, shown as "0%".
            int percent = qtdRealizadas * 100 / qtdAtividades;

            imgStatus.setVisibility(View.GONE);
            txtPercent.setVisibility(View.VISIBLE);
            if (percent > 0){
                txtPercent.setText(percent + "%");

            }else{
                txtPercent.setText("0%");
            }
            progressBar.setProgress(percent);
        }



    }


    public int getQtdRealizadas(List<AtividadesLavouras> list){
        int qtdRealizadas = 0;
        for(AtividadesLavouras atividadesLavouras : list){
            // Realized means any updated value other than Var.NEW, so the count runs from 0 to the
            // list size.
            if (atividadesLavouras.getUpdated() != Var.NEW){
                qtdRealizadas++;
            }
        }
        return qtdRealizadas;
    }


    /**
     * Type 1 is late when today differs from "date". Type 2 is late when today is outside
     * "init".."finish" inclusive. Type 3 is late when the current yyyyMM differs from "date".
     * Other types are never late. A missing key throws NumberFormatException.
     */
    public boolean atividadeAtrasada(Map<String, Object> atividade, Date dtHoje){
        boolean isAtrasada = false;

        // 1 -> DIA, 2 -> SEMANA, 3 -> MES
        int type = Integer.parseInt(String.valueOf(atividade.get("type")));
        // Both today values are compared as integers with the config numbers, so "date", "init"
        // and "finish" must use the same digit layout as these formats for the comparisons to
        // hold.
        int data = Integer.parseInt(DateUtilsGlass.formatDateSugar(dtHoje));
        int data2 = Integer.parseInt(DateUtilsGlass.formatDate(dtHoje, "yyyyMM"));

        if (type == 1) {
            int date = Integer.parseInt(String.valueOf(atividade.get("date")));
            if (data != date){
                isAtrasada = true;
            }
        }else if (type == 2) {
            int init = Integer.parseInt(String.valueOf(atividade.get("init")));
            int finish = Integer.parseInt(String.valueOf(atividade.get("finish")));
            if (!(data >= init && data <= finish)){
                isAtrasada = true;
            }
        }else if (type == 3) {
            int date = Integer.parseInt(String.valueOf(atividade.get("date")));
            if (data2 != date){
                isAtrasada = true;
            }
        }

        return isAtrasada;
    }

}
