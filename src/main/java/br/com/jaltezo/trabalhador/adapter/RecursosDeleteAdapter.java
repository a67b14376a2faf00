/*
 * Shows either the products or the resources attached to an activity, chosen by the product flag,
 * as rows that delete their record when tapped. getCount, getItem and getView all branch on that
 * flag, so only the list it selects needs to be non-null. Product rows display a figure from
 * AtividadeProdutos whose meaning follows specific_case, while resource rows format times, amounts
 * or hours from RecursosAtividade. A tap deletes from the database, asks the host screen to reload
 * its module list when the context is exactly NewAtividadeConclusao, closes the dialog and shows a
 * toast.
 */
package br.com.jaltezo.trabalhador.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.AlertDialogManager;
import br.com.jaltezo.trabalhador.NewAtividadeConclusao;
import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.model.AtividadeProdutos;
import br.com.jaltezo.trabalhador.model.Insumos;
import br.com.jaltezo.trabalhador.model.LavourasRecursoAtividade;
import br.com.jaltezo.trabalhador.model.Products;
import br.com.jaltezo.trabalhador.model.RecursosAtividade;
import br.com.jaltezo.trabalhador.utils.Alert;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;

import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;

@SuppressWarnings("ALL")
public class RecursosDeleteAdapter extends BaseAdapter {
    private List<RecursosAtividade> lstRecursos = null;
    private List<AtividadeProdutos> lstProdutos = null;
    private Context context;
    /**
     * Fixed at construction, this flag picks which of the two lists every adapter method reads.
     */
    private boolean product;
    /**
     * Read only in product mode, where it must not be null because equals is called on it; any
     * value other than productivity, storing or commercialization leaves the description as the
     * layout set it.
     */
    private String specific_case;

    public RecursosDeleteAdapter(Context u_context, boolean product, String specific_case, List<AtividadeProdutos> lstProdutos, List<RecursosAtividade> u_aaData) {
        this.context = u_context;
        this.product = product;
        this.specific_case = specific_case;
        this.lstProdutos = lstProdutos;
        this.lstRecursos = u_aaData;
    }

    @Override
    public int getCount() {
        if (product) {
            return lstProdutos.size();
        } else {
            return lstRecursos.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (product) {
            return lstProdutos.get(position);
        } else {
            return lstRecursos.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (product) {
            rowView = layoutInflater.inflate(R.layout.forms_cell, null);

            // Eight density-independent pixels are converted to pixels and used as the
            // description's left padding.
            int margin = JaltezoUtils.dpToPx(context, 8);
            LinearLayout lnlRoot = (LinearLayout) rowView.findViewById(R.id.lnlRoot);
            // Padding and margins are zeroed so the row fills its container without the form
            // cell's usual spacing.
            lnlRoot.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(0, 0, 0, 0);
            lnlRoot.setLayoutParams(layoutParams);

            // The toolbar, edit icon and status icon belong to the editable form cell and are
            // hidden in this delete-only list.
            JaltezoUtils.setVisibility(new View[]{((LinearLayout) rowView.findViewById(R.id.lnlToolbar)), rowView.findViewById(R.id.imgEdit), ((ImageView) rowView.findViewById(R.id.imgStatusRecurso))}, View.GONE);

            final AtividadeProdutos atvp = lstProdutos.get(position);
            // Fetches the product's catalogue entry for its unit; get(0) throws if no Products row
            // has that codigo.
            Products p = Select.from(Products.class).where(Condition.prop("codigo").eq(Long.valueOf(atvp.getProd_codigo()))).list().get(0);

            TextView txtDescription = (TextView) rowView.findViewById(R.id.txtDescricao);
            txtDescription.setPadding(margin, 0, 0, 0);

            // For example, productivity 12 with unit sc gives the text 12 sc, and
            // commercialization with unit value 5 and sold amount 3 gives Vlr: 5 - Qtd: 3.
            if (specific_case.equals("productivity")) {
                String valorQtd = String.valueOf(atvp.getProductivity() + " " + p.getUnit());
                txtDescription.setText(valorQtd);
            } else if (specific_case.equals("storing")) {
                String valorQtd = String.valueOf(atvp.getStored_amount() + " " + p.getUnit());
                txtDescription.setText(valorQtd);
            } else if (specific_case.equals("commercialization")) {
                String valorQtd = String.valueOf(atvp.getUnit_value() + " - Qtd: " + atvp.getSold_amount());
                txtDescription.setText("Vlr: " + valorQtd);
            }
            lnlRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The green highlight gives feedback before the record is removed.
                    v.setBackgroundColor(context.getResources().getColor(R.color.jaltezo_green));

                    atvp.delete();

                    // This is an exact class comparison, so a subclass of NewAtividadeConclusao
                    // would not be refreshed.
                    if (context.getClass() == NewAtividadeConclusao.class) {
                        NewAtividadeConclusao conclusao = (NewAtividadeConclusao) context;
                        conclusao.moduleList.carregaDados();
                        conclusao.moduleList.processaLista();
                    }

                    AlertDialogManager.dismissDialog();
                    Alert.TOAST(getContext(), "Produto deletado com sucesso!");
                }
            });

        } else {
            rowView = layoutInflater.inflate(R.layout.recursos_cell, null);

            int margin = JaltezoUtils.dpToPx(context, 8);
            // Resource rows use lnlADM as the tappable root instead of lnlRoot.
            LinearLayout lnlRoot = (LinearLayout) rowView.findViewById(R.id.lnlADM);
            lnlRoot.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(0, 0, 0, 0);
            lnlRoot.setLayoutParams(layoutParams);

            JaltezoUtils.setVisibility(new View[]{((LinearLayout) rowView.findViewById(R.id.lnlToolbar)), rowView.findViewById(R.id.imgEdit), ((ImageView) rowView.findViewById(R.id.imgStatusRecurso))}, View.GONE);
            final RecursosAtividade rec = lstRecursos.get(position);
            TextView txtDescription = (TextView) rowView.findViewById(R.id.txtDescription);
            txtDescription.setPadding(margin, 0, 0, 0);

            String valorQtd = "";
            // Type D rows show a start-end range; for example, start 8 and end 12 give 8 - 12
            // data.
            if (rec.getReca_tipovalor().equals("D")) {
                valorQtd = rec.getReca_hrinicio() + " - " + rec.getReca_hrfim() + " data";
            } else {
                // Other rows show the stored total with a unit. Supplies take the unit of their
                // Insumos entry, every other type is shown in hours, and a null or empty total
                // becomes 0; for example, a total of 3 for a supply measured in kg gives 3 kg, and
                // an empty total for a non-supply gives 0 h.
                valorQtd = rec.getReca_valortotal();

                if (rec.getReca_tipo().equals("supplies")) {
                    // get(0) throws if no Insumos row has the resource's code.
                    Insumos insumos = Select.from(Insumos.class).where(Condition.prop("codigo").eq(Long.valueOf(rec.getReca_recursocodigo()))).list().get(0);

                    if (valorQtd == null || valorQtd.length() == 0) {
                        valorQtd = "0 " + insumos.getUnit();
                    } else {
                        valorQtd = rec.getReca_valortotal() + " " + insumos.getUnit();
                    }
                } else {
                    if (valorQtd == null || valorQtd.length() == 0) {
                        valorQtd = "0 h";
                    } else {
                        valorQtd = rec.getReca_valortotal() + " h";
                    }
                }
            }


            txtDescription.setText(valorQtd);
            lnlRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setBackgroundColor(context.getResources().getColor(R.color.jaltezo_green));

                    // deleta recurso
                    RecursosAtividade.deleteAll(RecursosAtividade.class, "recacodigo = ?", String.valueOf(rec.getReca_codigo()));
                    // Linked LavourasRecursoAtividade rows with the same recacodigo are deleted
                    // too, so no crop link outlives its resource.
                    LavourasRecursoAtividade.deleteAll(LavourasRecursoAtividade.class, "recacodigo = ?", String.valueOf(rec.getReca_codigo()));

                    if (context.getClass() == NewAtividadeConclusao.class) {
                        AlertDialogManager.dismissDialog();

                        NewAtividadeConclusao conclusao = (NewAtividadeConclusao) context;
                        conclusao.moduleList.carregaDados();
                        conclusao.moduleList.processaLista();
                    }

                    AlertDialogManager.dismissDialog();
                    Alert.TOAST(getContext(), "#1 - Recurso deletado com sucesso!");
                }
            });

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
