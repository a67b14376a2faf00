/*
 * Renders a list of maps as checklist rows and lets the user edit a row's executed amount in a
 * dialog. Each map holds a serialized record under "json", plus "checked" and "value" entries.
 * getView parses "json" into a model class chosen by the category string and fills one freshly
 * inflated cell. The switch listener and the dialog's text watcher write "checked" and "value"
 * back into the same map objects, so the caller's list carries the edits. After an edit,
 * notifyDataSetChanged redraws the cells from those maps.
 */
package br.com.jaltezo.trabalhador.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.AlertDialogManager;
import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.model.Instalacoes;
import br.com.jaltezo.trabalhador.model.InstalacoesInsumos;
import br.com.jaltezo.trabalhador.model.Insumos;
import br.com.jaltezo.trabalhador.model.Lavouras;
import br.com.jaltezo.trabalhador.model.Maquinas;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.FloatUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

public class AtividadesChkAdapter extends BaseAdapter {
    /**
     * Entries are shared with the caller and changed in place; "json" must hold a serialized
     * record, and "checked" must be a Boolean whenever the switch is shown.
     */
    private List<Map<String, Object>> aaData;
    private Context context;
    /**
     * Selects the getView branch: "machine", "building", "stock" and "supply" get their own
     * layouts, and any other value is shown as a Lavouras row with an editable amount. It must not
     * be null, because getView calls equals on it.
     */
    private String category;
    /**
     * When true, the edit dialog takes the total from the map's "size" entry instead of the
     * record's own size.
     */
    private boolean sonActivity = false;
    private boolean showSwitch = true;


    /**
     * Leaves sonActivity false and showSwitch true.
     */
    public AtividadesChkAdapter(Context c, List<Map<String, Object>> data, String category) {
        super();
        this.aaData = data;
        context = c;
        this.category = category;
    }

    public AtividadesChkAdapter(Context c, List<Map<String, Object>> data, String category, boolean sonActivity) {
        super();
        this.aaData = data;
        context = c;
        this.category = category;
        this.sonActivity = sonActivity;
    }

    /**
     * This overload also sets whether the switch is shown.
     */
    public AtividadesChkAdapter(Context c, List<Map<String, Object>> data, String category, boolean sonActivity, boolean showSwitch) {
        super();
        this.aaData = data;
        context = c;
        this.category = category;
        this.sonActivity = sonActivity;
        this.showSwitch = showSwitch;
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
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A new cell is inflated on every call and convertView is ignored, so no view state
        // survives between calls; all row state lives in the map.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.atividadeschk_cell, null);
        final Map map = aaData.get(position);
        Log.e("LOG", "CHK Map: " + map);

        // Round-trips through a Map so the "tableName" key can be dropped before the data is
        // mapped onto a model class.
        Map mapItem = new Gson().fromJson(String.valueOf(map.get("json")), Map.class);
        mapItem.remove("tableName");

        // Parsed as Lavouras whatever the category; only its start and finish dates are used here,
        // and the date row is hidden later for every category except the default one.
        Lavouras cell = new Gson().fromJson(new Gson().toJson(mapItem), Lavouras.class);

        final TextView txtNome = v.findViewById(R.id.txtNome);
        final TextView txtArea = v.findViewById(R.id.txtArea);
        final TextView txtSize = v.findViewById(R.id.txtSize);
        final TextView txtDtInicio = v.findViewById(R.id.txtDtInicio);
        txtDtInicio.setText(DateUtilsGlass.formatDate(cell.getStart_at()));
        final TextView txtDtFim = v.findViewById(R.id.txtDtFim);
        txtDtFim.setText(DateUtilsGlass.formatDate(cell.getFinish_at()));

        final ImageView imgEdit = v.findViewById(R.id.imgEdit);
        final LinearLayout lnlDate = v.findViewById(R.id.lnlDate);

        final SwitchCompat simpleSwitch = v.findViewById(R.id.simpleSwitch);
        if (!showSwitch) {
            Log.e("LOG", "NOT SHOW SWITCH");
            simpleSwitch.setVisibility(View.GONE);
        } else {
            Log.e("LOG", "SHOW SWITCH");
            // Unboxing the cast throws if "checked" is missing, so callers that show the switch
            // must fill it for every entry.
            simpleSwitch.setChecked((boolean) map.get("checked"));

            simpleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stores the new state in the row's map so the choice survives the next
                    // redraw, which builds the cell again from the map.
                    map.remove("checked");
                    map.put("checked", isChecked);
                }
            });
        }

        Log.e("LOG", "category: " + category);
        if (category.equals("machine")) {
            // These three categories hide the switch even when showSwitch is true, and they show
            // only the name.
            simpleSwitch.setVisibility(View.GONE);
            mapItem = new Gson().fromJson(String.valueOf(map.get("json")), Map.class);
            mapItem.remove("tableName");
            Maquinas maq = new Gson().fromJson(new Gson().toJson(mapItem), Maquinas.class);
            txtNome.setText(maq.getName());

            JaltezoUtils.setVisibility(new View[]{lnlDate, imgEdit, txtArea, txtSize}, View.GONE);
        } else if (category.equals("building")) {
            simpleSwitch.setVisibility(View.GONE);
            mapItem = new Gson().fromJson(String.valueOf(map.get("json")), Map.class);
            mapItem.remove("tableName");
            Instalacoes maq = new Gson().fromJson(new Gson().toJson(mapItem), Instalacoes.class);
            txtNome.setText(maq.getName());

            JaltezoUtils.setVisibility(new View[]{lnlDate, imgEdit, txtArea, txtSize}, View.GONE);
        } else if (category.equals("stock")) {
            simpleSwitch.setVisibility(View.GONE);
            mapItem = new Gson().fromJson(String.valueOf(map.get("json")), Map.class);
            mapItem.remove("tableName");
            Insumos maq = new Gson().fromJson(new Gson().toJson(mapItem), Insumos.class);
            txtNome.setText(maq.getName());

            JaltezoUtils.setVisibility(new View[]{lnlDate, imgEdit, txtArea, txtSize}, View.GONE);
        } else if (category.equals("supply")) {
            // Uses mapItem from the top of the method, which already has "tableName" removed.
            Insumos insumo = new Gson().fromJson(new Gson().toJson(mapItem), Insumos.class);
            txtNome.setText(insumo.getName());

            long code = insumo.getCodigo();
            // Grouping by bldcodigo keeps one link per installation, so each installation name
            // appears once.
            List<InstalacoesInsumos> lstInstalacoes = InstalacoesInsumos.find(InstalacoesInsumos.class, " inscodigo = " + code + " group by bldcodigo");
            String textoInstalacao = "";
            for (InstalacoesInsumos in : lstInstalacoes) {
                // A link whose installation lookup fails or finds nothing (get(0) throws on an
                // empty list) is skipped without a message.
                try {
                    List<Instalacoes> lstInstalacao = Instalacoes.find(Instalacoes.class, " codigo = " + in.getBld_codigo());
                    textoInstalacao += "\n" + (lstInstalacao.get(0)).getName();
                } catch (Exception e) {
                }
            }

            if (textoInstalacao.isEmpty()) {
                txtArea.setVisibility(View.GONE);
            } else {
                Log.e("LOG", "textoInstalacao: " + textoInstalacao);
                // Each name was added with a leading newline, so dropping the first character
                // leaves one name per line; for names A and B, "\nA\nB" becomes "A\nB".
                txtArea.setText(textoInstalacao.substring(1));
            }

            JaltezoUtils.setVisibility(new View[]{lnlDate, imgEdit, txtSize}, View.GONE);
        } else {
            Log.e("LOG", "mapItem: " + mapItem);
            Lavouras lavoura = new Gson().fromJson(new Gson().toJson(mapItem), Lavouras.class);

            txtNome.setText(lavoura.getName());
            txtArea.setText(lavoura.getArea_name());

            // String.valueOf then parseDouble accepts both numeric and string sizes; a missing
            // size becomes "null" and throws NumberFormatException.
            double daAtividade = Double.parseDouble(String.valueOf(lavoura.getSize()));
            double daListagem = Double.parseDouble(String.valueOf(map.get("value")));

            // Colours the amount green when the listed value differs from the record's size; for
            // example, size 10 and value 7.5 turn it green.
            if (daListagem != daAtividade)
                txtSize.setTextColor(getContext().getResources().getColor(R.color.jaltezo_green));

            txtSize.setText(FloatUtils.formatDecimal(daListagem) + "\n" + lavoura.getUnit());

            txtSize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the edit dialog on the same map object, so edits made there land in
                    // this row.
                    carregaAtividadeEdit(map);
                }
            });
        }

        return v;
    }

    public Context getContext(){
        return this.context;
    }
    public void setContext(Context c){
        this.context = c;
    }

    /**
     * Builds a non-cancelable bottom-end dialog for one row's map. It shows the remaining amount,
     * total minus entered value, and writes each valid entry back to map "value" before redrawing
     * the list.
     */
    public void carregaAtividadeEdit(final Map<String, Object> map) {

        Log.e("LOG", "carregaAtividadeEdit MAP: " + map);

        final Dialog dialogDetails = new Dialog(context);
        dialogDetails.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialogDetails.getWindow().getAttributes());

        LayoutInflater minf = LayoutInflater.from(context);
        final View view = minf.inflate(R.layout.dialog_add_atividade, null);
        dialogDetails.setContentView(view);
        dialogDetails.setCancelable(false);
        dialogDetails.getWindow().setAttributes(lp);
        dialogDetails.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialogDetails.getWindow().setGravity(Gravity.BOTTOM | Gravity.END);
        dialogDetails.show();
        dialogDetails.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogDetails.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Puts the floating button back through AlertDialogManager when the dialog is
                // cancelled; closing through the Cancel button uses dismiss and does not reach
                // this listener.
                AlertDialogManager.showFAB(context);
            }
        });

        dialogDetails.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Returning false below still lets the Enter key reach normal handling after
                    // the keyboard is hidden.
                    JaltezoUtils.hideKeyboard(context, view);
                }
                return false;
            }
        });

        Map mapItem = new Gson().fromJson(String.valueOf(map.get("json")), Map.class);
        mapItem.remove("tableName");

        final Lavouras lav = new Gson().fromJson(new Gson().toJson(mapItem), Lavouras.class);

        TextView txtNome = view.findViewById(R.id.txtNome);
        // String.valueOf turns a missing description or area name into the text "null".
        txtNome.setText(String.valueOf(lav.getDescription()));

        TextView txtSubtitle = view.findViewById(R.id.txtSubtitle);
        txtSubtitle.setText(String.valueOf(lav.getArea_name()));

        final TextView txtAreaExecutada = view.findViewById(R.id.txtAreaExecutada);
        txtAreaExecutada.requestFocus();

        final double valor = Double.parseDouble(String.valueOf(map.get("value")));
        // With sonActivity the total comes from the list entry's "size"; otherwise it comes from
        // the record's size.
        final double tamanho = sonActivity ? Double.parseDouble(String.valueOf(map.get("size"))) : Double.parseDouble(String.valueOf(lav.getSize()));

        final TextView txtSize = view.findViewById(R.id.txtSize);

        double dif = tamanho - valor;
        // With a total of 10 and a value of 4 this shows "6.0 <unit> restantes", because the
        // doubles are concatenated without formatting.
        txtSize.setText((dif) + " " + lav.getUnit() + " restantes");


        Button btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JaltezoUtils.closeKeyboard(context, view);
                dialogDetails.dismiss();
            }
        });

        // The value is filled in before the watcher is added, so this initial text does not run
        // afterTextChanged or touch the map.
        txtAreaExecutada.setText(String.valueOf(valor));

        txtAreaExecutada.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() > 0){
                    double texto;
                    try {
                        // Accepts a comma as the decimal mark, so "2,5" parses as 2.5; text that
                        // does not parse returns early and leaves the map and the label unchanged.
                        texto = Double.parseDouble(editable.toString().replace(',', '.'));
                    } catch (NumberFormatException e) {
                        return;
                    }

                    double dif = tamanho - texto;

                    // Stores the value as a Double in the shared map; notifyDataSetChanged then
                    // rebuilds the cell so it shows the new amount and its green or default
                    // colour.
                    map.put("value", texto);

                    txtSize.setText((dif) + " " + lav.getUnit() + " restantes");

                    notifyDataSetChanged();
                } else {
                    // Empty input shows the whole total as remaining but keeps the last stored
                    // "value" in the map.
                    txtSize.setText((tamanho) + " " + lav.getUnit() + " restantes");
                }
            }
        });

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(context.INPUT_METHOD_SERVICE);
        // Asks for the soft keyboard on the field that got focus above.
        imm.showSoftInput(txtAreaExecutada, InputMethodManager.SHOW_IMPLICIT);
    }


}
