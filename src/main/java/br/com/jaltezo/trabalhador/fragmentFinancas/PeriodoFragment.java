/*
 * Shows financial resource records for one month, picked from a strip of three month cells.
 * onCreateView calls setDias, which wires the previous and next buttons to move dataCorrente by
 * one month, then has setupOptions draw cells for the month before dataCorrente, its own month and
 * the month after. Tapping a cell stores its date in dataSelecionada, redraws the strip so that
 * cell is highlighted, and calls manipulaDados. manipulaDados loads into aaData the records whose
 * at timestamp falls in that month, and handOk binds them to the list. A tapped row is reported to
 * the hosting Financas activity, together with whether its linked Movimentacao has an error
 * message.
 */
package br.com.jaltezo.trabalhador.fragmentFinancas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.adapter.FinancasContasAdapter;
import br.com.jaltezo.trabalhador.financas.Financas;
import br.com.jaltezo.trabalhador.model.Movimentacao;
import br.com.jaltezo.trabalhador.model.MovimentacaoRecursos;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PeriodoFragment extends Fragment {

    private FinancasContasAdapter adapter;
    private Bundle b;
    private View rootview;
    private long indicador = 1;
    private ListView lv_listagem;
    /**
     * Backing list shared by manipulaDados, which refills it, and by handOk's adapter and click
     * listener, which read it by position. Rows are kept in ascending at order, matching the order
     * the list shows.
     */
    private List<MovimentacaoRecursos> aaData = new ArrayList<>();
    private TabLayout tabLayout;

    /**
     * Month whose records are listed. It starts as the time the fragment was created and changes
     * only when a strip cell is tapped.
     */
    Date dataSelecionada = new java.util.Date();
    /**
     * Centre of the three-cell strip. The previous and next buttons move it by one month without
     * touching dataSelecionada.
     */
    Date dataCorrente = new java.util.Date();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootview = inflater.inflate(R.layout.atividades_dia, container, false);
        ((TextView) rootview.findViewById(R.id.txtLabel)).setText("Transações financeiras do dia");
        setDias();
        return rootview;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void manipulaDados(String s) {

        // Does nothing when the fragment has no activity, so a call after detachment leaves aaData
        // and the list as they were.
        if (getActivity() != null) {

            Calendar f = Calendar.getInstance();

            f.setTime(dataSelecionada);
            // The fields are truncated to local midnight; the bounds are instants in the device's
            // zone.
            f.set(Calendar.HOUR_OF_DAY, 0);
            f.set(Calendar.MINUTE, 0);
            f.set(Calendar.SECOND, 0);
            f.set(Calendar.MILLISECOND, 0);
            f.set(Calendar.DAY_OF_MONTH, f.getActualMinimum(Calendar.DAY_OF_MONTH));
            final java.util.Date dataMinima = f.getTime();

            // The same fields are moved to the last millisecond of the month's last day. For
            // example, a date in March gives 1 Mar 00:00:00.000 to 31 Mar 23:59:59.999, so every
            // time on the last day is included.
            f.set(Calendar.DAY_OF_MONTH, f.getActualMaximum(Calendar.DAY_OF_MONTH));
            f.set(Calendar.HOUR_OF_DAY, f.getActualMaximum(Calendar.HOUR_OF_DAY));
            f.set(Calendar.MINUTE, f.getActualMaximum(Calendar.MINUTE));
            f.set(Calendar.SECOND, f.getActualMaximum(Calendar.SECOND));
            f.set(Calendar.MILLISECOND, f.getActualMaximum(Calendar.MILLISECOND));
            final java.util.Date dataMaxima = f.getTime();

            // Both bounds are epoch milliseconds compared inclusively against pag.at.
            // Var.sqlAddPayment is appended after the range, and the outer find keeps only records
            // whose codigo the subquery returns.
            String dataString = " and (pag.at >= " + dataMinima.getTime() + " and pag.at <= " + dataMaxima.getTime() + ")";
            String sql = " select pag.codigo from MOVIMENTACAO_RECURSOS pag where 1=1" + dataString + Var.sqlAddPayment;

            // Clearing first replaces the previous month's rows instead of adding to them.
            aaData.clear();
            aaData.addAll(MovimentacaoRecursos.find(MovimentacaoRecursos.class, " codigo in (" + sql + ") order by at asc"));

            // dispatchMessage runs handleMessage at once on the calling thread instead of queueing
            // it, so the list is rebound before manipulaDados returns.
            handOk.dispatchMessage(handOk.obtainMessage());

        }
    }

    /**
     * Each call builds a fresh Calendar from dataCorrente and replaces both button listeners.
     * Every click therefore steps from the latest month, writes the result back to dataCorrente
     * and calls setDias again.
     */
    public void setDias() {

        final Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(dataCorrente);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Button btnLoss = (Button) rootview.findViewById(R.id.btnLoss);
        btnLoss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cal.add(Calendar.MONTH, -1);
                dataCorrente = cal.getTime();
                setDias();
            }
        });

        Button btnMore = (Button) rootview.findViewById(R.id.btnMore);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cal.add(Calendar.MONTH, 1);
                dataCorrente = cal.getTime();
                setDias();
            }
        });

        // Only the strip is redrawn here. The list keeps showing dataSelecionada's month until a
        // cell is tapped.
        setupOptions(Calendar.MONTH);

    }

    /**
     * Every message builds a new adapter and click listener over aaData instead of updating the
     * old ones.
     */
    @SuppressLint("HandlerLeak")
    Handler handOk = new Handler(){
        public void handleMessage(Message msg) {
            adapter = new FinancasContasAdapter(getActivity(), aaData);
            lv_listagem = (ListView) rootview.findViewById(R.id.lstPessoas);
            lv_listagem.setAdapter(adapter);
            lv_listagem.setItemsCanFocus(false);
            lv_listagem.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            lv_listagem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int aPosition, long aId) {

                    // The row's mov_codigo links it to a Movimentacao. If no Movimentacao matches,
                    // movimentacao stays null and erro stays false.
                    MovimentacaoRecursos position = (MovimentacaoRecursos) aaData.get(aPosition);
                    long codigoMovimentacao = position.getMov_codigo();

                    boolean erro = false;
                    Movimentacao movimentacao = null;
                    List<Movimentacao> movim = Movimentacao.find(Movimentacao.class," codigo = "+codigoMovimentacao);
                    if(!movim.isEmpty()){
                        movimentacao = movim.get(0);
                        if(movimentacao.getErrormessage() != null && movimentacao.getErrormessage().length() > 0) {
                            erro = true;
                        }
                    }
                    // Throws ClassCastException if the host activity is not a Financas.
                    Financas activity = ((Financas) getActivity());
                    activity.atualizarAtividadesMes(position.getPayable_type(),codigoMovimentacao, erro);

                }
            });

        }
    };

    /**
     * option is the Calendar field to step by. setDias passes MONTH, so with dataCorrente on 15
     * March the cells show February, March and April. Calendar.add clamps the day, so 31 March
     * minus one month gives the last day of February.
     */
    public void setupOptions(final int option){

        LinearLayout ln = (LinearLayout) rootview.findViewById(R.id.lnlItens);
        // Clearing first keeps repeated redraws from stacking cells.
        ln.removeAllViews();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Integer[] intervalos = new Integer[]{-1,0,1};
        int margins = JaltezoUtils.dpToPx(getContext(),35);
        int width = (size.x - (margins*2)) / intervalos.length;

        for (int intervalo: intervalos){

            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.setTime(dataCorrente);
            cal.add(option, intervalo);
            final Date dataAtual = cal.getTime();

            // A width of 0 with weight 1 splits the row equally among the three cells.
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            l.weight = 1f;

            View lnl = inflater.inflate(R.layout.option_cell, null);
            lnl.setLayoutParams(l);

            TextView txtItem = ((TextView) lnl.findViewById(R.id.txtItem));
            txtItem.setText(DateUtilsGlass.mesString(dataAtual,true));
            txtItem.setTextColor(Color.parseColor("#89000000"));

            TextView btnItem = ((TextView) lnl.findViewById(R.id.btnItem));
            btnItem.setText(DateUtilsGlass.formatDateYY(dataAtual));

            lnl.findViewById(R.id.lnlBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Redraws with the same option so the highlight moves to this cell, then loads
                    // this cell's month.
                    dataSelecionada = dataAtual;
                    setupOptions(option);
                    manipulaDados(null);
                }
            });

            View lnlSta = lnl.findViewById(R.id.lnlSta);
            lnlSta.setBackgroundColor(getResources().getColor(R.color.white_three));

            // DateUtilsGlass.dateEqDate decides which cell is highlighted. Cells it does not match
            // keep the text colour and white_three bar set above.
            if(DateUtilsGlass.dateEqDate(dataAtual,dataSelecionada)){
                txtItem.setTextColor(getResources().getColor(R.color.jaltezo_green));
                lnlSta.setBackgroundColor(getResources().getColor(R.color.jaltezo_green));
            }

            ln.addView(lnl);

        }

    }

}
