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

/**
 * List adapter for AtividadesLavouras rows. Each row shows the sub-type name and icon and the
 * date. The rows and the config map come in through the constructor; when the map is set, each
 * row also shows a status computed from its child activities.
 */
public class AtividadesSemanaAdapterBPK extends BaseAdapter {
    private List<AtividadesLavouras> aaData;
    private Context context;
    private Map<String, Object> configData = null;

    public AtividadesSemanaAdapterBPK(Context context, List<AtividadesLavouras> data, Map<String, Object> configData) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // a new cell is inflated for every row
        View new_view = inflater.inflate(R.layout.pessoas_cell, null);

        AtividadesLavouras atividadesLavouras = aaData.get(position);

        TextView txtNome = (TextView) new_view.findViewById(R.id.txtNome);

        // Looks up the sub-type by code. With no match, the name and icon keep their layout
        // defaults.
        List<SubTiposAtividades> tiposAtividades = Select.from(SubTiposAtividades.class).where(Condition.prop("codigo").eq(atividadesLavouras.getSub_kind_activity())).list();
        if (tiposAtividades.size() > 0) {
            SubTiposAtividades subTiposAtividades = tiposAtividades.get(0);
            txtNome.setText(subTiposAtividades.getName());

            ImageView imgAtividade = (ImageView) new_view.findViewById(R.id.imgAtividade);
            // If resolving or setting the icon throws, the placeholder icon is shown and the error
            // is logged.
            try {
                int id = context.getResources().getIdentifier(subTiposAtividades.getMobile_icon(), "mipmap", context.getPackageName());
                imgAtividade.setImageResource(id);
            }catch (Exception e){
                imgAtividade.setImageResource(R.mipmap.ic_placeholder);
                Log.e("", "e: "+e.toString());
            }
        }

        Date dtHoje = new Date();
        TextView txtJob = (TextView) new_view.findViewById(R.id.txtJob);
        txtJob.setText(DateUtilsGlass.formatDateExtenso(atividadesLavouras.getAt()));

        // Status widgets are touched only when configData is present. Rows still at Var.NEW get no
        // status widgets at all.
        if (configData != null) {
            if (atividadesLavouras.getUpdated() == Var.NEW) {
                JaltezoUtils.setVisibility(new View[]{
                        new_view.findViewById(R.id.progressBar),
                        new_view.findViewById(R.id.imgStatus)
                }, View.GONE);
            } else {
                configStatus(new_view, atividadesLavouras, dtHoje);
            }
        }

        // Only the last row gets the extra bottom space: 16dp padding plus 100dp, so 116dp at the
        // bottom. Every row is freshly inflated, so this never carries over to another position.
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
     * Styles one row from its children, those whose atvpaicodigo equals this row's codigo. The
     * blocks run in order and each later match overrides earlier colors and icon, so status "D"
     * ends in the planning style unless the row is late: a late row with nothing realized, or
     * with status "D", ends in the expired style.
     */
    public void configStatus(View view, AtividadesLavouras atividadesLavouras, Date dtHoje){
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Full bar by default; it is replaced below only when some children are not yet realized.
        progressBar.setProgress(100);
        ImageView imgStatus = (ImageView) view.findViewById(R.id.imgStatus);
        TextView txtPercent = (TextView) view.findViewById(R.id.txtPercent);
        List<AtividadesLavouras> atividadesLavouras2 = Select.from(AtividadesLavouras.class).where(Condition.prop("atvpaicodigo").eq(atividadesLavouras.getCodigo())).list();
        boolean isAtrasada = atividadeAtrasada(configData, dtHoje);
        int qtdAtividades = atividadesLavouras2.size();
        int qtdRealizadas = getQtdRealizadas(atividadesLavouras2);

        int corGreen = context.getResources().getColor(R.color.jaltezo_green);
        int corYellow = context.getResources().getColor(R.color.jaltezo_yellow);
        int corRed = context.getResources().getColor(R.color.utility_red);
        int corBorder = context.getResources().getColor(R.color.jaltezo_machines);
        int corCinza = context.getResources().getColor(R.color.pinkish_grey);
        int corBleck = context.getResources().getColor(R.color.black_12);

        txtPercent.setTextColor(corCinza);

        if (qtdAtividades > 0 && qtdRealizadas == 0){
            txtPercent.setTextColor(corCinza);
            progressBar.getProgressDrawable().setColorFilter(corCinza, android.graphics.PorterDuff.Mode.SRC_IN );
            progressBar.getBackground().setColorFilter(corBleck, PorterDuff.Mode.SRC_IN);
            imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_planning));
        }

        // Also true when there are no children (0 == 0), which shows the realized style.
        if (qtdAtividades == qtdRealizadas){
            txtPercent.setTextColor(corGreen);
            progressBar.getProgressDrawable().setColorFilter(corGreen, android.graphics.PorterDuff.Mode.SRC_IN );
            progressBar.getBackground().setColorFilter(corYellow, PorterDuff.Mode.SRC_IN);
            imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_realized));
        }

        if (atividadesLavouras.getStatus() != null && atividadesLavouras.getStatus().equals("D")){
            txtPercent.setTextColor(corCinza);
            progressBar.getProgressDrawable().setColorFilter(corCinza, android.graphics.PorterDuff.Mode.SRC_IN );
            progressBar.getBackground().setColorFilter(corBleck, PorterDuff.Mode.SRC_IN);
            imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_planning));
        }

        if (isAtrasada && (qtdRealizadas == 0 || (atividadesLavouras.getStatus() != null && atividadesLavouras.getStatus().equals("D")))){
            txtPercent.setTextColor(corRed);
            progressBar.getProgressDrawable().setColorFilter(corRed, android.graphics.PorterDuff.Mode.SRC_IN );
            progressBar.getBackground().setColorFilter(corBorder, PorterDuff.Mode.SRC_IN);
            imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_expired));
        }

        int diff = qtdAtividades - qtdRealizadas;
        if (diff > 0) {
            // The share of realized children as a whole percent.
            // Example: 3 children with 1 realized gives diff 2, percent 33. 3 children
            // with 0 realized gives percent 0, shown as "0%".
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


    /**
     * Counts children whose updated flag is not Var.NEW. An empty list gives 0.
     */
    public int getQtdRealizadas(List<AtividadesLavouras> list){
        int qtdRealizadas = 0;
        for(AtividadesLavouras atividadesLavouras : list){
            if (atividadesLavouras.getUpdated() != Var.NEW){
                qtdRealizadas++;
            }
        }
        return qtdRealizadas;
    }


    /**
     * Decides lateness from the map's "type". Type 1 is late when today differs from "date". Type
     * 2 is late when today lies outside "init".."finish", both ends included. Type 3 is late when
     * the current yyyyMM differs from "date". Any other type is never late. A missing key becomes
     * the text "null" and parseInt throws NumberFormatException.
     */
    public boolean atividadeAtrasada(Map<String, Object> atividade, Date dtHoje){
        boolean isAtrasada = false;

        // 1 -> DIA, 2 -> SEMANA, 3 -> MES
        int type = Integer.parseInt(String.valueOf(atividade.get("type")));
        // formatDateSugar must yield only digits for this parse to succeed.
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
